package org.eclipse.rdf4j.query.algebra.evaluation.util;

import java.util.Comparator;
import java.util.Optional;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.Compare.CompareOp;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * The order of SPARQL's ORDER BY: unbound, then blank nodes, IRIs, literals and triple terms. Literals that the
 * {@code <} operator can compare are ordered by it; the others, and those it finds neither smaller nor greater, by
 * kind (simple strings, language-tagged strings by tag, then other datatypes by IRI) and label. In strict mode only
 * the operator's own types compare by value (see {@link QueryEvaluationUtil#compareLiterals}).
 */
public class ValueComparator implements Comparator<Value> {

	private boolean strict = true;

	public ValueComparator() {
	}

	/** A comparator for a query run under {@code policy}; the order itself does not depend on the policy. */
	public ValueComparator(QueryExecutionPolicy policy) {
	}

	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	@Override
	public int compare(Value left, Value right) {
		if (left == right) {
			return 0;
		}
		int kind = Integer.compare(rank(left), rank(right));
		if (kind != 0) {
			return kind;
		}
		if (left instanceof Literal l) {
			return compareLiterals(l, (Literal) right);
		}
		if (left instanceof TripleTerm l) {
			TripleTerm r = (TripleTerm) right;
			int c = compare(l.getSubject(), r.getSubject());
			if (c == 0) {
				c = compare(l.getPredicate(), r.getPredicate());
			}
			return c != 0 ? c : compare(l.getObject(), r.getObject());
		}
		return left.stringValue().compareTo(right.stringValue());
	}

	private static int rank(Value value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof BNode) {
			return 1;
		}
		if (value instanceof IRI) {
			return 2;
		}
		return value instanceof Literal ? 3 : 4;
	}

	private int compareLiterals(Literal left, Literal right) {
		try {
			if (QueryEvaluationUtil.compareLiterals(left, right, CompareOp.LT, strict)) {
				return -1;
			}
			if (QueryEvaluationUtil.compareLiterals(left, right, CompareOp.GT, strict)) {
				return 1;
			}
			if (left.equals(right)) {
				return 0;
			}
		} catch (ValueExprEvaluationException e) {
			// not comparable by value: fall back to the order of kinds and labels
		}
		int c = Integer.compare(literalKind(left), literalKind(right));
		if (c == 0) {
			Optional<String> leftLanguage = left.getLanguage();
			c = leftLanguage.isPresent()
					? leftLanguage.get().compareToIgnoreCase(right.getLanguage().orElseThrow())
					: left.getDatatype().stringValue().compareTo(right.getDatatype().stringValue());
		}
		return c != 0 ? c : left.getLabel().compareTo(right.getLabel());
	}

	private static int literalKind(Literal literal) {
		if (literal.getCoreDatatype() == CoreDatatype.XSD.STRING) {
			return 0;
		}
		return literal.getLanguage().isPresent() ? 1 : 2;
	}
}
