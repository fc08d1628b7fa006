/*
 * Rewrites every blank node in query results, including those nested in triple terms, into a
 * self-describing label, and rewrites such labels back. encoder builds a per-response function
 * that base64url-encodes a node's raw identifier under a stored prefix for references, or under a
 * transient prefix plus a random response UUID. decodeLabel checks such a label strictly and
 * rebuilds a RepositoryBNode. The map overloads apply any value function to a binding set, a
 * statement, a tuple or graph result, or a streaming handler, and return the original object when
 * nothing changed.
 */
package org.eclipse.rdf4j.http.client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.impl.IteratingTupleQueryResult;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.RepositoryBNode;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.helpers.RDFHandlerWrapper;

/**
 * Encodes blank-node identities into label envelopes for negotiated HTTP results and decodes such envelopes back into
 * repository blank nodes. This class is not part of the supported RDF4J API.
 */
@InternalUseOnly
public final class BNodeOriginTransport {

	public static final String HEADER = "X-RDF4J-BNode-Origin";
	/**
	 * The version is embedded in both label prefixes, so labels written under another version do
	 * not decode.
	 */
	public static final String VERSION = "1";

	private static final String STORED = "rdf4jbo" + VERSION + "_s_";
	private static final String TRANSIENT = "rdf4jbo" + VERSION + "_u_";
	private static final ValueFactory VALUES = SimpleValueFactory.getInstance();

	private BNodeOriginTransport() {
	}

