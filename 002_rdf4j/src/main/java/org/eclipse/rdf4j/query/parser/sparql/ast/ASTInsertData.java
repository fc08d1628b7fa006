package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * INSERT DATA: the block as text, the line it starts on, and its parsed quads.
 */
public class ASTInsertData extends SimpleNode {

	private String dataBlock;

	private int dataLine;

	public String getDataBlock() {
		return dataBlock;
	}

	public void setDataBlock(String dataBlock) {
		this.dataBlock = dataBlock;
	}

	public int getDataLine() {
		return dataLine;
	}

	public void setDataLine(int dataLine) {
		this.dataLine = dataLine;
	}
}
