/*
 * Checks a whole parsed update and returns every blank node reference ID it uses. These come from
 * the reserved IDs, from each expression's own references, and, for INSERT DATA and DELETE DATA,
 * from re-parsing the data block text with a fresh parser. Any failure while parsing a data block
 * becomes an UpdateExecutionException, so one bad block rejects the whole request. The result is
 * an unmodifiable copy.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;
import org.eclipse.rdf4j.query.algebra.helpers.LocalBNodeReferences;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;

/**
 * Whole-request SPARQL Update validation.
 */
@InternalUseOnly
public final class UpdateRequestPreflight {

	private UpdateRequestPreflight() {
	}

	public static Set<String> validate(ParsedUpdate parsedUpdate, ParserConfig parserConfig) {
		Set<String> referenceIDs = new HashSet<>(parsedUpdate.getReservedBNodeIDs());
		for (UpdateExpr expression : parsedUpdate.getUpdateExprs()) {
			referenceIDs.addAll(LocalBNodeReferences.collect(expression));
			if (expression instanceof InsertData) {
				InsertData insertData = (InsertData) expression;
				// Each data expression gets its own parser, set up with that expression's parse
				// options and line offset before parsing.
				SPARQLUpdateDataBlockParser dataParser = newDataParser(parserConfig, false);
				dataParser.setQueryParseOptions(insertData.getParseOptions());
				dataParser.setLineNumberOffset(insertData.getLineNumberOffset());
				validateData(dataParser, insertData.getDataBlock());
				referenceIDs.addAll(dataParser.getReferencedBNodeIDs());
			} else if (expression instanceof DeleteData) {
				DeleteData deleteData = (DeleteData) expression;
				SPARQLUpdateDataBlockParser dataParser = newDataParser(parserConfig, true);
				dataParser.setQueryParseOptions(deleteData.getParseOptions());
				dataParser.setLineNumberOffset(deleteData.getLineNumberOffset());
				validateData(dataParser, deleteData.getDataBlock());
				referenceIDs.addAll(dataParser.getReferencedBNodeIDs());
			}
		}
		// Set.copyOf returns an unmodifiable set, so callers cannot change the result.
		return Set.copyOf(referenceIDs);
	}

	private static void validateData(SPARQLUpdateDataBlockParser parser, String dataBlock) {
		try {
			parser.parse(new StringReader(dataBlock), "");
		} catch (IOException | RuntimeException e) {
			throw new UpdateExecutionException("Invalid DATA in update request", e);
		}
	}

	/**
	 * Settings are copied into a new config, so the changes made for inserts never reach the
	 * caller's config. A null config leaves the defaults in place.
	 */
	public static SPARQLUpdateDataBlockParser newDataParser(ParserConfig parserConfig, boolean deleting) {
		ParserConfig config = new ParserConfig();
		if (parserConfig != null) {
			parserConfig.getSettings().forEach(config::set);
			config.setNonFatalErrors(new HashSet<>(parserConfig.getNonFatalErrors()));
		}
		if (!deleting) {
			config.addNonFatalError(BasicParserSettings.VERIFY_DATATYPE_VALUES);
			config.addNonFatalError(BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES);
			config.set(BasicParserSettings.SKOLEMIZE_ORIGIN, null);
		}
		SPARQLUpdateDataBlockParser parser = new SPARQLUpdateDataBlockParser(SimpleValueFactory.getInstance());
		parser.setParserConfig(config);
		parser.setAllowBlankNodes(!deleting);
		parser.setAllocationValueFactory(SimpleValueFactory.getInstance());
		return parser;
	}
}
