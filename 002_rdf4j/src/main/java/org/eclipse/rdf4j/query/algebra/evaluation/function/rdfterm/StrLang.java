/*
 * Takes the lexical form from a simple literal and the tag from the string form of the second
 * argument; beyond refusing an empty tag, this class makes no case change or syntax check on it.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * SPARQL {@code STRLANG}: a language-tagged literal with the lexical form of a simple literal and the given,
 * non-empty, language tag.
 */
public class StrLang implements Function {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "strlang";
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		// Because a language-tagged literal is refused, strlang cannot swap the tag of a string
		// that already has one.
		if (!(args[0] instanceof Literal lexical) || lexical.getCoreDatatype() != CoreDatatype.XSD.STRING) {
			throw FunctionArgs.typeError(this, args[0], "a simple literal");
		}
		String language = FunctionArgs.string(this, args[1]);
		// Only the empty string is refused; any other text, such as "en-GB" or even "x y", goes to
		// the value factory as is.
		if (language.isEmpty()) {
			throw FunctionArgs.typeError(this, args[1], "a language tag");
		}
		// The two-string createLiteral overload builds a language-tagged literal from label and
		// tag.
		return valueFactory.createLiteral(lexical.getLabel(), language);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
