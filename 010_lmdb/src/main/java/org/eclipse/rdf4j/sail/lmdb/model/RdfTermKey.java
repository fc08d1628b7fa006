/*
 * Holds the spelling of an RDF term as an immutable key: type, lexical form, language, datatype
 * IRI string and base direction, or, for triple terms, the keys of its three parts, recursively.
 * of builds a key from any Value. matches compares a key with a Value field by field without
 * building a second key. toValue rebuilds a value through SimpleValueFactory. The static and
 * instance spellingHash use the same formula, so a Value and the key made from it hash equally; a
 * lookup can hash the Value directly and then confirm with matches.
 */
package org.eclipse.rdf4j.sail.lmdb.model;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

@InternalUseOnly
public record RdfTermKey(Value.Type type, String lexical, String language, String datatype,
		Literal.BaseDirection direction, RdfTermKey subject, RdfTermKey predicate, RdfTermKey object) {

	public static RdfTermKey of(Value value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Literal literal) {
			// An absent language is stored as null; the datatype string is always filled in.
			return new RdfTermKey(Value.Type.Literal, literal.getLabel(), literal.getLanguage().orElse(null),
					literal.getDatatype().stringValue(), literal.getBaseDirection(), null, null, null);
		}
		if (value instanceof TripleTerm triple) {
			return new RdfTermKey(Value.Type.TripleTerm, null, null, null, null, of(triple.getSubject()),
					of(triple.getPredicate()), of(triple.getObject()));
		}
		// IRIs and blank nodes keep only their type and string form.
		return new RdfTermKey(value.getType(), value.stringValue(), null, null, null, null, null, null);
	}

	public boolean matches(Value value) {
		if (value instanceof Literal literal) {
			return type == Value.Type.Literal && lexical.equals(literal.getLabel())
					&& Objects.equals(language, literal.getLanguage().orElse(null))
					&& datatype.equals(literal.getDatatype().stringValue()) && direction == literal.getBaseDirection();
		}
		if (value instanceof TripleTerm triple) {
			return type == Value.Type.TripleTerm && subject.matches(triple.getSubject())
					&& predicate.matches(triple.getPredicate()) && object.matches(triple.getObject());
		}
		// A null value never matches, just as of(null) yields no key.
		return value != null && type == value.getType() && lexical.equals(value.stringValue());
	}

	/**
	 * Must stay in step with spellingHash(); e.g. an IRI hashes to 31 * IRI.ordinal() + its
	 * string's hashCode in both.
	 */
	public static int spellingHash(Value value) {
		if (value instanceof Literal literal) {
			return literalHash(literal.getLabel(), literal.getLanguage().orElse(null),
					literal.getDatatype().stringValue(), literal.getBaseDirection());
		}
		if (value instanceof TripleTerm triple) {
			int result = 31 * Value.Type.TripleTerm.ordinal() + spellingHash(triple.getSubject());
			result = 31 * result + spellingHash(triple.getPredicate());
			return 31 * result + spellingHash(triple.getObject());
		}
		// A null value hashes to 0.
		return value == null ? 0 : 31 * value.getType().ordinal() + value.stringValue().hashCode();
	}

	public int spellingHash() {
		if (type == Value.Type.Literal) {
			return literalHash(lexical, language, datatype, direction);
		}
		if (type == Value.Type.TripleTerm) {
			int result = 31 * type.ordinal() + subject.spellingHash();
			result = 31 * result + predicate.spellingHash();
			return 31 * result + object.spellingHash();
		}
		return 31 * type.ordinal() + lexical.hashCode();
	}

	private static int literalHash(String lexical, String language, String datatype, Literal.BaseDirection direction) {
		int result = 31 * Value.Type.Literal.ordinal() + lexical.hashCode();
		result = 31 * result + datatype.hashCode();
		result = 31 * result + (language == null ? 0 : language.hashCode());
		// Direction adds ordinal + 1, so a null direction (0) differs from the first constant (1).
		return 31 * result + (direction == null ? 0 : direction.ordinal() + 1);
	}

	public long lexicalLength() {
		if (type == Value.Type.TripleTerm) {
			return subject.lexicalLength() + predicate.lexicalLength() + object.lexicalLength();
		}
		return lexical.length() + (language == null ? 0L : language.length())
				+ (datatype == null ? 0L : datatype.length());
	}

	public Value toValue() {
		var factory = SimpleValueFactory.getInstance();
		return switch (type) {
		case IRI -> factory.createIRI(lexical);
		case BNode -> factory.createBNode(lexical);
		case Literal -> {
			// With a language tag the stored datatype is not passed on; the factory picks the
			// datatype itself.
			if (language == null) {
				yield factory.createLiteral(lexical, factory.createIRI(datatype));
			}
			yield direction == null ? factory.createLiteral(lexical, language)
					: factory.createLiteral(lexical, language, direction);
		}
		// The casts hold when the key was built by of from a TripleTerm, whose subject is a
		// Resource and predicate an IRI.
		case TripleTerm -> factory.createTripleTerm((Resource) subject.toValue(), (IRI) predicate.toValue(),
				object.toValue());
		};
	}
}
