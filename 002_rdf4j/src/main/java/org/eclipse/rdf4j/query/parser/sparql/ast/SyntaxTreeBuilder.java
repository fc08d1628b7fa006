/*
 * Turns SPARQL text into a tree of AST nodes by recursive descent: each private method reads one
 * grammar construct from the token stream, builds its node and appends the children in source
 * order. The three static entry points each create a fresh parser. Each reads the prologue first,
 * then a query, a semicolon-separated update sequence or a data block, and finally demands end of
 * input. All token access goes through peek and next, which keep a lookahead buffer, so decisions
 * can inspect the next tokens without consuming them. The prologue text is accumulated so that
 * INSERT DATA and DELETE DATA blocks can be stored as standalone text.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.BLANK_NODE_LABEL;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.DECIMAL;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.DOUBLE;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.EOF;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.INTEGER;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.IRIREF;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.LANGTAG;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.LBRACE;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.PNAME;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.PUNCT;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.RBRACE;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.STRING;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.VAR1;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.VAR2;
import static org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilderTokenManager.WORD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;

/**
 * Builds the syntax tree of a SPARQL 1.1 query, update request or update data block, with the triple term, reified
 * triple and annotation syntax, by recursive descent over the tokens of {@link SyntaxTreeBuilderTokenManager}.
 */
public class SyntaxTreeBuilder {

	/**
	 * Upper-case names of the built-in functions. A word counts as a call only when its
	 * upper-cased form is in this set and the next token is an opening bracket.
	 */
	private static final Set<String> BUILTINS = Set.of("STR", "LANG", "LANGMATCHES", "LANGDIR", "DATATYPE",
			"BOUND", "IRI", "URI", "BNODE", "RAND", "ABS", "CEIL", "FLOOR", "ROUND", "CONCAT", "STRLEN", "UCASE",
			"LCASE", "ENCODE_FOR_URI", "CONTAINS", "STRSTARTS", "STRENDS", "STRBEFORE", "STRAFTER", "YEAR", "MONTH",
			"DAY", "HOURS", "MINUTES", "SECONDS", "TIMEZONE", "TZ", "NOW", "UUID", "STRUUID", "MD5", "SHA1",
			"SHA256", "SHA384", "SHA512", "COALESCE", "IF", "STRLANG", "STRLANGDIR", "STRDT", "SAMETERM", "ISIRI",
			"ISURI", "ISBLANK", "ISLITERAL", "ISNUMERIC", "ISTRIPLE", "TRIPLE", "SUBJECT", "PREDICATE", "OBJECT",
			"HASLANG", "HASLANGDIR", "REGEX", "SUBSTR", "REPLACE");

	/**
	 * Aggregate names. COUNT gets its own node with a wildcard option, the others get a generic
	 * aggregate node, and only GROUP_CONCAT accepts SEPARATOR.
	 */
	private static final Set<String> AGGREGATES = Set.of("COUNT", "SUM", "MIN", "MAX", "AVG", "SAMPLE",
			"GROUP_CONCAT");

	private final SyntaxTreeBuilderTokenManager tokens;

	/**
	 * Tokens read but not yet consumed; index 0 is the current token. The buffer only grows as far
	 * as the deepest peek, which in this class is one token ahead, so it holds at most two tokens.
	 */
	private final List<Token> lookahead = new ArrayList<>();

	/**
	 * The token consumed most recently; INSERT DATA and DELETE DATA use its offset, that of the
	 * closing brace, to cut out the block text.
	 */
	private Token last;

	/** The prologue declarations of an update request so far, as text for its data blocks. */
	private final StringBuilder prologue = new StringBuilder();

	private int anonymousCount;

	/**
	 * startLine lets a data block that is re-parsed on its own report the same line numbers it had
	 * inside the full update request.
	 */
	private SyntaxTreeBuilder(String text, int startLine) {
		tokens = new SyntaxTreeBuilderTokenManager(new UnicodeEscapeStream(text, startLine));
	}

	/**
	 * Reads the prologue, then the query form chosen by its leading keyword, then an optional
	 * trailing VALUES, then requires end of input; any leftover token is reported where it stands.
	 */
	public static ASTQueryContainer parseQuery(String query) throws ParseException, TokenMgrError {
		SyntaxTreeBuilder parser = new SyntaxTreeBuilder(query, 1);
		ASTQueryContainer container = new ASTQueryContainer();
		parser.prologue(container);
		ASTQuery q;
		if (parser.is("SELECT")) {
			q = parser.selectQuery(false);
		} else if (parser.is("CONSTRUCT")) {
			q = parser.constructQuery();
		} else if (parser.is("DESCRIBE")) {
			q = parser.describeQuery();
		} else if (parser.is("ASK")) {
			q = parser.askQuery();
		} else {
			throw parser.error("Expected SELECT, CONSTRUCT, DESCRIBE or ASK");
		}
		container.add(q);
		// The trailing VALUES is attached to the query node rather than the container, so that
		// ASTQuery.getBindingsClause finds it.
		parser.valuesClause(q, true);
		parser.expectEnd();
		return container;
	}

	/**
	 * Each pass opens a container and reads its prologue. Reaching end of input after that stops
	 * the loop and leaves the container with no operation. An operation not followed by ; also
	 * ends the loop, and expectEnd then rejects whatever is left.
	 */
	public static ASTUpdateSequence parseUpdateSequence(String update) throws ParseException, TokenMgrError {
		SyntaxTreeBuilder parser = new SyntaxTreeBuilder(update, 1);
		ASTUpdateSequence sequence = new ASTUpdateSequence();
		while (true) {
			ASTUpdateContainer container = new ASTUpdateContainer();
			parser.prologue(container);
			sequence.add(container);
			// For an empty request, or one ending with "... } ;", this pass finds EOF, so the last
			// container holds only declarations or nothing, and its getUpdate returns null.
			if (parser.peek(0).kind == EOF) {
				break;
			}
			container.add(parser.update());
			if (!parser.accept(";")) {
				break;
			}
		}
		parser.expectEnd();
		return sequence;
	}

