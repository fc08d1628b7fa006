/*
 * Answers a GROUP whose input is one statement pattern, optionally wrapped in Extension and Filter
 * nodes and holding only COUNT and SUM aggregates, by scanning per-predicate adjacency pages
 * instead of producing bindings. tryCreate compiles filters and integer arguments into tables
 * indexed by the term kinds of subject, object and context, so a quad or a whole page is
 * classified by one array lookup. collect makes two passes over the pages: the first reads headers
 * and decides whether distinct subject or object counts can come from store metadata, and the
 * second feeds a Collector that weights each update by its quad multiplicity. PreparedCensus gives
 * the planner cost quotes, and the evaluate methods run the scan, decline with a recorded reason,
 * or use a generic plan that is compiled lazily.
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
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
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
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NodePredicates;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.WildcardAdjacency;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Evaluates COUNT and SUM aggregates over a single statement pattern by walking adjacency pages and classifying each
 * quad by the term kinds of its subject, object and context.
 */
final class LmdbNativeCensusAggregate implements NativeAggregateAlternative {
	/**
	 * Path name recorded with declines and with the execution path in explain output.
	 */
	static final String PATH = "adjacencyCensus";
	/**
	 * S, P, O and C index quad positions in ids and constants arrays. KINDS term kinds per
	 * position give 6*6*6 = 216 subject, object and context combinations, which is the length of
	 * every expression table. BATCH is the number of neighbours copied from a page row per call.
	 */
	private static final int S = 0, P = 1, O = 2, C = 3, KINDS = 6, COMBINATIONS = KINDS * KINDS * KINDS,
			BATCH = 1024;

	/**
	 * One aggregate output. field is the pattern position a COUNT argument resolves to, or -1.
	 * expression is a kind-dependent integer argument. constant is a COUNT argument that resolved
	 * to a fixed value.
	 */
	private record Channel(String name, int field, boolean distinct, boolean sum, IntegerExpression expression,
			Value constant) {
	}

	/**
	 * Integer argument tabulated per kind combination. A null entry marks a combination where a
	 * condition errors. Bit f of mask is set when the result depends on the term kind at pattern
	 * position f.
	 */
	private record IntegerExpression(BigInteger[] values, Literal[] terms, int mask) {
	}

	/**
	 * Three-valued boolean tabulated per kind combination, with the same meaning of mask as
	 * IntegerExpression.
	 */
	private record BooleanExpression(byte[] values, int mask) {
		static final byte FALSE = 0, TRUE = 1, ERROR = 2;

		/**
		 * A constant does not depend on any position, so its mask is 0.
		 */
		static BooleanExpression constant(boolean value) {
			byte[] values = new byte[COMBINATIONS];
			Arrays.fill(values, value ? TRUE : FALSE);
			return new BooleanExpression(values, 0);
		}

		/**
		 * Only TRUE is accepted, so an ERROR combination drops its rows just as FALSE does, in the
		 * same way a failing filter condition does.
		 */
		boolean[] acceptedKinds() {
			boolean[] accepted = new boolean[COMBINATIONS];
			for (int i = 0; i < accepted.length; i++)
				accepted[i] = values[i] == TRUE;
			return accepted;
		}

		/**
		 * Three-valued AND: FALSE wins over ERROR, so FALSE and ERROR gives FALSE, while ERROR and
		 * TRUE gives ERROR. The masks are merged because the result depends on the positions of
		 * both sides.
		 */
		BooleanExpression and(BooleanExpression other) {
			byte[] result = new byte[COMBINATIONS];
			for (int i = 0; i < result.length; i++)
				result[i] = values[i] == FALSE || other.values[i] == FALSE ? FALSE
						: values[i] == ERROR || other.values[i] == ERROR ? ERROR : TRUE;
			return new BooleanExpression(result, mask | other.mask);
		}
	}

	/**
	 * Packs three kinds into one index with the subject most significant. For example s=1, o=2,
	 * c=0 gives (1*6+2)*6+0 = 48.
	 */
	private static int kindIndex(int s, int o, int c) {
		return (s * KINDS + o) * KINDS + c;
	}

	/**
	 * Inverts kindIndex: for 48, S gives 48/36 = 1, O gives 48/6%6 = 2 and C gives 48%6 = 0. The
	 * predicate has no part in the index and always reports kind 1, which is the kind bool assigns
	 * to IRI constants.
	 */
	private static int fieldKind(int index, int field) {
		return field == S ? index / (KINDS * KINDS)
				: field == O ? index / KINDS % KINDS
						: field == C ? index % KINDS : 1;
	}

	/**
	 * Per-evaluation reducer fed by collect. It copies quad ids into a five-slot row, with slots 0
	 * to 3 for the quad positions and slot 4 for the current aggregate argument, and makes one
	 * weighted update per channel. It owns reserved metadata memory, the renderer, the row and
	 * either a global state or a group table, and close releases all of them.
	 */
	private final class Collector implements AutoCloseable {
		private static final int[] NONE = new int[0];
		/**
		 * Distinct counts per position taken from store metadata, with -1 where the reducer must
		 * count.
		 */
		private final long[] exactDistinct;
		private final SyntheticValueSource evaluation;
		private final NativeCancellationToken cancellation;
		private final KernelRuntime.AggregateMemory metadata;
		private final NativeGroupIteration renderer;
		private final AggContext aggregateContext;
		private final NativeGroupTable table;
		private final AggState global;
		private final RowState row;
		/**
		 * Per channel, a lazily allocated cache of the interned id of the expression term for each
		 * kind combination.
		 */
		private final long[][] expressionIds;
		/**
		 * Per channel, the interned id of a distinct constant argument, or -1 until the first
		 * accepted quad needs it.
		 */
		private final long[] constantIds;
		/**
		 * Each entry is the one-element array {i}, so an update touches only channel i.
		 */
		private final int[][] selected;
		/**
		 * keys are the distinct group fields in first-seen order. aliases maps each group name to
		 * its column in keys.
		 */
		private final int[] keys, aliases;
		private final NativeResultRow.Schema schema;
		/**
		 * sawRow records whether any quad passed the kind filter. The global renderer receives it
		 * when it builds the single output row.
		 */
		private boolean sawRow, closed;

