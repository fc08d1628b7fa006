package org.eclipse.rdf4j.query.algebra;

/**
 * Skips the first results of its argument and keeps at most a number of the rest (OFFSET and LIMIT).
 */
public class Slice extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	private long offset;

	private long limit;

	/**
	 * @param offset the number of results to skip, 0 for none
	 * @param limit  the largest number of results, -1 for no limit
	 */
	public Slice(TupleExpr arg, long offset, long limit) {
		super(arg);
		this.offset = offset;
		this.limit = limit;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public boolean hasOffset() {
		return offset > 0;
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public boolean hasLimit() {
		return limit >= 0;
	}

	@Override
	public String getSignature() {
		return "Slice (offset=" + offset + ", limit=" + limit + ")";
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && offset == ((Slice) other).offset && limit == ((Slice) other).limit;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ Long.hashCode(offset) ^ Long.hashCode(31 * limit);
	}

	@Override
	public Slice clone() {
		return (Slice) super.clone();
	}
}