	/**
	 * Parses a data block: prologue declarations, then triples and GRAPH blocks of constants, with line numbers
	 * counted from the given line.
	 */
	public static ASTUpdateContainer parseDataBlock(String data, int startLine) throws ParseException, TokenMgrError {
		// The block holds constant quads up to a closing brace or end of input. Stored blocks
		// contain only the text between the outer braces, so parsing normally stops at EOF, and a
		// stray } makes expectEnd fail.
		SyntaxTreeBuilder parser = new SyntaxTreeBuilder(data, startLine);
		ASTUpdateContainer container = new ASTUpdateContainer();
		parser.prologue(container);
		parser.quads(container, RBRACE, true);
		parser.expectEnd();
		return container;
	}

	// tokens

	private Token peek(int ahead) {
		// Pulls tokens from the manager only until index ahead exists, so repeated peeks at the
		// same position never advance the stream.
		while (lookahead.size() <= ahead) {
			lookahead.add(tokens.getNextToken());
		}
		return lookahead.get(ahead);
	}

	private Token next() {
		peek(0);
		// Removing index 0 shifts the buffer, and the tokens already peeked stay in order.
		last = lookahead.remove(0);
		return last;
	}

	private boolean is(int ahead, String image) {
		Token token = peek(ahead);
		// Words match case-insensitively, so select matches SELECT; punctuation and braces must
		// match exactly. Token kinds such as IRIs, variables and literals never match.
		return token.kind == WORD ? token.image.equalsIgnoreCase(image)
				: (token.kind == PUNCT || token.kind == LBRACE || token.kind == RBRACE) && token.image.equals(image);
	}

	private boolean is(String image) {
		return is(0, image);
	}

	private boolean accept(String image) {
		if (is(image)) {
			next();
			return true;
		}
		return false;
	}

	private Token expect(String image) throws ParseException {
		if (!is(image)) {
			throw error("Expected \"" + image + "\"");
		}
		return next();
	}

	private void expectEnd() throws ParseException {
		if (peek(0).kind != EOF) {
			throw error("Expected end of input");
		}
	}

	private ParseException error(String message) {
		// The error is placed at the current unconsumed token, so callers raise it before calling
		// next; EOF is reported as end of input rather than by its image.
		Token token = peek(0);
		String found = token.kind == EOF ? "end of input" : "\"" + token.image + "\"";
		return new ParseException(message + ", found " + found, token.beginLine, token.beginColumn);
	}

	private boolean isVar(int ahead) {
		return peek(ahead).kind == VAR1 || peek(ahead).kind == VAR2;
	}

	private boolean isIri(int ahead) {
		// A full IRI and a prefixed name both count as an IRI.
		return peek(ahead).kind == IRIREF || peek(ahead).kind == PNAME;
	}

	// prologue and queries

	private void prologue(SimpleNode container) throws ParseException {
		// Reads any number of BASE and PREFIX declarations in any order and stops at the first
		// other token without consuming it.
		while (true) {
			if (is("BASE")) {
				next();
				ASTBaseDecl base = new ASTBaseDecl();
				base.setIri(iriRef());
				container.add(base);
				// Each declaration is also appended as text. The buffer is never reset, so in an
				// update sequence it keeps the declarations of all earlier operations as well.
				prologue.append("BASE <").append(base.getIRI()).append("> ");
			} else if (is("PREFIX")) {
				next();
				ASTPrefixDecl decl = new ASTPrefixDecl();
				Token name = next();
				// The name must be a PNAME token ending in a colon, like ex:, which rules out
				// ex:a. The name token has already been consumed, so the error is placed at it
				// directly.
				if (name.kind != PNAME || !name.image.endsWith(":")) {
					throw new ParseException("Expected a prefix name", name.beginLine, name.beginColumn);
				}
				decl.setPrefix(name.image.substring(0, name.image.length() - 1));
				ASTIRI iri = new ASTIRI();
				iri.setValue(iriRef());
				decl.add(iri);
				container.add(decl);
				prologue.append("PREFIX ").append(name.image).append(" <").append(iri.getValue()).append("> ");
			} else {
				return;
			}
		}
	}

	private String iriRef() throws ParseException {
		if (peek(0).kind != IRIREF) {
			throw error("Expected an IRI");
		}
		String image = next().image;
		// Strips the surrounding angle brackets: <foo> gives foo.
		return image.substring(1, image.length() - 1);
	}

	/**
	 * sub is true for a subquery inside a group: it takes no dataset clauses but may carry its own
	 * VALUES. A top-level SELECT reads dataset clauses and leaves VALUES to parseQuery.
	 */
	private ASTSelectQuery selectQuery(boolean sub) throws ParseException {
		ASTSelectQuery query = new ASTSelectQuery();
		expect("SELECT");
		ASTSelect select = new ASTSelect();
		select.setDistinct(accept("DISTINCT"));
		// REDUCED is only tried when DISTINCT was absent. With SELECT DISTINCT REDUCED, the
		// REDUCED token is left for the projection loop, which rejects it.
		select.setReduced(!select.isDistinct() && accept("REDUCED"));
		if (accept("*")) {
			select.setWildcard(true);
		} else {
			// Items are read while the next token is a variable or (, so the list ends at the
			// first other token, normally WHERE or {. An expression must be written as (expr AS
			// ?v).
			do {
				ASTProjectionElem elem = new ASTProjectionElem();
				if (accept("(")) {
					elem.add(expression());
					expect("AS");
					elem.add(var());
					expect(")");
				} else if (isVar(0)) {
					elem.add(var());
				} else {
					throw error("Expected a variable or an expression in SELECT");
				}
				select.add(elem);
			} while (isVar(0) || is("("));
		}
		query.add(select);
		if (!sub) {
			datasetClauses(query);
		}
		whereClause(query, true);
		solutionModifiers(query);
		if (sub) {
			valuesClause(query, true);
		}
		return query;
	}