		Collector(long[] exactDistinct, SyntheticValueSource evaluation, NativeCancellationToken cancellation) {
			this.exactDistinct = exactDistinct;
			this.evaluation = evaluation;
			this.cancellation = cancellation;
			metadata = KernelRuntime.AggregateMemory.forLedger(evaluation.executionContext().memoryLedger());
			try {
				// The fixed budget scales with the plan shape and overflows into an
				// ArithmeticException rather than wrapping. For example, 2 channels and 1 group
				// name reserve 1024 + 512 + 24 = 1560 bytes.
				long bytes = Math.addExact(1024L,
						Math.addExact(Math.multiplyExact(256L, channels.length),
								Math.multiplyExact(24L, groupNames.length)));
				if (!metadata.tryReserve(bytes)) {
					throw new QueryEvaluationException(
							"Census reducer metadata refused by query memory ledger");
				}
				// Slot names must not collide with group or aggregate names. If a group variable
				// is named __census0, the slot becomes __census0_.
				Set<String> usedNames = new HashSet<>(Arrays.asList(groupNames));
				for (Channel channel : channels)
					usedNames.add(channel.name);
				List<String> names = new ArrayList<>();
				Map<String, Integer> slots = new LinkedHashMap<>();
				// Slots 0 to 3 line up with S, P, O and C, so ids[key] and row.slots[key] share an
				// index. Slot 4 carries the aggregate argument.
				for (int slot = S; slot <= 4; slot++) {
					String name = "__census" + slot;
					while (!usedNames.add(name)) {
						name += '_';
					}
					names.add(name);
					slots.put(name, slot);
				}
				NativeSlotLayout layout = new NativeSlotLayout(slots, null);
				// Group columns get the value-position masks seen by the strategy for their
				// variable, or 0 when none are known.
				for (int i = 0; i < groupFields.length; i++) {
					layout.patternPosition(names.get(groupFields[i]), groupPositionMasks[i]);
				}
				layout.freeze(names);
				// Two group names that alias the same position share one key. For example,
				// groupFields {0, 0} gives keys {0} and aliases {0, 0}, and the output repeats
				// that key cell.
				keys = Arrays.stream(groupFields).distinct().toArray();
				aliases = new int[groupFields.length];
				for (int i = 0; i < aliases.length; i++)
					for (int k = 0; k < keys.length; k++)
						if (keys[k] == groupFields[i]) {
							aliases[i] = k;
							break;
						}
				AggregateSpec[] specs = new AggregateSpec[channels.length];
				selected = new int[channels.length][1];
				expressionIds = new long[channels.length][];
				constantIds = new long[channels.length];
				Arrays.fill(constantIds, -1L);
				String[] outputNames = Arrays.copyOf(groupNames, groupNames.length + channels.length);
				boolean distinct = false;
				for (int i = 0; i < channels.length; i++) {
					Channel channel = channels[i];
					// A distinct channel needs a membership reducer unless its answer already
					// comes from metadata.
					boolean membership = channel.distinct && !metadataResult(channel);
					distinct |= membership;
					// A plain COUNT over *, a constant, or a subject, predicate or object is bound
					// on every quad, so it counts multiplicity alone. A context can be the unbound
					// id 0, and sums, expressions and distinct counts read slot 4.
					specs[i] = !channel.sum && !membership && channel.field != C && channel.expression == null
							? AggregateSpec.star(channel.name)
							: AggregateSpec.slot(channel.name, 4, membership,
									channel.sum ? AggKind.SUM : AggKind.COUNT);
					selected[i][0] = i;
					outputNames[groupNames.length + i] = channel.name;
				}
				schema = new NativeResultRow.Schema(outputNames);
				renderer = NativeGroupIteration.forStructuralReducer(evaluation, layout, keys, specs, cancellation,
						explainTarget);
				aggregateContext = renderer.aggContext;
				row = new RowState(evaluation, layout, EmptyBindingSet.getInstance(), explainTarget, cancellation);
				if (!renderer.initialize(row)) {
					throw new QueryEvaluationException("Census reducer frame could not be initialized");
				}
				// One bounded state is enough only without keys and without distinct membership.
				// Otherwise a group table holds the per-key or distinct state.
				if (keys.length == 0 && !distinct) {
					global = AggState.bounded(specs, 0, aggregateContext,
							AggregateDistinctChannels.allHash(specs), cancellation,
							evaluation.executionContext().memoryLedger());
					table = null;
				} else {
					global = null;
					table = NativeGroupTable.boundedPrefix(keys, specs, aggregateContext, row);
					// Registers the single empty-key group up front, so an ungrouped distinct
					// aggregate still yields its one row when no quad is accepted.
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
		 * True only for a non-sum distinct count on a position whose exact count was supplied.
		 * Such a channel skips the reducer, and results emits the metadata number instead.
		 */
		private boolean metadataResult(Channel channel) {
			return channel.distinct && !channel.sum && channel.field >= 0
					&& exactDistinct[channel.field] >= 0;
		}

		/**
		 * Adds one quad, or a page or row standing for multiplicity equal quads, to every channel.
		 * Subject, predicate and context constants are checked by collect. The object constant is
		 * checked here, and because it sets bit O in idMask, collect decodes real neighbours
		 * before calling.
		 */
		void accept(long[] ids, long multiplicity) {
			if (multiplicity == 0 || constants[O] != -1L && constants[O] != ids[O]) {
				return;
			}
			// The context id 0 gets kind 0, which type tests in bool map to ERROR.
			int contextKind = ids[C] == 0 ? 0 : ValueIds.termKind(ids[C]);
			int kind = kindIndex(ValueIds.termKind(ids[S]), ValueIds.termKind(ids[O]), contextKind);
			// One lookup applies the whole compiled filter.
			if (!acceptedKinds[kind]) {
				return;
			}
			sawRow = true;
			for (int key : keys) {
				// Id 0 in a key position becomes -1, which is the unbound marker for the slot.
				row.slots[key] = ids[key] == 0 ? -1L : ids[key];
			}
			row.recomputeBoundMask();
			if (table != null) {
				table.addProjected(row, 1, NONE, NONE);
			}
			for (int i = 0; i < channels.length; i++) {
				// Polling with the channel index lets both cancellation sources check at their own
				// intervals during long channel loops.
				cancellation.poll(i);
				LmdbNativeProbeDeadline.poll(i);
				Channel channel = channels[i];
				if (metadataResult(channel))
					continue;
				long argument = -1L;
				if (channel.expression != null) {
					// A null term is an ERROR combination. The argument then stays -1, which
					// leaves slot 4 unbound for this quad.
					Literal term = channel.expression.terms[kind];
					if (term != null) {
						long[] domain = expressionIds[i];
						if (domain == null) {
							// A per-channel table is allocated only when first needed. The 1744
							// bytes reserved are 216 eight-byte entries (1728) plus 16.
							if (!metadata.tryReserve(1744L)) {
								throw new QueryEvaluationException(
										"Census finite domain refused by query memory ledger");
							}
							domain = expressionIds[i] = new long[COMBINATIONS];
							Arrays.fill(domain, -1L);
						}
						// Each kind combination is interned at most once per channel.
						if (domain[kind] == -1L) {
							domain[kind] = evaluation.internComputedValue(term);
						}
						argument = domain[kind];
					}
				} else if ((channel.distinct || channel.field == C) && channel.field >= 0) {
					argument = ids[channel.field] == 0 ? -1L : ids[channel.field];
				} else if (channel.distinct) {
					if (constantIds[i] == -1L) {
						constantIds[i] = evaluation.internComputedValue(channel.constant);
					}
					argument = constantIds[i];
				}
				// Slot 4 is rewritten for each channel, so the bound mask must be recomputed
				// before every update.
				row.slots[4] = argument;
				row.recomputeBoundMask();
				if (global != null) {
					// The multiplicity weights the update, so one header-level call can stand for
					// thousands of quads.
					global.addProjected(row, multiplicity, selected[i], NONE);
				} else {
					table.addProjected(row, multiplicity, selected[i], NONE);
				}
			}
		}

		/**
		 * Returns a cursor that renders the reducer output into the final schema. Exhausting or
		 * closing it also closes this collector, so the caller hands ownership to the cursor.
		 */
		NativeResultCursor results() {
			NativeResultCursor input = table != null ? table.physicalResults(renderer)
					: new NativeResultCursor() {
						private boolean emitted;

						@Override
						public NativeResultRow next() {
							if (emitted) return null;
							emitted = true;
							// The global path has exactly one row. sawRow tells the renderer
							// whether any input was accepted.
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
					// After close this returns null on every call and never touches the closed
					// input again.
					if (outputClosed) return null;
					try {
						cancellation.check();
						NativeResultRow value = input.next();
						// At end of input the close releases both the input and the collector.
						if (value == null) {
							close();
							return null;
						}
						NativeResultCell[] cells = new NativeResultCell[schema.size()];
						// Group cells are copied by alias, so a duplicate group name repeats its
						// key column.
						for (int i = 0; i < aliases.length; i++)
							cells[i] = value.cell(aliases[i]);
						for (int i = 0; i < channels.length; i++) {
							Channel channel = channels[i];
							// A metadata channel is emitted as an integer literal built from the
							// precomputed count. Every other channel reads the reducer column that
							// follows the keys.
							cells[groupNames.length + i] = metadataResult(channel)
									? NativeResultCell.term(SimpleValueFactory.getInstance()
											.createLiteral(BigInteger.valueOf(exactDistinct[channel.field])))
									: value.cell(keys.length + i);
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
					// The input is closed before the collector that owns its frame, and failures
					// are chained so that both close calls run.
					if (!outputClosed) {
						outputClosed = true;
						Throwable failure = KernelRuntime.closeResource(input, null);
						failure = KernelRuntime.closeResource(Collector.this, failure);
						if (failure != null) NativeContextClosingIteration.throwFailure(failure);
					}
				}
			};
		}

		@Override
		public void close() {
			// Idempotent, because the output cursor and collect's cleanup can both reach this
			// method.
			if (closed) return;
			closed = true;
			// Closes in a fixed order from the group state up to the renderer and the metadata
			// reservation. A null resource is skipped, and the first failure carries any later
			// ones.
			Throwable failure = KernelRuntime.closeResource(table, null);
			failure = KernelRuntime.closeResource(global == null ? null : global::closeExternal, failure);
			failure = KernelRuntime.closeResource(row == null ? null : row::closeDecodedInputs, failure);
			failure = KernelRuntime.closeResource(aggregateContext == null ? null
					: aggregateContext::close, failure);
			failure = KernelRuntime.closeResource(renderer, failure);
			failure = KernelRuntime.closeResource(metadata, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	private final NativeLmdbQuerySource source;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final QueryEvaluationContext context;
	private final Group group;
	private final TupleExpr explainTarget;
	/**
	 * Context filter compiled from the pattern, consulted through acceptsContext.
	 */
	private final ContextConstraint contexts;
	/**
	 * True for a named-graph scope, which excludes the default graph id 0.
	 */
	private final boolean named;
	/**
	 * Store ids of constant pattern positions, with -1 where the position is a variable.
	 */
	private final long[] constants;
	private final String[] groupNames;
	private final int[] groupPositionMasks;
	private final int[] groupFields;
	private final Channel[] channels;
	/**
	 * acceptedKinds is the filter flattened to one flag per kind combination.
	 */
	private final boolean[] acceptedKinds;
	/**
	 * Bits for positions whose term kind must be known per quad, taken from the filter and all
	 * expressions.
	 */
	private final int kindMask;
	/**
	 * Bits for positions whose ids must be decoded: group fields and constant positions.
	 */
	private final int idMask;
	/**
	 * Positions counted by some distinct channel, which may be answered from metadata.
	 */
	private final boolean[] distinctFields;
	/**
	 * Generic plan used when this path cannot answer, built on first use.
	 */
	private QueryEvaluationStep fallback;

	/**
	 * Precomputes the masks that decide, page by page, how much payload collect must decode.
	 */
	private LmdbNativeCensusAggregate(NativeLmdbQuerySource source, LmdbNativeEvaluationStrategy strategy,
			QueryEvaluationContext context, Group group, TupleExpr explainTarget,
			StatementPattern pattern, ContextConstraint contexts, long[] constants, String[] groupNames,
			int[] groupFields, Channel[] channels, BooleanExpression filter) {
		this.source = source;
		this.strategy = strategy;
		this.valuePositions = strategy.valuePositionSnapshot();
		this.context = context;
		this.group = group;
		this.explainTarget = explainTarget;
		this.contexts = contexts;
		this.constants = constants;
		named = pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS;
		this.groupNames = groupNames;
		this.groupPositionMasks = new int[groupNames.length];
		// Group names that the strategy has no position data for get mask 0.
		Map<String, Integer> positions = strategy.valuePositionMasks(group.getArg());
		for (int i = 0; i < groupNames.length; i++) {
			groupPositionMasks[i] = positions.getOrDefault(groupNames[i], 0);
		}
		this.groupFields = groupFields;
		this.channels = channels;
		this.acceptedKinds = filter.acceptedKinds();
		this.distinctFields = new boolean[4];
		// An expression whose mask is non-zero makes the scan resolve kinds at those positions. A
		// grouped or constant position forces ids to be decoded.
		int kinds = filter.mask, ids = 0;
		for (int field : groupFields)
			ids |= 1 << field;
		for (int field = S; field <= C; field++)
			if (constants[field] != -1L)
				ids |= 1 << field;
		for (Channel channel : channels) {
			if (channel.expression != null)
				kinds |= channel.expression.mask;
			if (channel.distinct && channel.field >= 0)
				distinctFields[channel.field] = true;
		}
		kindMask = kinds;
		idMask = ids;
	}

	/**
	 * Returns a census step, or null when the group does not fit. It accepts only a statement
	 * pattern under Extension and Filter nodes, group keys that are pattern variables, and COUNT
	 * or SUM arguments that compile to fields, constants or kind tables.
	 */
	static QueryEvaluationStep tryCreate(Group group, NativeLmdbQuerySource source,
			LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context,
			TupleExpr explainTarget,
			Function<StatementPattern, ContextConstraint> contextCompiler) {
		// The system property defaults to true. A forced strategy name disables this path.
		if (!group.getGroupElements().isEmpty() && strategy.forcedExecutionStrategyName() == null
				&& Boolean.parseBoolean(System.getProperty(
						"rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true"))) {
			Map<String, ValueExpr> aliases = new HashMap<>();
			List<TupleExpr> wrappers = new ArrayList<>();
			TupleExpr input = group.getArg();
			// Strips wrappers outermost first and keeps them, so they can later be replayed from
			// the innermost out.
			while (input instanceof Extension || input instanceof Filter) {
				wrappers.add(input);
				if (input instanceof Extension) {
					input = ((Extension) input).getArg();
				} else {
					input = ((Filter) input).getArg();
				}
			}
			if (!(input instanceof StatementPattern)) {
				return null;
			}
			StatementPattern pattern = (StatementPattern) input;
			Var[] vars = { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar(),
					pattern.getContextVar() };
			Map<String, Integer> fields = new HashMap<>();
			long[] constants = { -1L, -1L, -1L, -1L };
			for (int field = 0; field < vars.length; field++) {
				Var var = vars[field];
				if (var == null) {
					continue;
				}
				// A variable repeated in the pattern, as in ?x :p ?x, would need an equality test
				// per quad, so the pattern is declined.
				if (!var.isConstant() && (fields.putIfAbsent(var.getName(), field) != null
						|| aliases.containsKey(var.getName()))) {
					return null;
				}
				// Constant positions need canonical store ids, and a value the store does not hold
				// gives -1, which makes the step decline.
				if (var.hasValue()) {
					if (!canonicalPatternIds(source)) {
						return null;
					}
					constants[field] = source.idOf(var.getValue(), 1 << field);
					if (constants[field] == -1L) {
						return null;
					}
				}
			}
			Expressions expressions = new Expressions(fields, aliases);
			BooleanExpression filter = BooleanExpression.constant(true);
			// Inner wrappers are replayed first, so an alias is defined before any outer filter or
			// alias reads it.
			for (int i = wrappers.size() - 1; i >= 0; i--) {
				if (wrappers.get(i) instanceof Extension) {
					Extension extension = (Extension) wrappers.get(i);
					for (ExtensionElem elem : extension.getElements()) {
						ValueExpr alias = elem.getExpr();
						// A new name must not shadow a pattern variable or an earlier alias. Its
						// expression must reduce to a field, integer table, boolean table or
						// constant.
						if (fields.containsKey(elem.getName()) || aliases.containsKey(elem.getName())
								|| expressions.field(alias) < 0 && expressions.integer(alias) == null
										&& expressions.bool(alias) == null && !(alias instanceof ValueConstant)) {
							return null;
						}
						aliases.put(elem.getName(), alias);
					}
				} else {
					Filter selection = (Filter) wrappers.get(i);
					// Each filter must compile to a kind table. Successive filters are ANDed with
					// three-valued logic.
					if (!FilterBindingScope.allowsAllConditionBindings(selection)) {
						return null;
					}
					BooleanExpression compiled = expressions.bool(selection.getCondition());
					if (compiled == null) {
						return null;
					}
					filter = filter.and(compiled);
				}
			}
			// Every group binding must resolve to a pattern position, directly or through aliases.
			String[] names = group.getGroupBindingNames().toArray(String[]::new);
			int[] groups = new int[names.length];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = expressions.field(new Var(names[i]));
				if (groups[i] < 0) {
					return null;
				}
			}
			Channel[] channels = new Channel[group.getGroupElements().size()];
			for (int i = 0; i < channels.length; i++) {
				GroupElem element = group.getGroupElements().get(i);
				// COUNT accepts *, a pattern field, a constant or an integer table. COUNT(DISTINCT
				// *) is declined, as is any other argument.
				if (element.getOperator() instanceof Count) {
					Count count = (Count) element.getOperator();
					int field = count.getArg() == null ? -1 : expressions.field(count.getArg());
					ValueExpr argument = expressions.resolve(count.getArg(), 0);
					IntegerExpression number = field < 0 && argument != null ? expressions.integer(argument)
							: null;
					if (count.isDistinct() && argument == null || argument != null && field < 0
							&& !(argument instanceof ValueConstant) && number == null) {
						return null;
					}
					channels[i] = new Channel(element.getName(), field, count.isDistinct(), false, number,
							argument instanceof ValueConstant
									? ((ValueConstant) argument).getValue() : null);
				} else if (element.getOperator() instanceof Sum) {
					// SUM needs an integer table. Its field is -1 even when it is distinct.
					Sum sum = (Sum) element.getOperator();
					IntegerExpression number = expressions.integer(sum.getArg());
					if (number == null) {
						return null;
					}
					channels[i] = new Channel(element.getName(), -1, sum.isDistinct(), true, number, null);
				} else {
					return null;
				}
			}
			// Plain counts that need neither kinds nor contexts are declined, so this path is used
			// only when kind or context work is required.
			boolean needsCensus = Arrays.stream(channels).anyMatch(channel -> channel.sum || channel.field == C)
					|| Arrays.stream(groups).anyMatch(field -> field == C) || filter.mask != 0
					|| Arrays.stream(channels).anyMatch(
							channel -> channel.expression != null && channel.expression.mask != 0);
			if (!needsCensus) {
				return null;
			}
			return new LmdbNativeCensusAggregate(source, strategy, context, group, explainTarget, pattern,
					contextCompiler.apply(pattern), constants, names, groups, channels, filter);
		}
		return null;
	}

	private static final class Expressions {
		private final Map<String, Integer> fields;
		private final Map<String, ValueExpr> aliases;

		Expressions(Map<String, Integer> fields, Map<String, ValueExpr> aliases) {
			this.fields = fields;
			this.aliases = aliases;
		}

		/**
		 * Follows alias chains. A cycle such as a→?b, b→?a keeps recursing until depth passes the
		 * number of aliases, and then returns null.
		 */
		ValueExpr resolve(ValueExpr expression, int depth) {
			if (expression instanceof Var && aliases.containsKey(((Var) expression).getName())) {
				return depth > aliases.size() ? null
						: resolve(aliases.get(((Var) expression).getName()), depth + 1);
			}
			return expression;
		}

		/**
		 * Position of the variable an expression resolves to, or -1 for anything else.
		 */
		int field(ValueExpr expression) {
			expression = resolve(expression, 0);
			return expression instanceof Var ? fields.getOrDefault(((Var) expression).getName(), -1) : -1;
		}

		/**
		 * Builds an integer table from an integer-typed constant or from nested If nodes. Any
		 * other shape returns null.
		 */
		IntegerExpression integer(ValueExpr input) {
			ValueExpr expression = resolve(input, 0);
			if (expression instanceof ValueConstant
					&& ((ValueConstant) expression).getValue() instanceof Literal
					&& XMLDatatypeUtil
							.isIntegerDatatype(((Literal) ((ValueConstant) expression).getValue()).getDatatype())) {
				try {
					Literal literal = (Literal) ((ValueConstant) expression).getValue();
					BigInteger[] values = new BigInteger[COMBINATIONS];
					Literal[] terms = new Literal[COMBINATIONS];
					Arrays.fill(values, literal.integerValue());
					Arrays.fill(terms, literal);
					return new IntegerExpression(values, terms, 0);
				} catch (NumberFormatException invalid) {
					return null;
				}
			}
			// Each combination takes its value from the branch its test selects there.
			if (expression instanceof If) {
				If conditional = (If) expression;
				BooleanExpression test = bool(conditional.getCondition());
				IntegerExpression yes = integer(conditional.getResult());
				IntegerExpression no = integer(conditional.getAlternative());
				if (test == null || yes == null || no == null) {
					return null;
				}
				BigInteger[] values = new BigInteger[COMBINATIONS];
				Literal[] terms = new Literal[COMBINATIONS];
				for (int i = 0; i < values.length; i++) {
					// ERROR combinations keep null entries, which accept later treats as an
					// unbound argument.
					if (test.values[i] == BooleanExpression.ERROR) {
						continue;
					}
					IntegerExpression selected = test.values[i] == BooleanExpression.TRUE ? yes : no;
					values[i] = selected.values[i];
					terms[i] = selected.terms[i];
				}
				return new IntegerExpression(values, terms, test.mask | yes.mask | no.mask);
			}
			return null;
		}

		/**
		 * Builds a boolean table from If, xsd:boolean constants, And, Or, Not and term type tests.
		 * Any other shape returns null.
		 */
		BooleanExpression bool(ValueExpr input) {
			ValueExpr expression = resolve(input, 0);
			if (expression instanceof If) {
				If conditional = (If) expression;
				BooleanExpression test = bool(conditional.getCondition());
				BooleanExpression yes = bool(conditional.getResult());
				BooleanExpression no = bool(conditional.getAlternative());
				if (test == null || yes == null || no == null) {
					return null;
				}
				byte[] values = new byte[COMBINATIONS];
				for (int i = 0; i < values.length; i++) {
					values[i] = test.values[i] == BooleanExpression.ERROR ? BooleanExpression.ERROR
							: test.values[i] == BooleanExpression.TRUE ? yes.values[i] : no.values[i];
				}
				return new BooleanExpression(values, test.mask | yes.mask | no.mask);
			}
			// A boolean literal with a bad lexical form makes booleanValue throw, and the
			// expression is then declined.
			if (expression instanceof ValueConstant && ((ValueConstant) expression).getValue() instanceof Literal
					&& ((Literal) ((ValueConstant) expression).getValue()).getDatatype()
							.equals(XSD.BOOLEAN)) {
				try {
					return BooleanExpression.constant(
							((Literal) ((ValueConstant) expression).getValue()).booleanValue());
				} catch (IllegalArgumentException invalid) {
					return null;
				}
			}
			if (expression instanceof And) {
				BooleanExpression left = bool(((And) expression).getLeftArg());
				BooleanExpression right = bool(((And) expression).getRightArg());
				return left == null || right == null ? null : left.and(right);
			}
			// Three-valued OR: TRUE wins over ERROR, and ERROR wins over FALSE.
			if (expression instanceof Or) {
				BooleanExpression left = bool(((Or) expression).getLeftArg());
				BooleanExpression right = bool(((Or) expression).getRightArg());
				if (left == null || right == null) {
					return null;
				}
				byte[] values = new byte[COMBINATIONS];
				for (int i = 0; i < values.length; i++)
					values[i] = left.values[i] == BooleanExpression.TRUE
							|| right.values[i] == BooleanExpression.TRUE ? BooleanExpression.TRUE
									: left.values[i] == BooleanExpression.ERROR
											|| right.values[i] == BooleanExpression.ERROR
													? BooleanExpression.ERROR
													: BooleanExpression.FALSE;
				return new BooleanExpression(values, left.mask | right.mask);
			}
			// NOT keeps ERROR and swaps TRUE with FALSE.
			if (expression instanceof Not) {
				BooleanExpression arg = bool(((Not) expression).getArg());
				if (arg == null) return null;
				byte[] values = new byte[COMBINATIONS];
				for (int i = 0; i < values.length; i++)
					values[i] = arg.values[i] == BooleanExpression.ERROR ? BooleanExpression.ERROR
							: arg.values[i] == BooleanExpression.TRUE ? BooleanExpression.FALSE
									: BooleanExpression.TRUE;
				return new BooleanExpression(values, arg.mask);
			}
			// bit k is set when term kind k satisfies the test
			int accepted = expression instanceof IsURI ? 2
					: expression instanceof IsLiteral ? 4
							: expression instanceof IsBNode ? 8
									: expression instanceof IsTriple ? 16
											: expression instanceof IsResource ? 10 : 0;
			// 0 means the expression is not a supported type test, so it is declined.
			if (accepted == 0) return null;
			ValueExpr arg = resolve(((UnaryValueOperator) expression).getArg(), 0);
			int field = field(arg);
			int constantKind = -1;
			// A constant argument gets a fixed kind: 1 for an IRI, 2 for a literal, 3 for a blank
			// node and 4 otherwise.
			if (arg instanceof ValueConstant) {
				Value value = ((ValueConstant) arg).getValue();
				constantKind = value.isIRI() ? 1
						: value.isLiteral() ? 2
								: value.isBNode() ? 3 : 4;
			}
			if (field < 0 && constantKind < 0) {
				return null;
			}
			byte[] values = new byte[COMBINATIONS];
			for (int i = 0; i < values.length; i++) {
				int kind = field >= 0 ? fieldKind(i, field) : constantKind;
				// Kind 0 is an unbound context, for which any type test errors. For example, isIRI
				// on a field of kind 1 checks 2 & (1 << 1), which gives TRUE.
				values[i] = kind == 0 ? BooleanExpression.ERROR
						: ((accepted & (1 << kind)) != 0 ? BooleanExpression.TRUE
								: BooleanExpression.FALSE);
			}
			// A test on a constant depends on no position, so its mask is 0.
			return new BooleanExpression(values, field < 0 ? 0 : 1 << field);
		}
	}

	/**
	 * Walks page headers only, to bound the work of a scan. Each page costs 2. A rejected
	 * common-context page adds its quads only to the upper bound. A page whose kinds are uniform
	 * and whose ids are unneeded costs 1 update. For example, a common-context page with 10 rows
	 * and 50 quads that needs subject ids adds 12 to low and 2 + 10*(2+3) = 52 to high with 2
	 * channels.
	 */
	@Override
	public LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException {
		NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		try (NativeProbe probe = source.newProbe();
				WildcardAdjacency wildcard = probe.wildcardAdjacency(true)) {
			if (wildcard == null) return LmdbNativeWork.UNKNOWN;
			// Every distinct position is counted as needing ids here, whatever metadata may later
			// supply.
			int requiredIds = idMask;
			for (int field = S; field <= C; field++) {
				if (distinctFields[field]) requiredIds |= 1 << field;
			}
			double low = wildcard.predicateCount(), high = low;
			for (int index = 0; index < wildcard.predicateCount(); index++) {
				cancellation.check();
				LmdbNativeProbeDeadline.poll(0);
				long predicate = wildcard.predicateAt(index);
				if (constants[P] != -1L && constants[P] != predicate) continue;
				wildcard.bind(index);
				if (wildcard.keyCount() == 0) continue;
				NativeAdjacency adjacency = probe.adjacency(predicate, true);
				if (adjacency == null) return LmdbNativeWork.UNKNOWN;
				try (AdjacencyPageCursor pages = adjacency.openPageCursor()) {
					if (pages == null) return LmdbNativeWork.UNKNOWN;
					while (pages.advance()) {
						cancellation.check();
						LmdbNativeProbeDeadline.poll(0);
						low += 2;
						high += 2;
						boolean common = pages.hasCommonContext();
						if (common && !acceptsContext(pages.commonContext())) {
							high += pages.quadCount();
							continue;
						}
						boolean roots = (requiredIds & (1 << S)) != 0
								|| (kindMask & (1 << S)) != 0 && !pages.uniformRowTermKind();
						boolean neighbors = (requiredIds & (1 << O)) != 0
								|| (kindMask & (1 << O)) != 0 && !pages.uniformNeighborTermKind();
						double minimumUpdates = common && !roots && !neighbors ? 1 : pages.rowCount();
						double maximumUpdates = common && !neighbors ? minimumUpdates
								: pages.quadCount();
						low += minimumUpdates;
						high += maximumUpdates * (channels.length + 3);
					}
				}
			}
			return LmdbNativeWork.between(low, high);
		}
	}

	/**
	 * Binds a copy to the row's source and inspects its pages once, so the prepared form's quotes
	 * describe that snapshot.
	 */
	@Override
	public NativeAggregateAlternative.Prepared prepare(RowState row) throws IOException {
		LmdbNativeCensusAggregate bound = new LmdbNativeCensusAggregate(this, row.source);
		return bound.new PreparedCensus(row, bound.inspectRecipe());
	}

	/**
	 * Copies the compiled plan with a new source. The arrays are shared, not duplicated.
	 */
	private LmdbNativeCensusAggregate(LmdbNativeCensusAggregate original, NativeLmdbQuerySource source) {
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
	 * Cost quote from inspectRecipe. physical is null when no streaming plan is offered, and
	 * unavailable holds a decline reason.
	 */
	private record RecipeQuote(NativeAggregatePhysicalPlan.Work physical, LmdbNativeWork work, boolean reduced,
			String unavailable) {
		static RecipeQuote unavailable(String reason) {
			return new RecipeQuote(null, LmdbNativeWork.UNKNOWN, false, reason);
		}
	}

	/**
	 * Runs the header walk of estimateWork but also tallies decoded ids and contributions. reduced
	 * records whether any common-context page collapses to fewer updates than quads.
	 */
	private RecipeQuote inspectRecipe() throws IOException {
		NativeCancellationToken cancellation = NativeCancellationToken.forSource(source);
		try (NativeProbe probe = source.newProbe();
				WildcardAdjacency wildcard = probe.wildcardAdjacency(true)) {
			if (wildcard == null) return RecipeQuote.unavailable("wildcard adjacency unavailable");
			int requiredIds = idMask;
			boolean distinct = false;
			for (Channel channel : channels) {
				distinct |= channel.distinct;
				if (channel.distinct && channel.field >= 0) requiredIds |= 1 << channel.field;
			}
			double planes = wildcard.predicateCount();
			double headers = 0, contributions = 0, decoded = 0, complement = 0;
			boolean reduced = false, payload = false;
			for (int p = 0; p < wildcard.predicateCount(); p++) {
				cancellation.check();
				LmdbNativeProbeDeadline.poll(0);
				long predicate = wildcard.predicateAt(p);
				if (constants[P] != -1L && constants[P] != predicate) continue;
				wildcard.bind(p);
				if (wildcard.keyCount() == 0) continue;
				NativeAdjacency view = probe.adjacency(predicate, true);
				if (view == null) return RecipeQuote.unavailable("adjacency view unavailable");
				try (AdjacencyPageCursor pages = view.openPageCursor()) {
					if (pages == null) return RecipeQuote.unavailable("page cursor unavailable");
					while (pages.advance()) {
						cancellation.check();
						LmdbNativeProbeDeadline.poll(0);
						headers += 2;
						boolean common = pages.hasCommonContext();
						if (common && !acceptsContext(pages.commonContext())) {
							// Quads in rejected pages matter only for distinct channels, which may
							// have to scan them to correct metadata counts.
							if (distinct) complement += pages.quadCount();
							continue;
						}
						boolean roots = (requiredIds & (1 << S)) != 0
								|| (kindMask & (1 << S)) != 0 && !pages.uniformRowTermKind();
						boolean neighbors = (requiredIds & (1 << O)) != 0
								|| (kindMask & (1 << O)) != 0 && !pages.uniformNeighborTermKind();
						// payload becomes true once any page must read per-quad neighbours or
						// contexts.
						payload |= !common || neighbors;
						// A header-level page contributes 1 update, or one per row when roots are
						// needed. Otherwise each quad is one update.
						double updates = common && !neighbors ? (roots ? (double) pages.rowCount() : 1.0)
								: pages.quadCount();
						contributions += updates;
						// Row ids are decoded unless the page is handled from its header. Pages
						// without a common context also decode two ids per quad, one neighbour and
						// one context.
						decoded += !roots && !neighbors && common ? 0.0 : pages.rowCount();
						if (!common) {
							decoded += 2.0 * pages.quadCount();
						} else if (neighbors) {
							decoded += pages.quadCount();
						}
						reduced |= common && updates < pages.quadCount();
					}
				}
			}
			double low = planes + headers;
			double high = low + contributions * (channels.length + 3.0) + complement;
			LmdbNativeWork work = LmdbNativeWork.between(low, high);
			// Grouped or distinct shapes get only a work range and are never marked reduced.
			if (distinct || groupFields.length != 0) {
				return new RecipeQuote(null, work, false, null);
			}
			NativeAggregateCostQuotes.Input input = new NativeAggregateCostQuotes.Input(contributions,
					planes + headers + contributions, planes, contributions, decoded, 0.0, contributions,
					LmdbNativeCostVector.zero());
			NativeAggregatePhysicalPlan.Work physical = new NativeAggregatePhysicalPlan.Work(input,
					LmdbNativeCostVector.zero(), 1.0);
			// The reduced claim holds only if no page needed payload, so every contribution comes
			// from header or row counts.
			return new RecipeQuote(physical, work, reduced && !payload, null);
		}
	}

	/**
	 * Planner-facing form tied to one evaluation id. Quotes and execution are refused for any
	 * other source or evaluation.
	 */
	private final class PreparedCensus implements NativeAggregateAlternative.Prepared {
		private final long evaluationId;
		private final RecipeQuote quote;

		PreparedCensus(RowState row, RecipeQuote quote) {
			evaluationId = row.cancellation.evaluationId();
			this.quote = quote;
		}

		@Override
		public LmdbNativeWork estimateWork() {
			return quote.work;
		}

		@Override
		public NativeAggregatePhysicalPlan.Retention retention() {
			return quote.physical == null ? null : NativeAggregatePhysicalPlan.Retention.STREAMING;
		}

		@Override
		public NativeAggregatePhysicalPlan.Work quote(RowState row) {
			// A quote is valid only for the same source and evaluation that produced it.
			return row.source == source && row.cancellation.evaluationId() == evaluationId ? quote.physical
					: null;
		}

		@Override
		public NativeAggregatePhysicalPlan.ColdAnchor coldAnchor(RowState row,
				NativeAggregatePhysicalPlan.Work work) {
			// The cold anchor is offered only for the exact quote object this instance issued, and
			// only when it is reduced.
			if (quote.reduced && work == quote.physical && quote(row) == work) {
				return new NativeAggregatePhysicalPlan.ColdAnchor(
						"same-snapshot common-context page/root contributions carry exact quad multiplicity",
						"query ledger owns catalog, page buffers, finite argument IDs, one bounded global reducer and bounded output replay");
			}
			return null;
		}

		@Override
		public NativeAggregatePhysicalPlan.KeyProperties keyProperties() {
			if (quote.physical != null) {
				return new NativeAggregatePhysicalPlan.KeyProperties(
						LmdbNativePhysicalVariantKey.GroupingMode.NONE, false);
			}
			return groupFields.length == 0 ? null
					: new NativeAggregatePhysicalPlan.KeyProperties(
							LmdbNativePhysicalVariantKey.GroupingMode.HASHED, true);
		}

		@Override
		public String properties() {
			return "CENSUS[coverage=PAGE_HEADERS,reduction=WEIGHTED_KIND_CONTRIBUTIONS,output=BOUNDED_REPLAY]";
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner) {
			owner.check();
			// Runs only for empty bindings within the evaluation that prepared it. Anything else
			// declines, so the planner picks another alternative.
			if (bindings.isEmpty() && owner.evaluationId() == evaluationId) {
				if (!Boolean.parseBoolean(System.getProperty(
						"rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true"))) {
					return decline("adjacency scan aggregation disabled");
				}
				if (quote.unavailable != null) {
					return decline(quote.unavailable);
				}
				SyntheticValueSource evaluation = SyntheticValueSource.forInvocation(source, bindings);
				CloseableIteration<BindingSet> result = null;
				try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource
						.attachEvaluation(evaluation)) {
					NativeCancellationToken cancellation = new NativeCancellationToken(owner);
					result = evaluateExact(cancellation, evaluation);
					// A null result is a decline recorded by evaluateExact. The execution context
					// opened for it is closed here.
					if (result == null) {
						evaluation.executionContext().close();
						return null;
					}
					return new NativeContextClosingIteration(result, evaluation.executionContext(), true,
							evaluation);
				} catch (Throwable failure) {
					Throwable problem = KernelRuntime.closeResource(result, failure);
					NativeContextClosingIteration.throwFailure(
							KernelRuntime.closeResource(evaluation.executionContext(), problem));
					throw new AssertionError("unreachable");
				}
			}
			return decline("lexical evaluation scope changed");
		}
	}

	/**
	 * Records why this path was not taken and returns null, the signal for the caller to choose
	 * another plan.
	 */
	private CloseableIteration<BindingSet> decline(String reason) {
		LmdbNativeAttemptMetrics.recordDecline(explainTarget, PATH, reason);
		return null;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return evaluate(bindings, null);
	}

	/**
	 * Outside an empty-binding, enabled case, the generic fallback plan answers. Otherwise the
	 * scan is deferred into a CensusIteration.
	 */
	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings,
			NativeCancellationToken invocationCancellation) {
		if (invocationCancellation != null) {
			invocationCancellation.check();
		}
		if (bindings.isEmpty() && Boolean.parseBoolean(System.getProperty(
				"rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true"))) {
			SyntheticValueSource evaluation = SyntheticValueSource.forInvocation(source, bindings);
			return NativeExecutionContextCarrier.evaluate(
					() -> new CensusIteration(bindings, invocationCancellation, evaluation), evaluation, true);
		}
		return NativeExecutionContextCarrier.forEvaluation(fallback().evaluate(bindings), source);
	}

	/**
	 * Defers the scan until the first hasNext or next call and keeps cancellation forwarding to
	 * the delegate once it exists.
	 */
	private final class CensusIteration extends ThreadSafeDelayedIteration<BindingSet>
			implements CooperativeCancellation {
		private final NativeCancellationToken cancellation;
		private final BindingSet bindings;
		private final SyntheticValueSource evaluation;
		/**
		 * Volatile because signalCancellation reads it without holding the lock taken by hasNext
		 * and next.
		 */
		private volatile CloseableIteration<BindingSet> delegate;

		CensusIteration(BindingSet bindings,
				NativeCancellationToken invocationCancellation,
				SyntheticValueSource evaluation) {
			this.bindings = bindings;
			this.evaluation = evaluation;
			cancellation = new NativeCancellationToken(invocationCancellation == null
					? evaluation.executionContext().cancellation()
					: invocationCancellation);
		}

		@Override
		public synchronized boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			cancellation.check();
			// Checks before and after the delegate call, so cancellation raised during a long
			// first scan surfaces at once.
			boolean result = super.hasNext();
			cancellation.check();
			return result;
		}

		@Override
		public synchronized BindingSet next() {
			if (!isClosed()) {
				cancellation.check();
			}
			BindingSet result = super.next();
			cancellation.check();
			return result;
		}

		@Override
		public synchronized void remove() {
			super.remove();
		}

		/**
		 * Runs the scan and publishes the delegate before rechecking, so a concurrent cancel can
		 * reach it.
		 */
		@Override
		protected CloseableIteration<? extends BindingSet> createIteration() {
			CloseableIteration<BindingSet> result = null;
			try {
				result = evaluateNow(bindings, cancellation, evaluation);
				delegate = result;
				cancellation.check();
				// If the iteration was closed while scanning, the new result is closed and an
				// empty iteration is returned instead.
				if (isClosed()) {
					CloseableIteration<BindingSet> unopened = result;
					result = null;
					unopened.close();
					return QueryEvaluationStep.EMPTY_ITERATION;
				}
				return result;
			} catch (RuntimeException | Error failure) {
				Throwable problem = KernelRuntime.closeResource(result, failure);
				delegate = null;
				NativeContextClosingIteration.throwFailure(
						KernelRuntime.closeResource(this, problem));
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
		 * Returns true when no delegate exists yet, because setting the token is then enough to
		 * stop the scan.
		 */
		private boolean signalCancellation() {
			cancellation.requestCancellation();
			CloseableIteration<BindingSet> current = delegate;
			return current == null || current instanceof CooperativeCancellation
					&& ((CooperativeCancellation) current).requestCancellation();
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
	 * Non-exact mode: a decline leads to the fallback plan instead of null.
	 */
	private CloseableIteration<BindingSet> evaluateNow(BindingSet bindings,
			NativeCancellationToken cancellation,
			SyntheticValueSource evaluation) {
		try (NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent.startNested("scan", cancellation)) {
			CloseableIteration<BindingSet> result = evaluateUnmeasured(bindings, cancellation, evaluation, false);
			scan.complete();
			return result;
		}
	}

	/**
	 * Exact mode: declines are recorded and null is returned, so the prepared alternative can step
	 * aside.
	 */
	private CloseableIteration<BindingSet> evaluateExact(NativeCancellationToken cancellation,
			SyntheticValueSource evaluation) {
		try (NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent.startNested("scan", cancellation)) {
			CloseableIteration<BindingSet> result = evaluateUnmeasured(EmptyBindingSet.getInstance(), cancellation, evaluation, true);
			scan.complete();
			return result;
		}
	}

	/**
	 * Sets up telemetry, reserves page workspace and runs collect. A null cursor from collect is a
	 * decline, answered by null in exact mode or by the fallback otherwise.
	 */
	private CloseableIteration<BindingSet> evaluateUnmeasured(BindingSet bindings,
			NativeCancellationToken cancellation,
			SyntheticValueSource evaluation,
			boolean exact) {
		checkCancelled(cancellation);
		LmdbAdjacencyOptimizationTelemetry telemetry = LmdbAdjacencyOptimizationTelemetry.create(
				explainTarget, LmdbAdjacencyOptimizationTelemetry.Grain.PLANE,
				LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
			telemetry.trackPageHeaderFastPaths();
			telemetry.source("ADJACENCY_CENSUS");
		}
		NativeResultCursor rows = null;
		try {
			try (NativeProbe probe = source.newProbe();
					WildcardAdjacency wildcard = probe.wildcardAdjacency(true);
					KernelRuntime.AggregateMemory workspace =
							KernelRuntime.AggregateMemory.forLedger(
									evaluation.executionContext().memoryLedger())) {
				if (wildcard == null) {
					rows = unavailable(exact, "wildcard adjacency unavailable");
				} else {
					// The fixed workspace plus 64 bytes per predicate. For example, 100 predicates
					// reserve 25648 + 6400 = 32048 bytes.
					long bytes = Math.addExact(25648L,
							Math.multiplyExact(64L, wildcard.predicateCount()));
					if (!workspace.tryReserve(bytes)) {
						throw new QueryEvaluationException(
								"Census page workspace refused by query memory ledger");
					}
					rows = collect(probe, wildcard, telemetry, cancellation, evaluation, exact);
				}
			}
			if (rows == null) {
				return exact ? null : fallback().evaluate(bindings);
			}
			if (telemetry != null) {
				telemetry.publish(explainTarget);
			}
			LmdbNativeExplain.recordExecutionPath(explainTarget, PATH);
			return NativeResultSteps.rdf(rows);
		} catch (Throwable failure) {
			Throwable problem = KernelRuntime.closeResource(rows, failure);
			// IOExceptions from the store are rethrown as QueryEvaluationException. Other failures
			// propagate after rows is closed.
			if (problem instanceof IOException) {
				throw new QueryEvaluationException((IOException) problem);
			}
			NativeContextClosingIteration.throwFailure(problem);
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * The first pass caches each matching predicate's view and totals header quad counts. The
	 * second pass classifies pages and feeds the collector. Any early return of null closes the
	 * collector in the finally block.
	 */
	private NativeResultCursor collect(NativeProbe probe, WildcardAdjacency wildcard,
			LmdbAdjacencyOptimizationTelemetry telemetry, NativeCancellationToken cancellation,
			SyntheticValueSource evaluation, boolean exact) throws IOException {
		Collector collector = null;
		ExcludedDomains excluded = null;
		boolean transferred = false;
		Throwable failure = null;
		try {
			int predicates = wildcard.predicateCount();
			NativeAdjacency[] views = new NativeAdjacency[predicates];
			// Metadata counts cover the whole store, so they apply only when subject, predicate
			// and object are unconstrained and every kind combination passes.
			boolean allRowsSelected = constants[S] == -1L
					&& constants[P] == -1L && constants[O] == -1L;
			for (boolean accepted : acceptedKinds)
				allRowsSelected &= accepted;
			boolean domainEligible = canonicalPatternIds(source) && allRowsSelected && groupFields.length == 0;
			long totalQuads = 0, possiblyExcludedQuads = 0;
			for (int p = 0; p < predicates; p++) {
				checkCancelled(cancellation);
				long predicate = wildcard.predicateAt(p);
				if (constants[P] != -1L && constants[P] != predicate)
					continue;
				wildcard.bind(p);
				if (wildcard.keyCount() == 0)
					continue;
				NativeAdjacency view = probe.adjacency(predicate, true);
				views[p] = view;
				if (view == null) return unavailable(exact, "adjacency view unavailable");
				try (AdjacencyPageCursor pages = view.openPageCursor()) {
					if (pages == null) return unavailable(exact, "page cursor unavailable");
					while (pages.advance()) {
						checkCancelled(cancellation);
						// A page counts as selected only if it has one common context and that
						// context is accepted. A mixed-context page counts as possibly excluded.
						boolean selected = pages.hasCommonContext()
								&& acceptsContext(pages.commonContext());
						allRowsSelected &= selected;
						totalQuads = Math.addExact(totalQuads, pages.quadCount());
						if (!selected) possiblyExcludedQuads = Math.addExact(
								possiblyExcludedQuads, pages.quadCount());
					}
				}
			}
			long[] exactDistinct = { -1, -1, -1, -1 };
			// Metadata plus correction is used when no quads are excluded or excluded quads are
			// fewer than selected ones. For example, 300 of 1000 excluded gives 300 < 700, but 600
			// of 1000 gives 600 < 400, which is false, so the reducer counts instead.
			if (domainEligible && (allRowsSelected || possiblyExcludedQuads
					< totalQuads - possiblyExcludedQuads)) {
				for (int field : new int[] { S, O }) if (distinctFields[field]) {
					// A projection count is tried first. When that gives -1, the root adjacency
					// domains are merged.
					NodePredicates projection = probe.nodePredicates(field == S);
					exactDistinct[field] = projection == null ? -1 : projection.nodeCount();
					if (exactDistinct[field] < 0) {
						exactDistinct[field] = countRootDomain(probe, wildcard, views, field,
								telemetry, cancellation);
					} else if (telemetry != null) {
						telemetry.planeMetadataRead();
					}
				}
				// Some quads fall outside the accepted contexts, so candidate nodes from them are
				// tracked and later subtracted if they occur only there.
				if (!allRowsSelected) excluded = new ExcludedDomains(exactDistinct, evaluation, cancellation);
			}
			int requiredIds = idMask;
			// A distinct position without a metadata count must be decoded so the reducer can see
			// its ids.
			for (int field = S; field <= C; field++) {
				if (distinctFields[field] && exactDistinct[field] < 0)
					requiredIds |= 1 << field;
			}
			collector = new Collector(exactDistinct, evaluation, cancellation);
			// ids is reused for every quad, with P fixed per predicate. The batch buffers receive
			// neighbour ids, fibre multiplicities and per-quad graph ids.
			long[] ids = new long[4];
			long[] neighbors = new long[BATCH];
			long[] multiplicities = new long[BATCH];
			long[] graphIds = new long[BATCH];
			for (int p = 0; p < predicates; p++) {
				NativeAdjacency view = views[p];
				if (view == null) {
					continue;
				}
				ids[P] = wildcard.predicateAt(p);
				if (telemetry != null) {
					telemetry.planeVisited();
				}
				try (AdjacencyPageCursor pages = view.openPageCursor()) {
					while (pages.advance()) {
						checkCancelled(cancellation);
						if (telemetry != null)
							telemetry.pageVisited();
						boolean common = pages.hasCommonContext();
						// -1 is a placeholder for a mixed-context page. Its real contexts are read
						// per quad below.
						ids[C] = common ? pages.commonContext() : -1L;
						if (common && !acceptsContext(ids[C])) {
							if (telemetry != null)
								telemetry.headerRejectedPage();
							// Rejected pages still feed the exclusion candidates when metadata
							// counts need correcting.
							if (excluded != null && !collectExcludedPage(pages, excluded, neighbors, graphIds, telemetry, cancellation))
								return unavailable(exact, "page excluded-context payload unavailable");
							continue;
						}
						// A position's kind is settled per page when no kind test reads it or when
						// the page reports one uniform kind.
						boolean rootKind = (kindMask & (1 << S)) == 0
								|| pages.uniformRowTermKind();
						boolean neighborKind = (kindMask & (1 << O)) == 0
								|| pages.uniformNeighborTermKind();
						boolean needRoots = (requiredIds & (1 << S)) != 0 || !rootKind;
						boolean needNeighbors = (requiredIds & (1 << O)) != 0 || !neighborKind;
						// With uniform or unused kinds and no ids needed, the first row and
						// neighbour stand in for the whole page in kind lookups.
						ids[S] = pages.firstRow();
						ids[O] = pages.firstNeighbor();
						// Whole-page path: one update weighted by the page's quad count.
						if (common && !needRoots && !needNeighbors) {
							collector.accept(ids, pages.quadCount());
							if (telemetry != null)
								telemetry.headerBulkCountPage();
							continue;
						}
						for (int r = 0; r < pages.rowCount(); r++) {
							checkCancelled(cancellation);
							ids[S] = pages.rowAt(r);
							if (telemetry != null)
								telemetry.rootIdDecoded();
							if (constants[S] != -1L && constants[S] != ids[S]) {
								continue;
							}
							// Per-row path: one update weighted by that row's quad count when
							// neighbours are not needed.
							if (common && !needNeighbors) {
								collector.accept(ids, pages.rowQuadCount(r));
								continue;
							}
							// Mixed contexts: every quad is copied with its graph id and tested
							// one by one, each with multiplicity 1. A negative copy count means
							// the payload is unreadable, and the scan declines.
							if (!common) {
								for (int from = 0, copied;; from += copied) {
									copied = pages.copyRowQuads(
											r, from, BATCH, neighbors, graphIds);
									if (copied == 0) break;
									checkCancelled(cancellation);
									if (copied < 0) return unavailable(exact, "page quad payload unavailable");
									if (telemetry != null) {
										telemetry.neighborIdsDecoded(copied);
										telemetry.contextIdsDecoded(copied);
									}
									for (int i = 0; i < copied; i++) {
										ids[O] = neighbors[i];
										ids[C] = graphIds[i];
										if (acceptsContext(ids[C])) {
											collector.accept(ids, 1);
										} else if (excluded != null) {
											addExcluded(excluded, ids[S], ids[O]);
										}
									}
								}
								continue;
							}
							// Common context with neighbours: fibres give each neighbour with its
							// quad multiplicity within this row.
							for (int from = 0, copied; (copied = pages.copyRowFibers(
									r, from, BATCH, neighbors, 0, multiplicities, 0)) > 0;
									from += copied) {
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
			// Corrections must run after the scan and before results, because results read
			// exactDistinct.
			if (excluded != null) {
				correctExcludedDomains(probe, excluded, exactDistinct, cancellation);
				excluded.close();
				excluded = null;
			}
			NativeResultCursor results = collector.results();
			transferred = true;
			return results;
		} catch (IOException | RuntimeException | Error problem) {
			failure = problem;
			throw problem;
		} finally {
			// The collector is closed only if its ownership did not pass to the returned cursor. A
			// cleanup failure is thrown only when it differs from the one already propagating.
			Throwable cleanup = failure;
			if (!transferred) cleanup = KernelRuntime.closeResource(collector, cleanup);
			cleanup = KernelRuntime.closeResource(excluded, cleanup);
			if (cleanup != failure) {
				NativeContextClosingIteration.throwFailure(cleanup);
			}
		}
	}

	/**
	 * Generic so that it can return null as either a cursor or an iteration. Only exact mode
	 * records a decline.
	 */
	private <T> T unavailable(boolean exact, String reason) {
		if (exact) LmdbNativeAttemptMetrics.recordDecline(explainTarget, PATH, reason);
		return null;
	}

	/**
	 * Counts distinct subjects (S) or objects (O) over the matching predicates. A specialised
	 * merge is tried first, then a union of adjacency key domains. Returns -1 when any domain
	 * cannot be opened.
	 */
	private long countRootDomain(NativeProbe probe, WildcardAdjacency wildcard, NativeAdjacency[] outgoing,
			int field, LmdbAdjacencyOptimizationTelemetry telemetry, NativeCancellationToken cancellation) throws IOException {
		NativeAdjacency[] rootViews = new NativeAdjacency[outgoing.length];
		long[] predicates = new long[outgoing.length];
		int width = 0;
		for (int p = 0; p < outgoing.length; p++) {
			checkCancelled(cancellation);
			if (outgoing[p] == null) {
				continue;
			}
			predicates[width] = wildcard.predicateAt(p);
			// Subjects reuse the outgoing views from the first pass. Objects need the incoming
			// adjacency for each predicate.
			rootViews[width] = field == S ? outgoing[p]
					: probe.adjacency(predicates[width], false);
			width++;
		}
		rootViews = Arrays.copyOf(rootViews, width);
		predicates = Arrays.copyOf(predicates, width);
		LmdbNativeDistinctRootCount.Result reduced = LmdbNativeDistinctRootCount.count(
				source, predicates, rootViews, field == S, cancellation);
		if (reduced != null) {
			if (telemetry != null) {
				telemetry.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
				telemetry.direction(field == S ? LmdbAdjacencyOptimizationTelemetry.Direction.SOC
						: LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
				telemetry.rootIdsDecoded(reduced.decoded());
				telemetry.rootMetadataReads(reduced.metadataReads());
				telemetry.mergeWidth(width);
				telemetry.peakScratchBytes(reduced.scratchBytes());
			}
			return reduced.count();
		}
		// Each union advance yields one distinct id, so counting advances gives the domain size.
		List<LmdbNativeIdDomain> domains = new ArrayList<>();
		try {
			for (NativeAdjacency view : rootViews) {
				checkCancelled(cancellation);
				LmdbNativeIdDomain domain = LmdbNativeIdDomain.adjacencyKeys(view);
				if (domain == null) return -1;
				domains.add(domain);
				if (telemetry != null) {
					telemetry.grain(LmdbAdjacencyOptimizationTelemetry.Grain.ROOT);
					telemetry.direction(field == S ? LmdbAdjacencyOptimizationTelemetry.Direction.SOC
							: LmdbAdjacencyOptimizationTelemetry.Direction.OSC);
					telemetry.rootIdsDecoded(view.keyCount());
				}
			}
			long count = 0;
			try (LmdbNativeIdDomain union = LmdbNativeIdDomain.union(domains.toArray(LmdbNativeIdDomain[]::new))) {
				while (union.advance()) {
					checkCancelled(cancellation);
					count++;
				}
			}
			return count;
		} finally {
			for (LmdbNativeIdDomain domain : domains) domain.close();
		}
	}

	/**
	 * Records every subject and object seen in a rejected page as a candidate for exclusion.
	 * Returns false when a row's quad payload cannot be read.
	 */
	private boolean collectExcludedPage(AdjacencyPageCursor pages, ExcludedDomains excluded,
			long[] neighbors, long[] graphs, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		for (int r = 0; r < pages.rowCount(); r++) {
			checkCancelled(cancellation);
			long root = pages.rowAt(r);
			if (telemetry != null) telemetry.rootIdDecoded();
			for (int from = 0, copied;; from += copied) {
				copied = pages.copyRowQuads(r, from, BATCH, neighbors, graphs);
				if (copied == 0) break;
				checkCancelled(cancellation);
				if (copied < 0) return false;
				if (telemetry != null) {
					telemetry.neighborIdsDecoded(copied);
					telemetry.contextIdsDecoded(copied);
				}
				for (int i = 0; i < copied; i++)
					addExcluded(excluded, root, neighbors[i]);
			}
		}
		return true;
	}

	/**
	 * Candidates are recorded only for positions that have a store, that is, positions with a
	 * metadata count.
	 */
	private static void addExcluded(ExcludedDomains excluded, long subject, long object) {
		excluded.add(S, subject);
		excluded.add(O, object);
	}

	/**
	 * For each grouped candidate id, the metadata count drops by one when no occurrence lies in an
	 * accepted context. For example, a count of 50 with 3 such subjects becomes 47.
	 */
	private void correctExcludedDomains(NativeProbe probe, ExcludedDomains excluded, long[] distinct,
			NativeCancellationToken cancellation) throws IOException {
		for (int field : new int[] { S, O }) {
			NativeCountGroupStore candidates = excluded.stores[field];
			if (candidates == null) continue;
			candidates.finish();
			while (candidates.next(excluded.read)) {
				if (!hasSelectedOccurrence(probe, field, excluded.read[0], cancellation))
					distinct[field]--;
			}
		}
	}

	/**
	 * Per-position stores of candidate ids from excluded quads, created only for S and O when
	 * their metadata counts exist.
	 */
	private static final class ExcludedDomains implements AutoCloseable {
		private final NativeCountGroupStore[] stores = new NativeCountGroupStore[4];
		private final long[] key = new long[1];
		private final long[] read = new long[1];

		ExcludedDomains(long[] exactDistinct, SyntheticValueSource evaluation,
				NativeCancellationToken cancellation) {
			try {
				for (int field : new int[] { S, O }) {
					if (exactDistinct[field] >= 0) {
						stores[field] = new NativeCountGroupStore(1, new boolean[0], id -> id,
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
		 * Adds one occurrence of id under its own key. The shared key array is overwritten on each
		 * call.
		 */
		void add(int field, long id) {
			if (stores[field] != null) {
				key[0] = id;
				stores[field].addChannel(key, -1, -1, 1);
			}
		}

		/**
		 * Each store is detached before it is closed, so a repeated close does nothing, and all
		 * stores are closed even when one fails.
		 */
		@Override
		public void close() {
			Throwable failure = null;
			for (int field = 0; field < stores.length; field++) {
				NativeCountGroupStore owned = stores[field];
				stores[field] = null;
				failure = KernelRuntime.closeResource(owned, failure);
			}
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Scans every quad with the node at the given position, across all predicates and contexts,
	 * and stops at the first one in an accepted context.
	 */
	private boolean hasSelectedOccurrence(NativeProbe probe, int field, long node,
			NativeCancellationToken cancellation) throws IOException {
		checkCancelled(cancellation);
		try (RecordIterator rows = probe.open(field == S ? node : -1, -1,
				field == O ? node : -1, -1)) {
			long[] quad;
			while ((quad = rows.next()) != null) {
				checkCancelled(cancellation);
				if (acceptsContext(quad[3])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A quad's context passes when the named scope does not exclude the default graph, the
	 * compiled context set holds it, and any constant context matches.
	 */
	private boolean acceptsContext(long id) {
		return (!named || id != 0) && contexts.contains(id)
				&& (constants[C] == -1L || constants[C] == id);
	}

	/**
	 * Unwraps synthetic value sources to the backing store, whose ids decide whether constants and
	 * metadata can be trusted as canonical.
	 */
	private static boolean canonicalPatternIds(NativeLmdbQuerySource source) {
		NativeLmdbQuerySource backing = source;
		while (backing instanceof SyntheticValueSource) {
			backing = ((SyntheticValueSource) backing).delegate;
		}
		return backing.hasCanonicalIds();
	}

	private static void checkCancelled(NativeCancellationToken cancellation) {
		cancellation.check();
	}

	/**
	 * Synchronized, so concurrent evaluations compile the generic plan only once, under the
	 * value-position snapshot taken at construction.
	 */
	private synchronized QueryEvaluationStep fallback() {
		if (fallback == null)
			fallback = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(group, context));
		return fallback;
	}

}
