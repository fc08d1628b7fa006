/*
 * Answers a SPARQL GROUP BY over one statement pattern by walking LMDB adjacency pages, one plane
 * per predicate, and feeding per-page, per-row or per-neighbor contributions with their quad
 * multiplicities into a bounded reducer, rather than aggregating decoded quads one by one.
 * tryCreate compiles the Group operand (Extension and Filter layers, an optional Graph, one
 * StatementPattern) into constant ids, group fields, COUNT/SUM channels and term-kind truth
 * tables, and returns null when any part is outside that subset. countRecipe prices a run from
 * page headers, and collect repeats the same plane and page walk to produce rows through
 * Collector. When the native path cannot run, exact evaluation declines with null and the other
 * entry points use a lazily compiled generic plan. Exact distinct subject or object counts may
 * come from node metadata, corrected afterwards for nodes that occur only in rejected contexts.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.ThreadSafeDelayedIteration;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryValueOperator;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Holds one compiled census recipe; apart from the lazily built fallback every field is set at
 * construction, and prepare makes a copy bound to the row's source that shares the compiled
 * arrays.
 */
final class LmdbNativeCensusAggregate implements NativeAggregateAlternative {
	/**
	 * Name of this execution path, used when recording declines and the explain path, and compared
	 * with the forced strategy name in tryCreate.
	 */
	static final String PATH = "adjacencyCensus";

	/**
	 * The field indexes S, P, O and C index every four-element id array in this class (constants,
	 * ids, distinctFields, exactDistinct), serve as bit positions in idMask, kindMask and
	 * expression masks, and are also the Collector slot numbers of those ids.
	 */
	private static final int S = 0;
	private static final int P = 1;
	private static final int O = 2;
	private static final int C = 3;
	/**
	 * Six term kinds per position give COMBINATIONS = 6 * 6 * 6 = 216 subject/object/context kind
	 * triples, which index every truth table, integer table and acceptedKinds; kind 0 is the kind
	 * given to the default graph context.
	 */
	private static final int KINDS = 6;
	private static final int COMBINATIONS = KINDS * KINDS * KINDS;
	/**
	 * Number of neighbor, multiplicity and graph ids copied per payload call, which sizes the
	 * buffers reused for every row in collect.
	 */
	private static final int BATCH = 1024;

	private final NativeLmdbQuerySource source;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final QueryEvaluationContext context;
	private final Group group;
	private final TupleExpr explainTarget;
	private final ContextConstraint contexts;
	private final boolean named;
	/**
	 * Pattern constants as ids by field, -1 where the position is a variable; a context constant
	 * of 0 stands for the default graph, as set by tryCreate and boundGraphConstraint.
	 */
	private final long[] constants;
	private final String[] groupNames;
	/**
	 * Per GROUP BY name, the value-position mask the strategy reports for that variable in the
	 * Group operand, or 0 when it reports none; passed to the slot layout for the matching field.
	 */
	private final int[] groupPositionMasks;
	/**
	 * Pattern field of each GROUP BY name, parallel to groupNames; two names can map to the same
	 * field when one is an alias of the other.
	 */
	private final int[] groupFields;
	/**
	 * One channel per group element, in the Group's element order, which is also the output column
	 * order after the group names.
	 */
	private final Channel[] channels;
	/**
	 * Indexed by kindIndex; true only where the combined filter evaluates TRUE, so ERROR and FALSE
	 * combinations drop the quad.
	 */
	private final boolean[] acceptedKinds;
	/**
	 * Bits of the fields whose term kind the filter or a channel expression reads; a set S or O
	 * bit forces root or neighbor decoding on pages whose header reports mixed kinds.
	 */
	private final int kindMask;
	/**
	 * Bits of the fields whose ids must be decoded because they are grouped on or compared with a
	 * constant.
	 */
	private final int idMask;
	/**
	 * Fields that appear as the argument of a distinct channel; S and O entries may be answered
	 * from exact node domains instead of decoding.
	 */
	private final boolean[] distinctFields;
	/**
	 * Generic plan, built on first use by the synchronized fallback() method and then reused.
	 */
	private QueryEvaluationStep fallback;

	/**
	 * Rebinds the recipe to the row's source before pricing, so the quote and any evaluation
	 * through the prepared object read that source's adjacency; inspectRecipe walks page headers
	 * at once and may throw IOException.
	 */
	@Override
	public Prepared prepare(final RowState row) throws IOException {
		final LmdbNativeCensusAggregate bound = new LmdbNativeCensusAggregate(this, row.source);
		return bound.new PreparedCensus(row, bound.inspectRecipe());
	}

	/**
	 * Shares every compiled array with the original and changes only the source, so neither
	 * instance may mutate those arrays.
	 */
	private LmdbNativeCensusAggregate(final LmdbNativeCensusAggregate original,
									  final NativeLmdbQuerySource source) {
		this.source = source;
		this.strategy = original.strategy;
		this.valuePositions = original.valuePositions;
		this.context = original.context;
		this.group = original.group;
		this.explainTarget = original.explainTarget;
		this.contexts = original.contexts;
		this.named = original.named;
		this.constants = original.constants;
		this.groupNames = original.groupNames;
		this.groupPositionMasks = original.groupPositionMasks;
		this.groupFields = original.groupFields;
		this.channels = original.channels;
		this.acceptedKinds = original.acceptedKinds;
		this.kindMask = original.kindMask;
		this.idMask = original.idMask;
		this.distinctFields = original.distinctFields;
	}

	/**
	 * Pricing result: physical is null when no single streaming quote is given, unavailable
	 * carries a decline reason, and reduced marks a run whose contributions come only from headers
	 * or row counts.
	 */
	private record RecipeQuote(
			NativeAggregatePhysicalPlan.Work physical, LmdbNativeWork work, boolean reduced, String unavailable) {
		/**
		 * An unavailable quote has no physical plan, UNKNOWN work and is never reduced, so
		 * PreparedCensus.evaluate declines with its reason.
		 */
		static RecipeQuote unavailable(final String reason) {
			return new RecipeQuote(null, LmdbNativeWork.UNKNOWN, false, reason);
		}
	}

	/**
	 * Operation counts from a header-only walk: planes visited, header and metadata reads, ids
	 * decoded, reducer contributions and complement quads to re-examine; payload records whether
	 * any page needs payload decoding.
	 */
	private record RecipeCount(double planes, double headers, double decoded, double contributions,
							  double complement,
							  boolean payload, boolean reduced, String unavailable) {
		static RecipeCount unavailable(final String reason) {
			return new RecipeCount(0, 0, 0, 0, 0, false, false, reason);
		}

		/**
		 * Each contribution is charged once per channel plus three, so planes 2, headers 10,
		 * decoded 0, contributions 5, complement 0 and one channel give 2 + 10 + 0 + 5 * 4 + 0 =
		 * 32 as both bounds.
		 */
		LmdbNativeWork work(final int channelCount) {
			final double total = planes + headers + decoded
					+ contributions * (channelCount + 3.0) + complement;
			return LmdbNativeWork.between(total, total);
		}
	}

	/**
	 * True only for an ungrouped aggregate whose sole pattern constant is the context, with no
	 * kind-dependent filter or expression, no id other than the context needed, every kind
	 * combination accepted, no distinct, sum or field argument, and a source that can count that
	 * context from metadata; then one metadata count answers the query.
	 */
	private boolean metadataCountOnly() throws IOException {
		if (groupFields.length != 0 || kindMask != 0 || (idMask & ~(1 << C)) != 0
				|| constants[S] != -1 || constants[P] != -1 || constants[O] != -1 || constants[C] == -1) {
			return false;
		}
		for (final boolean accepted : acceptedKinds) {
			if (!accepted) {
				return false;
			}
		}
		for (final Channel channel : channels) {
			if (channel.distinct || channel.sum || channel.field >= 0 || channel.expression != null) {
				return false;
			}
		}
		return source.countsContextFromMetadata(constants[C]);
	}