	private ASTConstructQuery constructQuery() throws ParseException {
		ASTConstructQuery query = new ASTConstructQuery();
		expect("CONSTRUCT");
		ASTConstruct construct = new ASTConstruct();
		query.add(construct);
		// With a template, the braces hold the template and the where clause follows the dataset
		// clauses. In the CONSTRUCT WHERE form, the wildcard flag is set and the triples of the
		// WHERE group become the template itself, so the query gets no ASTWhereClause.
		if (is("{")) {
			next();
			quads(construct, RBRACE, false);
			expect("}");
			datasetClauses(query);
			whereClause(query, true);
		} else {
			construct.setWildcard(true);
			datasetClauses(query);
			expect("WHERE");
			expect("{");
			quads(construct, RBRACE, false);
			expect("}");
		}
		solutionModifiers(query);
		return query;
	}

	private ASTDescribeQuery describeQuery() throws ParseException {
		ASTDescribeQuery query = new ASTDescribeQuery();
		expect("DESCRIBE");
		ASTDescribe describe = new ASTDescribe();
		if (accept("*")) {
			describe.setWildcard(true);
		} else {
			// Collects variables and IRIs until the next token is neither.
			do {
				describe.add(isVar(0) ? var() : iri());
			} while (isVar(0) || isIri(0));
		}
		query.add(describe);
		datasetClauses(query);
		// The where clause is optional here and is only read when WHERE or { follows.
		if (is("WHERE") || is("{")) {
			whereClause(query, true);
		}
		solutionModifiers(query);
		return query;
	}

	private ASTAskQuery askQuery() throws ParseException {
		ASTAskQuery query = new ASTAskQuery();
		expect("ASK");
		datasetClauses(query);
		whereClause(query, true);
		solutionModifiers(query);
		return query;
	}

	/**
	 * Each FROM gives one clause, with named set for FROM NAMED and the graph IRI as its only
	 * child.
	 */
	private void datasetClauses(SimpleNode query) throws ParseException {
		while (is("FROM")) {
			next();
			ASTDatasetClause clause = new ASTDatasetClause();
			clause.setNamed(accept("NAMED"));
			query.add(clause.add(iri()));
		}
	}

	/**
	 * Queries pass true, so WHERE may be omitted before the group; modify passes false, so WHERE
	 * is required.
	 */
	private void whereClause(SimpleNode parent, boolean optionalKeyword) throws ParseException {
		ASTWhereClause where = new ASTWhereClause();
		if (!optionalKeyword || is("WHERE")) {
			expect("WHERE");
		}
		parent.add(where.add(groupGraphPattern()));
	}

	/**
	 * Reads GROUP BY, HAVING and ORDER BY in that fixed order, then LIMIT and OFFSET in either
	 * order.
	 */
	private void solutionModifiers(ASTQuery query) throws ParseException {
		if (is("GROUP")) {
			next();
			expect("BY");
			ASTGroupClause group = new ASTGroupClause();
			// A condition is a bracketed expression with an optional AS ?v, a bare variable, or a
			// function call. Reading goes on while another such start follows.
			do {
				ASTGroupCondition condition = new ASTGroupCondition();
				if (accept("(")) {
					condition.add(expression());
					if (accept("AS")) {
						condition.add(var());
					}
					expect(")");
				} else if (isVar(0)) {
					condition.add(var());
				} else {
					condition.add(callExpression());
				}
				group.add(condition);
			} while (isVar(0) || is("(") || isCallStart());
			query.add(group);
		}
		if (is("HAVING")) {
			next();
			ASTHavingClause having = new ASTHavingClause();
			do {
				having.add(constraint());
			} while (is("(") || isCallStart());
			query.add(having);
		}
		if (is("ORDER")) {
			next();
			expect("BY");
			ASTOrderClause order = new ASTOrderClause();
			do {
				ASTOrderCondition condition = new ASTOrderCondition();
				// A bare variable or constraint keeps the default ascending order; only ASC or
				// DESC change it, and both require a bracketed expression.
				condition.setAscending(true);
				if (is("ASC") || is("DESC")) {
					condition.setAscending(next().image.equalsIgnoreCase("ASC"));
					expect("(");
					condition.add(expression());
					expect(")");
				} else if (isVar(0)) {
					condition.add(var());
				} else {
					condition.add(constraint());
				}
				order.add(condition);
			} while (isVar(0) || is("(") || is("ASC") || is("DESC") || isCallStart());
			query.add(order);
		}
		// Two passes allow each of LIMIT and OFFSET once, in either order: LIMIT 10 OFFSET 5 and
		// OFFSET 5 LIMIT 10 both give one of each. A repeated LIMIT is left unconsumed and fails
		// in whatever reads next.
		for (int i = 0; i < 2; i++) {
			if (is("LIMIT") && query.getLimit() == null) {
				next();
				ASTLimit limit = new ASTLimit();
				limit.setValue(integer());
				query.add(limit);
			} else if (is("OFFSET") && query.getOffset() == null) {
				next();
				ASTOffset offset = new ASTOffset();
				offset.setValue(integer());
				query.add(offset);
			}
		}
	}

	/**
	 * Only an INTEGER token is accepted, so a sign or a decimal is rejected. Long.parseLong throws
	 * NumberFormatException, not ParseException, for a value beyond the long range.
	 */
	private long integer() throws ParseException {
		if (peek(0).kind != INTEGER) {
			throw error("Expected an integer");
		}
		return Long.parseLong(next().image);
	}

	private void valuesClause(SimpleNode parent, boolean trailing) throws ParseException {
		if (!is("VALUES")) {
			return;
		}
		next();
		// trailing selects the node type: ASTBindingsClause after a query, ASTInlineData inside a
		// group. The variables come first as children, then one ASTBindingSet per row.
		SimpleNode values = trailing ? new ASTBindingsClause() : new ASTInlineData();
		int width;
		// The single-variable form VALUES ?x { 1 2 } takes bare values, one per row. The bracketed
		// form requires each row in brackets with exactly as many values as there are variables.
		boolean single = isVar(0);
		if (single) {
			values.add(var());
			width = 1;
		} else {
			expect("(");
			width = 0;
			while (isVar(0)) {
				values.add(var());
				width++;
			}
			expect(")");
		}
		expect("{");
		while (!is("}")) {
			ASTBindingSet row = new ASTBindingSet();
			if (single) {
				row.add(dataValue());
			} else {
				Token open = expect("(");
				while (!is(")")) {
					row.add(dataValue());
				}
				expect(")");
				// For VALUES (?a ?b) { (1) }, the row has 1 value against a width of 2, and the
				// error points at the opening bracket of that row.
				if (row.jjtGetNumChildren() != width) {
					throw new ParseException("Wrong number of values in a VALUES row", open.beginLine,
							open.beginColumn);
				}
			}
			values.add(row);
		}
		expect("}");
		parent.add(values);
	}

