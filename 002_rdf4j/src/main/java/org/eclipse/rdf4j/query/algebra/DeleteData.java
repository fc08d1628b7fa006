package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;

import org.eclipse.rdf4j.query.QueryParseOptions;

/**
 * DELETE DATA: a block of ground triples kept as text, parsed when the update runs.
 */
public class DeleteData extends AbstractQueryModelNode implements UpdateExpr {

	private static final long serialVersionUID = 1L;

	private final String dataBlock;

	private final int lineNumberOffset;

	private final QueryParseOptions parseOptions;

	/**
	 * @param lineNumberOffset the line of the update request that the block starts on, for error messages
	 */
	public DeleteData(String dataBlock, int lineNumberOffset, QueryParseOptions parseOptions) {
		this.dataBlock = dataBlock;
		this.lineNumberOffset = lineNumberOffset;
		this.parseOptions = parseOptions;
	}

	public String getDataBlock() {
		return dataBlock;
	}

	public int getLineNumberOffset() {
		return lineNumberOffset;
	}

	public QueryParseOptions getParseOptions() {
		return parseOptions;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "DeleteData " + dataBlock;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DeleteData data && dataBlock.equals(data.dataBlock)
				&& Objects.equals(parseOptions, data.parseOptions);
	}

	@Override
	public int hashCode() {
		return dataBlock.hashCode();
	}

	@Override
	public DeleteData clone() {
		return (DeleteData) super.clone();
	}
}