	/**
	 * Each call gets its own BNodeOrigins and UUID, so transient labels from two encoders never
	 * share a scope.
	 */
	public static UnaryOperator<Value> encoder(ValueFactory factory) {
		BNodeOrigins origins = new BNodeOrigins(factory);
		String responseScope = UUID.randomUUID().toString();
		return value -> map(value, blank -> {
			String raw = BNodeOrigins.rawID(blank);
			final String payload;
			try {
				// REPORT makes unpaired surrogates fail instead of being replaced, so the payload
				// always decodes back to the exact identifier; for example, raw "b1" becomes bytes
				// 0x62 0x31 and payload "YjE".
				CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT);
				ByteBuffer input = encoder.encode(CharBuffer.wrap(raw));
				byte[] bytes = new byte[input.remaining()];
				input.get(bytes);
				payload = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			} catch (CharacterCodingException e) {
				throw new QueryEvaluationException("Unsupported blank-node identifier: malformed UTF-16", e);
			}
			// For "b1", a reference becomes the stored prefix plus "YjE", and any other node
			// becomes the transient prefix plus the scope UUID plus "_YjE".
			String label = origins.isReference(blank)
					? STORED + payload
					: TRANSIENT + responseScope + "_" + payload;
			return VALUES.createBNode(label);
		});
	}

	/**
	 * Any blank node that is not in envelope form makes this throw, including one nested inside a
	 * triple term.
	 */
	public static Value decode(Value value) {
		return map(value, blank -> decodeLabel(blank.getID()));
	}

	// Envelopes are either STORED + payload or TRANSIENT + scope UUID + "_" + payload.
	static RepositoryBNode decodeLabel(String wire) {
		final boolean stored;
		final String payload;
		if (wire.startsWith(STORED)) {
			stored = true;
			payload = wire.substring(STORED.length());
		} else if (wire.startsWith(TRANSIENT)) {
			stored = false;
			// The first underscore after the prefix is the separator, because a canonical UUID
			// holds only hex digits and hyphens while the URL-safe payload may itself contain
			// underscores.
			int separator = wire.indexOf('_', TRANSIENT.length());
			if (separator < 0) {
				throw malformed();
			}
			String scope = wire.substring(TRANSIENT.length(), separator);
			try {
				// UUID.fromString also accepts non-canonical spellings such as uppercase hex, so
				// the round-trip comparison requires the exact lowercase form that encoder emits.
				if (!UUID.fromString(scope).toString().equals(scope)) {
					throw malformed();
				}
			} catch (IllegalArgumentException e) {
				throw malformed();
			}
			payload = wire.substring(separator + 1);
		} else {
			throw malformed();
		}
		try {
			byte[] bytes = Base64.getUrlDecoder().decode(payload);
			// Re-encoding and comparing rejects padding and other non-canonical base64 spellings,
			// so each identifier has just one valid label.
			if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(payload)) {
				throw malformed();
			}
			String raw = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes))
					.toString();
			return RepositoryBNode.fromNegotiatedResult(wire, raw, stored);
		} catch (IllegalArgumentException | CharacterCodingException e) {
			throw new QueryEvaluationException("Malformed negotiated blank-node origin envelope", e);
		}
	}

	private static QueryEvaluationException malformed() {
		return new QueryEvaluationException("Malformed negotiated blank-node origin envelope");
	}

	/**
	 * Returns the same instance when no nested node changed, which the reference comparisons in
	 * the other map methods rely on; predicates are never mapped.
	 */
	private static Value map(Value value, UnaryOperator<BNode> nodes) {
		if (value instanceof BNode) {
			return nodes.apply((BNode) value);
		}
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			Value subject = map(triple.getSubject(), nodes);
			Value object = map(triple.getObject(), nodes);
			if (subject == triple.getSubject() && object == triple.getObject()) {
				return value;
			}
			return VALUES.createTripleTerm((Resource) subject, triple.getPredicate(), object);
		}
		return value;
	}

	/**
	 * Copy-on-write: the MapBindingSet is built at the first changed value and seeded with every
	 * original binding, and then each changed name is overwritten. A row with no changed values is
	 * returned as is.
	 */
	public static BindingSet map(BindingSet row, UnaryOperator<Value> values) {
		MapBindingSet projected = null;
		for (Binding binding : row) {
			Value mapped = values.apply(binding.getValue());
			if (mapped != binding.getValue()) {
				if (projected == null) {
					projected = new MapBindingSet(row.size());
					for (Binding original : row) {
						projected.addBinding(original);
					}
				}
				projected.setBinding(binding.getName(), mapped);
			}
		}
		return projected == null ? row : projected;
	}

	/**
	 * The predicate is kept as is. A new statement is built only when the subject, object or
	 * context changed.
	 */
	public static Statement map(Statement statement, UnaryOperator<Value> values) {
		Value subject = values.apply(statement.getSubject());
		Value object = values.apply(statement.getObject());
		Value context = values.apply(statement.getContext());
		if (subject == statement.getSubject() && object == statement.getObject()
				&& context == statement.getContext()) {
			return statement;
		}
		return VALUES.createStatement((Resource) subject, statement.getPredicate(), object, (Resource) context);
	}

	/**
	 * Maps the values of each solution lazily as it is delivered.
	 */
	public static TupleQueryResult map(TupleQueryResult result, UnaryOperator<Value> values) {
		// Conversion happens per row as the result is consumed. The wrapper receives an empty name
		// list, so binding names are read from the source result.
		return new IteratingTupleQueryResult(Collections.emptyList(),
				new ConvertingIteration<BindingSet, BindingSet>(result) {
					@Override
					protected BindingSet convert(BindingSet row) {
						return BNodeOriginTransport.map(row, values);
					}
				}) {
			@Override
			public List<String> getBindingNames() {
				return result.getBindingNames();
			}
		};
	}

	public static GraphQueryResult map(GraphQueryResult result, UnaryOperator<Value> values) {
		// The wrapper receives an empty namespace map, so namespaces are read from the source
		// result.
		return new IteratingGraphQueryResult(Collections.emptyMap(),
				new ConvertingIteration<Statement, Statement>(result) {
					@Override
					protected Statement convert(Statement statement) {
						return BNodeOriginTransport.map(statement, values);
					}
				}) {
			@Override
			public Map<String, String> getNamespaces() {
				return result.getNamespaces();
			}
		};
	}

	/**
	 * Only statements are rewritten; other events pass through the wrapper unchanged.
	 */
	public static RDFHandler map(RDFHandler handler, UnaryOperator<Value> values) {
		return new RDFHandlerWrapper(handler) {
			@Override
			public void handleStatement(Statement statement) {
				super.handleStatement(BNodeOriginTransport.map(statement, values));
			}
		};
	}

	public static TupleQueryResultHandler map(TupleQueryResultHandler handler, UnaryOperator<Value> values) {
		// Every event is forwarded unchanged except solutions, which are mapped first.
		return new TupleQueryResultHandler() {
			@Override
			public void handleBoolean(boolean value) throws QueryResultHandlerException {
				handler.handleBoolean(value);
			}

			@Override
			public void handleLinks(List<String> linkUrls) throws QueryResultHandlerException {
				handler.handleLinks(linkUrls);
			}

			@Override
			public void startQueryResult(List<String> bindingNames)
					throws TupleQueryResultHandlerException {
				handler.startQueryResult(bindingNames);
			}

			@Override
			public void endQueryResult() throws TupleQueryResultHandlerException {
				handler.endQueryResult();
			}

			@Override
			public void handleSolution(BindingSet row)
					throws TupleQueryResultHandlerException {
				handler.handleSolution(BNodeOriginTransport.map(row, values));
			}
		};
	}
}