	/**
	 * Accepts UNDEF, a constant triple term, an IRI or a literal; a variable or a blank node label
	 * reaches literal, which returns null, so it fails.
	 */
	private Node dataValue() throws ParseException {
		if (is("UNDEF")) {
			ASTUndef undef = new ASTUndef();
			next();
			return undef;
		}
		if (is("<<(")) {
			return tripleTerm(true);
		}
		if (isIri(0)) {
			return iri();
		}
		Node literal = literal();
		if (literal == null) {
			throw error("Expected a value");
		}
		return literal;
	}

	// graph patterns

	private ASTGraphPatternGroup groupGraphPattern() throws ParseException {
		ASTGraphPatternGroup group = new ASTGraphPatternGroup();
		Token open = expect("{");
		// A subquery must fill the whole group: after SELECT, only the closing brace may follow.
		if (is("SELECT")) {
			group.add(selectQuery(true));
			expect("}");
			return group;
		}
		while (!is("}")) {
			// Consecutive triples separated by dots share one ASTBasicGraphPattern. A dot followed
			// by something other than triples ends it with the dot already consumed, so continue
			// skips the optional dot below.
			if (isTriplesStart()) {
				ASTBasicGraphPattern bgp = new ASTBasicGraphPattern();
				do {
					bgp.add(triples(true, false));
				} while (accept(".") && isTriplesStart());
				group.add(bgp);
				continue;
			}
			if (is("OPTIONAL")) {
				next();
				group.add(new ASTOptionalGraphPattern().add(groupGraphPattern()));
			} else if (is("MINUS")) {
				next();
				group.add(new ASTMinusGraphPattern().add(groupGraphPattern()));
			} else if (is("GRAPH")) {
				ASTGraphGraphPattern graph = new ASTGraphGraphPattern();
				next();
				graph.add(isVar(0) ? var() : iri());
				group.add(graph.add(groupGraphPattern()));
			} else if (is("SERVICE")) {
				ASTServiceGraphPattern service = new ASTServiceGraphPattern();
				next();
				service.setSilent(accept("SILENT"));
				service.add(isVar(0) ? var() : iri());
				service.add(groupGraphPattern());
				group.add(service);
			} else if (is("FILTER")) {
				next();
				group.add(new ASTConstraint().add(constraint()));
			} else if (is("BIND")) {
				ASTBind bind = new ASTBind();
				next();
				expect("(");
				bind.add(expression());
				expect("AS");
				bind.add(var());
				expect(")");
				group.add(bind);
			} else if (is("VALUES")) {
				valuesClause(group, false);
			} else if (is("{")) {
				Node pattern = groupGraphPattern();
				// UNION folds to the left: {A} UNION {B} UNION {C} gives union(union(A, B), C),
				// each union holding two children.
				while (is("UNION")) {
					ASTUnionGraphPattern union = new ASTUnionGraphPattern();
					next();
					pattern = union.add(pattern).add(groupGraphPattern());
				}
				group.add(pattern);
			} else {
				// The message names the position of the brace that opened this group, which helps
				// when a closing brace is missing.
				throw error("Expected a graph pattern or \"}\" to close the group opened at line "
						+ open.beginLine + ", column " + open.beginColumn);
			}
			// A dot between the other elements is optional.
			accept(".");
		}
		expect("}");
		return group;
	}

	/**
	 * Token kinds and punctuation that can begin a subject: terms, literals, collections, blank
	 * node lists, reified triples, triple terms, and a sign that may start a signed number.
	 */
	private boolean isTriplesStart() {
		Token token = peek(0);
		return switch (token.kind) {
		case VAR1, VAR2, IRIREF, PNAME, BLANK_NODE_LABEL, STRING, INTEGER, DECIMAL, DOUBLE -> true;
		case WORD -> is("true") || is("false");
		case PUNCT -> is("(") || is("[") || is("<<") || is("<<(") || is("+") || is("-");
		default -> false;
		};
	}

	/**
	 * Triples and GRAPH blocks of a template, a quad pattern or a data block, up to the closing brace.
	 */
	private void quads(SimpleNode parent, int end, boolean data) throws ParseException {
		// end is the token kind that stops the loop, and it is left for the caller; every caller
		// here passes RBRACE. data is passed down so that triple terms inside become constant
		// triple terms.
		while (peek(0).kind != end && peek(0).kind != EOF) {
			if (is("GRAPH")) {
				ASTQuadsNotTriples quads = new ASTQuadsNotTriples();
				next();
				quads.add(isVar(0) ? var() : iri());
				expect("{");
				// Inside GRAPH, triples are separated by dots; a missing dot ends the block, which
				// must then close.
				while (!is("}") && isTriplesStart()) {
					quads.add(triples(false, data));
					if (!accept(".")) {
						break;
					}
				}
				expect("}");
				parent.add(quads);
				accept(".");
			} else if (isTriplesStart()) {
				parent.add(triples(false, data));
				// Outside GRAPH, a missing dot ends the quads unless a GRAPH block follows, so
				// triples directly followed by GRAPH ?g {...} need no dot between them.
				if (!accept(".") && !is("GRAPH")) {
					break;
				}
			} else {
				throw error("Expected triples");
			}
		}
	}