	private RecipeCount countRecipe(final NativeLmdbQuerySource.NativeProbe probe,
									final NativeLmdbQuerySource.WildcardAdjacency wildcard,
									final NativeCancellationToken cancellation) throws IOException {
		// The metadata shortcut is priced as one plane and one header read, reduced and without
		// payload.
		if (metadataCountOnly()) {
			return new RecipeCount(1, 1, 0, 0, 0, false, true, null);
		}
		// Distinct arguments need their ids unless their domain can be counted; distinctNodeIds
		// keeps only subject and object, the fields node metadata or root domains can count, while
		// distinct predicate or context ids stay required.
		int requiredIds = idMask;
		int distinctNodeIds = 0;
		for (int field = 0; field < 4; field++) {
			if (distinctFields[field]) {
				requiredIds |= 1 << field;
				if (field == S || field == O) {
					distinctNodeIds |= 1 << field;
				}
			}
		}
		// Starts true only when no subject, predicate or object constant removes rows and every
		// kind combination passes; the page walk below clears it when any page lacks an accepted
		// common context.
		boolean allRowsSelected = constants[S] == -1 && constants[P] == -1 && constants[O] == -1;
		for (final boolean accepted : acceptedKinds) {
			allRowsSelected &= accepted;
		}
		// The exact-domain hypothesis needs canonical ids, no row-removing constant or filter, no
		// grouping and at least one distinct subject or object.
		final boolean domainEligible = canonicalPatternIds(source) && allRowsSelected
				&& groupFields.length == 0 && distinctNodeIds != 0;
		double metadataReads = 0;
		int rootDomainFields = 0;
		if (domainEligible) {
			// Each distinct node field costs one metadata read when node metadata reports a count;
			// otherwise it is counted in rootDomainFields and charged a scan of every plane key,
			// as planeKeys per such field below.
			for (final int field : new int[]{S, O}) {
				if (distinctFields[field]) {
					final NativeLmdbQuerySource.NodePredicates projection =
							probe.nodePredicates(field == S);
					if (projection != null && projection.nodeCount() >= 0) {
						metadataReads++;
					} else {
						rootDomainFields++;
					}
				}
			}
		}
		// Under the domain hypothesis the distinct subject and object ids no longer need decoding,
		// so only the remaining required ids drive page costs.
		final int domainIds = requiredIds & ~distinctNodeIds;
		double planes = wildcard.predicateCount();
		double headers = 0;
		double totalQuads = 0;
		double excludedQuads = 0;
		double planeKeys = 0;
		double decodedPayload = 0;
		double updatesPayload = 0;
		double decodedDomain = 0;
		double updatesDomain = 0;
		boolean payloadIfPayload = false;
		boolean reducedIfPayload = false;
		boolean payloadIfDomain = false;
		boolean reducedIfDomain = false;
		// Visits planes in the same order and with the same skips as collect (predicate constant
		// mismatch, zero keys), so the estimate covers the pages evaluation would read; a missing
		// view or page cursor makes the whole recipe unavailable.
		for (int p = 0; p < wildcard.predicateCount(); p++) {
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			final long predicate = wildcard.predicateAt(p);
			if (constants[P] != -1 && constants[P] != predicate) {
				continue;
			}
			wildcard.bind(p);
			final long keys = wildcard.keyCount();
			if (keys == 0) {
				continue;
			}
			planeKeys += keys;
			final NativeLmdbQuerySource.NativeAdjacency view = probe.adjacency(predicate, true);
			if (view == null) {
				return RecipeCount.unavailable("adjacency view unavailable");
			}
			try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages =
						 view.openPageCursor()) {
				if (pages == null) {
					return RecipeCount.unavailable("page cursor unavailable");
				}
				while (pages.advance()) {
					cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
					// Each visited page is charged two header reads.
					headers += 2;
					final boolean common = pages.hasCommonContext();
					final long quads = pages.quadCount();
					totalQuads += quads;
					// A page whose common context is rejected adds nothing to the result but its
					// quads join excludedQuads, which may later cost a complement check.
					if (common && !acceptsContext(pages.commonContext())) {
						allRowsSelected = false;
						excludedQuads += quads;
						continue;
					}
					// Pages without a common context count as possibly excluded as well, since
					// their quads carry per-quad contexts that must each be tested.
					allRowsSelected &= common;
					if (!common) {
						excludedQuads += quads;
					}
					final long rows = pages.rowCount();
					// Roots or neighbors must be decoded just to read term kinds only when the
					// kind mask uses that position and the page header does not report a uniform
					// kind.
					final boolean rootKind = (kindMask & (1 << S)) != 0
							&& !pages.uniformRowTermKind();
					final boolean neighborKind = (kindMask & (1 << O)) != 0
							&& !pages.uniformNeighborTermKind();
					// hypothesis 0 decodes every required id, hypothesis 1 relies on exact node domains
					for (int hypothesis = 0; hypothesis < 2; hypothesis++) {
						// Example for a page of 10 rows and 40 quads: common context needing only
						// roots decodes 10 ids with 10 updates, reduced since 10 < 40; needing
						// neighbors decodes 10 + 40 ids, or 10 + 80 without a common context
						// because contexts are decoded too, with 40 updates.
						final int ids = hypothesis == 0 ? requiredIds : domainIds;
						final boolean roots = (ids & (1 << S)) != 0 || rootKind;
						final boolean neighbors = (ids & (1 << O)) != 0 || neighborKind;
						final double decoded;
						final double updates;
						final boolean payload;
						final boolean reduced;
						// With neither roots nor neighbors needed on a common-context page, the
						// header quad count is a single contribution and nothing is decoded.
						if (common && !roots && !neighbors) {
							decoded = 0;
							updates = 1;
							payload = false;
							reduced = true;
						} else if (common && !neighbors) {
							decoded = rows;
							updates = rows;
							payload = true;
							reduced = rows < quads;
						} else {
							decoded = rows + (common ? quads : 2.0 * quads);
							updates = quads;
							payload = true;
							reduced = false;
						}
						if (hypothesis == 0) {
							decodedPayload += decoded;
							updatesPayload += updates;
							payloadIfPayload |= payload;
							reducedIfPayload |= reduced;
						} else {
							decodedDomain += decoded;
							updatesDomain += updates;
							payloadIfDomain |= payload;
							reducedIfDomain |= reduced;
						}
					}
				}
			}
		}
		// Picks the same hypothesis collect will use: the domain one when every row is selected or
		// excluded quads are fewer than selected ones, so 30 excluded of 100 qualifies (30 < 70)
		// while 60 of 100 does not; the excluded quads are then charged as complement work.
		if (domainEligible && (allRowsSelected
				|| excludedQuads < totalQuads - excludedQuads)) {
			final double complement = allRowsSelected ? 0 : excludedQuads;
			return new RecipeCount(planes, headers + metadataReads,
					decodedDomain + rootDomainFields * planeKeys,
					updatesDomain, complement, payloadIfDomain, reducedIfDomain, null);
		}
		// Otherwise every required id is decoded and no complement is charged.
		return new RecipeCount(planes, headers, decodedPayload, updatesPayload, 0,
				payloadIfPayload, reducedIfPayload, null);
	}

	/**
	 * Opens its own probe and wildcard adjacency for one header-only walk and turns the counts
	 * into a quote; both are closed by try-with-resources before the quote is returned.
	 */
	private RecipeQuote inspectRecipe() throws IOException {
		final NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
			 NativeLmdbQuerySource.WildcardAdjacency wildcard = probe.wildcardAdjacency(true)) {
			if (wildcard == null) {
				return RecipeQuote.unavailable("wildcard adjacency unavailable");
			}
			// An unavailable count is carried into the quote unchanged so the prepared alternative
			// can report the same reason when it declines.
			final RecipeCount count = countRecipe(probe, wildcard, cancellation);
			if (count.unavailable() != null) {
				return RecipeQuote.unavailable(count.unavailable());
			}
			boolean distinct = false;
			for (final Channel channel : channels) {
				distinct |= channel.distinct;
			}
			final LmdbNativeWork work = count.work(channels.length);
			// Distinct channels or grouping still receive a work estimate but no physical plan,
			// which makes retention() return null and quote() return null.
			if (distinct || groupFields.length != 0) {
				return new RecipeQuote(null, work, false, null);
			}
			final double contributions = count.contributions();
			// Builds the cost input from the counted planes, header reads, decoded ids and
			// contributions, with zero cost vectors for the remaining terms.
			final NativeAggregateCostQuotes.Input input = new NativeAggregateCostQuotes.Input(
					contributions, count.planes() + count.headers() + contributions, count.planes(),
					contributions, count.decoded(), 0, contributions, LmdbNativeCostVector.zero());
			final NativeAggregatePhysicalPlan.Work physical =
					new NativeAggregatePhysicalPlan.Work(
							input, LmdbNativeCostVector.zero(), 1);
			// reduced holds only when some contribution was reduced and no page required payload
			// decoding, which coldAnchor requires before it issues an anchor.
			return new RecipeQuote(physical, work, count.reduced() && !count.payload(), null);
		}
	}

	/**
	 * Prepared form bound to the evaluation id of the row it was created for; quotes and anchors
	 * are withheld, and evaluate declines, for any other source or evaluation.
	 */
	private final class PreparedCensus implements NativeAggregateAlternative.Prepared {
		private final long evaluationId;
		private final RecipeQuote quote;

		PreparedCensus(final RowState row, final RecipeQuote quote) {
			this.evaluationId = row.cancellation.evaluationId();
			this.quote = quote;
		}

		@Override
		public LmdbNativeWork estimateWork() {
			return quote.work;
		}

		@Override
		public NativeAggregatePhysicalPlan.Retention retention() {
			// Only a plan with a physical quote streams; otherwise no retention is offered.
			return quote.physical == null ? null : NativeAggregatePhysicalPlan.Retention.STREAMING;
		}

		@Override
		public NativeAggregatePhysicalPlan.Work quote(final RowState row) {
			// Matches the source by identity and the evaluation id captured at preparation, so a
			// quote from another query's source is never reused.
			return row.source == source && row.cancellation.evaluationId() == evaluationId
					? quote.physical : null;
		}

		@Override
		public NativeAggregatePhysicalPlan.ColdAnchor coldAnchor(final RowState row,
					final NativeAggregatePhysicalPlan.Work work) {
			// Issues an anchor only for the exact Work object this instance quoted, for the same
			// source and evaluation, and only when the run was reduced.
			if (!quote.reduced || work != quote.physical || quote(row) != work) {
				return null;
			}
			return new NativeAggregatePhysicalPlan.ColdAnchor(
					"same-snapshot common-context page/root contributions carry exact quad "
							+ "multiplicity",
					"query ledger owns catalog, page buffers, finite argument IDs, one bounded "
							+ "global reducer and bounded output replay");
		}

		@Override
		public String properties() {
			return "CENSUS[coverage=PAGE_HEADERS,reduction=WEIGHTED_KIND_CONTRIBUTIONS,"
					+ "output=BOUNDED_REPLAY]";
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(final BindingSet bindings,
													   final NativeCancellationToken owner) {
			// Each decline records its reason and returns null so the caller can take another
			// alternative; non-empty bindings are declined because the quote was priced for an
			// unbound pattern.
			owner.check();
			if (!bindings.isEmpty() || owner.evaluationId() != evaluationId) {
				return decline("lexical evaluation scope changed");
			}
			// Reads the system property on every evaluation, so disabling it at run time makes
			// later evaluations decline.
			if (!Boolean.parseBoolean(System.getProperty(
					"rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true"))) {
				return decline("adjacency scan aggregation disabled");
			}
			if (quote.unavailable != null) {
				return decline(quote.unavailable);
			}
			// The synthetic value source owns the execution context; when evaluateExact returns
			// null or throws, that context is closed here, otherwise it passes to the returned
			// NativeContextClosingIteration, which closes it with the result.
			final SyntheticValueSource evaluation = SyntheticValueSource.forInvocation(source, bindings);
			CloseableIteration<BindingSet> result = null;
			try (SyntheticValueSource.EvaluationScope ignored =
						 SyntheticValueSource.attachEvaluation(evaluation)) {
				final NativeCancellationToken cancellation =
						new NativeCancellationToken(owner);
				result = evaluateExact(cancellation, evaluation);
				if (result == null) {
					evaluation.executionContext().close();
					return null;
				}
				return new NativeContextClosingIteration(
						result, evaluation.executionContext(), true, evaluation);
			} catch (Throwable failure) {
				failure = KernelRuntime.closeResource(result, failure);
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(
						evaluation.executionContext(), failure));
				throw new AssertionError("unreachable");
			}
		}
	}

	/**
	 * Records the reason against the explain target under PATH and returns null as the decline
	 * signal.
	 */
	private CloseableIteration<BindingSet> decline(final String reason) {
		LmdbNativeAttemptMetrics.recordDecline(explainTarget, PATH, reason);
		return null;
	}

	/**
	 * Runs the same header walk as inspectRecipe against the given source, mapping a missing
	 * wildcard adjacency and every unavailable count to UNKNOWN.
	 */
	@Override
	public LmdbNativeWork estimateWork(final NativeLmdbQuerySource source) throws IOException {
		final NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
			 NativeLmdbQuerySource.WildcardAdjacency wildcard = probe.wildcardAdjacency(true)) {
			if (wildcard == null) {
				return LmdbNativeWork.UNKNOWN;
			}
			final RecipeCount count = countRecipe(probe, wildcard, cancellation);
			return count.unavailable() != null
					? LmdbNativeWork.UNKNOWN : count.work(channels.length);
		}
	}

	/**
	 * Derives idMask from grouped fields and constant positions, kindMask from the filter mask
	 * plus each channel expression mask, and distinctFields from the distinct channels that take a
	 * pattern field.
	 */
	private LmdbNativeCensusAggregate(final NativeLmdbQuerySource source,
									 final LmdbNativeEvaluationStrategy strategy,
									 final QueryEvaluationContext context, final Group group,
									 final TupleExpr explainTarget, final StatementPattern pattern,
									 final ContextConstraint contexts, final long[] constants,
									 final boolean named,
									 final String[] groupNames, final int[] groupFields,
									 final Channel[] channels, final BooleanExpression filter) {
		this.source = source;
		this.strategy = strategy;
		this.valuePositions = strategy.valuePositionSnapshot();
		this.context = context;
		this.group = group;
		this.explainTarget = explainTarget;
		this.contexts = contexts;
		this.constants = constants;
		this.named = named;
		this.groupNames = groupNames;
		this.groupPositionMasks = new int[groupNames.length];
		// Position masks are looked up by variable name in the Group operand; names the strategy
		// does not report get 0.
		final Map<String, Integer> positions = strategy.valuePositionMasks(group.getArg());
		for (int i = 0; i < groupNames.length; i++) {
			groupPositionMasks[i] = positions.getOrDefault(groupNames[i], 0);
		}
		this.groupFields = groupFields;
		this.channels = channels;
		this.acceptedKinds = filter.acceptedKinds();
		this.distinctFields = new boolean[4];
		int kinds = filter.mask;
		int ids = 0;
		for (final int field : groupFields) {
			ids |= 1 << field;
		}
		for (int field = 0; field < 4; field++) {
			if (constants[field] != -1) {
				ids |= 1 << field;
			}
		}
		for (final Channel channel : channels) {
			if (channel.expression != null) {
				kinds |= channel.expression.mask;
			}
			if (channel.distinct && channel.field >= 0) {
				distinctFields[channel.field] = true;
			}
		}
		this.kindMask = kinds;
		this.idMask = ids;
	}

	/**
	 * Returns null whenever the Group cannot run on this path: no aggregates, another strategy
	 * forced, the property off, an operand other than Extension and Filter layers over one
	 * pattern, an unsupported aggregate or expression, or nothing that needs the census.
	 */
	static QueryEvaluationStep tryCreate(
			final Group group, final NativeLmdbQuerySource source,
			final LmdbNativeEvaluationStrategy strategy, final QueryEvaluationContext context,
			final TupleExpr explainTarget, final Function<StatementPattern, ContextConstraint> contextCompiler) {
		final String forced = strategy.forcedExecutionStrategyName();
		final boolean forcedElsewhere = forced != null
				&& !LmdbNativeForceableStrategies.forces(forced, PATH);
		if (group.getGroupElements().isEmpty() || forcedElsewhere
				|| !Boolean.parseBoolean(System.getProperty(
				"rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true"))) {
			return null;
		}
		final Map<String, ValueExpr> aliases = new HashMap<>();
		final List<TupleExpr> wrappers = new ArrayList<>();
		TupleExpr input = group.getArg();
		// Peels Extension and Filter layers, recording them outermost first.
		while (input instanceof Extension || input instanceof Filter) {
			wrappers.add(input);
			if (input instanceof Extension extension) {
				input = extension.getArg();
			} else {
				input = ((Filter) input).getArg();
			}
		}
		Var graphContext = null;
		// A Graph with a bound name over a statement pattern supplies the context variable; any
		// other Graph leaves input as a Graph and is declined below.
		if (input instanceof Graph graph && graph.getGraphName() != null
				&& graph.getGraphName().hasValue()
				&& graph.getArg() instanceof StatementPattern) {
			graphContext = graph.getGraphName();
			input = graph.getArg();
		}
		if (!(input instanceof StatementPattern pattern)) {
			return null;
		}
		// The pattern's own context variable takes precedence over the surrounding graph name.
		final Var[] vars = {
				pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar(),
				pattern.getContextVar() != null ? pattern.getContextVar() : graphContext};
		final boolean named = graphContext != null
				|| pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS;
		ContextConstraint boundGraph = null;
		final Map<String, Integer> fields = new HashMap<>();
		final long[] constants = {-1, -1, -1, -1};
		// Each variable name may occupy only one field, so a pattern such as ?x ?p ?x is declined;
		// constant vars skip the duplicate check but must resolve to an id.
		for (int field = 0; field < vars.length; field++) {
			final Var var = vars[field];
			if (var == null) {
				continue;
			}
			if (!var.isConstant()) {
				if (fields.putIfAbsent(var.getName(), field) != null
						|| aliases.containsKey(var.getName())) {
					return null;
				}
			}
			if (var.hasValue()) {
				// Constant ids are only compared with stored ids when the backing source uses
				// canonical ids.
				if (!canonicalPatternIds(source)) {
					return null;
				}
				// A bound context under a named-graph scope is resolved against the dataset, which
				// also fills constants[C].
				if (field == C && named) {
					final Dataset dataset = context == null ? null : context.getDataset();
					boundGraph = boundGraphConstraint(
							source, var.getValue(), dataset, constants);
					if (boundGraph == null) {
						return null;
					}
				} else if (field == C && LmdbNativeAggregateCompiler.isNullContextValue(var.getValue())) {
					constants[field] = 0;
				} else {
					// Each constant is looked up with its position bit; -1 from idOf declines the
					// whole pattern.
					constants[field] = source.idOf(var.getValue(), 1 << field);
					if (constants[field] == -1) {
						return null;
					}
				}
			}
		}
		// The aliases map is shared with Expressions, so aliases added below are visible to every
		// later resolution.
		final Expressions expressions = new Expressions(fields, aliases);
		BooleanExpression filter = BooleanExpression.constant(true);
		// Wrappers are replayed innermost first, so each layer sees the aliases bound beneath it
		// and filters are combined in evaluation order.
		for (int i = wrappers.size() - 1; i >= 0; i--) {
			if (wrappers.get(i) instanceof Extension extension) {
				for (final var elem : extension.getElements()) {
					final ValueExpr alias = elem.getExpr();
					// An alias may not rebind a pattern variable or an earlier alias, and must be
					// a pattern field reference, an integer or boolean expression over term kinds,
					// or a constant.
					if (fields.containsKey(elem.getName())
							|| aliases.containsKey(elem.getName())
							|| expressions.field(alias) < 0 && expressions.integer(alias) == null
							&& expressions.bool(alias) == null
							&& !(alias instanceof ValueConstant)) {
						return null;
					}
					aliases.put(elem.getName(), alias);
				}
			} else if (wrappers.get(i) instanceof Filter selection) {
				// Filters whose conditions may read bindings the scope does not allow are
				// declined.
				if (!FilterBindingScope.allowsAllConditionBindings(selection)) {
					return null;
				}
				// Each filter must compile into a term-kind truth table; the tables are ANDed
				// together.
				final BooleanExpression compiled = expressions.bool(selection.getCondition());
				if (compiled == null) {
					return null;
				}
				filter = filter.and(compiled);
			}
		}
		// Each GROUP BY name must resolve to a pattern field, directly or through an alias, or the
		// whole pattern is declined.
		final String[] names = group.getGroupBindingNames().toArray(String[]::new);
		final int[] groups = new int[names.length];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = expressions.field(new Var(names[i]));
			if (groups[i] < 0) {
				return null;
			}
		}
		final Channel[] channels = new Channel[group.getGroupElements().size()];
		for (int i = 0; i < channels.length; i++) {
			final GroupElem element = group.getGroupElements().get(i);
			// COUNT(DISTINCT *) is declined, and a non-field argument must be a constant or a
			// kind-dependent integer expression; the integer table is kept only for non-field
			// arguments and the constant value only for constants.
			if (element.getOperator() instanceof Count count) {
				final int field = count.getArg() == null ? -1 : expressions.field(count.getArg());
				final ValueExpr argument = expressions.resolve(count.getArg(), 0);
				final IntegerExpression number =
						field < 0 && argument != null ? expressions.integer(argument) : null;
				if ((count.isDistinct() && argument == null)
						|| (argument != null && field < 0
						&& !(argument instanceof ValueConstant) && number == null)) {
					return null;
				}
				channels[i] = new Channel(element.getName(), field,
						count.isDistinct(), false, number,
						argument instanceof ValueConstant constant ? constant.getValue() : null);
			} else if (element.getOperator() instanceof Sum sum) {
				final IntegerExpression number = expressions.integer(sum.getArg());
				if (number == null) {
					return null;
				}
				channels[i] = new Channel(element.getName(), -1, sum.isDistinct(), true, number, null);
			} else {
				return null;
			}
		}
		// Declines plain counts: only a sum, a context argument or group key, a kind filter, a
		// context constant or a kind-dependent count expression makes this path apply.
		final boolean needsCensus = Arrays.stream(channels).anyMatch(channel -> channel.sum
						|| channel.field == C) || Arrays.stream(groups).anyMatch(field -> field == C)
				|| filter.mask != 0 || constants[C] != -1
				|| Arrays.stream(channels).anyMatch(channel -> channel.expression != null && channel.expression.mask != 0);
		if (!needsCensus) {
			return null;
		}
		return new LmdbNativeCensusAggregate(source, strategy, context, group, explainTarget, pattern,
				boundGraph != null ? boundGraph : contextCompiler.apply(pattern), constants, named,
				names, groups, channels, filter);
	}

	/**
	 * Sets constants[C] as a side effect and returns the context constraint for a graph-scoped
	 * pattern with a bound graph name, or null to decline.
	 */
	private static ContextConstraint boundGraphConstraint(
			final NativeLmdbQuerySource source, final Value graph,
			final Dataset dataset, final long[] constants) {
		final Set<Resource> namedGraphs = dataset == null
				? Set.of() : dataset.getNamedGraphResources();
		// A dataset with no named graphs that is an explicit read dataset or lists default graphs
		// leaves the graph scope nothing to match, so the constraint is EMPTY whatever the graph
		// resolves to.
		final boolean emptyGraph = dataset != null && namedGraphs.isEmpty()
				&& (dataset.isExplicitReadDataset() || !dataset.getDefaultGraphResources().isEmpty());
		if (emptyGraph) {
			constants[C] = LmdbNativeAggregateCompiler.isNullContextValue(graph)
					? 0 : source.idOf(graph, 1 << C);
			return ContextConstraint.EMPTY;
		}
		// Without named graphs in scope every context is allowed and only the constant restricts
		// rows; an unknown graph term declines.
		if (namedGraphs.isEmpty()) {
			if (LmdbNativeAggregateCompiler.isNullContextValue(graph)) {
				constants[C] = 0;
				return ContextConstraint.UNRESTRICTED;
			}
			constants[C] = source.idOf(graph, 1 << C);
			return constants[C] == -1 ? null : ContextConstraint.UNRESTRICTED;
		}
		// A graph listed among the named graphs restricts contexts to exactly its id.
		if (graph.isResource() && namedGraphs.contains((Resource) graph)) {
			constants[C] = source.idOf(graph, 1 << C);
			return constants[C] == -1 ? null : new ContextConstraint(new long[]{constants[C]});
		}
		// A graph not among the listed named graphs can match nothing, so the constraint is EMPTY.
		constants[C] = LmdbNativeAggregateCompiler.isNullContextValue(graph)
				? 0 : source.idOf(graph, 1 << C);
		return ContextConstraint.EMPTY;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(final BindingSet bindings) {
		// Passing a null owner makes the census take cancellation from the execution context.
		return evaluate(bindings, null);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(final BindingSet bindings,
			final NativeCancellationToken owner) {
		if (owner != null) {
			owner.check();
		}
		// Only empty bindings with the property enabled take the census path, wrapped in a lazy
		// iteration; other bindings always use the generic plan, since census results are computed
		// for an unbound pattern.
		if (bindings.isEmpty() && Boolean.parseBoolean(System.getProperty(
				"rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true"))) {
			final SyntheticValueSource evaluation = SyntheticValueSource.forInvocation(source, bindings);
			return NativeExecutionContextCarrier.evaluate(
					() -> new CensusIteration(bindings, owner, evaluation), evaluation, true);
		}
		return NativeExecutionContextCarrier.forEvaluation(
				fallback().evaluate(bindings), source);
	}

	/**
	 * Defers the whole scan to the first hasNext or next; cancellation may be requested from
	 * another thread, so delegate is volatile and cancellation is forwarded to it once it exists.
	 */
	private final class CensusIteration extends ThreadSafeDelayedIteration<BindingSet>
			implements CooperativeCancellation {
		private final NativeCancellationToken cancellation;
		private final BindingSet bindings;
		private final SyntheticValueSource evaluation;
		private volatile CloseableIteration<BindingSet> delegate;

		CensusIteration(final BindingSet bindings, final NativeCancellationToken owner,
				final SyntheticValueSource evaluation) {
			this.bindings = bindings;
			this.evaluation = evaluation;
			// The token chains to the caller's owner when one is given, otherwise to the execution
			// context's cancellation.
			this.cancellation = new NativeCancellationToken(owner == null
					? evaluation.executionContext().cancellation() : owner);
		}

		@Override
		public synchronized boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			// Checks before and after the delegate call, so a cancellation raised during a long
			// first scan surfaces as soon as hasNext returns.
			cancellation.check();
			final boolean result = super.hasNext();
			cancellation.check();
			return result;
		}

		@Override
		public synchronized BindingSet next() {
			if (!isClosed()) {
				cancellation.check();
			}
			final BindingSet result = super.next();
			cancellation.check();
			return result;
		}

		@Override
		public synchronized void remove() {
			super.remove();
		}

		/**
		 * If the iteration was closed while evaluateNow ran, the freshly built result is closed
		 * and an empty iteration returned, so reducer resources do not outlive the close.
		 */
		@Override
		protected CloseableIteration<? extends BindingSet> createIteration() {
			CloseableIteration<BindingSet> result = null;
			try {
				result = evaluateNow(bindings, cancellation, evaluation);
				delegate = result;
				cancellation.check();
				if (isClosed()) {
					final CloseableIteration<BindingSet> unopened = result;
					result = null;
					unopened.close();
					return EMPTY_ITERATION;
				}
				return result;
			} catch (RuntimeException | Error failure) {
				final Throwable problem = KernelRuntime.closeResource(result, failure);
				delegate = null;
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, problem));
				throw new AssertionError("unreachable");
			}
		}

		@Override
		public boolean requestCancellation() {
			if (isClosed()) {
				return false;
			}
			return signalCancellation();
		}

		/**
		 * Returns true when nothing has been created yet or the delegate accepted the request; a
		 * delegate without cooperative cancellation yields false.
		 */
		private boolean signalCancellation() {
			cancellation.requestCancellation();
			final CloseableIteration<BindingSet> current = delegate;
			return current == null || current instanceof CooperativeCancellation cooperative
					&& cooperative.requestCancellation();
		}

		@Override
		protected void handleClose() {
			Throwable failure = null;
			try {
				signalCancellation();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			synchronized (this) {
				failure = KernelRuntime.closeResource(() -> super.handleClose(), failure);
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Non-exact evaluation: an unavailable native run falls back to the generic plan inside
	 * evaluateUnmeasured.
	 */
	private CloseableIteration<BindingSet> evaluateNow(final BindingSet bindings,
			final NativeCancellationToken cancellation, final SyntheticValueSource evaluation) {
		try (NativeExecutionPhaseEvent.Span scan =
					 NativeExecutionPhaseEvent.startNested("scan", cancellation)) {
			final CloseableIteration<BindingSet> result =
					evaluateUnmeasured(bindings, cancellation, evaluation, false);
			scan.complete();
			return result;
		}
	}

	/**
	 * Exact evaluation: always uses empty bindings and returns null when the native run is
	 * unavailable, so the caller records a decline.
	 */
	private CloseableIteration<BindingSet> evaluateExact(final NativeCancellationToken cancellation,
											  final SyntheticValueSource evaluation) {
		try (NativeExecutionPhaseEvent.Span scan =
					 NativeExecutionPhaseEvent.startNested("scan", cancellation)) {
			final CloseableIteration<BindingSet> result = evaluateUnmeasured(
					EmptyBindingSet.getInstance(), cancellation, evaluation, true);
			scan.complete();
			return result;
		}
	}

	/**
	 * Builds the rows with telemetry for plane grain, reserving workspace from the query memory
	 * ledger before reading any page; IOException is rethrown as QueryEvaluationException and rows
	 * are closed on any failure.
	 */
	private CloseableIteration<BindingSet> evaluateUnmeasured(final BindingSet bindings,
			final NativeCancellationToken cancellation, final SyntheticValueSource evaluation,
			final boolean exact) {
		checkCancelled(cancellation);
		final LmdbAdjacencyOptimizationTelemetry telemetry =
				LmdbAdjacencyOptimizationTelemetry.create(explainTarget,
						LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
						LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
			telemetry.trackPageHeaderFastPaths();
			telemetry.source("ADJACENCY_CENSUS");
		}
		NativeResultCursor rows = null;
		try {
			try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
				 NativeLmdbQuerySource.WildcardAdjacency wildcard =
						 probe.wildcardAdjacency(true);
				 KernelRuntime.AggregateMemory workspace =
						 KernelRuntime.AggregateMemory.forLedger(
								 evaluation.executionContext().memoryLedger())) {
				if (wildcard == null) {
					rows = unavailable(exact, "wildcard adjacency unavailable");
				} else {
					// The workspace is a fixed amount plus 64 bytes per predicate plane; addExact
					// and multiplyExact throw ArithmeticException instead of wrapping on overflow.
					final long bytes = Math.addExact(25648L,
							Math.multiplyExact(64L, wildcard.predicateCount()));
					if (!workspace.tryReserve(bytes)) {
						throw new QueryEvaluationException(
								"Census page workspace refused by query memory ledger");
					}
					rows = collect(probe, wildcard, telemetry, cancellation, evaluation, exact);
				}
			}
			// A null cursor means collect found the run unavailable: exact mode returns null,
			// otherwise the generic plan answers with the same bindings.
			if (rows == null) {
				return exact ? null : fallback().evaluate(bindings);
			}
			if (telemetry != null) {
				telemetry.publish(explainTarget);
			}
			LmdbNativeExplain.recordExecutionPath(explainTarget, PATH);
			return NativeResultSteps.rdf(rows);
		} catch (Throwable failure) {
			failure = KernelRuntime.closeResource(rows, failure);
			if (failure instanceof IOException io) {
				throw new QueryEvaluationException(io);
			}
			NativeContextClosingIteration.throwFailure(failure);
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Two passes over the planes: the first reads headers only to cache views and measure excluded
	 * quads, the second feeds contributions to the Collector, after which exact distinct counts
	 * are corrected for excluded nodes.
	 */
	private NativeResultCursor collect(final NativeLmdbQuerySource.NativeProbe probe,
									   final NativeLmdbQuerySource.WildcardAdjacency wildcard,
									   final LmdbAdjacencyOptimizationTelemetry telemetry,
									   final NativeCancellationToken cancellation,
									   final SyntheticValueSource evaluation,
									   final boolean exact) throws IOException {
		Collector collector = null;
		ExcludedDomains excluded = null;
		boolean transferred = false;
		Throwable failure = null;
		try {
			// The context count is taken only when the context constant passes acceptsContext,
			// else zero, and is fed as one contribution carrying only the context id.
			if (metadataCountOnly()) {
				final long count = acceptsContext(constants[C]) ? source.count(
						-1, -1, -1, constants[C], NativeLmdbQuerySource.captureCursorCancellation()) : 0;
				if (telemetry != null) {
					telemetry.planeMetadataRead();
				}
				collector = new Collector(new long[]{-1, -1, -1, -1}, evaluation, cancellation);
				collector.accept(new long[]{-1, -1, -1, constants[C]}, count);
				final NativeResultCursor results = collector.results();
				transferred = true;
				return results;
			}
			final int predicates = wildcard.predicateCount();
			final NativeLmdbQuerySource.NativeAdjacency[] views =
					new NativeLmdbQuerySource.NativeAdjacency[predicates];
			// Starts true only without subject, predicate or object constants and with every kind
			// accepted; the header pass clears it on any page lacking an accepted common context.
			boolean allRowsSelected = constants[S] == -1 && constants[P] == -1 && constants[O] == -1;
			for (final boolean accepted : acceptedKinds) {
				allRowsSelected &= accepted;
			}
			final boolean domainEligible = canonicalPatternIds(source) && allRowsSelected
					&& groupFields.length == 0;
			long totalQuads = 0;
			long possiblyExcludedQuads = 0;
			// The first pass caches each plane's view for the second pass, leaving null entries
			// for skipped planes, and totals the quads that are or may be outside the selected
			// contexts, with overflow checks.
			for (int p = 0; p < predicates; p++) {
				checkCancelled(cancellation);
				final long predicate = wildcard.predicateAt(p);
				if (constants[P] != -1 && constants[P] != predicate) {
					continue;
				}
				wildcard.bind(p);
				if (wildcard.keyCount() == 0) {
					continue;
				}
				final NativeLmdbQuerySource.NativeAdjacency view = probe.adjacency(predicate, true);
				views[p] = view;
				if (view == null) {
					return unavailable(exact, "adjacency view unavailable");
				}
				try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages =
							 view.openPageCursor()) {
					if (pages == null) {
						return unavailable(exact, "page cursor unavailable");
					}
					while (pages.advance()) {
						checkCancelled(cancellation);
						final boolean selected =
								pages.hasCommonContext() && acceptsContext(pages.commonContext());
						allRowsSelected &= selected;
						totalQuads = Math.addExact(totalQuads, pages.quadCount());
						if (!selected) {
							possiblyExcludedQuads =
									Math.addExact(possiblyExcludedQuads, pages.quadCount());
						}
					}
				}
			}
			// Entries stay -1 unless a distinct subject or object count is known exactly.
			final long[] exactDistinct = {-1, -1, -1, -1};
			// Same rule as countRecipe: exact domains are used when every row is selected or
			// possibly excluded quads are fewer than the rest.
			if (domainEligible && (allRowsSelected
					|| possiblyExcludedQuads < totalQuads - possiblyExcludedQuads)) {
				for (final int field : new int[]{S, O}) {
					if (distinctFields[field]) {
						final NativeLmdbQuerySource.NodePredicates projection =
								probe.nodePredicates(field == S);
						// Node metadata gives the count when it reports one; otherwise the count
						// comes from countRootDomain, which may itself return -1.
						exactDistinct[field] = projection == null ? -1 : projection.nodeCount();
						if (exactDistinct[field] < 0) {
							exactDistinct[field] = countRootDomain(
									probe, wildcard, views, field, telemetry, cancellation);
						} else if (telemetry != null) {
							telemetry.planeMetadataRead();
						}
					}
				}
				// Excluded nodes are tracked only when some quads may fall outside the selected
				// contexts, since the exact counts cover the whole store.
				if (!allRowsSelected) {
					excluded = new ExcludedDomains(exactDistinct, evaluation, cancellation);
				}
			}
			// A distinct field whose count stayed unknown must have its ids decoded and fed to the
			// reducer.
			int requiredIds = idMask;
			for (int field = 0; field < 4; field++) {
				if (distinctFields[field] && exactDistinct[field] < 0) {
					requiredIds |= 1 << field;
				}
			}
			collector = new Collector(exactDistinct, evaluation, cancellation);
			final long[] ids = new long[4];
			final long[] neighbors = new long[BATCH];
			final long[] multiplicities = new long[BATCH];
			final long[] graphIds = new long[BATCH];
			for (int p = 0; p < predicates; p++) {
				final NativeLmdbQuerySource.NativeAdjacency view = views[p];
				if (view == null) {
					continue;
				}
				// One id array is reused for every contribution; the predicate slot is set once
				// per plane.
				ids[P] = wildcard.predicateAt(p);
				if (telemetry != null) {
					telemetry.planeVisited();
				}
				try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages =
							 view.openPageCursor()) {
					while (pages.advance()) {
						checkCancelled(cancellation);
						if (telemetry != null) {
							telemetry.pageVisited();
						}
						final boolean common = pages.hasCommonContext();
						// Pages without a common context set ids[C] to -1 here and fill it per
						// quad below.
						ids[C] = common ? pages.commonContext() : -1;
						if (common && !acceptsContext(ids[C])) {
							if (telemetry != null) {
								telemetry.headerRejectedPage();
							}
							// A rejected page still has its subject and object pairs recorded when
							// excluded nodes are tracked; an unreadable payload abandons the run.
							if (excluded != null && !collectExcludedPage(
									pages, excluded, neighbors, graphIds, telemetry, cancellation)) {
								return unavailable(exact, "page excluded-context payload unavailable");
							}
							continue;
						}
						// A position's kind is known from the header when the kind mask does not
						// use it or the page reports a uniform kind.
						final boolean rootKind = (kindMask & (1 << S)) == 0
								|| pages.uniformRowTermKind();
						final boolean neighborKind = (kindMask & (1 << O)) == 0
								|| pages.uniformNeighborTermKind();
						final boolean needRoots = (requiredIds & (1 << S)) != 0 || !rootKind;
						final boolean needNeighbors = (requiredIds & (1 << O)) != 0 || !neighborKind;
						// The first row and neighbor ids stand in for the page when kinds are
						// uniform, since only their kinds and the context are read.
						ids[S] = pages.firstRow();
						ids[O] = pages.firstNeighbor();
						// the page header alone carries the whole contribution
						if (common && !needRoots && !needNeighbors) {
							// Because every needed kind is uniform across the page, the first row
							// and neighbor give the kind of every quad, so quadCount is added as
							// one contribution.
							collector.accept(ids, pages.quadCount());
							if (telemetry != null) {
								telemetry.headerBulkCountPage();
							}
							continue;
						}
						// Otherwise rows are decoded one by one, applying the subject constant
						// before any neighbor is read.
						for (int r = 0; r < pages.rowCount(); r++) {
							checkCancelled(cancellation);
							ids[S] = pages.rowAt(r);
							if (telemetry != null) {
								telemetry.rootIdDecoded();
							}
							if (constants[S] != -1 && constants[S] != ids[S]) {
								continue;
							}
							// With a common context and no neighbor ids needed, a row contributes
							// once with its quad count.
							if (common && !needNeighbors) {
								collector.accept(ids, pages.rowQuadCount(r));
								continue;
							}
							if (!common) {
								// Pages without a common context copy neighbors with their own
								// context ids in BATCH chunks until a call returns 0; a negative
								// count means the payload cannot be read and the run is abandoned.
								for (int from = 0, copied; (copied = pages.copyRowQuads(
										r, from, BATCH, neighbors, graphIds)) != 0; from += copied) {
									checkCancelled(cancellation);
									if (copied < 0) {
										return unavailable(
												exact, "page quad payload unavailable");
									}
									if (telemetry != null) {
										telemetry.neighborIdsDecoded(copied);
										telemetry.contextIdsDecoded(copied);
									}
									for (int i = 0; i < copied; i++) {
										ids[O] = neighbors[i];
										ids[C] = graphIds[i];
										// Quads in accepted contexts count once each; rejected
										// ones feed the excluded-node stores when those exist.
										if (acceptsContext(ids[C])) {
											collector.accept(ids, 1);
										} else if (excluded != null) {
											addExcluded(excluded, ids[S], ids[O]);
										}
									}
								}
								continue;
							}
							// Common-context rows copy each distinct neighbor with its
							// multiplicity; the loop stops when a call returns 0 or less.
							for (int from = 0, copied; (copied = pages.copyRowFibers(r, from, BATCH,
									neighbors, 0, multiplicities, 0)) > 0; from += copied) {
								checkCancelled(cancellation);
								if (telemetry != null) {
									telemetry.neighborIdsDecoded(copied);
								}
								for (int i = 0; i < copied; i++) {
									ids[O] = neighbors[i];
									collector.accept(ids, multiplicities[i]);
								}
							}
						}
					}
				}
			}
			// The correction must run before results are built, because output rows read
			// exactDistinct when they are produced.
			if (excluded != null) {
				correctExcludedDomains(probe, excluded, exactDistinct, cancellation);
				excluded.close();
				excluded = null;
			}
			final NativeResultCursor results = collector.results();
			transferred = true;
			return results;
		} catch (IOException | RuntimeException | Error problem) {
			failure = problem;
			throw problem;
		} finally {
			// The Collector passes to the results cursor once transferred and is closed here
			// otherwise; close failures are folded into the original failure, and a failure other
			// than the one already propagating is thrown.
			Throwable cleanup = failure;
			if (!transferred) {
				cleanup = KernelRuntime.closeResource(collector, cleanup);
			}
			cleanup = KernelRuntime.closeResource(excluded, cleanup);
			if (cleanup != failure) {
				NativeContextClosingIteration.throwFailure(cleanup);
			}
		}
	}

	/**
	 * Records a decline only in exact mode; both modes return null so the caller takes its own
	 * unavailable route.
	 */
	private <T> T unavailable(final boolean exact, final String reason) {
		if (exact) {
			LmdbNativeAttemptMetrics.recordDecline(explainTarget, PATH, reason);
		}
		return null;
	}

	/**
	 * Counts distinct subjects (field S) or objects over the planes kept by collect, returning -1
	 * when a key domain cannot be opened.
	 */
	private long countRootDomain(
			final NativeLmdbQuerySource.NativeProbe probe,
			final NativeLmdbQuerySource.WildcardAdjacency wildcard,
			final NativeLmdbQuerySource.NativeAdjacency[] outgoing, final int field,
			final LmdbAdjacencyOptimizationTelemetry telemetry,
			final NativeCancellationToken cancellation) throws IOException {
		// Compacts the plane arrays to the width of planes that have a view, keeping predicates
		// and views aligned by index.
		NativeLmdbQuerySource.NativeAdjacency[] rootViews =
				new NativeLmdbQuerySource.NativeAdjacency[outgoing.length];
		long[] predicates = new long[outgoing.length];
		int width = 0;
		for (int p = 0; p < outgoing.length; p++) {
			checkCancelled(cancellation);
			if (outgoing[p] != null) {
				predicates[width] = wildcard.predicateAt(p);
				// Subjects reuse the outgoing views; objects open the reverse adjacency of each
				// kept predicate.
				rootViews[width] = field == S ? outgoing[p]
						: probe.adjacency(predicates[width], false);
				width++;
			}
		}
		rootViews = Arrays.copyOf(rootViews, width);
		predicates = Arrays.copyOf(predicates, width);
		// A reduced distinct-root count is tried first, and its decode, metadata and scratch
		// figures are reported to telemetry.
		final LmdbNativeDistinctRootCount.Result reduced = LmdbNativeDistinctRootCount.count(
				source, predicates, rootViews, field == S, cancellation);
		if (reduced != null) {
			if (telemetry != null) {
				telemetry.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
				telemetry.direction(field == S
						? LmdbAdjacencyOptimizationTelemetry.Direction.SOC
						: LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
				telemetry.rootIdsDecoded(reduced.decoded());
				telemetry.rootMetadataReads(reduced.metadataReads());
				telemetry.mergeWidth(width);
				telemetry.peakScratchBytes(reduced.scratchBytes());
			}
			return reduced.count();
		}
		// Fallback: merges the key domains of every view and counts the ids the union yields;
		// every opened domain is closed in finally, including when one is missing.
		final List<LmdbNativeIdDomain> domains = new ArrayList<>();
		try {
			for (final NativeLmdbQuerySource.NativeAdjacency view : rootViews) {
				checkCancelled(cancellation);
				final LmdbNativeIdDomain domain = LmdbNativeIdDomain.adjacencyKeys(view);
				if (domain == null) {
					return -1;
				}
				domains.add(domain);
				if (telemetry != null) {
					telemetry.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
					telemetry.direction(field == S
							? LmdbAdjacencyOptimizationTelemetry.Direction.SOC
							: LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
					telemetry.rootIdsDecoded(view.keyCount());
				}
			}
			long count = 0;
			try (LmdbNativeIdDomain union = LmdbNativeIdDomain.union(
					domains.toArray(LmdbNativeIdDomain[]::new))) {
				while (union.advance()) {
					checkCancelled(cancellation);
					count++;
				}
			}
			return count;
		} finally {
			for (final LmdbNativeIdDomain domain : domains) {
				domain.close();
			}
		}
	}

	/**
	 * Bridges adjacency contributions to the native group reducer: slots 0 to 3 hold the S, P, O
	 * and C ids of the current contribution and slot ARGUMENT the channel argument; a global
	 * AggState serves ungrouped non-distinct aggregates and a NativeGroupTable the rest.
	 */
	private final class Collector implements AutoCloseable {
		private static final int ARGUMENT = 4;
		private static final int[] NONE = new int[0];

		private final long[] exactDistinct;
		private final SyntheticValueSource evaluation;
		private final NativeCancellationToken cancellation;
		private final KernelRuntime.AggregateMemory metadata;
		private NativeGroupIteration renderer;
		private AggContext aggregateContext;
		private NativeGroupTable table;
		private AggState global;
		private RowState row;
		private long[][] expressionIds;
		private long[] constantIds;
		private int[][] selected;
		private int[] keys;
		private int[] aliases;
		private NativeResultRow.Schema schema;
		/**
		 * Set by the first accepted contribution and passed to the single ungrouped row, so the
		 * renderer can tell an empty input from zero totals.
		 */
		private boolean sawRow;
		private boolean closed;

		Collector(final long[] exactDistinct, final SyntheticValueSource evaluation,
				  final NativeCancellationToken cancellation) {
			this.exactDistinct = exactDistinct;
			this.evaluation = evaluation;
			this.cancellation = cancellation;
			this.metadata = KernelRuntime.AggregateMemory.forLedger(
					evaluation.executionContext().memoryLedger());
			try {
				// Reserves metadata memory that grows with channel and group counts before any
				// reducer structure is built; overflow throws instead of wrapping.
				final long bytes = Math.addExact(
						1024L, Math.addExact(
								Math.multiplyExact(256L, channels.length),
								Math.multiplyExact(24L, groupNames.length)));
				if (!metadata.tryReserve(bytes)) {
					throw new QueryEvaluationException(
							"Census reducer metadata refused by query memory ledger");
				}
				// Slot names must not collide with output names, so a query that already uses
				// __census0 gets the slot name __census0_ instead.
				final Set<String> usedNames = new HashSet<>(Arrays.asList(groupNames));
				for (final Channel channel : channels) {
					usedNames.add(channel.name);
				}
				final List<String> names = new ArrayList<>();
				final Map<String, Integer> slots = new LinkedHashMap<>();
				for (int slot = 0; slot <= ARGUMENT; slot++) {
					String name = "__census" + slot;
					while (!usedNames.add(name)) {
						name += "_";
					}
					names.add(name);
					slots.put(name, slot);
				}
				final NativeSlotLayout layout = new NativeSlotLayout(slots, null);
				// Group fields index the slot names directly because slot numbers equal field
				// indexes.
				for (int index = 0; index < groupFields.length; index++) {
					layout.patternPosition(
							names.get(groupFields[index]), groupPositionMasks[index]);
				}
				layout.freeze(names);
				// GROUP BY ?s ?x where ?x aliases ?s gives groupFields {0, 0}, keys {0} and
				// aliases {0, 0}, so both output columns read the single key cell.
				keys = Arrays.stream(groupFields).distinct().toArray();
				aliases = new int[groupFields.length];
				for (int index = 0; index < aliases.length; index++) {
					for (int key = 0; key < keys.length; key++) {
						if (keys[key] == groupFields[index]) {
							aliases[index] = key;
							break;
						}
					}
				}
				final AggregateSpec[] specs = new AggregateSpec[channels.length];
				selected = new int[channels.length][1];
				expressionIds = new long[channels.length][];
				constantIds = new long[channels.length];
				Arrays.fill(constantIds, -1);
				final String[] outputNames =
						Arrays.copyOf(groupNames, groupNames.length + channels.length);
				boolean distinct = false;
				for (int index = 0; index < channels.length; index++) {
					final Channel channel = channels[index];
					// Distinct channels need membership tracking unless their result comes from an
					// exact count.
					final boolean membership =
							channel.distinct && !metadataResult(channel);
					distinct |= membership;
					// Plain counts without a context argument or expression count rows; every
					// other channel reads its value from the ARGUMENT slot.
					specs[index] = !channel.sum && !membership
							&& channel.field != C && channel.expression == null
								? AggregateSpec.star(channel.name)
								: AggregateSpec.slot(channel.name, ARGUMENT, membership,
										channel.sum ? AggKind.SUM : AggKind.COUNT);
					selected[index][0] = index;
					outputNames[groupNames.length + index] = channel.name;
				}
				schema = new NativeResultRow.Schema(outputNames);
				renderer = NativeGroupIteration.forStructuralReducer(evaluation,
						layout, keys, specs, cancellation, explainTarget);
				aggregateContext = renderer.aggContext;
				row = new RowState(evaluation, layout, EmptyBindingSet.getInstance(), explainTarget,
						cancellation);
				if (!renderer.initialize(row)) {
					throw new QueryEvaluationException("Census reducer frame could not be initialized");
				}
				// An ungrouped query without membership tracking uses one global state; otherwise
				// a table is used, and without keys it gets one group up front so an ungrouped
				// distinct query still yields one row.
				if (keys.length == 0 && !distinct) {
					global = AggState.bounded(specs, 0, aggregateContext,
							AggregateDistinctChannels.allHash(specs), cancellation,
							evaluation.executionContext().memoryLedger());
				} else {
					table = NativeGroupTable.boundedPrefix(keys, specs, aggregateContext, row);
					if (keys.length == 0) {
						table.addProjected(row, 1, NONE, NONE);
					}
				}
			} catch (Throwable failure) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		/**
		 * A distinct count over a field with a known exact count bypasses the reducer; its value
		 * is written directly into the output rows.
		 */
		private boolean metadataResult(final Channel channel) {
			return channel.distinct && !channel.sum && channel.field >= 0
					&& exactDistinct[channel.field] >= 0;
		}

		/**
		 * Drops contributions with zero multiplicity or an object that differs from the object
		 * constant, then filters on the kind triple.
		 */
		void accept(final long[] ids, final long multiplicity) {
			if (multiplicity == 0 || constants[O] != -1 && constants[O] != ids[O]) {
				return;
			}
			// the default graph has no term kind of its own
			final int contextKind = ids[C] == 0 ? 0 : ValueIds.termKind(ids[C]);
			// For example subject kind 1, object kind 2 and the default graph index entry (1 * 6 +
			// 2) * 6 + 0 = 48.
			final int kind = kindIndex(ValueIds.termKind(ids[S]), ValueIds.termKind(ids[O]), contextKind);
			if (!acceptedKinds[kind]) {
				return;
			}
			sawRow = true;
			for (final int key : keys) {
				// Id 0 is stored as -1 so the default graph context is an unbound group key.
				row.slots[key] = ids[key] == 0 ? -1 : ids[key];
			}
			row.recomputeBoundMask();
			// Registers the group key with no channel and multiplicity 1, so the group exists
			// before any channel adds to it.
			if (table != null) {
				table.addProjected(row, 1, NONE, NONE);
			}
			for (int index = 0; index < channels.length; index++) {
				// Polls cancellation and the probe deadline once per channel, since accept runs in
				// the innermost loops.
				cancellation.poll(index);
				LmdbNativeProbeDeadline.poll(index);
				final Channel channel = channels[index];
				if (metadataResult(channel)) {
					continue;
				}
				long argument = -1;
				if (channel.expression != null) {
					final Literal term = channel.expression.terms[kind];
					if (term != null) {
						long[] domain = expressionIds[index];
						if (domain == null) {
							// Each channel's per-kind id table is allocated on first use and
							// charged to the ledger.
							if (!metadata.tryReserve(1744)) {
								throw new QueryEvaluationException(
										"Census finite domain refused by query memory ledger");
							}
							expressionIds[index] = domain = new long[COMBINATIONS];
							Arrays.fill(domain, -1);
						}
						if (domain[kind] == -1) {
							// Each kind's literal is interned once and reused by later
							// contributions of the same kind.
							domain[kind] = evaluation.internComputedValue(term);
						}
						// Kinds whose integer table has no literal, where the condition evaluated
						// to an error, leave the argument at -1.
						argument = domain[kind];
					}
				} else if ((channel.distinct || channel.field == C) && channel.field >= 0) {
					// Distinct or context arguments take the field's id, with the default graph id
					// 0 turned into -1.
					argument = ids[channel.field] == 0 ? -1 : ids[channel.field];
				} else if (channel.distinct) {
					if (constantIds[index] == -1) {
						// A distinct constant argument is interned once per channel.
						constantIds[index] = evaluation.internComputedValue(channel.constant);
					}
					argument = constantIds[index];
				}
				// Every channel adds the same contribution with its own argument and its selected
				// channel index, scaled by the multiplicity.
				row.slots[ARGUMENT] = argument;
				row.recomputeBoundMask();
				if (global != null) {
					global.addProjected(row, multiplicity, selected[index], NONE);
				} else {
					table.addProjected(row, multiplicity, selected[index], NONE);
				}
			}
		}

		/**
		 * Wraps the reducer output so each row gets the group columns in GROUP BY order and the
		 * channel columns after them.
		 */
		NativeResultCursor results() {
			final NativeResultCursor input = table != null
					? table.physicalResults(renderer)
					: new NativeResultCursor() {
						private boolean emitted;

						@Override
						public NativeResultRow next() {
							if (emitted) {
								return null;
							}
							emitted = true;
							return renderer.toPhysicalRow(null, global, sawRow);
						}

						@Override
						public NativeExecutionContext executionContext() {
							return evaluation.executionContext();
						}

						@Override
						public NativeCancellationToken cancellation() {
							return cancellation;
						}

						@Override
						public void close() {
							emitted = true;
						}
					};
			return new NativeResultCursor() {
				private boolean outputClosed;

				@Override
				public NativeResultRow next() {
					if (outputClosed) {
						return null;
					}
					try {
						cancellation.check();
						final NativeResultRow value = input.next();
						if (value == null) {
							close();
							return null;
						}
						final NativeResultCell[] cells = new NativeResultCell[schema.size()];
						for (int index = 0; index < aliases.length; index++) {
							cells[index] = value.cell(aliases[index]);
						}
						for (int index = 0; index < channels.length; index++) {
							final Channel channel = channels[index];
							// Exact counts are rendered as integer literals directly.
							cells[groupNames.length + index] = metadataResult(channel)
									? NativeResultCell.term(
											SimpleValueFactory.getInstance().createLiteral(
													BigInteger.valueOf(exactDistinct[channel.field])))
									: value.cell(keys.length + index);
						}
						cancellation.check();
						return new NativeResultRow(schema, cells);
					} catch (Throwable failure) {
						NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
						throw new AssertionError("unreachable");
					}
				}

				@Override
				public NativeExecutionContext executionContext() {
					return evaluation.executionContext();
				}

				@Override
				public NativeCancellationToken cancellation() {
					return cancellation;
				}

				@Override
				public void close() {
					// Closing is idempotent and also closes the Collector, which the cursor owns
					// once returned.
					if (!outputClosed) {
						outputClosed = true;
						Throwable failure = KernelRuntime.closeResource(input, null);
						failure = KernelRuntime.closeResource(Collector.this, failure);
						if (failure != null) {
							NativeContextClosingIteration.throwFailure(failure);
						}
					}
				}
			};
		}

		/**
		 * Idempotent close that releases the reducer parts in turn and the metadata reservation
		 * last, folding every failure into one that is thrown at the end.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = KernelRuntime.closeResource(table, null);
			failure = KernelRuntime.closeResource(global == null ? null : global::closeExternal, failure);
			failure = KernelRuntime.closeResource(row == null ? null : row::closeDecodedInputs, failure);
			failure = KernelRuntime.closeResource(
					aggregateContext == null ? null : aggregateContext::close, failure);
			failure = KernelRuntime.closeResource(renderer, failure);
			failure = KernelRuntime.closeResource(metadata, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Records the subject and object of every quad on a rejected page; returns false when a row's
	 * payload cannot be read.
	 */
	private boolean collectExcludedPage(final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages,
										final ExcludedDomains excluded, final long[] neighbors, final long[] graphs,
										final LmdbAdjacencyOptimizationTelemetry telemetry,
										final NativeCancellationToken cancellation) {
		for (int r = 0; r < pages.rowCount(); r++) {
			checkCancelled(cancellation);
			final long root = pages.rowAt(r);
			if (telemetry != null) {
				telemetry.rootIdDecoded();
			}
			for (int from = 0, copied; (copied = pages.copyRowQuads(
					r, from, BATCH, neighbors, graphs)) != 0; from += copied) {
				checkCancelled(cancellation);
				if (copied < 0) {
					return false;
				}
				if (telemetry != null) {
					telemetry.neighborIdsDecoded(copied);
					telemetry.contextIdsDecoded(copied);
				}
				for (int i = 0; i < copied; i++) {
					addExcluded(excluded, root, neighbors[i]);
				}
			}
		}
		return true;
	}

	/**
	 * Each excluded quad is a candidate for both the subject and the object domain;
	 * ExcludedDomains ignores fields without a store.
	 */
	private static void addExcluded(
			final ExcludedDomains excluded, final long subject, final long object) {
		excluded.add(S, subject);
		excluded.add(O, object);
	}

	// drops excluded nodes that never occur in a selected context from the exact distinct counts
	private void correctExcludedDomains(
			final NativeLmdbQuerySource.NativeProbe probe, final ExcludedDomains excluded,
			final long[] distinct, final NativeCancellationToken cancellation) throws IOException {
		// Exact counts cover every node in the store, so each candidate read back from a store is
		// probed again, and the count drops by one when the node has no quad in an accepted
		// context.
		for (final int field : new int[]{S, O}) {
			final NativeCountGroupStore candidates = excluded.stores[field];
			if (candidates == null) {
				continue;
			}
			// The store is finished before its candidates are read back.
			candidates.finish();
			while (candidates.next(excluded.read)) {
				if (!hasSelectedOccurrence(probe, field, excluded.read[0], cancellation)) {
					distinct[field]--;
				}
			}
		}
	}

	/**
	 * Holds candidate node stores only for the fields whose distinct count is exact; the key and
	 * read buffers are reused for every add and read.
	 */
	private static final class ExcludedDomains implements AutoCloseable {
		private final NativeCountGroupStore[] stores = new NativeCountGroupStore[4];
		private final long[] key = new long[1];
		private final long[] read = new long[1];

		ExcludedDomains(final long[] exactDistinct, final SyntheticValueSource evaluation,
						final NativeCancellationToken cancellation) {
			try {
				for (final int field : new int[]{S, O}) {
					if (exactDistinct[field] >= 0) {
						stores[field] = new NativeCountGroupStore(
								1, new boolean[0], id -> id,
								LmdbNativeProbeDeadline.currentKernelCancellation(cancellation, null),
								evaluation.executionContext().memoryLedger());
					}
				}
			} catch (Throwable failure) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(this, failure));
				throw new AssertionError("unreachable");
			}
		}

		/**
		 * Ids for fields without a store are ignored.
		 */
		void add(final int field, final long id) {
			if (stores[field] != null) {
				key[0] = id;
				stores[field].addChannel(key, -1, -1, 1);
			}
		}

		@Override
		public void close() {
			Throwable failure = null;
			for (int field = 0; field < stores.length; field++) {
				final NativeCountGroupStore owned = stores[field];
				stores[field] = null;
				failure = KernelRuntime.closeResource(owned, failure);
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Scans every quad with the node as subject or object and returns at the first one in an
	 * accepted context.
	 */
	private boolean hasSelectedOccurrence(
			final NativeLmdbQuerySource.NativeProbe probe, final int field, final long node,
			final NativeCancellationToken cancellation) throws IOException {
		checkCancelled(cancellation);
		try (RecordIterator rows = probe.open(
				field == S ? node : -1, -1, field == O ? node : -1, -1)) {
			long[] quad;
			while ((quad = rows.next()) != null) {
				checkCancelled(cancellation);
				if (acceptsContext(quad[C])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Under a named scope the default graph (0) is rejected unless the context constant is itself
	 * 0; every id must also be in the context constraint and equal the context constant when one
	 * is set.
	 */
	private boolean acceptsContext(final long id) {
		return (!named || id != 0 || constants[C] == 0)
				&& contexts.contains(id)
				&& (constants[C] == -1 || constants[C] == id);
	}

	/**
	 * Unwraps synthetic sources to reach the store that decides whether ids are canonical.
	 */
	private static boolean canonicalPatternIds(final NativeLmdbQuerySource source) {
		NativeLmdbQuerySource backing = source;
		while (backing instanceof SyntheticValueSource synthetic) {
			backing = synthetic.delegate;
		}
		return backing.hasCanonicalIds();
	}

	private static void checkCancelled(final NativeCancellationToken cancellation) {
		cancellation.check();
	}

	/**
	 * Built once under the instance lock, compiling the generic plan with the value positions
	 * captured at construction.
	 */
	private synchronized QueryEvaluationStep fallback() {
		if (fallback == null) {
			fallback = strategy.withValuePositions(
					valuePositions, () -> strategy.genericPrecompile(group, context));
		}
		return fallback;
	}

	/**
	 * field is the pattern field of the argument or -1; expression is the kind table of a SUM or
	 * non-field COUNT argument; constant is the value of a constant COUNT argument.
	 */
	private record Channel(String name, int field, boolean distinct, boolean sum,
						   IntegerExpression expression, Value constant) {
	}

	/**
	 * Per-kind integer values and their literals, null where the guiding condition is an error;
	 * mask holds the fields whose kinds the values depend on.
	 */
	private record IntegerExpression(BigInteger[] values, Literal[] terms, int mask) {
	}

	// three-valued truth table over every subject/object/context term-kind combination
	private record BooleanExpression(byte[] values, int mask) {
		/**
		 * and() lets FALSE absorb ERROR, and only TRUE entries survive as accepted kinds.
		 */
		private static final byte FALSE = 0;
		private static final byte TRUE = 1;
		private static final byte ERROR = 2;

		/**
		 * A constant truth table depends on no field, so its mask is 0.
		 */
		static BooleanExpression constant(final boolean value) {
			final byte[] values = new byte[COMBINATIONS];
			Arrays.fill(values, value ? TRUE : FALSE);
			return new BooleanExpression(values, 0);
		}

		/**
		 * ERROR entries count as rejected, so a filter erroring on a kind drops those quads.
		 */
		boolean[] acceptedKinds() {
			final boolean[] accepted = new boolean[COMBINATIONS];
			for (int i = 0; i < accepted.length; i++) {
				accepted[i] = values[i] == TRUE;
			}
			return accepted;
		}

		/**
		 * The combined table depends on every field either operand reads.
		 */
		BooleanExpression and(final BooleanExpression other) {
			final byte[] result = new byte[COMBINATIONS];
			for (int i = 0; i < result.length; i++) {
				result[i] = values[i] == FALSE || other.values[i] == FALSE ? FALSE
						: values[i] == ERROR || other.values[i] == ERROR ? ERROR : TRUE;
			}
			return new BooleanExpression(result, mask | other.mask);
		}
	}

	/**
	 * For example subject 2, object 1, context 3 gives (2 * 6 + 1) * 6 + 3 = 81.
	 */
	private static int kindIndex(final int subject, final int object, final int graph) {
		return (subject * KINDS + object) * KINDS + graph;
	}

	/**
	 * Inverts kindIndex: index 81 yields subject 81 / 36 = 2, object (81 / 6) % 6 = 1 and context
	 * 81 % 6 = 3; the predicate always reports kind 1, the kind given to IRI constants.
	 */
	private static int fieldKind(final int index, final int field) {
		return field == S ? index / (KINDS * KINDS) : field == O ? (index / KINDS) % KINDS
				: field == C ? index % KINDS : 1;
	}

	/**
	 * Compiles value expressions over the pattern into per-kind tables, following aliases by name.
	 */
	private static final class Expressions {
		private final Map<String, Integer> fields;
		private final Map<String, ValueExpr> aliases;

		Expressions(final Map<String, Integer> fields, 
					final Map<String, ValueExpr> aliases) {
			this.fields = fields;
			this.aliases = aliases;
		}

		/**
		 * Follows alias chains, returning null once the depth exceeds the number of aliases, so a
		 * cyclic chain cannot recurse forever.
		 */
		ValueExpr resolve(final ValueExpr expression, final int depth) {
			if (expression instanceof Var && aliases.containsKey(((Var) expression).getName())) {
				return depth > aliases.size() ? null
						: resolve(aliases.get(((Var) expression).getName()), depth + 1);
			}
			return expression;
		}

		/**
		 * A pattern field index for an expression that resolves to a pattern variable, else -1.
		 */
		int field(final ValueExpr expression) {
			final ValueExpr resolved = resolve(expression, 0);
			return resolved instanceof Var ? fields.getOrDefault(((Var) resolved).getName(), -1) : -1;
		}

		/**
		 * An integer literal yields the same value for all 216 kinds; a conditional picks per
		 * kind; anything else, or an unparsable integer, returns null.
		 */
		IntegerExpression integer(final ValueExpr input) {
			final ValueExpr expression = resolve(input, 0);
			if (expression instanceof ValueConstant constant
					&& constant.getValue() instanceof Literal literal
					&& XMLDatatypeUtil.isIntegerDatatype(literal.getDatatype())) {
				try {
					final BigInteger[] values = new BigInteger[COMBINATIONS];
					final Literal[] terms = new Literal[COMBINATIONS];
					Arrays.fill(values, literal.integerValue());
					Arrays.fill(terms, literal);
					return new IntegerExpression(values, terms, 0);
				} catch (final NumberFormatException invalid) {
					return null;
				}
			}
			if (expression instanceof If conditional) {
				final BooleanExpression test = bool(conditional.getCondition());
				final IntegerExpression yes = integer(conditional.getResult());
				final IntegerExpression no = integer(conditional.getAlternative());
				if (test == null || yes == null || no == null) {
					return null;
				}
				final BigInteger[] values = new BigInteger[COMBINATIONS];
				final Literal[] terms = new Literal[COMBINATIONS];
				for (int i = 0; i < values.length; i++) {
					// Kinds where the condition errors keep null, which accept treats as an
					// unbound argument.
					if (test.values[i] == BooleanExpression.ERROR) {
						continue;
					}
					final IntegerExpression selected = test.values[i] == BooleanExpression.TRUE ? yes : no;
					values[i] = selected.values[i];
					terms[i] = selected.terms[i];
				}
				return new IntegerExpression(values, terms, test.mask | yes.mask | no.mask);
			}
			return null;
		}

		/**
		 * Builds a three-valued truth table for conditionals, boolean literals, And, Or, Not and
		 * term-type tests, returning null for any other expression.
		 */
		BooleanExpression bool(final ValueExpr input) {
			final ValueExpr expression = resolve(input, 0);
			if (expression instanceof If conditional) {
				final BooleanExpression test = bool(conditional.getCondition());
				final BooleanExpression yes = bool(conditional.getResult());
				final BooleanExpression no = bool(conditional.getAlternative());
				if (test == null || yes == null || no == null) {
					return null;
				}
				final byte[] values = new byte[COMBINATIONS];
				for (int i = 0; i < values.length; i++) {
					values[i] = test.values[i] == BooleanExpression.ERROR ? BooleanExpression.ERROR
							: test.values[i] == BooleanExpression.TRUE ? yes.values[i] : no.values[i];
				}
				return new BooleanExpression(values, test.mask | yes.mask | no.mask);
			}
			// A malformed boolean literal makes the expression unsupported instead of constant.
			if (expression instanceof ValueConstant constant
					&& constant.getValue() instanceof Literal literal
					&& literal.getDatatype().equals(XSD.BOOLEAN)) {
				try {
					return BooleanExpression.constant(literal.booleanValue());
				} catch (final IllegalArgumentException invalid) {
					return null;
				}
			}
			if (expression instanceof And and) {
				final BooleanExpression left = bool(and.getLeftArg());
				final BooleanExpression right = bool(and.getRightArg());
				return left == null || right == null ? null : left.and(right);
			}
			// TRUE on either side wins, then ERROR, then FALSE.
			if (expression instanceof Or or) {
				final BooleanExpression left = bool(or.getLeftArg());
				final BooleanExpression right = bool(or.getRightArg());
				if (left == null || right == null) {
					return null;
				}
				final byte[] values = new byte[COMBINATIONS];
				for (int i = 0; i < values.length; i++) {
					values[i] = left.values[i] == BooleanExpression.TRUE || right.values[i] == BooleanExpression.TRUE
							? BooleanExpression.TRUE
							: left.values[i] == BooleanExpression.ERROR
							|| right.values[i] == BooleanExpression.ERROR
							? BooleanExpression.ERROR : BooleanExpression.FALSE;
				}
				return new BooleanExpression(values, left.mask | right.mask);
			}
			// Negation keeps ERROR and swaps TRUE with FALSE.
			if (expression instanceof Not not) {
				final BooleanExpression arg = bool(not.getArg());
				if (arg == null) {
					return null;
				}
				final byte[] values = new byte[COMBINATIONS];
				for (int i = 0; i < values.length; i++) {
					values[i] = arg.values[i] == BooleanExpression.ERROR ? BooleanExpression.ERROR
							: arg.values[i] == BooleanExpression.TRUE ? BooleanExpression.FALSE : BooleanExpression.TRUE;
				}
				return new BooleanExpression(values, arg.mask);
			}

			// bit set of the term kinds the type test accepts
			final int accepted =
					expression instanceof IsURI ? 2
							: expression instanceof IsLiteral ? 4
							: expression instanceof IsBNode ? 8
							: expression instanceof IsTriple ? 16
							: expression instanceof IsResource ? 10
							: 0;
			// Bit n accepts kind n: IRIs are kind 1, literals 2, blank nodes 3 and triples 4, so
			// the resource test's 10 sets bits 1 and 3.
			if (accepted == 0) {
				return null;
			}
			// The tested argument must resolve to a pattern field or a constant; other arguments
			// are unsupported.
			final ValueExpr arg = resolve(((UnaryValueOperator) expression).getArg(), 0);
			final int field = field(arg);
			int constantKind = -1;
			// A constant's kind is fixed: 1 for IRIs, 2 for literals, 3 for blank nodes, 4
			// otherwise.
			if (arg instanceof ValueConstant constant) {
				final Value value = constant.getValue();
				constantKind = value.isIRI() ? 1
						: value.isLiteral() ? 2
						: value.isBNode() ? 3 : 4;
			}
			if (field < 0 && constantKind < 0) {
				return null;
			}
			final byte[] values = new byte[COMBINATIONS];
			for (int i = 0; i < values.length; i++) {
				// Kind 0, the default graph, makes the test an error rather than false.
				final int kind = field >= 0 ? fieldKind(i, field) : constantKind;
				values[i] = kind == 0 ? BooleanExpression.ERROR
						: (accepted & (1 << kind)) != 0 ? BooleanExpression.TRUE
						: BooleanExpression.FALSE;
			}
			// Only a field argument makes the table depend on a position; constant tests have mask
			// 0.
			return new BooleanExpression(values, field < 0 ? 0 : 1 << field);
		}
	}
}
