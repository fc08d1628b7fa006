package org.eclipse.rdf4j.query.algebra.evaluation.function.json;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * JSON values as the functions handle them, and their conversion to and from RDF values. JSON arrays and objects
 * travel between functions as literals holding JSON text ({@code rdf:JSON} when a function makes them).
 * <p>
 * In memory an array is a {@link List}, an object a {@link Map} with string keys (in document order), a string a
 * {@link String}, a number a {@link BigInteger} (no fraction or exponent), {@link BigDecimal} (a fraction) or
 * {@link Double} (an exponent, or a float or double literal), a boolean a {@link Boolean}, and null {@link #NULL}.
 */
@InternalUseOnly
public final class JsonSupport {

	/** The JSON null. */
	public static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	private static final JsonFactory FACTORY = new JsonFactory();

	private JsonSupport() {
	}

	/** Parses the lexical form of a literal argument as JSON; other values and malformed JSON are errors. */
	public static Object parseArgument(Function function, Value arg) {
		String text = FunctionArgs.lexical(function, arg);
		try (JsonParser parser = FACTORY.createParser(text)) {
			Object json = read(parser, parser.nextToken());
			if (parser.nextToken() != null) {
				throw new ValueExprEvaluationException("Trailing content after JSON in argument of "
						+ function.getURI() + ": " + arg);
			}
			return json;
		} catch (IOException e) {
			throw new ValueExprEvaluationException("Invalid JSON in argument of " + function.getURI() + ": " + arg,
					e);
		}
	}

	private static Object read(JsonParser parser, JsonToken token) throws IOException {
		if (token == null) {
			throw new IOException("no JSON value");
		}
		switch (token) {
		case START_ARRAY: {
			List<Object> list = new ArrayList<>();
			for (JsonToken next = parser.nextToken(); next != JsonToken.END_ARRAY; next = parser.nextToken()) {
				list.add(read(parser, next));
			}
			return list;
		}
		case START_OBJECT: {
			Map<String, Object> map = new LinkedHashMap<>();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String key = parser.currentName();
				map.put(key, read(parser, parser.nextToken()));
			}
			return map;
		}
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
			return parser.getBigIntegerValue();
		case VALUE_NUMBER_FLOAT: {
			String text = parser.getText();
			return text.indexOf('e') >= 0 || text.indexOf('E') >= 0 ? (Object) parser.getDoubleValue()
					: parser.getDecimalValue();
		}
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return NULL;
		default:
			throw new IOException("unexpected JSON token " + token);
		}
	}

	/**
	 * The JSON form of an RDF value: numeric literals become numbers, boolean literals booleans, other literals
	 * their lexical form and IRIs and blank nodes their string value; {@code null} becomes {@link #NULL}.
	 */
	public static Object toJson(Value value) {
		if (value == null) {
			return NULL;
		}
		if (value instanceof Literal literal) {
			CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
			try {
				if (datatype == CoreDatatype.XSD.BOOLEAN) {
					String label = literal.getLabel().trim();
					if (label.equals("true") || label.equals("1") || label.equals("false") || label.equals("0")) {
						return label.equals("true") || label.equals("1");
					}
				} else if (datatype != null && datatype.isIntegerDatatype()) {
					return literal.integerValue();
				} else if (datatype == CoreDatatype.XSD.DECIMAL) {
					return literal.decimalValue();
				} else if (datatype == CoreDatatype.XSD.DOUBLE || datatype == CoreDatatype.XSD.FLOAT) {
					return literal.doubleValue();
				}
			} catch (NumberFormatException e) {
				// an ill-typed literal stays its lexical form
			}
			return literal.getLabel();
		}
		return value.stringValue();
	}

	/** A JSON array of the JSON forms of {@code values}. */
	public static List<Object> toJsonArray(List<? extends Value> values) {
		List<Object> array = new ArrayList<>(values.size());
		for (Value value : values) {
			array.add(toJson(value));
		}
		return array;
	}

	/** A JSON array of strings. */
	public static List<Object> stringArray(List<String> strings) {
		return new ArrayList<>(strings);
	}

	/** Equality of JSON values; numbers are equal when their values are, whatever their type. */
	public static boolean jsonEquals(Object a, Object b) {
		if (a instanceof Number x && b instanceof Number y) {
			BigDecimal dx = decimal(x);
			BigDecimal dy = decimal(y);
			return dx != null && dy != null ? dx.compareTo(dy) == 0 : x.doubleValue() == y.doubleValue();
		}
		if (a instanceof List<?> x && b instanceof List<?> y) {
			if (x.size() != y.size()) {
				return false;
			}
			for (int i = 0; i < x.size(); i++) {
				if (!jsonEquals(x.get(i), y.get(i))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
			if (x.size() != y.size()) {
				return false;
			}
			for (Map.Entry<?, ?> entry : x.entrySet()) {
				if (!y.containsKey(entry.getKey()) || !jsonEquals(entry.getValue(), y.get(entry.getKey()))) {
					return false;
				}
			}
			return true;
		}
		return Objects.equals(a, b);
	}

	private static BigDecimal decimal(Number number) {
		if (number instanceof BigDecimal d) {
			return d;
		}
		if (number instanceof BigInteger i) {
			return new BigDecimal(i);
		}
		double d = number.doubleValue();
		return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
	}

	/**
	 * The RDF value of a JSON value: strings become plain literals, numbers {@code xsd:integer},
	 * {@code xsd:decimal} or {@code xsd:double} literals, booleans {@code xsd:boolean} literals, and arrays and
	 * objects JSON-text literals.
	 */
	public static Value toValue(Object json, ValueFactory vf) {
		if (json instanceof String s) {
			return vf.createLiteral(s);
		}
		if (json instanceof BigInteger i) {
			return vf.createLiteral(i);
		}
		if (json instanceof BigDecimal d) {
			return vf.createLiteral(d);
		}
		if (json instanceof Double d) {
			return vf.createLiteral(d.doubleValue());
		}
		if (json instanceof Boolean b) {
			return BooleanLiteral.valueOf(b);
		}
		return jsonLiteral(vf, json);
	}

	/** An {@code rdf:JSON} literal holding the JSON text of {@code json}. */
	public static Literal jsonLiteral(ValueFactory vf, Object json) {
		StringWriter out = new StringWriter();
		try (JsonGenerator generator = FACTORY.createGenerator(out)) {
			write(generator, json);
		} catch (IOException e) {
			throw new ValueExprEvaluationException("Cannot write JSON: " + e.getMessage(), e);
		}
		return vf.createLiteral(out.toString(), CoreDatatype.RDF.JSON);
	}

	private static void write(JsonGenerator generator, Object json) throws IOException {
		if (json instanceof List<?> list) {
			generator.writeStartArray();
			for (Object element : list) {
				write(generator, element);
			}
			generator.writeEndArray();
		} else if (json instanceof Map<?, ?> map) {
			generator.writeStartObject();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				generator.writeFieldName(String.valueOf(entry.getKey()));
				write(generator, entry.getValue());
			}
			generator.writeEndObject();
		} else if (json instanceof String s) {
			generator.writeString(s);
		} else if (json instanceof BigInteger i) {
			generator.writeNumber(i);
		} else if (json instanceof BigDecimal d) {
			generator.writeNumber(d);
		} else if (json instanceof Number n) {
			generator.writeNumber(n.doubleValue());
		} else if (json instanceof Boolean b) {
			generator.writeBoolean(b);
		} else if (json == null || json == NULL) {
			generator.writeNull();
		} else {
			generator.writeString(json.toString());
		}
	}
}