	/**
	 * Triples with one subject: with path, those of a graph pattern; else those of a template or data block.
	 */
	private SimpleNode triples(boolean path, boolean data) throws ParseException {
		SimpleNode triples = path ? new ASTTriplesSameSubjectPath() : new ASTTriplesSameSubject();
		// These flags must be read before graphNode consumes the tokens. A non-empty collection, a
		// blank node property list or a reified triple may stand alone as a subject; any other
		// subject requires a predicate.
		boolean list = is("[") && !is(1, "]") || is("(") && !is(1, ")");
		boolean reified = is("<<");
		triples.add(graphNode(path, data));
		if (list || reified) {
			if (isVerbStart(path)) {
				triples.add(propertyList(path, data));
			}
		} else {
			if (!isVerbStart(path)) {
				throw error("Expected a predicate");
			}
			triples.add(propertyList(path, data));
		}
		return triples;
	}

	private boolean isVerbStart(boolean path) {
		// In path mode a verb may also start with ^, ! or (, the last one beginning a nested path.
		return isVar(0) || isIri(0) || is("a") || path && (is("^") || is("!") || is("("));
	}

	private SimpleNode propertyList(boolean path, boolean data) throws ParseException {
		SimpleNode list = path ? new ASTPropertyListPath() : new ASTPropertyList();
		// The verb comes first. A variable is read as is; otherwise, in path mode, a whole path is
		// read, which handles a and IRIs itself; otherwise a or an IRI is read.
		if (isVar(0)) {
			list.add(var());
		} else if (path) {
			list.add(pathAlternative());
		} else if (is("a")) {
			next();
			list.add(rdfType());
		} else {
			list.add(iri());
		}
		ASTObjectList objects = new ASTObjectList();
		do {
			objects.add(graphNode(path, data));
			// Each object may carry any number of annotation suffixes. A suffix is a ~ with an
			// optional reifier (a variable, IRI, blank node label or []), an annotation block {|
			// ... |}, or both, and it follows its object in the object list.
			while (is("~") || is("{|")) {
				ASTAnnotationSuffix suffix = new ASTAnnotationSuffix();
				if (accept("~")) {
					if (isVar(0) || isIri(0) || peek(0).kind == BLANK_NODE_LABEL || is("[") && is(1, "]")) {
						suffix.add(graphNode(false, data));
					}
				}
				if (accept("{|")) {
					SimpleNode annotation = propertyList(path, data);
					if (annotation instanceof ASTPropertyListPath annotationPath) {
						// Only path-mode lists have an annotation flag; ASTPropertyList has no
						// such field.
						annotationPath.setAnnotation(true);
					}
					suffix.add(annotation);
					expect("|}");
				}
				objects.add(suffix);
			}
		} while (accept(","));
		list.add(objects);
		// Extra semicolons are skipped, so p o ;; q r still links q r as the next list, and a
		// trailing ; before . or ] is allowed. At most one nested list is added, and that list
		// carries the rest of the chain.
		while (accept(";")) {
			if (isVerbStart(path)) {
				list.add(propertyList(path, data));
				break;
			}
		}
		return list;
	}

	private ASTIRI rdfType() {
		ASTIRI type = new ASTIRI();
		// The keyword a becomes an ordinary IRI node holding rdf:type, so later stages need no
		// special case for it.
		type.setValue(RDF.TYPE.stringValue());
		return type;
	}

	/**
	 * Chooses by the first one or two tokens: a non-empty collection, a blank node property list,
	 * a reified triple or a triple term. Anything else goes to term, where () is the empty list
	 * and [] is an anonymous blank node.
	 */
	private Node graphNode(boolean path, boolean data) throws ParseException {
		if (is("(") && !is(1, ")")) {
			ASTCollection collection = new ASTCollection();
			next();
			while (!accept(")")) {
				collection.add(graphNode(path, data));
			}
			return collection;
		}
		if (is("[") && !is(1, "]")) {
			ASTBlankNodePropertyList list = new ASTBlankNodePropertyList();
			next();
			list.add(propertyList(path, data));
			expect("]");
			return list;
		}
		// A reified triple is << s p o >> or << s p o ~ r >>. Its subject and object may be nested
		// reified triples or triple terms, but not collections. A ~ directly before >> adds no
		// fourth child, so getReifier then returns null.
		if (is("<<")) {
			ASTReifiedTriple triple = new ASTReifiedTriple();
			next();
			triple.add(reifiedTerm(data));
			if (isVar(0)) {
				triple.add(var());
			} else if (accept("a")) {
				triple.add(rdfType());
			} else {
				triple.add(iri());
			}
			triple.add(reifiedTerm(data));
			if (accept("~") && !is(">>")) {
				triple.add(graphNode(false, data));
			}
			expect(">>");
			return triple;
		}
		if (is("<<(")) {
			return tripleTerm(data);
		}
		return term(true);
	}

	private Node reifiedTerm(boolean data) throws ParseException {
		// Outside nested triples, term(false) is used, which excludes the empty list () from the
		// subject and object positions.
		if (is("<<") || is("<<(")) {
			return graphNode(false, data);
		}
		return term(false);
	}

	private Node tripleTerm(boolean constant) throws ParseException {
		// constant picks ASTConstTripleTerm for VALUES and data blocks, and ASTTripleTerm in
		// patterns, templates and expressions; nested triple terms keep the same kind.
		SimpleNode triple = constant ? new ASTConstTripleTerm() : new ASTTripleTerm();
		expect("<<(");
		triple.add(is("<<(") ? tripleTerm(constant) : term(false));
		if (accept("a")) {
			triple.add(rdfType());
		} else {
			triple.add(isVar(0) ? var() : iri());
		}
		triple.add(is("<<(") ? tripleTerm(constant) : term(false));
		expect(")>>");
		return triple;
	}

	/**
	 * A variable, IRI, blank node, literal, or with collections the empty list.
	 */
	private Node term(boolean collections) throws ParseException {
		if (isVar(0)) {
			return var();
		}
		if (isIri(0)) {
			return iri();
		}
		if (peek(0).kind == BLANK_NODE_LABEL) {
			ASTBlankNode blank = new ASTBlankNode();
			// _:b1 gives the id b1: the two leading characters are dropped.
			blank.setId(next().image.substring(2));
			return blank;
		}
		// [] consumes two tokens and gives a blank node whose id stays null.
		if (is("[") && is(1, "]")) {
			ASTBlankNode blank = new ASTBlankNode();
			next();
			next();
			return blank;
		}
		// () gives an ASTCollection with no children, but only when collections is true.
		if (collections && is("(") && is(1, ")")) {
			ASTCollection nil = new ASTCollection();
			next();
			next();
			return nil;
		}
		Node literal = literal();
		if (literal == null) {
			throw error("Expected a term");
		}
		return literal;
	}

