/*
 * Defines the intermediate representation of a generated LMDB query kernel: a Kernel pairs a list
 * of Node instructions (enumerations, probes, filters, binds and nodes that hold nested
 * sub-pipelines) with a Terminal that emits rows, aggregates them or fills a type matrix. The
 * Kernel constructor drives the work here: it checks factor placement, may rewrite a global COUNT
 * DISTINCT into an existence test, and may turn a leading PlanRows into a PlanFactors. It then
 * gathers Requirements from every node and the terminal, validates column registers, and derives
 * factor guards, aggregate modes, projections, the vector tail and resumability. Each node's
 * produced() reports the registers it writes, which column validation, reset sets and the rewrite
 * checks rely on, while readsColumns answers the matching read question. Every node and terminal
 * appends a token to one shape key, and the generated class name is a hash of that key, so
 * anything that changes generated code must appear in some key.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorProjectionLayout;

@Experimental
final class LmdbNativeKernelIr {

	static final long NULL_ID = -1L;

	/**
	 * Comparison codes kept as plain ints in the op field of FilterDateCompare,
	 * FilterFragmentCompare and Having. This class only stores them and writes them into shape
	 * keys as numbers, so renumbering them changes every key that contains one.
	 */
	static final int OP_EQ = 0;
	static final int OP_NE = 1;
	static final int OP_LT = 2;
	static final int OP_LE = 3;
	static final int OP_GT = 4;
	static final int OP_GE = 5;

	/**
	 * Property names for factor-related rewrites. Those read in this class are tested with
	 * "false".equals(...), so a feature stays on when the property is unset or holds any other
	 * value; only the exact string false turns it off. They are read while a Kernel is
	 * constructed, so changing them later does not alter an existing kernel.
	 */
	static final String FACTOR_MARGINALS_PROPERTY = "rdf4j.lmdb.janinoCodegen.factorMarginals";
	static final String FACTOR_PLAN_PROPERTY = "rdf4j.lmdb.janinoCodegen.factorPlans";
	static final String FACTOR_GUARD_PEELING_PROPERTY = "rdf4j.lmdb.janinoCodegen.factorGuardPeeling";
	static final String FACTOR_WINDOWS_PROPERTY = "rdf4j.lmdb.janinoCodegen.factorWindows";
	static final String COUNT_SPECIALIZATION_PROPERTY = "rdf4j.lmdb.janinoCodegen.countSpecialization";

	/**
	 * Aggregate kinds stored in AggregateOutput.kind. Aggregate.key writes the raw number, so
	 * renumbering changes every aggregate shape key and therefore the generated class names.
	 * COUNT_STAR takes no column, and ROW_STATE carries rowCols instead of a column.
	 */
	static final int AGG_COUNT_STAR = 0;
	static final int AGG_COUNT = 1;
	static final int AGG_COUNT_DISTINCT = 2;
	static final int AGG_SUM = 3;
	static final int AGG_MIN = 4;
	static final int AGG_MAX = 5;
	static final int AGG_AVG = 6;
	static final int AGG_MIN_ID = 7;
	static final int AGG_MAX_ID = 8;
	static final int AGG_SUM_DISTINCT = 9;
	static final int AGG_AVG_DISTINCT = 10;
	static final int AGG_ROW_STATE = 11;

	/**
	 * Switches for kernel features; the enabled-check helpers further down read the same names as
	 * string literals. vectorTail, resumable, probeCloseSeek and distinctRootExists are off only
	 * for the exact value false. nodePredicates and wildcardPredicates go through
	 * Boolean.parseBoolean with a default of true, so any set value other than a case-insensitive
	 * true turns those two off.
	 */
	static final String VECTOR_TAIL_PROPERTY = "rdf4j.lmdb.janinoCodegen.vectorTail";
	static final String RESUMABLE_PROPERTY = "rdf4j.lmdb.janinoCodegen.resumable";
	static final String PROBE_CLOSE_SEEK_PROPERTY = "rdf4j.lmdb.janinoCodegen.probeCloseSeek";
	static final String DISTINCT_ROOT_EXISTS_PROPERTY = "rdf4j.lmdb.janinoCodegen.distinctRootExists";
	static final String NODE_PREDICATES_PROPERTY = "rdf4j.lmdb.janinoCodegen.nodePredicates";
	static final String WILDCARD_PREDICATES_PROPERTY = "rdf4j.lmdb.janinoCodegen.wildcardPredicates";

	/**
	 * Accepts only outputs that are COUNT(*), COUNT or a COUNT DISTINCT without an ordered domain.
	 * Any sum, average, min, max, ID or row-state output, or an ordered COUNT DISTINCT, returns
	 * false. Example: COUNT(*) with countDistinct(v2) gives true, while countDistinctOrdered(v2,
	 * 0) gives false. An output array with no entries passes, though the Aggregate constructor
	 * never builds one.
	 */
	static boolean permitsPrefixPartitions(final Aggregate aggregate) {
		for (final AggregateOutput output : aggregate.outputs) {
			if (output.kind != AGG_COUNT_STAR && output.kind != AGG_COUNT && output.kind != AGG_COUNT_DISTINCT) {
				return false;
			}
			if (output.kind == AGG_COUNT_DISTINCT && output.orderedDomain >= 0) {
				return false;
			}
		}

		return true;
	}

	private LmdbNativeKernelIr() {
	}

	/**
	 * Pipeline operand. It is a constant-table index (CONST, token c<i>), an entry index (ENTRY,
	 * token e<i>) or a column register (COL, token v<i>). Only the index is range-checked.
	 * Requirements counts CONST and ENTRY indices, while column operands are bounded by the
	 * kernel's column count instead. Operands define no equals, so code here compares them through
	 * token().
	 */
	static final class Operand {
		static final int CONST = 0, ENTRY = 1, COL = 2;
		final int kind;
		final int index;

		private Operand(final int kind, final int index) {
			if (index < 0) {
				throw new IllegalArgumentException("operand index must be non-negative: " + index);
			}
			this.kind = kind;
			this.index = index;
		}

		static Operand constant(final int i) {
			return new Operand(CONST, i);
		}

		static Operand entry(final int i) {
			return new Operand(ENTRY, i);
		}

		static Operand col(final int c) {
			return new Operand(COL, c);
		}

		/**
		 * Example: constant(2) gives c2, entry(0) gives e0 and col(5) gives v5. These prefixes are
		 * what let node keys, and so the shape key, tell operand kinds apart.
		 */
		String token() {
			return kind == CONST ? "c" + index : kind == ENTRY ? "e" + index : "v" + index;
		}

	}

	/*
	 * ---- pipeline nodes ---------------------------------------------------
	 */

	enum Grain {
		INPUT,
		PLANE,
		ROOT,
		FIBER,
		QUAD
	}

	/**
	 * True when an aggregate terminal directly follows an Intersect as the last pipeline node and
	 * every output is COUNT(*) or COUNT, grouped or not. An empty pipeline, or any other output
	 * kind, gives false.
	 */
	static boolean intersectionCountTail(final Kernel kernel) {
		return kernel.terminal instanceof Aggregate aggregate
				&& !kernel.pipeline.isEmpty()
				&& kernel.pipeline.get(kernel.pipeline.size() - 1) instanceof Intersect
				&& aggregate.outputs.length != 0
				&& java.util.Arrays.stream(aggregate.outputs)
						.allMatch(o -> o.kind == AGG_COUNT_STAR || o.kind == AGG_COUNT);
	}

	/**
	 * Narrows intersectionCountTail to a global aggregate whose outputs are all COUNT(*), i.e. one
	 * total count over the intersection. The casts are reached only after intersectionCountTail
	 * has confirmed that the terminal is an Aggregate.
	 */
	static boolean intersectionTotalCountTail(final Kernel kernel) {
		return intersectionCountTail(kernel)
				&& ((Aggregate) kernel.terminal).groupCols.length == 0
				&& java.util.Arrays.stream(((Aggregate) kernel.terminal).outputs)
						.allMatch(o -> o.kind == AGG_COUNT_STAR && !o.hookDistinct);
	}

	/**
	 * Matches a kernel whose whole pipeline is one plain PlanRows (a PlanFactors is excluded)
	 * feeding only COUNT(*) or COUNT outputs, grouped or not. factorizePlanCounts leaves one-node
	 * pipelines unconverted, so this shape still arrives as PlanRows.
	 */
	static boolean weightedPlanCount(final Kernel kernel) {
		return kernel.pipeline.size() == 1
				&& kernel.pipeline.get(0) instanceof PlanRows
				&& !(kernel.pipeline.get(0) instanceof PlanFactors)
				&& kernel.terminal instanceof final Aggregate aggregate
				&& aggregate.outputs.length != 0
				&& java.util.Arrays.stream(aggregate.outputs).allMatch(
						output -> !output.hookDistinct
								&& (output.kind == AGG_COUNT_STAR || output.kind == AGG_COUNT));
	}

	/**
	 * Maps a hashed aggregate over a single plain PlanRows producer onto positions in that
	 * producer's output columns. The layout holds group positions, one argument position per
	 * output (-1 for COUNT(*)) and per-output additive flags, and weightedNumeric records that a
	 * SUM or AVG is present. Kernel keeps the result in aggregateProjections and adds marginals1;
	 * to the shape key when it is non-null.
	 */
	static final class AggregateProjections {
		final PlanRows input;
		final FactorProjectionLayout layout;
		final boolean weightedNumeric;

		AggregateProjections(final PlanRows input, final FactorProjectionLayout layout,
				final boolean weightedNumeric) {
			this.input = input;
			this.layout = layout;
			this.weightedNumeric = weightedNumeric;
		}

		/**
		 * Returns null unless the property is not false, the pipeline is exactly one non-factor
		 * PlanRows, the terminal is a HASHED Aggregate and every output is COUNT(*), COUNT, COUNT
		 * DISTINCT, MIN_ID, MAX_ID, SUM, SUM DISTINCT, AVG or AVG DISTINCT over a column the plan
		 * outputs. Example: outCols [4,7,2], group [v7], and outputs count(v2) and sum(v4) give
		 * groups [1], arguments [2,0], additive [true,true] and weightedNumeric true.
		 */
		static AggregateProjections create(final List<Node> pipeline, final Terminal terminal,
				final Kernel.AggregateStateMode aggregateStateMode) {
			if ("false".equals(System.getProperty(FACTOR_MARGINALS_PROPERTY)) || pipeline.size() != 1
					|| !(pipeline.get(0) instanceof final PlanRows input)
					|| input instanceof PlanFactors
					|| !(terminal instanceof final Aggregate aggregate)
					|| aggregateStateMode != Kernel.AggregateStateMode.HASHED
					|| aggregate.outputs.length == 0) {
				return null;
			}
			// Every group column must be one of the plan's outputs; a group column bound anywhere
			// else makes the projection impossible.
			final int[] groups = new int[aggregate.groupCols.length];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = position(input.outCols, aggregate.groupCols[i]);
				if (groups[i] < 0) {
					return null;
				}
			}
			final int[] arguments = new int[aggregate.outputs.length];
			final boolean[] additive = new boolean[arguments.length];
			boolean weightedNumeric = false;
			boolean nativeDistinctCapable = false;
			long domains = 0L;
			for (int i = 0; i < arguments.length; i++) {
				final AggregateOutput output = aggregate.outputs[i];
				// Hook-evaluated DISTINCT, ordered COUNT DISTINCT and row-state outputs cannot be
				// expressed by the layout, so any one of them rejects the whole aggregate.
				if (output.hookDistinct
						|| output.orderedDomain >= 0
						|| output.kind == AGG_ROW_STATE) {
					return null;
				}
				// Counts, sums and averages are additive. The DISTINCT, ID and numeric kinds set
				// nativeDistinctCapable, which later lets even a single-argument aggregate
				// through. MIN, MAX and any unlisted kind fall to default and reject.
				switch (output.kind) {
				case AGG_COUNT_STAR, AGG_COUNT -> additive[i] = true;
				case AGG_COUNT_DISTINCT, AGG_MIN_ID, AGG_MAX_ID, AGG_SUM_DISTINCT, AGG_AVG_DISTINCT ->
					nativeDistinctCapable = true;
				case AGG_SUM, AGG_AVG -> {
					additive[i] = true;
					weightedNumeric = true;
					nativeDistinctCapable = true;
				}
				default -> {
					return null;
				}
				}
				// COUNT(*) has no argument and keeps -1; every other kind must find its column
				// among the plan outputs. domains is a bitmask of argument positions. Example:
				// arguments [2,0,2] set bits 0 and 2, giving a bit count of 2.
				arguments[i] = output.kind == AGG_COUNT_STAR ? -1
						: position(input.outCols, output.col);
				if (output.kind != AGG_COUNT_STAR && arguments[i] < 0) {
					return null;
				}
				if (arguments[i] >= 0) {
					domains |= 1L << arguments[i];
				}
			}
			// An aggregate made only of counts over at most one distinct argument position gets no
			// layout. Example: COUNT(*) with count(v2) at position 2 gives domains 0b100, bit
			// count 1, so null. Adding count(v4) at position 0 makes the count 2, and a layout is
			// built.
			if (!nativeDistinctCapable && Long.bitCount(domains) <= 1) {
				return null;
			}
			return new AggregateProjections(input, new FactorProjectionLayout(groups, arguments, additive),
					weightedNumeric);
		}

		/**
		 * Linear search for the first index whose column equals requested, or -1. A duplicated
		 * output column resolves to its first position.
		 */
		private static int position(final int[] columns, final int requested) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i] == requested) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Base of every pipeline instruction. A subclass reports the resources it indexes through
	 * requirements, its canonical token through key and the column registers it writes through
	 * produced. reorderingBarrier tells planners whether filters may be moved across it.
	 */
	abstract static class Node {
		/**
		 * Scheduling granularity. Every node type here reports QUAD except
		 * EnumerateNodeDomainIntersection, which reports ROOT.
		 */
		Grain grain() {
			return Grain.QUAD;
		}

		/**
		 * Raises the counters in r so they cover every resource index and operand this node uses.
		 * Container nodes forward to their children, so one pass over the top-level pipeline sizes
		 * everything.
		 */
		abstract void requirements(Requirements r);

		/**
		 * Appends this node's token, ending in a semicolon, to the shape key. Two nodes must
		 * append the same text only when they may share generated code, because the kernel class
		 * name is a hash of the concatenated keys.
		 */
		abstract void key(StringBuilder sb);

		/**
		 * Marks the column registers this node writes. The default writes nothing, which is what
		 * filters and ProbeClose keep. Exists also keeps the default, so columns bound only inside
		 * its sub-pipeline are not reported.
		 */
		void produced(final java.util.BitSet set) {
		}

		/**
		 * Filter placement bookkeeping, -1 meaning unset, assigned through filterPlacement. These
		 * fields are not part of key, so nodes that differ only here share a shape key.
		 */
		int originalFilterStage = -1;
		int selectedFilterStage = -1;
		int originalFilterPosition = -1;
		int originalFilterBarrierCount = -1;

		/**
		 * Records the filter's original and selected stages, leaving position and barrier count at
		 * -1, and returns this typed as the caller's target so construction can be chained. The
		 * unchecked cast fails with ClassCastException at the call site if the caller asks for the
		 * wrong subclass.
		 */
		@SuppressWarnings("unchecked")
		final <T extends Node> T filterPlacement(final int originalStage,
				final int selectedStage) {
			return filterPlacement(originalStage, selectedStage, -1, -1);
		}

		@SuppressWarnings("unchecked")
		final <T extends Node> T filterPlacement(final int originalStage,
				final int selectedStage, final int originalPosition,
				final int originalBarrierCount) {
			originalFilterStage = originalStage;
			selectedFilterStage = selectedStage;
			originalFilterPosition = originalPosition;
			originalFilterBarrierCount = originalBarrierCount;
			return (T) this;
		}

		/**
		 * The default is false. PlanRows, FilterResidual, Exists, HashBuild, Union, LeftGroup and
		 * LexicalFrameLeftJoin return true; FilterValue returns true unless reusable, and BindHook
		 * returns true when effectful.
		 */
		boolean reorderingBarrier() {
			return false;
		}
	}

	/**
	 * Sizes of the resource tables a generated kernel needs. Each counter holds one past the
	 * largest index seen, so it can size an array directly. Example: adjacency(0) then
	 * adjacency(3) leaves adjacencies at 4, and a later adjacency(1) keeps it at 4. hooks records
	 * that some node or terminal needs engine callbacks; semanticKeys is set by a DISTINCT emit.
	 */
	static class Requirements {
		int adjacencies;
		int constants;
		int entries;
		int domains;
		int scans;
		int plans;
		int nodePredicateViews;
		int dynamicViews;
		int wildcardViews;
		int nodeDomainIntersections;
		int typeMatrices;
		boolean hooks;
		boolean semanticKeys;

		void nodePredicateView(final int index) {
			nodePredicateViews = Math.max(nodePredicateViews, index + 1);
		}

		void dynamicView(final int index) {
			dynamicViews = Math.max(dynamicViews, index + 1);
		}

		void wildcardView(final int index) {
			wildcardViews = Math.max(wildcardViews, index + 1);
		}

		void nodeDomainIntersection(final int index) {
			nodeDomainIntersections = Math.max(nodeDomainIntersections, index + 1);
		}

		void typeMatrix(final int index) {
			typeMatrices = Math.max(typeMatrices, index + 1);
		}

		void adjacency(final int index) {
			adjacencies = Math.max(adjacencies, index + 1);
		}

		void scan(final int index) {
			scans = Math.max(scans, index + 1);
		}

		void plan(final int index) {
			plans = Math.max(plans, index + 1);
		}

		/**
		 * Column operands add nothing here, because registers are bounded by the kernel's column
		 * count rather than by a resource table. Constant and entry indices raise separate
		 * counters.
		 */
		void operand(final Operand o) {
			if (o.kind == Operand.CONST) {
				constants = Math.max(constants, o.index + 1);
			} else if (o.kind == Operand.ENTRY) {
				entries = Math.max(entries, o.index + 1);
			}
		}

		/**
		 * Used by filters that hold a raw constant index rather than an Operand; it raises the
		 * same counter a CONST operand does.
		 */
		void constantIndex(final int index) {
			constants = Math.max(constants, index + 1);
		}

		void domain(final int index) {
			domains = Math.max(domains, index + 1);
		}
	}

	/**
	 * Pre-order walk: the visitor sees a container before its nested nodes. Recursion covers
	 * Exists and HashBuild sub-pipelines, the LeftGroup arm, both LexicalFrameLeftJoin arms (left
	 * first) and every Union branch in order.
	 */
	static void visitNodes(final List<Node> pipeline, final java.util.function.Consumer<Node> visitor) {
		for (final Node node : pipeline) {
			visitor.accept(node);
			if (node instanceof final Exists exists) {
				visitNodes(exists.pipeline, visitor);
			} else if (node instanceof final HashBuild hashBuild) {
				visitNodes(hashBuild.pipeline, visitor);
			} else if (node instanceof final LeftGroup leftGroup) {
				visitNodes(leftGroup.arm, visitor);
			} else if (node instanceof final LexicalFrameLeftJoin lexicalLeftJoin) {
				visitNodes(lexicalLeftJoin.left, visitor);
				visitNodes(lexicalLeftJoin.right, visitor);
			} else if (node instanceof final Union union) {
				for (final List<Node> branch : union.branches) {
					visitNodes(branch, visitor);
				}
			}
		}
	}

	/**
	 * Collects, per hash table ID in ascending order, the widest key count and the widest payload
	 * count seen across every HashBuild and HashProbe at any depth, as [keys, payloads]. Example:
	 * a build on table 2 with one key and three payload columns, plus a probe on table 2 with one
	 * key and two destination columns, give 2 -> [1,3]. A negative ID throws
	 * IllegalArgumentException.
	 */
	static java.util.SortedMap<Integer, int[]> hashScratchLayouts(final List<Node> pipeline) {
		final java.util.SortedMap<Integer, int[]> assignments = new java.util.TreeMap<>();
		visitNodes(pipeline, node -> {
			final int id;
			final int keys;
			final int payloads;
			if (node instanceof final HashBuild hashBuild) {
				id = hashBuild.tableId;
				keys = hashBuild.keyCols.length;
				payloads = hashBuild.payloadCols.length;
			} else if (node instanceof final HashProbe hashProbe) {
				id = hashProbe.tableId;
				keys = hashProbe.keys.length;
				payloads = hashProbe.dstCols.length;
			} else {
				return;
			}
			if (id < 0) {
				throw new IllegalArgumentException("negative hash table ID");
			}
			final int[] assignment = assignments.computeIfAbsent(id, key -> new int[2]);
			assignment[0] = Math.max(assignment[0], keys);
			assignment[1] = Math.max(assignment[1], payloads);
		});
		return assignments;
	}

	/**
	 * Walks the keys of an adjacency, or of a wildcard view filtered by a runtime predicate,
	 * writing each key into keyCol. When valueCol is non-negative, each neighbour value goes into
	 * valueCol, and the context settings are allowed only then. sipDriven adds ,sip to the key,
	 * while sipConsumer is stored but never keyed.
	 */
	static final class EnumerateAdjKeys extends Node {
		final int adjacency;
		final boolean wildcard;
		final Operand runtimePredicate;
		final boolean bySubject;
		final int keyCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;
		final boolean sipDriven;
		final String sipConsumer;

		/**
		 * Non-wildcard shorthand with no context settings and no sip consumer. All the adjacency
		 * forms fix bySubject to true.
		 */
		EnumerateAdjKeys(final int adjacency, final int keyCol, final int valueCol) {
			this(adjacency, keyCol, valueCol, -1, null, false, false, null);
		}

		EnumerateAdjKeys(final int adjacency, final int keyCol, final int valueCol,
				final int ctxCol, final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this(adjacency, keyCol, valueCol, ctxCol, ctxMatch, ctxExcludeDefault, false, null);
		}

		EnumerateAdjKeys(final int adjacency, final int keyCol, final int valueCol,
				final int ctxCol, final Operand ctxMatch, final boolean ctxExcludeDefault,
				final boolean sipDriven, final String sipConsumer) {
			this(adjacency, false, null, true, keyCol, valueCol, ctxCol, ctxMatch, ctxExcludeDefault, sipDriven,
					sipConsumer);
		}

		/**
		 * Wildcard form: view indexes a wildcard view, and predicate must be non-null because the
		 * private constructor requires a runtime predicate exactly when wildcard is set.
		 */
		EnumerateAdjKeys(final int view, final boolean bySubject, final Operand predicate,
				final int keyCol, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault,
				final boolean sipDriven, final String sipConsumer) {
			this(view, true, predicate, bySubject, keyCol, valueCol, ctxCol, ctxMatch,
					ctxExcludeDefault, sipDriven, sipConsumer);
		}

		private EnumerateAdjKeys(final int adjacency, final boolean wildcard,
				final Operand runtimePredicate, final boolean bySubject, final int keyCol,
				final int valueCol, final int ctxCol, final Operand ctxMatch,
				final boolean ctxExcludeDefault, final boolean sipDriven, final String sipConsumer) {
			// A context column, a context match or ctxExcludeDefault needs the neighbour run
			// expanded into valueCol. A key-only enumeration (valueCol < 0) with any of them
			// throws.
			if (valueCol < 0 && (ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault)) {
				throw new IllegalArgumentException(
						"context access needs the neighbor run expanded");
			}
			if (wildcard != (runtimePredicate != null)) {
				throw new IllegalArgumentException(
						"runtime predicate is required exactly for wildcard key enumeration");
			}
			this.adjacency = adjacency;
			this.wildcard = wildcard;
			this.runtimePredicate = runtimePredicate;
			this.bySubject = bySubject;
			this.keyCol = keyCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
			this.sipDriven = sipDriven;
			this.sipConsumer = sipConsumer;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		/**
		 * Swaps keyCol and valueCol and flips bySubject, keeping the adjacency, predicate, context
		 * and sip settings. The constructor's checks run again on the swapped columns.
		 */
		EnumerateAdjKeys reversed() {
			return new EnumerateAdjKeys(adjacency, wildcard, runtimePredicate, !bySubject,
					valueCol, keyCol, ctxCol, ctxMatch, ctxExcludeDefault, sipDriven, sipConsumer);
		}

		@Override
		void key(final StringBuilder sb) {
			// Example: EnumerateAdjKeys(2, 0, 1) keys as EA(a2,k0,x1);. A wildcard enumeration
			// adds the direction and the predicate token, as in EA(w1,O,c0,...). bySubject is
			// keyed only for wildcard enumerations and sipConsumer never is, so enumerations that
			// differ only there share a shape key.
			sb.append(wildcard ? "EA(w" : "EA(a").append(adjacency);
			if (wildcard) {
				sb.append(bySubject ? ",S," : ",O,").append(runtimePredicate.token());
			}
			sb.append(",k").append(keyCol).append(",x").append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			if (sipDriven) {
				sb.append(",sip");
			}
			sb.append(");");
		}

		/**
		 * keyCol is always written, valueCol only when the run is expanded, and ctxCol when
		 * requested. A wildcard enumeration reports no predicate column, because its predicate is
		 * an input operand.
		 */
		@Override
		void produced(final java.util.BitSet set) {
			set.set(keyCol);
			if (valueCol >= 0) {
				set.set(valueCol);
			}
			if (ctxCol >= 0) {
				set.set(ctxCol);
			}
		}

		/**
		 * A wildcard enumeration sizes the wildcard-view table and counts its predicate operand; a
		 * plain one sizes the adjacency table. The context match operand, when present, is counted
		 * either way.
		 */
		@Override
		void requirements(final Requirements r) {
			if (wildcard) {
				r.wildcardView(adjacency);
				r.operand(runtimePredicate);
			} else {
				r.adjacency(adjacency);
			}
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * Matches quads against four term slots in subject, predicate, object, context order
	 * (SUBJ..CTX). A null term leaves that position open and keys as _, and an output column of -1
	 * leaves that position unwritten. Both arrays are cloned, and at least one position must be
	 * written.
	 */
	static final class ScanQuad extends Node {
		static final int SUBJ = 0, PRED = 1, OBJ = 2, CTX = 3;
		final int scan;
		final Operand[] terms;
		final int[] outCols;

		ScanQuad(final int scan, final Operand[] terms, final int[] outCols) {
			if (terms.length != 4 || outCols.length != 4) {
				throw new IllegalArgumentException(
						"a quad scan needs exactly four terms and four output columns");
			}
			boolean writes = false;
			for (final int c : outCols) {
				writes |= c >= 0;
			}
			if (!writes) {
				throw new IllegalArgumentException("a quad scan must write at least one column");
			}
			this.scan = scan;
			this.terms = terms.clone();
			this.outCols = outCols.clone();
		}

		@Override
		void key(final StringBuilder sb) {
			// Example: scan 0 with terms [c0, null, null, null] and outCols [-1,1,2,-1] keys as
			// SQ(s0,c0,_,_,_->-1,1,2,-1);.
			sb.append("SQ(s").append(scan).append(',');
			for (int i = 0; i < 4; i++) {
				sb.append(i == 0 ? "" : ",").append(terms[i] == null ? "_" : terms[i].token());
			}
			sb.append("->");
			for (int i = 0; i < 4; i++) {
				sb.append(i == 0 ? "" : ",").append(outCols[i]);
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final int c : outCols) {
				if (c >= 0) {
					set.set(c);
				}
			}
		}

		@Override
		void requirements(final Requirements r) {
			for (final Operand operand : terms) {
				if (operand != null) {
					r.operand(operand);
				}
			}
			r.scan(scan);
		}
	}

	/**
	 * Reads rows from plan resource plan, writing outCols in order; inputs are the operands handed
	 * to the plan. An output column that is also passed in as a COL input counts as pass-through
	 * and is not reported as produced. Example: inputs [v3] with outCols [3,5] produce only column
	 * 5.
	 */
	static class PlanRows extends Node {
		final int plan;
		final int[] outCols;
		final Operand[] inputs;

		PlanRows(final int plan, final int[] outCols) {
			this(plan, outCols, new Operand[0]);
		}

		PlanRows(final int plan, final int[] outCols, final Operand[] inputs) {
			this.plan = plan;
			this.outCols = outCols.clone();
			this.inputs = inputs.clone();
		}

		/**
		 * Index of the first COL input naming column, or -1. Constants and entries never match.
		 */
		int inputForColumn(final int column) {
			for (int i = 0; i < inputs.length; i++) {
				if (inputs[i].kind == Operand.COL && inputs[i].index == column) {
					return i;
				}
			}
			return -1;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("PR(p").append(plan);
			for (final Operand input : inputs) {
				sb.append(',').append(input.token());
			}
			sb.append("->");
			for (int i = 0; i < outCols.length; i++) {
				sb.append(i == 0 ? "" : ",").append(outCols[i]);
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final int c : outCols) {
				if (inputForColumn(c) < 0) {
					set.set(c);
				}
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}

		@Override
		void requirements(final Requirements r) {
			for (final Operand input : inputs) {
				r.operand(input);
			}
			r.plan(plan);
		}
	}

	/**
	 * A PlanRows restricted to the output positions listed in scalarOutputs; the Kernel allows it
	 * only as the first top-level node. The constructor requires a non-negative plan, output
	 * columns in 0..63, and scalar positions that are in range and unique. Only the columns at
	 * those positions are reported as produced, so column checks and rewrites see the other plan
	 * outputs as unwritten.
	 */
	static final class PlanFactors extends PlanRows {
		final int[] scalarOutputs;

		PlanFactors(final int plan, final int[] outCols, final Operand[] inputs,
				final int[] scalarOutputs) {
			super(plan, outCols, inputs);
			if (plan < 0) {
				throw new IllegalArgumentException("negative plan resource");
			}
			for (final int column : outCols) {
				if (column < 0 || column >= 64) {
					throw new IllegalArgumentException("invalid factor output register");
				}
			}
			this.scalarOutputs = scalarOutputs.clone();
			final java.util.BitSet seen = new java.util.BitSet();
			for (final int output : this.scalarOutputs) {
				// Example: outCols of length 3 with scalarOutputs [0,2] passes, while [0,0] fails
				// as a repeat and [3] fails as out of range.
				if (output < 0 || output >= outCols.length || seen.get(output)) {
					throw new IllegalArgumentException("invalid or repeated scalar output");
				}
				seen.set(output);
			}
		}

		/**
		 * Prefixes the PlanRows token with the scalar positions, each followed by a comma.
		 * Example: scalarOutputs [0,2] on plan 1 with outCols [5,6,7] give PF[0,2,]PR(p1->5,6,7);.
		 */
		@Override
		void key(final StringBuilder sb) {
			sb.append("PF[");
			for (final int output : scalarOutputs) {
				sb.append(output).append(',');
			}
			sb.append("]");
			super.key(sb);
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final int output : scalarOutputs) {
				final int column = outCols[output];
				if (inputForColumn(column) < 0) {
					set.set(column);
				}
			}
		}
	}

	/**
	 * Returns the leading PlanFactors of the top-level pipeline, or null. validateFactorPlacement
	 * and factorizePlanCounts keep any PlanFactors at that position only.
	 */
	static PlanFactors factorPlan(final Kernel kernel) {
		return !kernel.pipeline.isEmpty() && kernel.pipeline.get(0) instanceof final PlanFactors factors
				? factors : null;
	}

	/**
	 * True for a factored plan feeding a global aggregate whose outputs are all COUNT(*). Grouping
	 * or any other output kind returns false.
	 */
	static boolean foldFactorCounts(final Kernel kernel) {
		if (factorPlan(kernel) == null || !(kernel.terminal instanceof final Aggregate aggregate)
				|| aggregate.groupCols.length != 0 || aggregate.outputs.length == 0) {
			return false;
		}
		for (final AggregateOutput output : aggregate.outputs) {
			if (output.kind != AGG_COUNT_STAR || output.hookDistinct) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Filters after a leading PlanFactors, rewritten to read scalar plan outputs directly.
	 * positions maps a register (0..63) to its index in scalarOutputs, or -1. dependencies[i] is a
	 * bitmask over those indices for guard i. terminalCols, terminalValues and
	 * terminalDependencies describe the group and COUNT argument columns the aggregate reads,
	 * after alias resolution.
	 */
	static final class FactorCountGuards {
		final Node[] guards;
		final long[] dependencies;
		final int[] positions;
		final int[] terminalCols;
		final Operand[] terminalValues;
		final long terminalDependencies;

		FactorCountGuards(final Node[] guards, final long[] dependencies,
				final int[] positions, final int[] terminalCols, final Operand[] terminalValues,
				final long terminalDependencies) {
			this.guards = guards;
			this.dependencies = dependencies;
			this.positions = positions;
			this.terminalCols = terminalCols;
			this.terminalValues = terminalValues;
			this.terminalDependencies = terminalDependencies;
		}

		/**
		 * Index in scalarOutputs for a column operand, or -1 for a constant, an entry or an
		 * unmapped column.
		 */
		int position(final Operand operand) {
			return operand.kind == Operand.COL ? positions[operand.index] : -1;
		}
	}

	/**
	 * Returns null when telemetry is on, the property is false, an output is not COUNT(*) or
	 * COUNT, or a node after the plan is not a BindAlias or one of four filter kinds. Aliases
	 * start as identity; a BindAlias redirects a column so later filters read plan outputs.
	 * Example: outCols [5,6,7] with scalarOutputs [0,2] set positions[5]=0 and positions[7]=1.
	 * BindAlias(v5->9) then ne(v9,v7) becomes ne(v5,v7) with dependencies 0b11.
	 */
	private static FactorCountGuards factorCountGuards(final Kernel kernel) {
		if (factorPlan(kernel) == null
				|| !(kernel.terminal instanceof final Aggregate aggregate)
				|| aggregate.outputs.length == 0
				|| kernel.telemetryMode != Kernel.TelemetryMode.NONE
				|| "false".equals(System.getProperty(FACTOR_WINDOWS_PROPERTY))) {
			return null;
		}
		for (final AggregateOutput output : aggregate.outputs) {
			if (output.hookDistinct || (output.kind != AGG_COUNT_STAR && output.kind != AGG_COUNT)) {
				return null;
			}
		}
		final PlanFactors factors = factorPlan(kernel);
		// Arrays of 64 cover every register. validateColumns has already run and columnCount is at
		// most 64, so bind.dstCol and the other written columns fit.
		final Operand[] aliases = new Operand[64];
		final int[] positions = new int[64];
		Arrays.fill(positions, -1);
		for (int column = 0; column < 64; column++) {
			aliases[column] = Operand.col(column);
		}
		for (int i = 0; i < factors.scalarOutputs.length; i++) {
			positions[factors.outCols[factors.scalarOutputs[i]]] = i;
		}
		final List<Node> guards = new ArrayList<>();
		final List<Long> guardDependencies = new ArrayList<>();
		for (int i = 1; i < kernel.pipeline.size(); i++) {
			final Node node = kernel.pipeline.get(i);
			final Node guard;
			final long dependencies;
			// A BindAlias produces no guard of its own. Its resolved source must be a constant, an
			// entry or a scalar column, otherwise the whole description is abandoned.
			if (node instanceof final BindAlias bind) {
				final Operand source = resolveAlias(bind.source, aliases);
				if (!prefixOperand(source, positions)) {
					return null;
				}
				aliases[bind.dstCol] = source;
				continue;
			} else if (node instanceof final FilterCompareId compare) {
				final Operand left = resolveAlias(compare.left, aliases);
				final Operand right = resolveAlias(compare.right, aliases);
				if (!prefixOperand(left, positions) || !prefixOperand(right, positions)) {
					return null;
				}
				guard = new FilterCompareId(compare.negated, left, right);
				dependencies = guardDependency(left, positions) | guardDependency(right, positions);
			} else if (node instanceof final FilterEntryCompatible compatible) {
				final Operand value = resolveAlias(compatible.value, aliases);
				if (!prefixOperand(value, positions)) {
					return null;
				}
				guard = new FilterEntryCompatible(value, compatible.constant);
				dependencies = guardDependency(value, positions);
			} else if (node instanceof final FilterInConstants inConstants) {
				// Membership filters backed by a domain, or with more than four constants, are not
				// turned into guards.
				if (inConstants.domain >= 0 || inConstants.constantIndices.length > 4) {
					return null;
				}
				final Operand value = resolveAlias(inConstants.value, aliases);
				if (!prefixOperand(value, positions)) {
					return null;
				}
				guard = new FilterInConstants(value, inConstants.constantIndices.clone());
				dependencies = guardDependency(value, positions);
			} else if (node instanceof final FilterRangeUnsigned range) {
				final Operand value = resolveAlias(range.value, aliases);
				if (!prefixOperand(value, positions)) {
					return null;
				}
				guard = new FilterRangeUnsigned(value, range.lowConstant, range.highConstant);
				dependencies = guardDependency(value, positions);
			} else {
				return null;
			}
			guards.add(guard);
			guardDependencies.add(dependencies);
			// Collecting more than 64 guards abandons the description.
			if (guards.size() > 64) {
				return null;
			}
		}
		final long[] dependencies = new long[guards.size()];
		for (int i = 0; i < dependencies.length; i++) {
			dependencies[i] = guardDependencies.get(i);
		}
		// Terminal reads are the group columns plus the COUNT arguments, in ascending order. Each
		// must resolve to a constant, an entry or a scalar plan output.
		final java.util.BitSet terminal = new java.util.BitSet();
		for (final int group : aggregate.groupCols) {
			terminal.set(group);
		}
		for (final AggregateOutput output : aggregate.outputs) {
			if (output.kind == AGG_COUNT) {
				terminal.set(output.col);
			}
		}
		final int[] terminalCols = terminal.stream().toArray();
		final Operand[] terminalValues = new Operand[terminalCols.length];
		long terminalDependencies = 0L;
		for (int i = 0; i < terminalCols.length; i++) {
			terminalValues[i] = aliases[terminalCols[i]];
			if (!prefixOperand(terminalValues[i], positions)) {
				return null;
			}
			terminalDependencies |= guardDependency(terminalValues[i], positions);
		}
		return new FactorCountGuards(guards.toArray(Node[]::new), dependencies, positions,
				terminalCols, terminalValues, terminalDependencies);
	}

	/**
	 * Follows one level of the alias table. The table already stores resolved operands, so a chain
	 * v5 -> 9 -> 11 maps column 11 straight to v5.
	 */
	private static Operand resolveAlias(final Operand operand, final Operand[] aliases) {
		return operand.kind == Operand.COL && operand.index < aliases.length
				? aliases[operand.index] : operand;
	}

	/**
	 * Constants and entries are always usable; a column is usable only if it is one of the scalar
	 * plan outputs.
	 */
	private static boolean prefixOperand(final Operand operand, final int[] positions) {
		return operand.kind != Operand.COL
				|| operand.index < positions.length && positions[operand.index] >= 0;
	}

	/**
	 * Example: a column at scalar index 3 yields 1L << 3 = 8, and anything unmapped yields 0.
	 */
	private static long guardDependency(final Operand operand, final int[] positions) {
		final int position = operand.kind == Operand.COL ? positions[operand.index] : -1;
		return position < 0 ? 0L : 1L << position;
	}

	/**
	 * Backward demand analysis over the nodes after a leading PlanRows. It starts from the group
	 * columns and COUNT arguments; each filter adds the columns it reads, and a BindAlias removes
	 * its destination and adds its source. Any other node, or any output besides non-hook COUNT(*)
	 * and COUNT, returns null. The result lists the demanded outCols positions in ascending order.
	 * Example: outCols [5,6,7], BindAlias(v7->9), eq(v9,c0) give [2].
	 */
	private static int[] factorScalarOutputs(final List<Node> pipeline,
			final Terminal terminal) {
		if (pipeline.isEmpty() || !(pipeline.get(0) instanceof final PlanRows plan)
				|| !(terminal instanceof final Aggregate aggregate)
				|| aggregate.outputs.length == 0) {
			return null;
		}
		final java.util.BitSet required = new java.util.BitSet();
		for (final int group : aggregate.groupCols) {
			required.set(group);
		}
		for (final AggregateOutput output : aggregate.outputs) {
			if (output.hookDistinct || output.kind != AGG_COUNT_STAR && output.kind != AGG_COUNT) {
				return null;
			}
			if (output.kind == AGG_COUNT) {
				required.set(output.col);
			}
		}
		for (int i = pipeline.size() - 1; i > 0; i--) {
			final Node node = pipeline.get(i);
			if (node instanceof final FilterCompareId compare) {
				demand(required, compare.left);
				demand(required, compare.right);
			} else if (node instanceof final FilterEntryCompatible compatible) {
				demand(required, compatible.value);
			} else if (node instanceof final FilterInConstants membership) {
				demand(required, membership.value);
			} else if (node instanceof final FilterRangeUnsigned range) {
				demand(required, range.value);
			} else if (node instanceof final BindAlias bind) {
				// Clearing before demanding the source keeps a self-alias such as BindAlias(v4->4)
				// demanding column 4.
				required.clear(bind.dstCol);
				demand(required, bind.source);
			} else {
				return null;
			}
		}
		final int[] all = new int[plan.outCols.length];
		int size = 0;
		for (int i = 0; i < plan.outCols.length; i++) {
			if (required.get(plan.outCols[i])) {
				all[size++] = i;
			}
		}
		return Arrays.copyOf(all, size);
	}

	private static void demand(final java.util.BitSet required, final Operand operand) {
		if (operand.kind == Operand.COL) {
			required.set(operand.index);
		}
	}

	/**
	 * Throws unless every PlanFactors is the first node of the top-level pipeline. Nested
	 * pipelines are entered with first set to false, so a PlanFactors anywhere inside Exists,
	 * HashBuild, Union, LeftGroup or LexicalFrameLeftJoin is rejected.
	 */
	private static void validateFactorPlacement(final List<Node> pipeline, final boolean first) {
		for (int i = 0; i < pipeline.size(); i++) {
			final Node node = pipeline.get(i);
			if (node instanceof PlanFactors && (!first || i != 0)) {
				throw new IllegalArgumentException("unsupported nested grouped producer");
			} else if (node instanceof final Exists exists) {
				validateFactorPlacement(exists.pipeline, false);
			} else if (node instanceof final HashBuild build) {
				validateFactorPlacement(build.pipeline, false);
			} else if (node instanceof final Union union) {
				for (final List<Node> branch : union.branches) {
					validateFactorPlacement(branch, false);
				}
			} else if (node instanceof final LeftGroup group) {
				validateFactorPlacement(group.arm, false);
			} else if (node instanceof final LexicalFrameLeftJoin join) {
				validateFactorPlacement(join.left, false);
				validateFactorPlacement(join.right, false);
			}
		}
	}

	/**
	 * An existing leading PlanFactors must supply every position the continuation demands,
	 * otherwise construction fails. Without one, a leading PlanRows with an analysable
	 * continuation of at least one more node becomes a PlanFactors carrying exactly the demanded
	 * positions. Example: demand [2] turns PR(p1->5,6,7) into PF[2,]PR(p1->5,6,7). A one-node
	 * pipeline, an unanalysable continuation or the property set to false leave the pipeline
	 * unchanged.
	 */
	private static List<Node> factorizePlanCounts(final List<Node> pipeline,
			final Terminal terminal) {
		final int[] scalarDemand = factorScalarOutputs(pipeline, terminal);
		if (!pipeline.isEmpty() && pipeline.get(0) instanceof final PlanFactors factors) {
			if (scalarDemand == null) {
				throw new IllegalArgumentException("unsupported factor continuation");
			}
			final java.util.BitSet supplied = new java.util.BitSet();
			for (final int output : factors.scalarOutputs) {
				supplied.set(output);
			}
			for (final int output : scalarDemand) {
				if (!supplied.get(output)) {
					throw new IllegalArgumentException("factor continuation reads a deferred scalar");
				}
			}
			return pipeline;
		}
		for (final Node node : pipeline) {
			if (node instanceof PlanFactors) {
				throw new IllegalArgumentException("grouped producer must be the first instruction");
			}
		}
		if (scalarDemand == null || pipeline.size() == 1
				|| "false".equals(System.getProperty(FACTOR_PLAN_PROPERTY))) {
			return pipeline;
		}
		// A non-null scalarDemand has already proved that the first node is a PlanRows, so the
		// cast holds.
		final PlanRows plan = (PlanRows) pipeline.get(0);
		final List<Node> rewritten = new ArrayList<>(pipeline);
		rewritten.set(0,
				new PlanFactors(plan.plan, plan.outCols, plan.inputs, scalarDemand));
		return List.copyOf(rewritten);
	}

	/**
	 * Enumerates the terms of scan resource scan into col. It reads no columns and sizes only the
	 * scan table.
	 */
	static final class EnumerateTerms extends Node {
		final int scan;
		final int col;

		EnumerateTerms(final int scan, final int col) {
			this.scan = scan;
			this.col = col;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("ET(s").append(scan).append("->").append(col).append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(col);
		}

		@Override
		void requirements(final Requirements r) {
			r.scan(scan);
		}
	}

	/**
	 * Enumerates the values of domain into col. sipDriven and sortedKeys are part of the key,
	 * consumer is not. A sorted-key domain enumeration is one of the two roots the distinct-count
	 * rewrite accepts.
	 */
	static final class EnumerateDomain extends Node {
		final int domain;
		final int col;
		final boolean sipDriven;
		final String consumer;
		final boolean sortedKeys;

		EnumerateDomain(final int domain, final int col) {
			this(domain, col, false, null, false);
		}

		EnumerateDomain(final int domain, final int col, final boolean sipDriven,
				final String consumer) {
			this(domain, col, sipDriven, consumer, false);
		}

		EnumerateDomain(final int domain, final int col, final boolean sipDriven,
				final String consumer, final boolean sortedKeys) {
			this.domain = domain;
			this.col = col;
			this.sipDriven = sipDriven;
			this.consumer = consumer;
			this.sortedKeys = sortedKeys;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("ED(d").append(domain).append(",k").append(col);
			if (sipDriven) {
				sb.append(",sip");
			}
			if (sortedKeys) {
				sb.append(",sk");
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(col);
		}

		@Override
		void requirements(final Requirements r) {
			r.domain(domain);
		}
	}

	/**
	 * Enumerates node-domain intersection view view into col. It is the only node type here that
	 * reports ROOT grain.
	 */
	static final class EnumerateNodeDomainIntersection extends Node {
		Grain grain() {
			return Grain.ROOT;
		}

		final int view;
		final int col;

		EnumerateNodeDomainIntersection(final int view, final int col) {
			this.view = view;
			this.col = col;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("ENDI(n").append(view).append(",k").append(col).append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(col);
		}

		@Override
		void requirements(final Requirements r) {
			r.nodeDomainIntersection(view);
		}
	}

	/**
	 * Uses no resources and writes no columns, keyed as EE;. Resumability treats it as a
	 * single-activation node.
	 */
	static final class EnumerateEntry extends Node {
		@Override
		void key(final StringBuilder sb) {
			sb.append("EE;");
		}

		@Override
		void requirements(final Requirements r) {
		}
	}

	/**
	 * Takes keys from domain and probes adjacency probeAdjacency for each, writing key, value and,
	 * optionally, context. As the root of a single-group aggregate it allows streaming groups and
	 * adds its domain to uniqueDomainsRequired.
	 */
	static final class SipDomainProbe extends Node {
		final int domain;
		final int probeAdjacency;
		final int keyCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		SipDomainProbe(final int domain, final int probeAdjacency, final int keyCol,
				final int valueCol, final int ctxCol, final Operand ctxMatch,
				final boolean ctxExcludeDefault) {
			this.domain = domain;
			this.probeAdjacency = probeAdjacency;
			this.keyCol = keyCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("SDP(d").append(domain).append("->a").append(probeAdjacency)
					.append(",k").append(keyCol).append("->").append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(keyCol);
			set.set(valueCol);
			if (ctxCol >= 0) {
				set.set(ctxCol);
			}
		}

		@Override
		void requirements(final Requirements r) {
			r.domain(domain);
			r.adjacency(probeAdjacency);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * Like SipDomainProbe, but draws its keys from adjacency domainAdjacency. Both adjacency
	 * indices size the adjacency table.
	 */
	static final class SipKeyProbe extends Node {
		final int domainAdjacency;
		final int probeAdjacency;
		final int keyCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		SipKeyProbe(final int domainAdjacency, final int probeAdjacency, final int keyCol,
				final int valueCol, final int ctxCol, final Operand ctxMatch,
				final boolean ctxExcludeDefault) {
			this.domainAdjacency = domainAdjacency;
			this.probeAdjacency = probeAdjacency;
			this.keyCol = keyCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("SKP(a").append(domainAdjacency).append("->a").append(probeAdjacency)
					.append(",k").append(keyCol).append("->").append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(keyCol);
			set.set(valueCol);
			if (ctxCol >= 0) {
				set.set(ctxCol);
			}
		}

		@Override
		void requirements(final Requirements r) {
			r.adjacency(domainAdjacency);
			r.adjacency(probeAdjacency);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * Takes keys from domain and looks them up in a wildcard view; demand decides which of
	 * predicate, value and context are written. The key includes demand.ordinal(), so reordering
	 * that enum changes shape keys.
	 */
	static final class SipDomainWildcard extends Node {
		final int domain;
		final int wildcardView;
		final boolean bySubject;
		final LmdbWildcardPhysicalDemand.Demand demand;
		final int keyCol;
		final int predicateCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		SipDomainWildcard(final int domain, final int wildcardView, final boolean bySubject,
				final LmdbWildcardPhysicalDemand.Demand demand, final int keyCol,
				final int predicateCol, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this.domain = domain;
			this.wildcardView = wildcardView;
			this.bySubject = bySubject;
			this.demand = demand;
			this.keyCol = keyCol;
			this.predicateCol = predicateCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("SDW(d").append(domain).append("->w").append(wildcardView)
					.append(bySubject ? ",S,d" : ",O,d").append(demand.ordinal())
					.append(",k").append(keyCol).append("->p").append(predicateCol)
					.append(",x").append(valueCol);
			appendWildcardContextKey(sb, ctxCol, ctxMatch, ctxExcludeDefault);
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			produceWildcardSip(set, demand, keyCol, predicateCol, valueCol, ctxCol);
		}

		@Override
		void requirements(final Requirements r) {
			r.domain(domain);
			r.wildcardView(wildcardView);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * Wildcard counterpart of SipKeyProbe: keys come from adjacency domainAdjacency and are looked
	 * up in wildcardView, with demand choosing the written columns.
	 */
	static final class SipKeyWildcard extends Node {
		final int domainAdjacency;
		final int wildcardView;
		final boolean bySubject;
		final LmdbWildcardPhysicalDemand.Demand demand;
		final int keyCol;
		final int predicateCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		SipKeyWildcard(final int domainAdjacency, final int wildcardView, final boolean bySubject,
				final LmdbWildcardPhysicalDemand.Demand demand, final int keyCol,
				final int predicateCol, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this.domainAdjacency = domainAdjacency;
			this.wildcardView = wildcardView;
			this.bySubject = bySubject;
			this.demand = demand;
			this.keyCol = keyCol;
			this.predicateCol = predicateCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("SKW(a").append(domainAdjacency).append("->w").append(wildcardView)
					.append(bySubject ? ",S,d" : ",O,d").append(demand.ordinal()).append(",k")
					.append(keyCol).append("->p").append(predicateCol).append(",x").append(valueCol);
			appendWildcardContextKey(sb, ctxCol, ctxMatch, ctxExcludeDefault);
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			produceWildcardSip(set, demand, keyCol, predicateCol, valueCol, ctxCol);
		}

		@Override
		void requirements(final Requirements r) {
			r.adjacency(domainAdjacency);
			r.wildcardView(wildcardView);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * The same context suffix that other nodes write inline. Example: ctxCol 3, no match and
	 * ctxExcludeDefault set give ,g3,_,n. Nothing is appended when no context setting is active.
	 */
	private static void appendWildcardContextKey(final StringBuilder sb,
			final int ctxCol, final Operand ctxMatch, final boolean ctxExcludeDefault) {
		if (ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault) {
			sb.append(",g").append(ctxCol).append(',')
					.append(ctxMatch == null ? "_" : ctxMatch.token())
					.append(ctxExcludeDefault ? ",n" : "");
		}
	}

	/**
	 * The key column is always written and the predicate column unless demand is NODE_ANY. Value
	 * and, when set, context are written only for PAYLOAD; under any other demand valueCol is
	 * neither written nor checked.
	 */
	private static void produceWildcardSip(final java.util.BitSet set,
			final LmdbWildcardPhysicalDemand.Demand demand, final int keyCol,
			final int predicateCol, final int valueCol, final int ctxCol) {
		set.set(keyCol);
		if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
			set.set(predicateCol);
		}
		if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
			set.set(valueCol);
			if (ctxCol >= 0) {
				set.set(ctxCol);
			}
		}
	}

	/**
	 * Looks up key in adjacency and writes each value into valueCol, plus context when requested.
	 * The key operand is only read, never written.
	 */
	static final class Probe extends Node {
		final int adjacency;
		final Operand key;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		Probe(final int adjacency, final Operand key, final int valueCol) {
			this(adjacency, key, valueCol, -1, null, false);
		}

		Probe(final int adjacency, final Operand key, final int valueCol,
				final int ctxCol, final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this.adjacency = adjacency;
			this.key = key;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("P(a").append(adjacency).append(',').append(key.token()).append("->")
					.append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(valueCol);
			if (ctxCol >= 0) {
				set.set(ctxCol);
			}
		}

		@Override
		void requirements(final Requirements r) {
			r.adjacency(adjacency);
			r.operand(key);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * Enumerates the predicates of key in a node-predicate view, or in a wildcard view when
	 * wildcard is set. It writes predicateCol and, for PAYLOAD demand, valueCol and ctxCol. The
	 * shorter constructors build PAYLOAD forms with bySubject true and no target.
	 */
	static final class EnumeratePredicates extends Node {
		final int view;
		final boolean wildcard;
		final boolean bySubject;
		final LmdbWildcardPhysicalDemand.Demand demand;
		final Operand key;
		final Operand target;
		final int predicateCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		EnumeratePredicates(final int view, final Operand key, final int predicateCol,
				final int valueCol) {
			this(view, false, true, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, key, null, predicateCol,
					valueCol, -1, null, false);
		}

		EnumeratePredicates(final int view, final Operand key, final int predicateCol,
				final int valueCol, final int ctxCol, final Operand ctxMatch,
				final boolean ctxExcludeDefault) {
			this(view, false, true, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, key, null, predicateCol,
					valueCol, ctxCol, ctxMatch, ctxExcludeDefault);
		}

		EnumeratePredicates(final int view, final boolean wildcard, final Operand key,
				final int predicateCol, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this(view, wildcard, true, LmdbWildcardPhysicalDemand.Demand.PAYLOAD, key, null, predicateCol,
					valueCol, ctxCol, ctxMatch, ctxExcludeDefault);
		}

		EnumeratePredicates(final int view, final boolean wildcard, final boolean bySubject,
				final LmdbWildcardPhysicalDemand.Demand demand, final Operand key, final Operand target,
				final int predicateCol, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault) {
			// predicateCol must be set, and PAYLOAD demand without a target needs a value column;
			// with a target the value column may be -1. Example: predicateCol 2, valueCol -1, no
			// target and PAYLOAD throw.
			if (predicateCol < 0 || valueCol < 0 && target == null
					&& demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				throw new IllegalArgumentException(
						"predicate enumeration must write both the predicate and the value");
			}
			if (valueCol >= 0 && predicateCol == valueCol) {
				throw new IllegalArgumentException("predicate and value cannot share a column");
			}
			// A non-wildcard enumeration supports only PAYLOAD demand without a target; a narrower
			// demand or a target throws.
			if (!wildcard && (demand != LmdbWildcardPhysicalDemand.Demand.PAYLOAD || target != null)) {
				throw new IllegalArgumentException("node-predicate enumeration only supports payload demand");
			}
			this.view = view;
			this.wildcard = wildcard;
			this.bySubject = bySubject;
			this.demand = Objects.requireNonNull(demand, "demand");
			this.key = key;
			this.target = target;
			this.predicateCol = predicateCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append(wildcard ? "EP(w" : "EP(n").append(view)
					.append(bySubject ? ",S," : ",O,").append('d').append(demand.ordinal())
					.append(',').append(key.token())
					.append(target == null ? "" : ",t" + target.token()).append("->p")
					.append(predicateCol).append(",x").append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			sb.append(");");
		}

		/**
		 * Under NODE_ANY this node writes no columns at all. PREDICATE_ANY writes only the
		 * predicate, and PAYLOAD adds value and context when their columns are set.
		 */
		@Override
		void produced(final java.util.BitSet set) {
			if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				set.set(predicateCol);
			}
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD && valueCol >= 0) {
				set.set(valueCol);
			}
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD && ctxCol >= 0) {
				set.set(ctxCol);
			}
		}

		@Override
		void requirements(final Requirements r) {
			if (wildcard) {
				r.wildcardView(view);
			} else {
				r.nodePredicateView(view);
			}
			r.operand(key);
			if (target != null) {
				r.operand(target);
			}
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}

		/**
		 * Returns this when the demand is unchanged. Otherwise it returns a copy under the new
		 * demand, which re-runs the constructor checks, so narrowing a non-wildcard enumeration
		 * throws.
		 */
		EnumeratePredicates withDemand(
				final LmdbWildcardPhysicalDemand.Demand newDemand) {
			if (demand == newDemand) {
				return this;
			}
			return new EnumeratePredicates(view, wildcard, bySubject, newDemand, key, target,
					predicateCol, valueCol, ctxCol, ctxMatch, ctxExcludeDefault);
		}
	}

	/**
	 * Enumerates a whole wildcard view. PREDICATE_ANY skips writing the key, NODE_ANY skips the
	 * predicate, and only PAYLOAD writes value and context. Unlike EnumeratePredicates, the
	 * constructor checks nothing but a non-null demand.
	 */
	static final class EnumerateWildcard extends Node {
		final int view;
		final boolean bySubject;
		final LmdbWildcardPhysicalDemand.Demand demand;
		final int keyCol;
		final int predicateCol;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		EnumerateWildcard(final int view, final boolean bySubject,
				final LmdbWildcardPhysicalDemand.Demand demand, final int keyCol,
				final int predicateCol, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this.view = view;
			this.bySubject = bySubject;
			this.demand = Objects.requireNonNull(demand, "demand");
			this.keyCol = keyCol;
			this.predicateCol = predicateCol;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("EW(w").append(view).append(bySubject ? ",S,d" : ",O,d")
					.append(demand.ordinal()).append(",k").append(keyCol).append(",p")
					.append(predicateCol).append(",x").append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			if (demand != LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
				set.set(keyCol);
			}
			if (demand != LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
				set.set(predicateCol);
			}
			if (demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD) {
				set.set(valueCol);
				if (ctxCol >= 0) {
					set.set(ctxCol);
				}
			}
		}

		@Override
		void requirements(final Requirements r) {
			r.wildcardView(view);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}

		EnumerateWildcard withDemand(
				final LmdbWildcardPhysicalDemand.Demand newDemand) {
			if (demand == newDemand) {
				return this;
			}
			return new EnumerateWildcard(view, bySubject, newDemand, keyCol, predicateCol,
					valueCol, ctxCol, ctxMatch, ctxExcludeDefault);
		}
	}

	/**
	 * Looks up key under the runtime predicate operand in dynamic view view, writing the value
	 * and, when requested, context. The shorter constructors fix bySubject to true; key and
	 * predicate are both read operands.
	 */
	static final class ProbeVariable extends Node {
		final int view;
		final boolean bySubject;
		final Operand key;
		final Operand predicate;
		final int valueCol;

		final int ctxCol;
		final Operand ctxMatch;
		final boolean ctxExcludeDefault;

		ProbeVariable(final int view, final Operand key, final Operand predicate,
				final int valueCol) {
			this(view, true, key, predicate, valueCol, -1, null, false);
		}

		ProbeVariable(final int view, final Operand key, final Operand predicate,
				final int valueCol, final int ctxCol, final Operand ctxMatch,
				final boolean ctxExcludeDefault) {
			this(view, true, key, predicate, valueCol, ctxCol, ctxMatch, ctxExcludeDefault);
		}

		ProbeVariable(final int view, final boolean bySubject, final Operand key,
				final Operand predicate, final int valueCol, final int ctxCol,
				final Operand ctxMatch, final boolean ctxExcludeDefault) {
			this.view = view;
			this.bySubject = bySubject;
			this.key = key;
			this.predicate = predicate;
			this.valueCol = valueCol;
			this.ctxCol = ctxCol;
			this.ctxMatch = ctxMatch;
			this.ctxExcludeDefault = ctxExcludeDefault;
		}

		boolean ctxActive() {
			return ctxCol >= 0 || ctxMatch != null || ctxExcludeDefault;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("PV(d").append(view).append(bySubject ? ",S," : ",O,")
					.append(key.token()).append(',').append(predicate.token()).append("->")
					.append(valueCol);
			if (ctxActive()) {
				sb.append(",g").append(ctxCol).append(',')
						.append(ctxMatch == null ? "_" : ctxMatch.token())
						.append(ctxExcludeDefault ? ",n" : "");
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(valueCol);
			if (ctxCol >= 0) {
				set.set(ctxCol);
			}
		}

		@Override
		void requirements(final Requirements r) {
			r.dynamicView(view);
			r.operand(key);
			r.operand(predicate);
			if (ctxMatch != null) {
				r.operand(ctxMatch);
			}
		}
	}

	/**
	 * Tests whether key reaches target, in an adjacency or, when dynamic, in a dynamic view under
	 * predicate; it writes no columns. multiplicity keys as ,m versus ,s, and seek adds ,k. In the
	 * dynamic form the adjacency field holds the view index and sizes dynamicViews instead of
	 * adjacencies.
	 */
	static final class ProbeClose extends Node {
		final int adjacency;
		final boolean dynamic;
		final boolean bySubject;
		final Operand predicate;
		final Operand key;
		final Operand target;
		final boolean multiplicity;
		final boolean seek;

		ProbeClose(final int adjacency, final Operand key, final Operand target,
				final boolean multiplicity) {
			this(adjacency, key, target, multiplicity, false);
		}

		ProbeClose(final int adjacency, final Operand key, final Operand target,
				final boolean multiplicity, final boolean seek) {
			this(adjacency, false, true, null, key, target, multiplicity, seek);
		}

		ProbeClose(final int view, final boolean bySubject, final Operand predicate,
				final Operand key, final Operand target, final boolean multiplicity,
				final boolean seek) {
			this(view, true, bySubject, predicate, key, target, multiplicity, seek);
		}

		private ProbeClose(final int adjacency, final boolean dynamic, final boolean bySubject,
				final Operand predicate, final Operand key, final Operand target,
				final boolean multiplicity, final boolean seek) {
			this.adjacency = adjacency;
			this.dynamic = dynamic;
			this.bySubject = bySubject;
			this.predicate = predicate;
			this.key = key;
			this.target = target;
			this.multiplicity = multiplicity;
			this.seek = seek;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append(dynamic ? "C(d" : "C(a").append(adjacency).append(',');
			if (dynamic) {
				sb.append(bySubject ? "S," : "O,").append(predicate.token()).append(',');
			}
			sb.append(key.token()).append(',').append(target.token())
					.append(multiplicity ? ",m" : ",s").append(seek ? ",k" : "")
					.append(");");
		}

		@Override
		void requirements(final Requirements r) {
			if (dynamic) {
				r.dynamicView(adjacency);
				r.operand(predicate);
			} else {
				r.adjacency(adjacency);
			}
			r.operand(key);
			r.operand(target);
		}
	}

	/**
	 * Intersects the value runs of two or more adjacencies, each probed with its own key, into
	 * valueCol. Unlike ScanQuad or PlanRows, the arrays are stored without copying, so callers
	 * must not change them after construction.
	 */
	static final class Intersect extends Node {
		final int[] adjacencies;
		final Operand[] keys;
		final int valueCol;

		Intersect(final int[] adjacencies, final Operand[] keys, final int valueCol) {
			if (adjacencies.length != keys.length || adjacencies.length < 2) {
				throw new IllegalArgumentException(
						"intersect needs matching adjacency/key arrays of length >= 2");
			}
			this.adjacencies = adjacencies;
			this.keys = keys;
			this.valueCol = valueCol;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("I(");
			for (int i = 0; i < adjacencies.length; i++) {
				sb.append(i == 0 ? "" : ",").append('a').append(adjacencies[i]).append(':')
						.append(keys[i].token());
			}
			sb.append("->").append(valueCol).append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(valueCol);
		}

		@Override
		void requirements(final Requirements r) {
			for (int i = 0; i < adjacencies.length; i++) {
				r.adjacency(adjacencies[i]);
				r.operand(keys[i]);
			}
		}
	}

	/*
	 * ---- inline filters ---------------------------------------------------
	 */

	static final class FilterResidual extends Node {
		/**
		 * Calls engine residual residualId, with each argument copied into its paired engine slot.
		 * The arrays must have the same non-zero length and are kept without copying. The filter
		 * needs hooks and is always a reordering barrier.
		 */
		final int residualId;
		final Operand[] args;
		final int[] engineSlots;

		FilterResidual(final int residualId, final Operand[] args, final int[] engineSlots) {
			if (args.length != engineSlots.length || args.length == 0) {
				throw new IllegalArgumentException("residual args must pair with engine slots");
			}
			this.residualId = residualId;
			this.args = args;
			this.engineSlots = engineSlots;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("fr").append(residualId).append('(');
			for (int i = 0; i < args.length; i++) {
				sb.append(i == 0 ? "" : ",").append(engineSlots[i]).append('=')
						.append(args[i].token());
			}
			sb.append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.hooks = true;
			for (final Operand a : args) {
				r.operand(a);
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}
	}

	/**
	 * Compares two operands by ID, with no hooks. As a guard candidate it is rewritten onto plan
	 * outputs in factorCountGuards, and the distinct-count rewrite checks it for rejection of
	 * unbound optional columns.
	 */
	static final class FilterCompareId extends Node {
		final boolean negated; // false: =, true: !=
		final Operand left;
		final Operand right;

		FilterCompareId(final boolean negated, final Operand left, final Operand right) {
			this.negated = negated;
			this.left = left;
			this.right = right;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append(negated ? "ne(" : "eq(").append(left.token()).append(',')
					.append(right.token()).append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.operand(left);
			r.operand(right);
		}
	}

	/**
	 * Tests value against the single constant at index constant. isStatelessRowNode lists it, but
	 * isFilter does not, so findVectorTail and the LeftGroup fold treat it as a non-filter.
	 */
	static final class FilterEntryCompatible extends Node {
		final Operand value;
		final int constant;

		FilterEntryCompatible(final Operand value, final int constant) {
			this.value = value;
			this.constant = constant;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("ec(").append(value.token()).append(",c").append(constant).append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.operand(value);
			r.constantIndex(constant);
		}
	}

	static final class FilterInConstants extends Node {
		final Operand value;
		final int[] constantIndices;
		/**
		 * Optional domain; a negative value means constant-only membership.
		 */
		final int domain;
		final String consumer;

		FilterInConstants(final Operand value, final int[] constantIndices) {
			this(value, constantIndices, -1, null);
		}

		FilterInConstants(final Operand value, final int[] constantIndices, final int domain,
				final String consumer) {
			// An empty constant list is refused. With domain set, the key gains ,d<domain> and the
			// domain table is sized; consumer is never keyed.
			if (constantIndices.length == 0) {
				throw new IllegalArgumentException("IN filter needs at least one constant");
			}
			this.value = value;
			this.constantIndices = constantIndices;
			this.domain = domain;
			this.consumer = consumer;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("in(").append(value.token());
			for (final int c : constantIndices) {
				sb.append(",c").append(c);
			}
			if (domain >= 0) {
				sb.append(",d").append(domain);
			}
			sb.append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.operand(value);
			for (final int c : constantIndices) {
				r.constantIndex(c);
			}
			if (domain >= 0) {
				r.domain(domain);
			}
		}
	}

	/**
	 * Both bounds are constant indices and both size the constant table. factorCountGuards keeps
	 * them as they are and rewrites only value.
	 */
	static final class FilterRangeUnsigned extends Node {
		final Operand value;
		final int lowConstant;
		final int highConstant;

		FilterRangeUnsigned(final Operand value, final int lowConstant, final int highConstant) {
			this.value = value;
			this.lowConstant = lowConstant;
			this.highConstant = highConstant;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("rg(").append(value.token()).append(",c").append(lowConstant)
					.append(",c").append(highConstant).append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.operand(value);
			r.constantIndex(lowConstant);
			r.constantIndex(highConstant);
		}
	}

	/**
	 * Hook-evaluated comparison of value with constant constantIndex under comparison code op.
	 * constantOnLeft records the operand order, and checkBound adds ,b to the key. The
	 * distinct-count rewrite counts it as rejecting an unbound optional column only when
	 * checkBound is set.
	 */
	static final class FilterDateCompare extends Node {
		final int filterId;
		final Operand value;
		final int constantIndex;
		final int op;
		final boolean constantOnLeft;
		final boolean checkBound;

		FilterDateCompare(final int filterId, final Operand value, final int constantIndex,
				final int op, final boolean constantOnLeft, final boolean checkBound) {
			this.filterId = filterId;
			this.value = value;
			this.constantIndex = constantIndex;
			this.op = op;
			this.constantOnLeft = constantOnLeft;
			this.checkBound = checkBound;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("fd(").append(filterId).append(',').append(value.token())
					.append(",c").append(constantIndex).append(',').append(op)
					.append(constantOnLeft ? ",l" : ",r").append(checkBound ? ",b" : "")
					.append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.hooks = true;
			r.operand(value);
			r.constantIndex(constantIndex);
		}
	}

	/**
	 * Hook-evaluated comparison like FilterDateCompare, without the bound flag. The distinct-count
	 * rewrite counts any such filter on an optional column as rejecting rows where that column is
	 * unbound.
	 */
	static final class FilterFragmentCompare extends Node {
		final int filterId;
		final Operand value;
		final int constantIndex;
		final int op;
		final boolean constantOnLeft;

		FilterFragmentCompare(final int filterId, final Operand value, final int constantIndex,
				final int op, final boolean constantOnLeft) {
			this.filterId = filterId;
			this.value = value;
			this.constantIndex = constantIndex;
			this.op = op;
			this.constantOnLeft = constantOnLeft;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("ffc(").append(filterId).append(',').append(value.token())
					.append(",c").append(constantIndex).append(',').append(op)
					.append(constantOnLeft ? ",l" : ",r").append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.hooks = true;
			r.operand(value);
			r.constantIndex(constantIndex);
		}
	}

	/**
	 * Hook-evaluated filter with up to three arguments. reusable lifts the reordering barrier and
	 * makes no other difference here; pageProof, when present, adds its canonical key to the shape
	 * key.
	 */
	static final class FilterValue extends Node {
		final int filterId;
		final Operand[] args;
		final boolean reusable;
		final KernelTermKindProof pageProof;

		FilterValue(final int filterId, final Operand[] args) {
			this(filterId, args, false);
		}

		FilterValue(final int filterId, final Operand[] args, final boolean reusable) {
			this(filterId, args, reusable, null);
		}

		FilterValue(final int filterId, final Operand[] args, final boolean reusable,
				final KernelTermKindProof pageProof) {
			if (args.length > 3) {
				throw new IllegalArgumentException("value filters take at most 3 arguments");
			}
			this.filterId = filterId;
			this.args = args;
			this.reusable = reusable;
			this.pageProof = pageProof;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("fv(").append(filterId);
			for (final Operand a : args) {
				sb.append(',').append(a.token());
			}
			if (pageProof != null) {
				sb.append(",proof=").append(pageProof.canonicalKey());
			}
			sb.append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.hooks = true;
			for (final Operand a : args) {
				r.operand(a);
			}
		}

		@Override
		boolean reorderingBarrier() {
			return !reusable;
		}
	}

	/**
	 * Probes adjacency with key and writes valueCol. findVectorTail accepts it as a tail producer,
	 * but a resumable kernel does not use a LeftProbe tail as its vector tail.
	 */
	static final class LeftProbe extends Node {
		final int adjacency;
		final Operand key;
		final int valueCol;

		LeftProbe(final int adjacency, final Operand key, final int valueCol) {
			this.adjacency = adjacency;
			this.key = key;
			this.valueCol = valueCol;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("L(a").append(adjacency).append(',').append(key.token()).append("->")
					.append(valueCol).append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(valueCol);
		}

		@Override
		void requirements(final Requirements r) {
			r.adjacency(adjacency);
			r.operand(key);
		}
	}

	/**
	 * Runs a non-empty sub-pipeline as a test that negated inverts; the list is copied immutably.
	 * Requirements come from its children, but it reports no produced columns, so its bindings are
	 * not counted as writes by column validation or by the rewrite checks.
	 */
	static final class Exists extends Node {
		final boolean negated;
		final List<Node> pipeline;

		Exists(final boolean negated, final List<Node> pipeline) {
			if (pipeline.isEmpty()) {
				throw new IllegalArgumentException("exists sub-pipeline must not be empty");
			}
			this.negated = negated;
			this.pipeline = List.copyOf(pipeline);
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append(negated ? "nx{" : "ex{");
			for (final Node n : pipeline) {
				n.key(sb);
			}
			sb.append("};");
		}

		@Override
		void requirements(final Requirements r) {
			for (final Node n : pipeline) {
				n.requirements(r);
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}
	}

	/**
	 * Fills hash table tableId from a non-empty sub-pipeline, keyed on keyCols, with payloadCols
	 * stored and at most maxRows rows. maxRows is part of the key; estimatedRows defaults to 1 and
	 * is not. Columns written inside the sub-pipeline are reported as this node's own.
	 */
	static final class HashBuild extends Node {
		final int tableId;
		final int[] keyCols;
		final int[] payloadCols;
		final List<Node> pipeline;
		final int maxRows;
		final long estimatedRows;

		HashBuild(final int tableId, final int[] keyCols, final int[] payloadCols,
				final List<Node> pipeline, final int maxRows) {
			this(tableId, keyCols, payloadCols, pipeline, maxRows, 1L);
		}

		HashBuild(final int tableId, final int[] keyCols, final int[] payloadCols,
				final List<Node> pipeline, final int maxRows, final long estimatedRows) {
			if (pipeline.isEmpty()) {
				throw new IllegalArgumentException("hash build sub-pipeline must not be empty");
			}
			if (keyCols.length == 0) {
				throw new IllegalArgumentException("hash build needs at least one key column");
			}
			this.tableId = tableId;
			this.keyCols = keyCols;
			this.payloadCols = payloadCols;
			this.pipeline = List.copyOf(pipeline);
			this.maxRows = maxRows;
			this.estimatedRows = estimatedRows;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("hb").append(tableId).append('(');
			for (int i = 0; i < keyCols.length; i++) {
				sb.append(i == 0 ? "" : ",").append(keyCols[i]);
			}
			sb.append('|');
			for (int i = 0; i < payloadCols.length; i++) {
				sb.append(i == 0 ? "" : ",").append(payloadCols[i]);
			}
			sb.append("|m").append(maxRows).append("){");
			for (final Node n : pipeline) {
				n.key(sb);
			}
			sb.append("};");
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final Node n : pipeline) {
				n.produced(set);
			}
		}

		@Override
		void requirements(final Requirements r) {
			for (final Node n : pipeline) {
				n.requirements(r);
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}
	}

	/**
	 * Looks up table tableId with the key operands and writes dstCols. Table widths come from
	 * hashScratchLayouts, not from Requirements, which sees only the key operands.
	 */
	static final class HashProbe extends Node {
		final int tableId;
		final Operand[] keys;
		final int[] dstCols;

		HashProbe(final int tableId, final Operand[] keys, final int[] dstCols) {
			if (keys.length == 0) {
				throw new IllegalArgumentException("hash probe needs at least one key operand");
			}
			this.tableId = tableId;
			this.keys = keys;
			this.dstCols = dstCols;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("hp").append(tableId).append('(');
			for (int i = 0; i < keys.length; i++) {
				sb.append(i == 0 ? "" : ",").append(keys[i].token());
			}
			sb.append("->");
			for (int i = 0; i < dstCols.length; i++) {
				sb.append(i == 0 ? "" : ",").append(dstCols[i]);
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final int col : dstCols) {
				set.set(col);
			}
		}

		@Override
		void requirements(final Requirements r) {
			for (final Operand key : keys) {
				r.operand(key);
			}
		}
	}

	/**
	 * Runs two or more non-empty branches, each copied immutably. produced and requirements are
	 * unions over all branches.
	 */
	static final class Union extends Node {
		final List<List<Node>> branches;

		Union(final List<List<Node>> branches) {
			if (branches.size() < 2) {
				throw new IllegalArgumentException("union needs at least two branches");
			}
			final List<List<Node>> copy = new ArrayList<>(branches.size());
			for (final List<Node> branch : branches) {
				if (branch.isEmpty()) {
					throw new IllegalArgumentException("union branches must not be empty");
				}
				copy.add(List.copyOf(branch));
			}
			this.branches = List.copyOf(copy);
		}

		/**
		 * Columns produced by any branch, in ascending order.
		 */
		int[] resetColumns() {
			// Example: branches writing {3,1} and {1,4} give [1,3,4].
			final java.util.BitSet set = new java.util.BitSet();
			for (final List<Node> branch : branches) {
				for (final Node n : branch) {
					n.produced(set);
				}
			}
			final int[] cols = new int[set.cardinality()];
			int i = 0;
			for (int c = set.nextSetBit(0); c >= 0; c = set.nextSetBit(c + 1)) {
				cols[i++] = c;
			}
			return cols;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("u{");
			for (final List<Node> branch : branches) {
				sb.append('[');
				for (final Node n : branch) {
					n.key(sb);
				}
				sb.append(']');
			}
			sb.append("};");
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final List<Node> branch : branches) {
				for (final Node n : branch) {
					n.produced(set);
				}
			}
		}

		@Override
		void requirements(final Requirements r) {
			for (final List<Node> branch : branches) {
				for (final Node n : branch) {
					n.requirements(r);
				}
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}
	}

	/**
	 * Wraps a non-empty arm with an optional fixed frame. With explicit resetColumns the frame is
	 * keyed as lg-frame and restoreColumns defaults to empty. Without them, resetColumns is
	 * derived from what the arm writes and restoreColumns is empty.
	 */
	static final class LeftGroup extends Node {
		final List<Node> arm;
		private final int[] resetColumns;
		private final int[] restoreColumns;

		LeftGroup(final List<Node> arm) {
			this(arm, null, null);
		}

		LeftGroup(final List<Node> arm, final int[] resetColumns,
				final int[] restoreColumns) {
			if (arm.isEmpty()) {
				throw new IllegalArgumentException("left group arm must not be empty");
			}
			this.arm = List.copyOf(arm);
			this.resetColumns = resetColumns == null ? null : resetColumns.clone();
			// restoreColumns is kept only alongside explicit resetColumns; explicit reset columns
			// without restore columns give an empty array.
			this.restoreColumns = resetColumns == null ? null
					: restoreColumns == null ? new int[0] : restoreColumns.clone();
		}

		int[] resetColumns() {
			if (resetColumns != null) {
				return resetColumns.clone();
			}
			final java.util.BitSet set = new java.util.BitSet();
			for (final Node n : arm) {
				n.produced(set);
			}
			final int[] cols = new int[set.cardinality()];
			int i = 0;
			for (int c = set.nextSetBit(0); c >= 0; c = set.nextSetBit(c + 1)) {
				cols[i++] = c;
			}
			return cols;
		}

		int[] restoreColumns() {
			return restoreColumns == null ? new int[0] : restoreColumns.clone();
		}

		/**
		 * Keeps an explicit frame across the rewrite. A derived frame is recomputed from the new
		 * arm on the next resetColumns call.
		 */
		LeftGroup withArm(final List<Node> rewritten) {
			return resetColumns == null ? new LeftGroup(rewritten)
					: new LeftGroup(rewritten, resetColumns, restoreColumns);
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("lg[");
			for (final Node node : arm) {
				node.key(sb);
			}
			sb.append("];");
			if (resetColumns != null) {
				sb.append("lg-frame[reset=");
				appendColumns(sb, resetColumns);
				sb.append(",restore=");
				appendColumns(sb, restoreColumns);
				sb.append("];");
			}
		}

		private static void appendColumns(final StringBuilder sb, final int[] columns) {
			for (int i = 0; i < columns.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(columns[i]);
			}
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final Node node : arm) {
				node.produced(set);
			}
		}

		@Override
		void requirements(final Requirements r) {
			for (final Node node : arm) {
				node.requirements(r);
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}
	}

	/**
	 * Pairs a left and a right arm with at least one problem column, all copied. resetColumns
	 * covers only columns the right arm writes, while produced reports both arms.
	 */
	static final class LexicalFrameLeftJoin extends Node {
		final List<Node> left;
		final List<Node> right;
		final int[] problemCols;

		LexicalFrameLeftJoin(final List<Node> left, final List<Node> right,
				final int[] problemCols) {
			if (left.isEmpty() || right.isEmpty() || problemCols.length == 0) {
				throw new IllegalArgumentException(
						"lexical frame left join needs two arms and a problem column");
			}
			this.left = List.copyOf(left);
			this.right = List.copyOf(right);
			this.problemCols = problemCols.clone();
		}

		int[] resetColumns() {
			final java.util.BitSet set = new java.util.BitSet();
			for (final Node n : right) {
				n.produced(set);
			}
			final int[] cols = new int[set.cardinality()];
			int i = 0;
			for (int c = set.nextSetBit(0); c >= 0; c = set.nextSetBit(c + 1)) {
				cols[i++] = c;
			}
			return cols;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("lfj[");
			for (int i = 0; i < problemCols.length; i++) {
				sb.append(i == 0 ? "" : ",").append('v').append(problemCols[i]);
			}
			sb.append("]{");
			for (final Node node : left) {
				node.key(sb);
			}
			sb.append("}{");
			for (final Node node : right) {
				node.key(sb);
			}
			sb.append("};");
		}

		@Override
		void produced(final java.util.BitSet set) {
			for (final Node node : left) {
				node.produced(set);
			}
			for (final Node node : right) {
				node.produced(set);
			}
		}

		@Override
		void requirements(final Requirements r) {
			for (final Node node : left) {
				node.requirements(r);
			}
			for (final Node node : right) {
				node.requirements(r);
			}
		}

		@Override
		boolean reorderingBarrier() {
			return true;
		}
	}

	/**
	 * Binds dst to an existing term ID (a BIND alias).
	 */
	static final class BindAlias extends Node {
		/**
		 * source is read and dstCol is written. BindAlias chains are followed by aliasSource and
		 * by the factor-guard alias table, and backward demand analysis swaps dstCol for source.
		 */
		final Operand source;
		final int dstCol;

		BindAlias(final Operand source, final int dstCol) {
			this.source = source;
			this.dstCol = dstCol;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("ba(").append(source.token()).append("->").append(dstCol).append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(dstCol);
		}

		@Override
		void requirements(final Requirements r) {
			r.operand(source);
		}
	}

	/**
	 * Calls engine bind hook bindId with up to 60 arguments and writes the result into dstCol.
	 * effectful defaults to true and makes the node a reordering barrier.
	 */
	static final class BindHook extends Node {
		final int bindId;
		final Operand[] args;
		final int dstCol;
		final boolean effectful;

		BindHook(final int bindId, final Operand[] args, final int dstCol) {
			this(bindId, args, dstCol, true);
		}

		BindHook(final int bindId, final Operand[] args, final int dstCol,
				final boolean effectful) {
			if (args.length > 60) {
				throw new IllegalArgumentException("bind arguments exceed the native slot limit");
			}
			this.bindId = bindId;
			this.args = args;
			this.dstCol = dstCol;
			this.effectful = effectful;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("bh(").append(bindId);
			for (final Operand a : args) {
				sb.append(',').append(a.token());
			}
			sb.append("->").append(dstCol).append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(dstCol);
		}

		@Override
		boolean reorderingBarrier() {
			return effectful;
		}

		@Override
		void requirements(final Requirements r) {
			r.hooks = true;
			for (final Operand a : args) {
				r.operand(a);
			}
		}
	}

	/**
	 * Expands paths over adjacency from source into dstCol, with minHops 0 or 1. contexts are
	 * copied, counted as operands, and keyed as cx[...] only when present.
	 */
	static final class PathExpand extends Node {
		final int adjacency;
		final Operand source;
		final int dstCol;
		final int minHops;
		final Operand[] contexts;

		PathExpand(final int adjacency, final Operand source, final int dstCol, final int minHops) {
			this(adjacency, source, dstCol, minHops, new Operand[0]);
		}

		PathExpand(final int adjacency, final Operand source, final int dstCol,
				final int minHops, final Operand[] contexts) {
			if (minHops != 0 && minHops != 1) {
				throw new IllegalArgumentException("minHops must be 0 (*) or 1 (+): " + minHops);
			}
			this.adjacency = adjacency;
			this.source = source;
			this.dstCol = dstCol;
			this.minHops = minHops;
			this.contexts = contexts.clone();
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("px(a").append(adjacency).append(',').append(source.token()).append("->")
					.append(dstCol).append(",h").append(minHops);
			if (contexts.length > 0) {
				sb.append(",cx[");
				for (final Operand c : contexts) {
					sb.append(c.token()).append(',');
				}
				sb.append(']');
			}
			sb.append(");");
		}

		@Override
		void produced(final java.util.BitSet set) {
			set.set(dstCol);
		}

		@Override
		void requirements(final Requirements r) {
			r.adjacency(adjacency);
			r.operand(source);
			for (final Operand c : contexts) {
				r.operand(c);
			}
		}
	}

	/*
	 * ---- terminal and modifiers -------------------------------------------
	 */

	static final class OutputMods {
		/**
		 * Sort keys (output-column indices); null = no sort.
		 */
		final int[] orderKeys;

		/**
		 * Per-key direction: true = descending.
		 */
		final boolean[] descending;

		/**
		 * valueOrder keys as val rather than id and, when order keys exist, makes the terminal
		 * require hooks. orderKeys index the terminal's output row and are checked against its
		 * stride in Kernel.validateColumns.
		 */
		final boolean valueOrder;

		/**
		 * Row window; negative limit = unbounded.
		 */
		final long limit;
		final long offset;

		/**
		 * When both arrays are given, the descending flags must match the order keys; a null
		 * descending array keys every sort key as ascending. offset must be non-negative, while
		 * any negative limit means unbounded.
		 */
		OutputMods(final int[] orderKeys, final boolean[] descending, final boolean valueOrder,
				final long limit, final long offset) {
			if (orderKeys != null && descending != null && orderKeys.length != descending.length) {
				throw new IllegalArgumentException("descending flags must match order keys");
			}
			if (offset < 0) {
				throw new IllegalArgumentException("offset must be non-negative");
			}
			this.orderKeys = orderKeys;
			this.descending = descending;
			this.valueOrder = valueOrder;
			this.limit = limit;
			this.offset = offset;
		}

		static OutputMods none() {
			return new OutputMods(null, null, false, -1, 0);
		}

		/**
		 * Example: orderKeys [1,0], descending [true,false], id order, limit 10 and offset 0 give
		 * ord(1d,0a,id);lim(10,0);. none() appends nothing, and lim appears whenever limit is
		 * non-negative or offset is positive.
		 */
		void key(final StringBuilder sb) {
			if (orderKeys != null) {
				sb.append("ord(");
				for (int i = 0; i < orderKeys.length; i++) {
					sb.append(i == 0 ? "" : ",").append(orderKeys[i])
							.append(descending != null && descending[i] ? "d" : "a");
				}
				sb.append(valueOrder ? ",val" : ",id").append(");");
			}
			if (limit >= 0 || offset > 0) {
				sb.append("lim(").append(limit).append(',').append(offset).append(");");
			}
		}
	}

	/**
	 * Consumer at the end of the pipeline. stride is the width of each output row, and mods
	 * carries the ordering and row window.
	 */
	static abstract class Terminal {
		final OutputMods mods;

		Terminal(final OutputMods mods) {
			this.mods = mods;
		}

		abstract int stride();

		abstract void key(StringBuilder sb);

		abstract void requirements(Requirements r);
	}

	/**
	 * Emits the listed columns for each row, optionally with DISTINCT. alignedCount is a prefix
	 * length of cols and is allowed only for DISTINCT; a zero-column DISTINCT emit is rejected.
	 */
	static final class Emit extends Terminal {
		final int[] cols;
		final boolean distinct;
		final int alignedCount;

		Emit(final int[] cols, final boolean distinct, final OutputMods mods) {
			this(cols, distinct, 0, mods);
		}

		Emit(final int[] cols, final boolean distinct, final int alignedCount,
				final OutputMods mods) {
			super(mods);
			if (cols.length == 0 && distinct) {
				throw new IllegalArgumentException("zero-column emit cannot own DISTINCT state");
			}
			// Example: with three columns, a DISTINCT emit allows alignedCount 0 to 3, and a plain
			// emit only 0.
			if (alignedCount < 0 || alignedCount > cols.length || alignedCount > 0 && !distinct) {
				throw new IllegalArgumentException(
						"aligned prefix must lie within a DISTINCT emit's columns");
			}
			this.cols = cols;
			this.distinct = distinct;
			this.alignedCount = alignedCount;
		}

		Emit distinct() {
			return new Emit(cols, true, alignedCount, mods);
		}

		Emit withMods(final OutputMods mods) {
			return new Emit(cols, distinct, alignedCount, mods);
		}

		@Override
		int stride() {
			return cols.length;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("emit(");
			for (int i = 0; i < cols.length; i++) {
				sb.append(i == 0 ? "" : ",").append(cols[i]);
			}
			sb.append(distinct ? ",distinct" : "");
			if (alignedCount > 0) {
				sb.append(",al").append(alignedCount);
			}
			sb.append(");");
			mods.key(sb);
		}

		/**
		 * DISTINCT needs hooks and semantic keys; value ordering needs hooks.
		 */
		@Override
		void requirements(final Requirements r) {
			if (distinct) {
				r.hooks = true;
				r.semanticKeys = true;
			}
			if (mods.orderKeys != null && mods.valueOrder) {
				r.hooks = true;
			}
		}
	}

	/**
	 * One aggregate output. kind is an AGG_ code and col is the argument column (-1 for COUNT(*)
	 * and row state). orderedDomain is -1 or a domain for ordered COUNT DISTINCT, hookDistinct
	 * marks DISTINCT evaluated through hooks, and rowCols is used only by row state. Instances
	 * come only from the static factories.
	 */
	static final class AggregateOutput {
		final int kind;
		final int col;
		final int orderedDomain;
		final boolean hookDistinct;
		final int[] rowCols;

		private AggregateOutput(final int kind, final int col) {
			this(kind, col, -1);
		}

		private AggregateOutput(final int kind, final int col, final int orderedDomain) {
			this(kind, col, orderedDomain, false);
		}

		private AggregateOutput(final int kind, final int col, final int orderedDomain,
				final boolean hookDistinct) {
			this(kind, col, orderedDomain, hookDistinct, new int[0]);
		}

		private AggregateOutput(final int kind, final int col, final int orderedDomain,
				final boolean hookDistinct, final int[] rowCols) {
			this.rowCols = rowCols.clone();
			this.kind = kind;
			this.col = col;
			this.orderedDomain = orderedDomain;
			this.hookDistinct = hookDistinct;
		}

		static AggregateOutput rowState(final int[] rowCols) {
			return new AggregateOutput(AGG_ROW_STATE, -1, -1, false, rowCols);
		}

		static AggregateOutput countStar() {
			return new AggregateOutput(AGG_COUNT_STAR, -1);
		}

		static AggregateOutput count(final int col) {
			return new AggregateOutput(AGG_COUNT, col);
		}

		static AggregateOutput countDistinct(final int col) {
			return new AggregateOutput(AGG_COUNT_DISTINCT, col);
		}

		static AggregateOutput countDistinctOrdered(final int col, final int domain) {
			if (domain < 0) {
				throw new IllegalArgumentException("ordered DISTINCT domain must be non-negative");
			}
			return new AggregateOutput(AGG_COUNT_DISTINCT, col, domain);
		}

		static AggregateOutput sum(final int col) {
			return new AggregateOutput(AGG_SUM, col);
		}

		static AggregateOutput sumDistinct(final int col) {
			return new AggregateOutput(AGG_SUM_DISTINCT, col);
		}

		static AggregateOutput min(final int col) {
			return new AggregateOutput(AGG_MIN, col);
		}

		static AggregateOutput max(final int col) {
			return new AggregateOutput(AGG_MAX, col);
		}

		static AggregateOutput avg(final int col) {
			return new AggregateOutput(AGG_AVG, col);
		}

		static AggregateOutput avgDistinct(final int col) {
			return new AggregateOutput(AGG_AVG_DISTINCT, col);
		}

		static AggregateOutput minId(final int col) {
			return new AggregateOutput(AGG_MIN_ID, col);
		}

		static AggregateOutput maxId(final int col) {
			return new AggregateOutput(AGG_MAX_ID, col);
		}

		boolean isDistinctKind() {
			return kind == AGG_COUNT_DISTINCT || kind == AGG_SUM_DISTINCT || kind == AGG_AVG_DISTINCT;
		}

		/**
		 * Only DISTINCT kinds may switch to hook evaluation. The copy drops any ordered domain and
		 * row columns, and this is returned when already hook-distinct. Example:
		 * countDistinctOrdered(v2, 5).asHookDistinct() has orderedDomain -1.
		 */
		AggregateOutput asHookDistinct() {
			if (!isDistinctKind()) {
				throw new IllegalArgumentException(
						"hook-distinct is only defined for DISTINCT aggregate kinds");
			}
			return hookDistinct ? this : new AggregateOutput(kind, col, -1, true);
		}

		boolean isCountKind() {
			return kind == AGG_COUNT_STAR || kind == AGG_COUNT || kind == AGG_COUNT_DISTINCT;
		}

		/**
		 * Each output takes one column of the aggregate row, row state included, so stride and
		 * outputOffset count outputs one by one.
		 */
		int width() {
			return 1;
		}

		boolean needsNumericHooks() {
			return kind == AGG_SUM || kind == AGG_SUM_DISTINCT || kind == AGG_MIN
					|| kind == AGG_MAX || kind == AGG_AVG || kind == AGG_AVG_DISTINCT;
		}

		/**
		 * Plain COUNT DISTINCT is absent here, yet Aggregate.requirements still requires hooks for
		 * it.
		 */
		boolean needsHooks() {
			return needsNumericHooks() || kind == AGG_MIN_ID || kind == AGG_MAX_ID
					|| kind == AGG_ROW_STATE || hookDistinct;
		}
	}

	/**
	 * HAVING test on one output, with op a comparison code and threshold a long. Aggregate accepts
	 * it only on a count output that is not hook-distinct.
	 */
	static final class Having {
		final int outputIndex;
		final int op;
		final long threshold;

		Having(final int outputIndex, final int op, final long threshold) {
			this.outputIndex = outputIndex;
			this.op = op;
			this.threshold = threshold;
		}
	}

	/**
	 * Aggregates rows per groupCols, with at least one output and an optional HAVING. Ordered
	 * COUNT DISTINCT is allowed only without grouping. Each result row holds the group columns
	 * followed by one column per output.
	 */
	static final class Aggregate extends Terminal {
		final int[] groupCols;
		final AggregateOutput[] outputs;
		final Having having;

		Aggregate(final int[] groupCols, final AggregateOutput[] outputs, final Having having,
				final OutputMods mods) {
			super(mods);
			if (outputs.length == 0) {
				throw new IllegalArgumentException("aggregate needs at least one output");
			}
			if (having != null) {
				if (having.outputIndex < 0 || having.outputIndex >= outputs.length) {
					throw new IllegalArgumentException(
							"HAVING references output " + having.outputIndex);
				}
				if (!outputs[having.outputIndex].isCountKind()) {
					throw new IllegalArgumentException(
							"HAVING is only supported over count aggregates in this tier");
				}
				if (outputs[having.outputIndex].hookDistinct) {
					throw new IllegalArgumentException(
							"HAVING cannot guard a hook-distinct output");
				}
			}
			if (groupCols.length > 0) {
				for (final AggregateOutput o : outputs) {
					if (o.orderedDomain >= 0) {
						throw new IllegalArgumentException(
								"ordered DISTINCT is only valid for a global aggregate");
					}
				}
			}
			this.groupCols = groupCols;
			this.outputs = outputs;
			this.having = having;
		}

		Aggregate having(final int outputIndex, final int op, final long threshold) {
			return new Aggregate(groupCols, outputs, new Having(outputIndex, op, threshold), mods);
		}

		Aggregate withMods(final OutputMods mods) {
			return new Aggregate(groupCols, outputs, having, mods);
		}

		/**
		 * Example: two group columns and three outputs give a stride of 5.
		 */
		@Override
		int stride() {
			int width = groupCols.length;
			for (final AggregateOutput output : outputs) {
				width += output.width();
			}
			return width;
		}

		/**
		 * First row column of output {@code i}.
		 */
		int outputOffset(final int i) {
			// Example: with two group columns, outputOffset(2) is 2 + 1 + 1 = 4.
			int offset = groupCols.length;
			for (int j = 0; j < i; j++) {
				offset += outputs[j].width();
			}
			return offset;
		}

		/**
		 * Example: group [0] with COUNT(*) and a hook-distinct COUNT DISTINCT on v1 gives
		 * agg(g=0;o=0:-1@-1,2:1@-1!);, followed by any mod suffix.
		 */
		@Override
		void key(final StringBuilder sb) {
			sb.append("agg(g=");
			for (int i = 0; i < groupCols.length; i++) {
				sb.append(i == 0 ? "" : ",").append(groupCols[i]);
			}
			sb.append(";o=");
			for (int i = 0; i < outputs.length; i++) {
				sb.append(i == 0 ? "" : ",").append(outputs[i].kind).append(':')
						.append(outputs[i].col).append('@').append(outputs[i].orderedDomain)
						.append(outputs[i].hookDistinct ? "!" : "");
				for (final int column : outputs[i].rowCols) {
					sb.append('/').append(column);
				}
			}
			if (having != null) {
				sb.append(";h=").append(having.outputIndex).append(':').append(having.op)
						.append(':').append(having.threshold);
			}
			sb.append(");");
			mods.key(sb);
		}

		/**
		 * Grouping, any output that needs hooks, plain COUNT DISTINCT and value ordering each
		 * require hooks. A global aggregate of plain counts needs none.
		 */
		@Override
		void requirements(final Requirements r) {
			if (groupCols.length > 0) {
				r.hooks = true;
			}
			for (final AggregateOutput output : outputs) {
				if (output.needsHooks() || output.kind == AGG_COUNT_DISTINCT) {
					r.hooks = true;
				}
			}
			if (mods.orderKeys != null && mods.valueOrder) {
				r.hooks = true;
			}
		}
	}

	/**
	 * Fixed-shape terminal over type-matrix view view, with no mods. subjectTypeKeyPosition must
	 * be 0 or 1 and at least one output is required. Each row holds two key columns plus
	 * outputCount values. Column validation skips it, and it never sets boundedOrder.
	 */
	static final class TypeMatrixAggregate extends Terminal {
		final int view;
		final boolean linkage;
		final int subjectTypeKeyPosition;
		final int outputCount;

		TypeMatrixAggregate(final int view, final boolean linkage,
				final int subjectTypeKeyPosition, final int outputCount) {
			super(OutputMods.none());
			if (view < 0 || subjectTypeKeyPosition < 0 || subjectTypeKeyPosition > 1
					|| outputCount < 1) {
				throw new IllegalArgumentException("invalid type-matrix terminal");
			}
			this.view = view;
			this.linkage = linkage;
			this.subjectTypeKeyPosition = subjectTypeKeyPosition;
			this.outputCount = outputCount;
		}

		@Override
		int stride() {
			return 2 + outputCount;
		}

		@Override
		void key(final StringBuilder sb) {
			sb.append("typeMatrix(v=").append(view).append(linkage ? ",link" : ",usage")
					.append(",s=").append(subjectTypeKeyPosition).append(",o=")
					.append(outputCount).append(");");
		}

		@Override
		void requirements(final Requirements r) {
			r.typeMatrix(view);
		}
	}

	/*
	 * ---- kernel -----------------------------------------------------------
	 */

	static boolean vectorTailEnabled() {
		// Vector-tail discovery runs unless the property is exactly false; the same rule holds for
		// the next three switches.
		return !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.vectorTail"));
	}

	static boolean resumableEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.resumable"));
	}

	static boolean probeCloseSeekEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.probeCloseSeek"));
	}

	static boolean distinctRootExistsEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.distinctRootExists"));
	}

	static boolean nodePredicatesEnabled() {
		// Parsed as a boolean with default true. Unlike the switches above, any set value other
		// than a case-insensitive true turns it off.
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.janinoCodegen.nodePredicates", "true"));
	}

	static boolean wildcardPredicatesEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.janinoCodegen.wildcardPredicates", "true"));
	}

	/**
	 * A resumable kernel needs a row emit without sort keys over a non-empty pipeline in which
	 * every node is resumable. Aggregate and type-matrix terminals never qualify.
	 */
	private static boolean isResumable(final List<Node> pipeline, final Terminal terminal) {
		if (!(terminal instanceof Emit)) {
			return false;
		}
		final OutputMods mods = terminal.mods;
		if (mods.orderKeys != null) {
			return false;
		}
		if (pipeline.isEmpty()) {
			return false;
		}
		return isResumablePipeline(pipeline);
	}

	private static boolean isResumableArm(final List<Node> arm) {
		if (arm.isEmpty()) {
			return false;
		}
		return isResumablePipeline(arm);
	}

	private static boolean isResumableUnion(final Union union) {
		for (final List<Node> branch : union.branches) {
			if (!isResumableArm(branch)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * LeftGroup, Union and LexicalFrameLeftJoin pass only when all their nested arms pass. Exists
	 * and HashBuild pass as single-activation nodes without their contents being checked. Among
	 * the node types here, the only direct cause of rejection is a wildcard or predicate
	 * enumeration whose demand is not PAYLOAD.
	 */
	private static boolean isResumablePipeline(final List<Node> pipeline) {
		for (int i = 0; i < pipeline.size(); i++) {
			final Node node = pipeline.get(i);
			if (!(isResumableProducer(node)
					|| node instanceof LeftProbe
					|| node instanceof final LeftGroup leftGroup
							&& isResumableArm(leftGroup.arm)
					|| node instanceof final Union union && isResumableUnion(union)
					|| node instanceof final LexicalFrameLeftJoin lexical
							&& isResumableArm(lexical.left)
							&& isResumableArm(lexical.right))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isResumableProducer(final Node node) {
		return isStatelessRowNode(node)
				|| isSingleActivationNode(node)
				|| node instanceof HashProbe
				|| node instanceof EnumerateDomain
				|| node instanceof Probe
				|| node instanceof EnumerateTerms
				|| node instanceof EnumerateNodeDomainIntersection
				|| node instanceof Intersect
				|| node instanceof PathExpand
				|| node instanceof SipDomainProbe
				|| node instanceof SipKeyProbe
				|| node instanceof ScanQuad
				|| node instanceof PlanRows
				|| node instanceof ProbeClose
				|| node instanceof ProbeVariable
				|| node instanceof EnumeratePredicates
						&& ((EnumeratePredicates) node).demand
								== LmdbWildcardPhysicalDemand.Demand.PAYLOAD
				|| node instanceof EnumerateWildcard
						&& ((EnumerateWildcard) node).demand
								== LmdbWildcardPhysicalDemand.Demand.PAYLOAD
				|| node instanceof SipDomainWildcard
						&& ((SipDomainWildcard) node).demand
								== LmdbWildcardPhysicalDemand.Demand.PAYLOAD
				|| node instanceof SipKeyWildcard
						&& ((SipKeyWildcard) node).demand
								== LmdbWildcardPhysicalDemand.Demand.PAYLOAD
				|| node instanceof EnumerateAdjKeys;
	}

	static boolean isStatelessRowNode(final Node node) {
		// Parsed as (filter other than FilterResidual and FilterValue) or FilterEntryCompatible or
		// BindAlias. The two excluded hook filters are single-activation nodes instead.
		return isFilter(node) && !(node instanceof FilterResidual)
				&& !(node instanceof FilterValue)
				|| node instanceof FilterEntryCompatible
				|| node instanceof BindAlias;
	}

	static boolean isSingleActivationNode(final Node node) {
		return node instanceof EnumerateEntry
				|| node instanceof BindHook
				|| node instanceof Exists
				|| node instanceof FilterResidual
				|| node instanceof FilterValue
				|| node instanceof HashBuild;
	}

	static boolean isFilter(final Node node) {
		// FilterEntryCompatible is not counted, so findVectorTail and the LeftGroup fold in the
		// distinct-count rewrite stop at it.
		return node instanceof FilterCompareId
				|| node instanceof FilterInConstants
				|| node instanceof FilterRangeUnsigned
				|| node instanceof FilterDateCompare
				|| node instanceof FilterFragmentCompare
				|| node instanceof FilterValue
				|| node instanceof FilterResidual;
	}

	/**
	 * Immutable form of one pipeline and its terminal, holding every flag derived for code
	 * generation and the shape key that names the generated class.
	 */
	static final class Kernel {
		final List<Node> pipeline;
		final int columnCount;
		final Terminal terminal;
		final Requirements requirements;
		final FactorCountGuards factorCountGuards;
		final AggregateProjections aggregateProjections;
		final LmdbNativeProducerSchedule.Index producerSchedules;
		/**
		 * compiledCountSpecialization holds when factor guards exist with one to four guards and
		 * the property is not false. boundedOrder and boundedGroups are derived in the constructor
		 * from the terminal and system properties.
		 */
		final boolean compiledCountSpecialization;
		final boolean boundedOrder;
		final boolean boundedGroups;
		final TelemetryMode telemetryMode;
		final AggregateStateMode aggregateStateMode;
		final AggregateDistinctMode[] aggregateDistinctModes;
		final boolean orderedInputsRequired;
		final java.util.BitSet uniqueDomainsRequired;
		/**
		 * Index of the vector-tail producer, or -1 when there is none.
		 */
		final int vectorTailIndex;

		final boolean resumable;

		enum TelemetryMode {
			NONE,
			FULL
		}

		enum AggregateStateMode {
			HASHED,
			STREAMING_GROUPS,
			PARTITIONED_GROUPS
		}

		enum AggregateDistinctMode {
			HASH,
			MONOTONIC,
			CONSTANT_ONCE,
			UNIQUE
		}

		/**
		 * Bounded group state applies to a DISTINCT emit with bounded ordering and no aligned
		 * prefix. It also applies to a HASHED aggregate of only COUNT(*), COUNT and unordered,
		 * non-hook COUNT DISTINCT that keeps state because it is grouped or has a COUNT DISTINCT.
		 * A global COUNT(*) keeps no state and returns false.
		 */
		private static boolean boundedGroupShape(final Terminal terminal,
				final AggregateStateMode mode, final boolean boundedOrder) {
			if (terminal instanceof final Emit rows) {
				return boundedOrder && rows.distinct && rows.alignedCount == 0;
			}
			if (!(terminal instanceof final Aggregate aggregate)
					|| mode != AggregateStateMode.HASHED) {
				return false;
			}
			boolean needsState = aggregate.groupCols.length > 0;
			for (final AggregateOutput output : aggregate.outputs) {
				if (output.hookDistinct || output.orderedDomain >= 0) {
					return false;
				}
				if (output.kind == AGG_COUNT_DISTINCT) {
					needsState = true;
				} else if (output.kind != AGG_COUNT && output.kind != AGG_COUNT_STAR) {
					return false;
				}
			}
			return needsState;
		}

		Kernel(final int columnCount, final List<Node> pipeline, final Terminal terminal) {
			this(columnCount, pipeline, terminal, TelemetryMode.NONE);
		}

		/**
		 * The steps run in a fixed order. Factor placement is checked on the input, the
		 * distinct-count rewrite may replace pipeline and terminal, and plan counts are factored.
		 * Requirements and column validation come before factor guards, and aggregate modes come
		 * before projections, which need HASHED. LmdbNativeProducerSchedule.create receives this
		 * while vectorTailIndex, resumable and shapeKey still hold default values.
		 */
		Kernel(final int columnCount, final List<Node> pipeline, final Terminal terminal,
				final TelemetryMode telemetryMode) {
			if (columnCount < 0 || columnCount > 64) {
				throw new IllegalArgumentException("column count out of range: " + columnCount);
			}
			this.telemetryMode = Objects.requireNonNull(telemetryMode, "telemetryMode");
			validateFactorPlacement(pipeline, true);
			final OptimizedKernel optimized = distinctRootExistsEnabled()
					? optimizeDistinctRootExists(pipeline, terminal)
					: new OptimizedKernel(List.copyOf(pipeline), terminal);
			// Factoring runs on the rewritten pipeline, so it sees the terminal that the
			// distinct-count rewrite produced.
			this.pipeline = factorizePlanCounts(optimized.pipeline, optimized.terminal);
			this.columnCount = columnCount;
			this.terminal = optimized.terminal;
			// Ordering counts as bounded whenever a row or aggregate terminal has sort keys,
			// unless the boundedOrder property is exactly false.
			boundedOrder = this.terminal.mods.orderKeys != null
					&& !(this.terminal instanceof TypeMatrixAggregate)
					&& !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.boundedOrder"));
			requirements = new Requirements();
			for (final Node n : this.pipeline) {
				n.requirements(requirements);
			}
			this.terminal.requirements(requirements);
			// Must come before factorCountGuards, which indexes 64-entry arrays by written column
			// numbers.
			validateColumns();
			factorCountGuards = factorCountGuards(this);
			compiledCountSpecialization = factorCountGuards != null
					&& factorCountGuards.guards.length > 0
					&& factorCountGuards.guards.length <= 4
					&& !"false".equals(
							System.getProperty(COUNT_SPECIALIZATION_PROPERTY));
			final AggregateProperties aggregateProperties =
					aggregateProperties(this.pipeline, this.terminal);
			aggregateStateMode = aggregateProperties.stateMode;
			aggregateProjections = AggregateProjections.create(this.pipeline, this.terminal,
					aggregateStateMode);
			boundedGroups = !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.boundedGroups"))
					&& boundedGroupShape(this.terminal, aggregateStateMode, boundedOrder);
			aggregateDistinctModes = aggregateProperties.distinctModes;
			orderedInputsRequired = aggregateProperties.orderedInputsRequired;
			uniqueDomainsRequired = (java.util.BitSet) aggregateProperties.uniqueDomainsRequired
					.clone();
			producerSchedules = LmdbNativeProducerSchedule.create(this);
			// If the producer of a discovered tail has a schedule, the tail is kept only when that
			// schedule accepts it, and the schedule is then removed. An incompatible schedule
			// cancels the tail, and a producer without a schedule keeps it.
			final int discoveredVectorTail = vectorTailEnabled() ? findVectorTail(this.pipeline) : -1;
			final int vectorTail;
			if (discoveredVectorTail >= 0) {
				final Node vectorTailProducer = this.pipeline.get(discoveredVectorTail);
				final LmdbNativeProducerSchedule tailSchedule = producerSchedules
						.get(this.pipeline, vectorTailProducer);
				if (tailSchedule != null
						&& tailSchedule.vectorTailCompatible(this, discoveredVectorTail)) {
					vectorTail = discoveredVectorTail;
					producerSchedules.removeForVectorTail(this.pipeline, vectorTailProducer);
				} else if (tailSchedule != null) {
					vectorTail = -1;
				} else {
					vectorTail = discoveredVectorTail;
				}
			} else {
				vectorTail = discoveredVectorTail;
			}
			// A LeftProbe tail that is followed by filters, in a kernel with no plan resources,
			// blocks resumability. In a resumable kernel, a LeftProbe tail is not used as the
			// vector tail.
			final boolean nativeOptionalTail = requirements.plans == 0
					&& vectorTail >= 0
					&& vectorTail < this.pipeline.size() - 1
					&& this.pipeline.get(vectorTail) instanceof LeftProbe;
			resumable = resumableEnabled()
					&& isResumable(this.pipeline, this.terminal)
					&& !nativeOptionalTail;
			vectorTailIndex = resumable && vectorTail >= 0
					&& this.pipeline.get(vectorTail) instanceof LeftProbe
					? -1
					: vectorTail;
			// The key starts with ir1:, the schedule key and flags such as marginals1;, bo1;,
			// bg1;, fw1;, ff1;, vt<i>; and rs;. Non-hashed aggregate modes come next, then
			// telemetry and column count, then every node and the terminal. Example ending:
			// tmN;cols=2;EA(a0,k0,x1);emit(0,1);. A derived setting that changes generated code
			// must appear here, or two different kernels would share a class name.
			final StringBuilder key = new StringBuilder("ir1:");
			producerSchedules.key(key);
			if (aggregateProjections != null) {
				key.append("marginals1;");
			}
			if (boundedOrder) {
				key.append("bo1;");
			}
			if (boundedGroups) {
				key.append("bg1;");
			}
			if (factorCountGuards != null) {
				key.append("fw1;");
			}
			if (compiledCountSpecialization) {
				key.append("ff1;");
			}
			if (vectorTailIndex >= 0) {
				key.append("vt").append(vectorTailIndex).append(';');
			}
			if (resumable) {
				key.append("rs;");
			}
			// Streaming modes write am<ordinal>; followed by one d<ordinal> per output and one
			// u<domain> per required unique domain. Example: STREAMING_GROUPS with modes [HASH,
			// MONOTONIC] and domain 3 gives am1;d0d1u3;.
			if (aggregateStateMode != AggregateStateMode.HASHED) {
				key.append("am").append(aggregateStateMode.ordinal()).append(';');
				for (final AggregateDistinctMode mode : aggregateDistinctModes) {
					key.append('d').append(mode.ordinal());
				}
				for (int domain = uniqueDomainsRequired.nextSetBit(0); domain >= 0; domain = uniqueDomainsRequired
						.nextSetBit(domain + 1)) {
					key.append('u').append(domain);
				}
				key.append(';');
			}
			key.append(telemetryMode == TelemetryMode.FULL ? "tmF;" : "tmN;");
			key.append("cols=").append(columnCount).append(';');
			for (final Node n : this.pipeline) {
				n.key(key);
			}
			this.terminal.key(key);
			shapeKey = key.toString();
		}

		/**
		 * Returns this when the mode already matches. Otherwise the kernel is rebuilt from the
		 * rewritten pipeline and terminal, so every derivation runs again, and FULL telemetry
		 * disables factor guards.
		 */
		Kernel withTelemetry(final TelemetryMode mode) {
			return telemetryMode == mode ? this : new Kernel(columnCount, pipeline, terminal, mode);
		}

		/**
		 * Chooses STREAMING_GROUPS when the single group column is the root producer's key column,
		 * no later node writes it, and each output is COUNT(*), COUNT or a non-hook COUNT
		 * DISTINCT. Its aliased argument must be the root key (CONSTANT_ONCE) or an untouched root
		 * value column (MONOTONIC, requiring ordered inputs); otherwise HASHED. Example: root
		 * EA(k0,x1), group [v0], COUNT(*) and countDistinct(v1) give [HASH, MONOTONIC].
		 */
		private static AggregateProperties aggregateProperties(final List<Node> pipeline,
				final Terminal terminal) {
			if (!(terminal instanceof final Aggregate aggregate) || aggregate.groupCols.length != 1
					|| pipeline.isEmpty()) {
				return AggregateProperties.hashed(terminal);
			}
			final Node root = pipeline.get(0);
			final int rootKeyCol;
			final int rootValueCol;
			final java.util.BitSet uniqueDomainsRequired = new java.util.BitSet();
			// Predicate and wildcard roots group on the predicate column and have no value column.
			// A SipDomainProbe root also adds its domain to uniqueDomainsRequired.
			if (root instanceof final EnumerateAdjKeys enumerate) {
				rootKeyCol = enumerate.keyCol;
				rootValueCol = enumerate.valueCol;
			} else if (root instanceof final SipDomainProbe domainProbe) {
				rootKeyCol = domainProbe.keyCol;
				rootValueCol = domainProbe.valueCol;
				uniqueDomainsRequired.set(domainProbe.domain);
			} else if (root instanceof final SipKeyProbe keyProbe) {
				rootKeyCol = keyProbe.keyCol;
				rootValueCol = keyProbe.valueCol;
			} else if (root instanceof final EnumeratePredicates predicates) {
				rootKeyCol = predicates.predicateCol;
				rootValueCol = -1;
			} else if (root instanceof final EnumerateWildcard wildcard) {
				rootKeyCol = wildcard.predicateCol;
				rootValueCol = -1;
			} else if (root instanceof final SipDomainWildcard wildcard) {
				rootKeyCol = wildcard.predicateCol;
				rootValueCol = -1;
			} else if (root instanceof final SipKeyWildcard wildcard) {
				rootKeyCol = wildcard.predicateCol;
				rootValueCol = -1;
			} else {
				return AggregateProperties.hashed(terminal);
			}
			// The group column is compared directly, not through aliases, so grouping on an alias
			// of the root key falls back to HASHED.
			if (rootKeyCol != aggregate.groupCols[0]) {
				return AggregateProperties.hashed(terminal);
			}
			// No node after the root may overwrite the group key column.
			for (int i = 1; i < pipeline.size(); i++) {
				final java.util.BitSet written = new java.util.BitSet();
				pipeline.get(i).produced(written);
				if (written.get(rootKeyCol)) {
					return AggregateProperties.hashed(terminal);
				}
			}
			final AggregateDistinctMode[] distinctModes =
					new AggregateDistinctMode[aggregate.outputs.length];
			boolean orderedInputsRequired = false;
			for (int i = 0; i < aggregate.outputs.length; i++) {
				final AggregateOutput output = aggregate.outputs[i];
				distinctModes[i] = AggregateDistinctMode.HASH;
				if (output.kind == AGG_COUNT_STAR || output.kind == AGG_COUNT) {
					continue;
				}
				if (output.kind != AGG_COUNT_DISTINCT || output.hookDistinct) {
					return AggregateProperties.hashed(terminal);
				}
				// The argument is resolved through column aliases first. Example:
				// countDistinct(v6) after BindAlias(v1->6) is treated as column 1.
				final int distinctCol = aliasSource(pipeline, output.col);
				if (distinctCol == rootKeyCol) {
					distinctModes[i] = AggregateDistinctMode.CONSTANT_ONCE;
				} else if (distinctCol == rootValueCol && rootValueCol >= 0
						&& !rewrittenAfterRoot(pipeline, distinctCol)) {
					distinctModes[i] = AggregateDistinctMode.MONOTONIC;
					orderedInputsRequired = true;
				} else {
					return AggregateProperties.hashed(terminal);
				}
			}
			return new AggregateProperties(
					AggregateStateMode.STREAMING_GROUPS,
					distinctModes,
					orderedInputsRequired,
					uniqueDomainsRequired);
		}

		/**
		 * Resolves a column through column-to-column aliases back to its source column.
		 */
		private static int aliasSource(final List<Node> pipeline, final int outputColumn) {
			// Example: BindAlias(v1->4) followed by BindAlias(v4->6). Walking back, 6 maps to 4
			// and then 4 maps to 1, so the source is 1. Only column-sourced aliases are followed.
			int column = outputColumn;
			for (int i = pipeline.size() - 1; i >= 0; --i) {
				final Node node = pipeline.get(i);
				if (node instanceof final BindAlias alias && alias.dstCol == column
						&& alias.source.kind == Operand.COL) {
					column = alias.source.index;
				}
			}
			return column;
		}

		/**
		 * True when a node after the root writes the column; a self-alias of the column is ignored.
		 */
		private static boolean rewrittenAfterRoot(final List<Node> pipeline,
				final int column) {
			// Starts after the root at index 1 and detects writes through produced, so writes
			// inside an Exists sub-pipeline are not seen.
			for (int i = 1; i < pipeline.size(); i++) {
				final Node node = pipeline.get(i);
				if (node instanceof final BindAlias alias && alias.dstCol == column
						&& alias.source.kind == Operand.COL
						&& alias.source.index == column) {
					continue;
				}
				final java.util.BitSet written = new java.util.BitSet();
				node.produced(written);
				if (written.get(column)) {
					return true;
				}
			}
			return false;
		}

		private record AggregateProperties(
				AggregateStateMode stateMode,
				AggregateDistinctMode[] distinctModes,
				boolean orderedInputsRequired,
				java.util.BitSet uniqueDomainsRequired) {
			/**
			 * Every output gets HASH, and a non-aggregate terminal gets an empty array; nothing
			 * requires ordered inputs or unique domains.
			 */
			private static AggregateProperties hashed(final Terminal terminal) {
				final int outputs = terminal instanceof final Aggregate aggregate
						? aggregate.outputs.length
						: 0;
				final AggregateDistinctMode[] modes = new AggregateDistinctMode[outputs];
				Arrays.fill(modes, AggregateDistinctMode.HASH);
				return new AggregateProperties(AggregateStateMode.HASHED, modes,
						false, new java.util.BitSet());
			}
		}

		/**
		 * Rewrites a global aggregate whose outputs are all non-hook COUNT DISTINCT of one column,
		 * when the root (or a collapsible union of roots) enumerates that column's keys without
		 * values. The remaining nodes are trimmed and folded into one positive Exists. Each output
		 * becomes COUNT(*) for an adjacency-key root, or an ordered COUNT DISTINCT over the domain
		 * for an EnumerateDomain root. Any unmet condition returns the input unchanged.
		 */
		private static OptimizedKernel optimizeDistinctRootExists(final List<Node> original,
				final Terminal originalTerminal) {
			if (!(originalTerminal instanceof final Aggregate aggregate)
					|| aggregate.groupCols.length != 0
					|| aggregate.outputs.length == 0
					|| original.isEmpty()) {
				return new OptimizedKernel(List.copyOf(original), originalTerminal);
			}
			int rootKeyCol = -1;
			for (final AggregateOutput output : aggregate.outputs) {
				if (output.kind != AGG_COUNT_DISTINCT || output.hookDistinct) {
					return new OptimizedKernel(List.copyOf(original), originalTerminal);
				}
				if (rootKeyCol < 0) {
					rootKeyCol = output.col;
				} else if (rootKeyCol != output.col) {
					return new OptimizedKernel(List.copyOf(original), originalTerminal);
				}
			}
			Node root = original.get(0);
			// remainder is a view of original and is copied before anything is trimmed.
			final List<Node> remainder = original.subList(1, original.size());
			if (root instanceof final Union union) {
				final Node collapsed = collapseDistinctKeyUnion(union, rootKeyCol,
						remainder);
				if (collapsed == null) {
					return new OptimizedKernel(List.copyOf(original), originalTerminal);
				}
				root = collapsed;
			}

			if (!distinctKeyRoot(root, rootKeyCol)) {
				return new OptimizedKernel(List.copyOf(original), originalTerminal);
			}
			// Trailing LeftProbe and BindAlias nodes that do not write the counted column are
			// dropped; the rewrite treats them as unable to decide whether a key is counted.
			List<Node> suffix = new ArrayList<>(remainder);
			while (!suffix.isEmpty()) {
				final Node tail = suffix.get(suffix.size() - 1);
				if (tail instanceof final LeftProbe leftProbe && leftProbe.valueCol != rootKeyCol
						|| tail instanceof final BindAlias bindAlias && bindAlias.dstCol != rootKeyCol) {
					suffix = suffix.subList(0, suffix.size() - 1);
					continue;
				}
				break;
			}
			// When the suffix starts with a LeftGroup, the run of filters right after it is
			// scanned, and a FilterValue or FilterResidual cancels the fold. If a scanned filter
			// rejects rows where the group's columns are unbound, the arm plus those filters
			// become one positive Exists. Example: lg[P(a1,v0->2);] then eq(v2,v0) fold into
			// ex{P(a1,v0->2);eq(v2,v0);};.
			if (!suffix.isEmpty() && suffix.get(0) instanceof final LeftGroup leftGroup) {
				final java.util.BitSet produced = new java.util.BitSet();
				leftGroup.produced(produced);
				int index = 1;
				boolean nullExtensionRejected = false;
				while (index < suffix.size() && isFilter(suffix.get(index))) {
					final Node filter = suffix.get(index);
					if (filter instanceof FilterValue || filter instanceof FilterResidual) {
						nullExtensionRejected = false;
						index = 1;
						break;
					}
					nullExtensionRejected |= rejectsNullExtension(filter,
							produced, rootKeyCol);
					index++;
				}
				if (index > 1 && nullExtensionRejected) {
					final List<Node> witness = new ArrayList<>(
							leftGroup.arm.size() + index - 1);
					witness.addAll(leftGroup.arm);
					witness.addAll(suffix.subList(1, index));
					final List<Node> folded = new ArrayList<>(1
							+ suffix.size() - index);
					folded.add(new Exists(false, witness));
					folded.addAll(suffix.subList(index, suffix.size()));
					suffix = folded;
				}
			}
			// Every remaining node must be one of the existential kinds and must not write the
			// counted column; otherwise the rewrite is abandoned.
			for (final Node node : suffix) {
				final java.util.BitSet produced = new java.util.BitSet();
				node.produced(produced);
				if (produced.get(rootKeyCol) || !existentialSuffixNode(node)) {
					return new OptimizedKernel(List.copyOf(original), originalTerminal);
				}
			}

			final List<Node> rewritten = new ArrayList<>(2);
			rewritten.add(root);
			if (!suffix.isEmpty()) {
				// A lone positive Exists is reused rather than wrapped inside another.
				if (suffix.size() == 1 && suffix.get(0) instanceof final Exists exists
						&& !exists.negated) {
					rewritten.add(exists);
				} else {
					rewritten.add(new Exists(false, suffix));
				}
			}
			final AggregateOutput[] outputs =
					new AggregateOutput[aggregate.outputs.length];
			for (int i = 0; i < outputs.length; i++) {
				outputs[i] = root instanceof final EnumerateDomain enumerateDomain
						? AggregateOutput.countDistinctOrdered(rootKeyCol,
								enumerateDomain.domain)
						: AggregateOutput.countStar();
			}
			final Aggregate terminal = new Aggregate(aggregate.groupCols, outputs,
					aggregate.having, aggregate.mods);
			return new OptimizedKernel(List.copyOf(rewritten), terminal);
		}

		/**
		 * Counts as rejecting: a checked date compare or a fragment compare on an optional column,
		 * an inequality whose two sides are both optional, or an equality linking an optional
		 * column with the root key while the key itself is not optional. Every other filter
		 * returns false.
		 */
		private static boolean rejectsNullExtension(final Node filter,
				final java.util.BitSet optionalColumns, final int rootKeyCol) {
			if (filter instanceof final FilterDateCompare date) {
				return date.checkBound && nullColumn(date.value, optionalColumns);
			}
			if (filter instanceof final FilterFragmentCompare fragment) {
				return nullColumn(fragment.value, optionalColumns);
			}
			if (filter instanceof final FilterCompareId compare) {
				final boolean leftNull = nullColumn(compare.left, optionalColumns);
				final boolean rightNull = nullColumn(compare.right, optionalColumns);
				if (compare.negated) {
					return leftNull && rightNull;
				}
				final boolean leftBound = compare.left.kind == Operand.COL
						&& compare.left.index == rootKeyCol
						&& !optionalColumns.get(rootKeyCol);
				final boolean rightBound = compare.right.kind == Operand.COL
						&& compare.right.index == rootKeyCol
						&& !optionalColumns.get(rootKeyCol);
				return leftNull && rightBound || rightNull && leftBound;
			}
			return false;
		}

		private static boolean nullColumn(final Operand operand,
				final java.util.BitSet columns) {
			return operand.kind == Operand.COL && columns.get(operand.index);
		}

		/**
		 * Node kinds the rewrite may move under an Exists. Key and domain enumerations, scans,
		 * plans, bind hooks, path and hash nodes are not listed, so any of them left in the suffix
		 * blocks the rewrite.
		 */
		private static boolean existentialSuffixNode(final Node node) {
			return node instanceof Probe
					|| node instanceof ProbeClose
					|| node instanceof LeftProbe
					|| node instanceof Intersect
					|| node instanceof FilterCompareId
					|| node instanceof FilterInConstants
					|| node instanceof FilterRangeUnsigned
					|| node instanceof FilterDateCompare
					|| node instanceof FilterFragmentCompare
					|| node instanceof FilterValue
					|| node instanceof FilterResidual
					|| node instanceof BindAlias
					|| node instanceof Exists
					|| node instanceof Union;
		}

		/**
		 * A root qualifies when it yields the counted column alone: a key-only EnumerateAdjKeys or
		 * a sorted-key EnumerateDomain writing that column.
		 */
		private static boolean distinctKeyRoot(final Node node, final int rootKeyCol) {
			if (node instanceof final EnumerateAdjKeys adjacency) {
				return adjacency.valueCol < 0 && adjacency.keyCol == rootKeyCol;
			}
			if (node instanceof final EnumerateDomain domain) {
				return domain.sortedKeys && domain.col == rootKeyCol;
			}
			return false;
		}

		/**
		 * Adjacency key enumerations match on adjacency, wildcard flag, direction, predicate token
		 * and key column, with the right side key-only and free of context settings; the left
		 * side's value and context are not compared. Any other pair must have identical keys.
		 */
		private static boolean sameKeyEnumeration(final Node left,
				final Node right) {
			if (left instanceof final EnumerateDomain leftDomain
					&& right instanceof final EnumerateDomain rightDomain) {
				return leftDomain.domain == rightDomain.domain
						&& leftDomain.col == rightDomain.col;
			}
			if (left instanceof final EnumerateAdjKeys leftAdjacency
					&& right instanceof final EnumerateAdjKeys rightAdjacency) {
				return leftAdjacency.adjacency == rightAdjacency.adjacency
						&& leftAdjacency.wildcard == rightAdjacency.wildcard
						&& leftAdjacency.bySubject == rightAdjacency.bySubject
						&& (!leftAdjacency.wildcard || leftAdjacency.runtimePredicate.token()
								.equals(rightAdjacency.runtimePredicate.token()))
						&& leftAdjacency.keyCol == rightAdjacency.keyCol
						&& rightAdjacency.valueCol < 0
						&& !rightAdjacency.ctxActive();
			}
			return nodeKey(left).equals(nodeKey(right));
		}

		/**
		 * Picks the first branch that is a single qualifying root as the representative. Every
		 * branch must start with the same key enumeration, and later nodes in a branch must not
		 * write the counted column. The columns those nodes write are discarded with them, so no
		 * suffix node may read them; readsColumns answers true for unknown kinds, which also
		 * blocks the collapse.
		 */
		private static Node collapseDistinctKeyUnion(final Union union,
				final int rootKeyCol, final List<Node> suffix) {
			Node representative = null;
			for (final List<Node> branch : union.branches) {
				if (branch.size() == 1
						&& distinctKeyRoot(branch.get(0), rootKeyCol)) {
					representative = branch.get(0);
					break;
				}
			}
			if (representative == null) {
				return null;
			}
			final java.util.BitSet skipped = new java.util.BitSet();
			for (final List<Node> branch : union.branches) {
				if (!sameKeyEnumeration(representative, branch.get(0))) {
					return null;
				}
				for (int i = 1; i < branch.size(); i++) {
					final Node node = branch.get(i);
					final java.util.BitSet produced = new java.util.BitSet();
					node.produced(produced);
					if (produced.get(rootKeyCol)) {
						return null;
					}
					skipped.or(produced);
				}
			}
			if (!skipped.isEmpty()) {
				for (final Node node : suffix) {
					if (readsColumns(node, skipped)) {
						return null;
					}
				}
			}
			return representative;
		}

		/**
		 * Key of a single node, used to compare enumerations by their tokens.
		 */
		private static String nodeKey(final Node node) {
			final StringBuilder key = new StringBuilder();
			node.key(key);
			return key.toString();
		}

		/**
		 * Conservative column-read check. Unknown operators return true.
		 */
		static boolean readsColumns(final Node node, final java.util.BitSet columns) {
			// Each known kind checks only its operand fields. EnumerateTerms, EnumerateDomain and
			// EnumerateEntry read nothing, while LexicalFrameLeftJoin and
			// EnumerateNodeDomainIntersection are not listed and so answer true.
			if (node instanceof final Probe probe) {
				return reads(probe.key, columns)
						|| probe.ctxMatch != null && reads(probe.ctxMatch, columns);
			}
			if (node instanceof final LeftProbe probe) {
				return reads(probe.key, columns);
			}
			if (node instanceof final ProbeClose probe) {
				return reads(probe.key, columns)
						|| reads(probe.target, columns)
						|| probe.dynamic && reads(probe.predicate, columns);
			}
			if (node instanceof final Intersect intersect) {
				for (final Operand key : intersect.keys) {
					if (reads(key, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final PlanRows plan) {
				for (final Operand input : plan.inputs) {
					if (reads(input, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final BindAlias bind) {
				return reads(bind.source, columns);
			}
			if (node instanceof final FilterCompareId compare) {
				return reads(compare.left, columns)
						|| reads(compare.right, columns);
			}
			if (node instanceof final FilterInConstants membership) {
				return reads(membership.value, columns);
			}
			if (node instanceof final FilterRangeUnsigned range) {
				return reads(range.value, columns);
			}
			if (node instanceof final FilterDateCompare compare) {
				return reads(compare.value, columns);
			}
			if (node instanceof final FilterFragmentCompare compare) {
				return reads(compare.value, columns);
			}
			if (node instanceof final FilterEntryCompatible compatible) {
				return reads(compatible.value, columns);
			}
			if (node instanceof final FilterValue value) {
				for (final Operand arg : value.args) {
					if (reads(arg, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final FilterResidual residual) {
				for (final Operand arg : residual.args) {
					if (reads(arg, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final Exists exists) {
				for (final Node child : exists.pipeline) {
					if (readsColumns(child, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final Union union) {
				for (final List<Node> branch : union.branches) {
					for (final Node child : branch) {
						if (readsColumns(child, columns)) {
							return true;
						}
					}
				}
				return false;
			}
			if (node instanceof final LeftGroup group) {
				for (final Node child : group.arm) {
					if (readsColumns(child, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final ScanQuad scan) {
				for (final Operand term : scan.terms) {
					if (term != null && reads(term, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final EnumerateAdjKeys enumerate) {
				return enumerate.wildcard
						&& reads(enumerate.runtimePredicate, columns)
						|| enumerate.ctxMatch != null
						&& reads(enumerate.ctxMatch, columns);
			}
			if (node instanceof EnumerateDomain
					|| node instanceof EnumerateTerms
					|| node instanceof EnumerateEntry) {
				return false;
			}
			if (node instanceof final SipDomainProbe probe) {
				return probe.ctxMatch != null
						&& reads(probe.ctxMatch, columns);
			}
			if (node instanceof final SipKeyProbe probe) {
				return probe.ctxMatch != null
						&& reads(probe.ctxMatch, columns);
			}
			if (node instanceof final SipDomainWildcard probe) {
				return probe.ctxMatch != null
						&& reads(probe.ctxMatch, columns);
			}
			if (node instanceof final SipKeyWildcard probe) {
				return probe.ctxMatch != null
						&& reads(probe.ctxMatch, columns);
			}
			if (node instanceof final EnumeratePredicates enumerate) {
				return reads(enumerate.key, columns)
						|| enumerate.target != null
						&& reads(enumerate.target, columns)
						|| enumerate.ctxMatch != null
						&& reads(enumerate.ctxMatch, columns);
			}
			if (node instanceof final EnumerateWildcard enumerate) {
				return enumerate.ctxMatch != null
						&& reads(enumerate.ctxMatch, columns);
			}
			if (node instanceof final ProbeVariable probe) {
				return reads(probe.key, columns)
						|| reads(probe.predicate, columns)
						|| probe.ctxMatch != null
						&& reads(probe.ctxMatch, columns);
			}
			if (node instanceof final BindHook hook) {
				for (final Operand arg : hook.args) {
					if (reads(arg, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final PathExpand path) {
				return reads(path.source, columns);
			}
			if (node instanceof final HashProbe hash) {
				for (final Operand key : hash.keys) {
					if (reads(key, columns)) {
						return true;
					}
				}
				return false;
			}
			// A hash build counts its own key and payload columns as reads, as well as anything
			// its sub-pipeline reads.
			if (node instanceof final HashBuild hash) {
				for (final int col : hash.keyCols) {
					if (columns.get(col)) {
						return true;
					}
				}
				for (final int col : hash.payloadCols) {
					if (columns.get(col)) {
						return true;
					}
				}
				for (final Node child : hash.pipeline) {
					if (readsColumns(child, columns)) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		/**
		 * True when any node other than the one at producerIndex reads col (by the conservative
		 * readsColumns) or writes it (by produced). Writes nested inside an Exists are not seen by
		 * produced.
		 */
		static boolean pipelineTouchesColumn(final List<Node> pipeline,
				final int producerIndex, final int col) {
			final java.util.BitSet tracked = new java.util.BitSet();
			tracked.set(col);
			final java.util.BitSet produced = new java.util.BitSet();
			for (int i = 0; i < pipeline.size(); i++) {
				if (i == producerIndex) {
					continue;
				}
				final Node node = pipeline.get(i);
				if (readsColumns(node, tracked)) {
					return true;
				}
				produced.clear();
				node.produced(produced);
				if (produced.get(col)) {
					return true;
				}
			}
			return false;
		}

		private static boolean readsAny(final Node node, final java.util.BitSet columns) {
			if (node instanceof final FilterCompareId filter) {
				return reads(filter.left, columns) || reads(filter.right, columns);
			}
			if (node instanceof final FilterInConstants membership) {
				return reads(membership.value, columns);
			}
			if (node instanceof final FilterRangeUnsigned range) {
				return reads(range.value, columns);
			}
			if (node instanceof final FilterDateCompare compare) {
				return reads(compare.value, columns);
			}
			if (node instanceof final FilterFragmentCompare compare) {
				return reads(compare.value, columns);
			}
			if (node instanceof final FilterValue value) {
				for (final Operand arg : value.args) {
					if (reads(arg, columns)) {
						return true;
					}
				}
				return false;
			}
			if (node instanceof final FilterResidual residual) {
				for (final Operand arg : residual.args) {
					if (reads(arg, columns)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Only column operands can read a register; constants and entries never match.
		 */
		private static boolean reads(final Operand operand, final java.util.BitSet columns) {
			return operand.kind == Operand.COL && columns.get(operand.index);
		}

		/**
		 * Pipeline and terminal as returned by the distinct-count rewrite, or the unchanged input
		 * when it does not apply.
		 */
		private record OptimizedKernel(List<Node> pipeline, Terminal terminal) {
		}

		/**
		 * Picks the last Probe, ProbeVariable, LeftProbe, or non-wildcard EnumerateAdjKeys with a
		 * value column. It is kept only if every later node is a filter in the isFilter sense.
		 * Example: [EA(k0,x1), P(->2), eq(v2,c0)] gives 1, while appending a BindAlias gives -1.
		 */
		private static int findVectorTail(final List<Node> pipeline) {
			int candidate = -1;
			for (int i = 0; i < pipeline.size(); ++i) {
				final Node node = pipeline.get(i);
				if (node instanceof Probe
						|| node instanceof ProbeVariable
						|| node instanceof LeftProbe
						|| node instanceof EnumerateAdjKeys
								&& !((EnumerateAdjKeys) node).wildcard
								&& ((EnumerateAdjKeys) node).valueCol >= 0) {
					candidate = i;
				}
			}
			if (candidate < 0) {
				return -1;
			}
			for (int i = candidate + 1; i < pipeline.size(); ++i) {
				if (!isFilter(pipeline.get(i))) {
					return -1;
				}
			}
			return candidate;
		}

		/**
		 * BitSet.length() is one past the highest written column, so columnCount 4 with a write to
		 * column 4 gives 5 and throws. Writes nested in Exists are not seen. Emit, group and
		 * argument columns must be in range; COUNT(*) has no column, row state checks each rowCol,
		 * and sort keys must lie inside the terminal's stride.
		 */
		private void validateColumns() {
			final java.util.BitSet produced = new java.util.BitSet();
			for (final Node n : pipeline) {
				n.produced(produced);
			}
			if (produced.length() > columnCount) {
				throw new IllegalArgumentException("node writes column " + (produced.length() - 1)
						+ " outside column count " + columnCount);
			}
			if (terminal instanceof Emit) {
				for (final int c : ((Emit) terminal).cols) {
					checkColumn(c);
				}
			} else if (terminal instanceof Aggregate) {
				final Aggregate aggregate = (Aggregate) terminal;
				for (final int c : aggregate.groupCols) {
					checkColumn(c);
				}
				for (final AggregateOutput output : aggregate.outputs) {
					if (output.kind == AGG_ROW_STATE) {
						for (final int c : output.rowCols) {
							checkColumn(c);
						}
					} else if (output.kind != AGG_COUNT_STAR) {
						checkColumn(output.col);
					}
				}
			} else if (!(terminal instanceof TypeMatrixAggregate)) {
				// Any terminal other than Emit, Aggregate or TypeMatrixAggregate is refused.
				throw new IllegalArgumentException("unknown terminal " + terminal.getClass().getName());
			}
			if (terminal.mods.orderKeys != null) {
				for (final int k : terminal.mods.orderKeys) {
					if (k < 0 || k >= terminal.stride()) {
						throw new IllegalArgumentException(
								"order key " + k + " outside output stride");
					}
				}
			}
		}

		private void checkColumn(final int col) {
			if (col < 0 || col >= columnCount) {
				throw new IllegalArgumentException("column " + col + " outside column count "
						+ columnCount);
			}
		}

		/**
		 * Built once at the end of construction; className hashes it.
		 */
		private final String shapeKey;

		String shapeKey() {
			return shapeKey;
		}

		/**
		 * The fixed prefix is followed by the 64-bit hash in lowercase hex without leading zeros,
		 * so equal shape keys always give equal class names.
		 */
		String className() {
			return "org.eclipse.rdf4j.sail.lmdb.gen.IrKernel_" + Long.toHexString(fnv(shapeKey));
		}

		int stride() {
			return terminal.stride();
		}

		/**
		 * Hashes each UTF-16 char rather than each byte. The char is XORed into the state, which
		 * is then multiplied by the prime, wrapping on overflow. This is the FNV-1a order, using
		 * the 64-bit offset basis and prime.
		 */
		private static long fnv(final String s) {
			long h = 0xcbf29ce484222325L;
			for (int i = 0; i < s.length(); i++) {
				h ^= s.charAt(i);
				h *= 0x100000001b3L;
			}
			return h;
		}
	}
}