	private ASTVar var() throws ParseException {
		if (!isVar(0)) {
			throw error("Expected a variable");
		}
		ASTVar var = new ASTVar();
		// ?x and $x both give the name x.
		var.setName(next().image.substring(1));
		return var;
	}

	private Node iri() throws ParseException {
		Token token = peek(0);
		if (token.kind == IRIREF) {
			next();
			String value = token.image.substring(1, token.image.length() - 1);
			// A bracketed IRI whose content starts with _: becomes a blank node reference instead,
			// so <_:x> gives an ASTBNodeRef with the id x.
			if (value.startsWith("_:")) {
				ASTBNodeRef reference = new ASTBNodeRef();
				reference.setId(value.substring(2));
				return reference;
			}
			ASTIRI iri = new ASTIRI();
			iri.setValue(value);
			return iri;
		}
		if (token.kind == PNAME) {
			ASTQName name = new ASTQName();
			name.setValue(next().image);
			return name;
		}
		throw error("Expected an IRI");
	}

	/**
	 * A literal, or null where none begins.
	 */
	private Node literal() throws ParseException {
		// Returns null without consuming anything when no literal starts here, so the caller can
		// raise its own error at the right token.
		Token token = peek(0);
		if (token.kind == STRING) {
			ASTRDFLiteral literal = new ASTRDFLiteral();
			ASTString label = new ASTString();
			String image = next().image;
			// Long quotes are recognised when the image is at least 6 characters long and its
			// first three characters are the same quote character. So """abc""" loses 3 characters
			// at each end and "abc" loses 1. The length check also keeps charAt(2) in range for
			// short images.
			int quotes = image.length() >= 6 && image.charAt(1) == image.charAt(0)
					&& image.charAt(2) == image.charAt(0) ? 3 : 1;
			label.setValue(image.substring(quotes, image.length() - quotes));
			literal.add(label);
			// A language tag and a datatype exclude each other: @en is stored as en, otherwise ^^
			// adds the datatype IRI as child 1.
			if (peek(0).kind == LANGTAG) {
				literal.setLang(next().image.substring(1));
			} else if (accept("^^")) {
				literal.add(iri());
			}
			return literal;
		}
		if (is("true") || is("false")) {
			SimpleNode bool = is("true") ? new ASTTrue() : new ASTFalse();
			next();
			return bool;
		}
		String sign = "";
		// A + or - is merged into the number only when a token whose kind lies in the range from
		// INTEGER to DOUBLE follows directly; otherwise nothing is consumed.
		if ((is("+") || is("-")) && peek(1).kind >= INTEGER && peek(1).kind <= DOUBLE) {
			sign = next().image;
		}
		token = peek(0);
		if (token.kind == INTEGER || token.kind == DECIMAL || token.kind == DOUBLE) {
			ASTNumericLiteral number = new ASTNumericLiteral();
			next();
			number.setValue(sign + token.image);
			// The token kind alone picks the datatype: 7 gives xsd:integer, 7.0 gives xsd:decimal
			// and 7e0 gives xsd:double.
			number.setDatatype(token.kind == INTEGER ? XSD.INTEGER : token.kind == DECIMAL ? XSD.DECIMAL : XSD.DOUBLE);
			return number;
		}
		return null;
	}

	// property paths

	private ASTPathAlternative pathAlternative() throws ParseException {
		ASTPathAlternative alternative = new ASTPathAlternative();
		do {
			ASTPathSequence sequence = new ASTPathSequence();
			do {
				sequence.add(pathElt());
			} while (accept("/"));
			alternative.add(sequence);
		} while (accept("|"));
		return alternative;
	}

	private ASTPathElt pathElt() throws ParseException {
		ASTPathElt elt = new ASTPathElt();
		elt.setInverse(accept("^"));
		if (accept("a")) {
			elt.add(rdfType());
		} else if (accept("(")) {
			elt.add(pathAlternative());
			expect(")");
		} else if (accept("!")) {
			elt.setNegated(true);
			if (accept("(")) {
				if (!is(")")) {
					do {
						elt.add(negatedStep());
					} while (accept("|"));
				}
				expect(")");
			} else {
				elt.add(negatedStep());
			}
		} else {
			elt.add(iri());
		}
		if (is("?") || is("*") || is("+")) {
			elt.setModifier(next().image);
		}
		return elt;
	}

	private ASTPathElt negatedStep() throws ParseException {
		ASTPathElt step = new ASTPathElt();
		step.setInverse(accept("^"));
		step.add(accept("a") ? rdfType() : iri());
		return step;
	}

	// expressions

	private Node constraint() throws ParseException {
		// FILTER, HAVING and ORDER BY accept either a bracketed expression or a function call.
		if (accept("(")) {
			Node expression = expression();
			expect(")");
			return expression;
		}
		return callExpression();
	}

	private boolean isCallStart() {
		String word = peek(0).image.toUpperCase(Locale.ROOT);
		// True for a known built-in or aggregate name followed by (, for EXISTS, for NOT EXISTS,
		// or for any IRI. An IRI counts even without a bracket, so a bare IRI also continues the
		// list.
		return peek(0).kind == WORD && ((BUILTINS.contains(word) || AGGREGATES.contains(word)) && is(1, "(")
				|| is("EXISTS") || is("NOT") && is(1, "EXISTS")) || isIri(0);
	}

	private Node callExpression() throws ParseException {
		if (isIri(0)) {
			return iriOrFunction();
		}
		if (peek(0).kind == WORD) {
			Node call = builtinCall();
			if (call != null) {
				return call;
			}
		}
		throw error("Expected a function call or a bracketed expression");
	}

	/**
	 * Precedence from loosest to tightest is ||, &&, comparison with IN and NOT IN, + and -, * and
	 * /, then unary. The || and && levels collect all operands into one flat node: a || b || c
	 * gives one ASTOr with three children.
	 */
	private Node expression() throws ParseException {
		Node left = and();
		if (!is("||")) {
			return left;
		}
		ASTOr or = new ASTOr();
		or.add(left);
		while (accept("||")) {
			or.add(and());
		}
		return or;
	}

	private Node and() throws ParseException {
		Node left = relational();
		if (!is("&&")) {
			return left;
		}
		ASTAnd and = new ASTAnd();
		and.add(left);
		while (accept("&&")) {
			and.add(relational());
		}
		return and;
	}

	private Node relational() throws ParseException {
		Node left = additive();
		// Only one comparison is read per level: in a = b = c, the second = is left unconsumed for
		// the caller.
		for (String operator : new String[] { "=", "!=", "<", ">", "<=", ">=" }) {
			if (is(operator)) {
				ASTCompare compare = new ASTCompare();
				next();
				compare.setOperator(operator);
				return compare.add(left).add(additive());
			}
		}
		// NOT is taken as NOT IN only when IN follows; otherwise it is left untouched.
		boolean not = is("NOT") && is(1, "IN");
		if (not || is("IN")) {
			SimpleNode in = not ? new ASTNotIn() : new ASTIn();
			if (not) {
				next();
			}
			next();
			in.add(left);
			for (Node argument : arguments()) {
				in.add(argument);
			}
			return in;
		}
		return left;
	}

	private Node additive() throws ParseException {
		Node left = multiplicative();
		// Left-associative: 1 - 2 - 3 gives math(math(1, 2), 3).
		while (is("+") || is("-")) {
			ASTMath math = new ASTMath();
			math.setOperator(next().image);
			left = math.add(left).add(multiplicative());
		}
		return left;
	}

	private Node multiplicative() throws ParseException {
		Node left = unary();
		while (is("*") || is("/")) {
			ASTMath math = new ASTMath();
			math.setOperator(next().image);
			left = math.add(left).add(unary());
		}
		return left;
	}

	/**
	 * Unary operators apply to a primary, not to another unary, so !!x fails. A leading + is
	 * dropped. In expressions, -x and -5 both become an ASTNeg over the operand, while in triples
	 * and VALUES -5 is one signed literal.
	 */
	private Node unary() throws ParseException {
		if (is("!")) {
			ASTNot not = new ASTNot();
			next();
			return not.add(primary());
		}
		if (accept("+")) {
			return primary();
		}
		if (is("-")) {
			ASTNeg neg = new ASTNeg();
			next();
			return neg.add(primary());
		}
		return primary();
	}

	private Node primary() throws ParseException {
		if (accept("(")) {
			Node expression = expression();
			expect(")");
			return expression;
		}
		if (isVar(0)) {
			return var();
		}
		if (isIri(0)) {
			return iriOrFunction();
		}
		if (is("<<(")) {
			return tripleTerm(false);
		}
		// Any other word except true or false must be a known built-in, aggregate or EXISTS form;
		// an unknown word such as FOO fails with Unknown function.
		if (peek(0).kind == WORD && !is("true") && !is("false")) {
			Node call = builtinCall();
			if (call != null) {
				return call;
			}
			throw error("Unknown function");
		}
		Node literal = literal();
		if (literal == null) {
			throw error("Expected an expression");
		}
		return literal;
	}

	/**
	 * An IRI directly followed by ( is a function call with the IRI as child 0. A bracket starting
	 * with DISTINCT marks a custom aggregate and needs at least one argument.
	 */
	private Node iriOrFunction() throws ParseException {
		Node iri = iri();
		if (!is("(")) {
			return iri;
		}
		ASTFunctionCall call = new ASTFunctionCall();
		call.add(iri);
		if (is("(") && is(1, "DISTINCT")) {
			next();
			next();
			call.setDistinct(true);
			do {
				call.add(expression());
			} while (accept(","));
			expect(")");
			return call;
		}
		for (Node argument : arguments()) {
			call.add(argument);
		}
		return call;
	}

	private List<Node> arguments() throws ParseException {
		List<Node> arguments = new ArrayList<>();
		expect("(");
		// () gives an empty list; otherwise the arguments are comma-separated expressions.
		if (accept(")")) {
			return arguments;
		}
		do {
			arguments.add(expression());
		} while (accept(","));
		expect(")");
		return arguments;
	}

	/**
	 * A built-in call, aggregate or EXISTS, or null where the word names none.
	 */
	private Node builtinCall() throws ParseException {
		// EXISTS and NOT EXISTS are checked before aggregates and built-ins; nothing is consumed
		// when null is returned.
		String name = peek(0).image.toUpperCase(Locale.ROOT);
		if (name.equals("EXISTS") || name.equals("NOT") && is(1, "EXISTS")) {
			SimpleNode exists = name.equals("NOT") ? new ASTNotExists() : new ASTExists();
			next();
			if (name.equals("NOT")) {
				next();
			}
			return exists.add(groupGraphPattern());
		}
		if (AGGREGATES.contains(name) && is(1, "(")) {
			next();
			expect("(");
			// DISTINCT is accepted for every aggregate, not only COUNT.
			boolean distinct = accept("DISTINCT");
			SimpleNode aggregate;
			if (name.equals("COUNT")) {
				ASTCount count = new ASTCount();
				count.setDistinct(distinct);
				// COUNT(*) and COUNT(DISTINCT *) add no expression child.
				count.setWildcard(accept("*"));
				if (!count.isWildcard()) {
					count.add(expression());
				}
				aggregate = count;
			} else {
				ASTAggregate other = new ASTAggregate();
				other.setName(name);
				other.setDistinct(distinct);
				other.add(expression());
				// Only GROUP_CONCAT takes ; SEPARATOR = "text". The stored separator is the text
				// of the string without its quotes; a numeric literal, a boolean or a missing
				// value fails.
				if (name.equals("GROUP_CONCAT") && accept(";")) {
					expect("SEPARATOR");
					expect("=");
					Node separator = literal();
					if (!(separator instanceof ASTRDFLiteral literal)) {
						throw error("Expected a string");
					}
					other.setSeparator(literal.getLabel().getValue());
				}
				aggregate = other;
			}
			expect(")");
			return aggregate;
		}
		if (BUILTINS.contains(name) && is(1, "(")) {
			ASTBuiltin call = new ASTBuiltin();
			call.setName(name);
			next();
			for (Node argument : arguments()) {
				call.add(argument);
			}
			return call;
		}
		return null;
	}

	// updates

	private SimpleNode update() throws ParseException {
		// Dispatches on the first keyword, upper-cased so that case does not matter.
		String keyword = peek(0).image.toUpperCase(Locale.ROOT);
		switch (keyword) {
		case "LOAD": {
			ASTLoad load = new ASTLoad();
			next();
			load.setSilent(accept("SILENT"));
			load.add(iri());
			if (accept("INTO")) {
				expect("GRAPH");
				load.add(iri());
			}
			return load;
		}
		case "CLEAR", "DROP": {
			SimpleNode node = keyword.equals("CLEAR") ? new ASTClear() : new ASTDrop();
			next();
			boolean silent = accept("SILENT");
			if (node instanceof ASTClear clear) {
				clear.setSilent(silent);
			} else {
				((ASTDrop) node).setSilent(silent);
			}
			ASTGraphRefAll ref = new ASTGraphRefAll();
			// DEFAULT, NAMED and ALL are stored upper-case as the scope with no child; otherwise
			// GRAPH is required and the IRI becomes the child.
			if (is("DEFAULT") || is("NAMED") || is("ALL")) {
				ref.setScope(next().image.toUpperCase(Locale.ROOT));
			} else {
				expect("GRAPH");
				ref.setScope("GRAPH");
				ref.add(iri());
			}
			return node.add(ref);
		}
		case "CREATE": {
			ASTCreate create = new ASTCreate();
			next();
			create.setSilent(accept("SILENT"));
			expect("GRAPH");
			return create.add(iri());
		}
		case "ADD", "MOVE", "COPY": {
			SimpleNode node = keyword.equals("ADD") ? new ASTAdd()
					: keyword.equals("MOVE") ? new ASTMove() : new ASTCopy();
			next();
			boolean silent = accept("SILENT");
			if (node instanceof ASTAdd add) {
				add.setSilent(silent);
			} else if (node instanceof ASTMove move) {
				move.setSilent(silent);
			} else {
				((ASTCopy) node).setSilent(silent);
			}
			// ADD, MOVE and COPY read a source and a target with graphOrDefault, separated by TO.
			node.add(graphOrDefault());
			expect("TO");
			return node.add(graphOrDefault());
		}
		case "INSERT", "DELETE":
			// For INSERT DATA and DELETE DATA, the quads are parsed here in data mode. The raw
			// text between the braces is also stored, preceded by every prologue declaration read
			// so far, together with the line of the opening brace, so parseDataBlock can read it
			// again with matching line numbers.
			if (is(1, "DATA")) {
				boolean insert = keyword.equals("INSERT");
				SimpleNode node = insert ? new ASTInsertData() : new ASTDeleteData();
				next();
				next();
				Token open = expect("{");
				quads(node, RBRACE, true);
				expect("}");
				// last is the closing brace just consumed, so the text runs from the end of the
				// opening brace to the start of the closing one.
				String block = prologue + tokens.text(open.endOffset, last.offset);
				if (insert) {
					((ASTInsertData) node).setDataBlock(block);
					((ASTInsertData) node).setDataLine(open.beginLine);
				} else {
					((ASTDeleteData) node).setDataBlock(block);
					((ASTDeleteData) node).setDataLine(open.beginLine);
				}
				return node;
			}
			if (keyword.equals("DELETE") && is(1, "WHERE")) {
				ASTDeleteWhere delete = new ASTDeleteWhere();
				next();
				next();
				quadPattern(delete);
				return delete;
			}
			// Any other INSERT or DELETE starts a modify without WITH.
			return modify();
		case "WITH":
			return modify();
		default:
			throw error("Expected an update operation");
		}
	}

	private ASTGraphRefAll graphOrDefault() throws ParseException {
		ASTGraphRefAll ref = new ASTGraphRefAll();
		// The GRAPH keyword is optional, so COPY <a> TO <b> and COPY GRAPH <a> TO GRAPH <b> give
		// the same nodes.
		if (accept("DEFAULT")) {
			ref.setScope("DEFAULT");
			return ref;
		}
		accept("GRAPH");
		ref.setScope("GRAPH");
		ref.add(iri());
		return ref;
	}

	private void quadPattern(SimpleNode parent) throws ParseException {
		expect("{");
		quads(parent, RBRACE, false);
		expect("}");
	}

	private ASTModify modify() throws ParseException {
		// The order is fixed: WITH, the DELETE template, the INSERT template, the USING clauses,
		// then a required WHERE.
		ASTModify modify = new ASTModify();
		if (is("WITH")) {
			ASTWithClause with = new ASTWithClause();
			next();
			modify.add(with.add(iri()));
		}
		if (is("DELETE")) {
			ASTDeleteClause delete = new ASTDeleteClause();
			next();
			quadPattern(delete);
			modify.add(delete);
		}
		if (is("INSERT")) {
			ASTInsertClause insert = new ASTInsertClause();
			next();
			quadPattern(insert);
			modify.add(insert);
		}
		// At least one template must be present; otherwise the error is placed at the token where
		// a template was expected.
		if (modify.jjtGetChild(ASTDeleteClause.class) == null && modify.jjtGetChild(ASTInsertClause.class) == null) {
			throw error("Expected DELETE or INSERT");
		}
		while (is("USING")) {
			next();
			ASTUsingClause using = new ASTUsingClause();
			using.setNamed(accept("NAMED"));
			modify.add(using.add(iri()));
		}
		// false makes the WHERE keyword mandatory here.
		whereClause(modify, false);
		return modify;
	}
}
