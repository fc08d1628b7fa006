/*
 * Computes window functions over the complete input of an argument step and binds each result into
 * every row. The constructor groups each window element's call under a shared Spec when its
 * partition and order expressions are repeatable and identical to an earlier call's. It also
 * validates argument counts, frame bounds and constant integer arguments, and precompiles all
 * expressions. evaluate first materializes every input row into a mutable binding set. Then, per
 * spec, compute sorts row indices by partition and order keys, finds partition and peer
 * boundaries, and passes each partition to computePartition or computeFramed, which write results
 * through per-element setters. Rows are returned in input order.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Window;
import org.eclipse.rdf4j.query.algebra.WindowElem;
import org.eclipse.rdf4j.query.algebra.WindowFunctionCall;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.PreparedBlankNodeExecution;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * A query evaluation step for a {@link Window} node.
 * <p>
 * For each partition of a definition, the rows are sorted using a stable sort and the same ordering is reused for all
 * functions evaluated over an identical definition. Peers are determined by the value comparator rather than by RDF
 * term equality. Monotonic frames of {@code SUM}/{@code AVG}/{@code COUNT} and {@code MIN}/{@code MAX} are evaluated
 * as sliding windows.
 * </p>
 */
@Experimental
public final class WindowQueryEvaluationStep implements QueryEvaluationStep {

	/**
	 * Every supported function URI must start with this namespace; kind() maps the remaining
	 * suffix to a Kind.
	 */
	private static final String NS = "http://rdf4j.org/function/window#";

	private enum Kind {
		ROW_NUMBER, RANK, DENSE_RANK, NTILE, LAG, LEAD, FIRST_VALUE, LAST_VALUE, NTH_VALUE, PERCENT_RANK, CUME_DIST, SUM, AVG, COUNT, MIN, MAX
	}

	private final QueryEvaluationStep arg;
	private final QueryEvaluationContext context;
	private final BlankNodeAllocationScope allocation;
	/**
	 * One object identity passed to every snapshotSolution call made by this step instance.
	 */
	private final Object solutionBoundary = new Object();
	private final ValueFactory vf;
	/**
	 * Used for sorting, peer detection and MIN/MAX; falls back to a new ValueComparator when the
	 * context supplies none.
	 */
	private final Comparator<Value> valueComparator;
	/**
	 * Distinct specifications in element order; each is computed once over all rows per evaluate
	 * call.
	 */
	private final List<Spec> specs = new ArrayList<>();

	/** A distinct window specification together with the prepared operands shared by its functions. */
	private static final class Spec {
		/**
		 * The call that created this spec; later calls are matched against it with
		 * sameWindowSpecification.
		 */
		final WindowFunctionCall prototype;
		final QueryValueEvaluationStep[] partitionSteps;
		final QueryValueEvaluationStep[] orderSteps;
		/**
		 * Parallel to orderSteps: ascending[i] decides the sign of the comparison for the i-th
		 * order key.
		 */
		final boolean[] ascending;
		/**
		 * Only specs with this flag set are reused by later calls, so partition or order steps
		 * with blank node effects always get their own spec.
		 */
		final boolean repeatable;
		final List<Computation> computations = new ArrayList<>();

		Spec(WindowFunctionCall prototype, QueryValueEvaluationStep[] partitionSteps,
				QueryValueEvaluationStep[] orderSteps, boolean[] ascending, boolean repeatable) {
			this.prototype = prototype;
			this.partitionSteps = partitionSteps;
			this.orderSteps = orderSteps;
			this.ascending = ascending;
			this.repeatable = repeatable;
		}
	}

	/** A validated, prepared window function call. */
	private static final class Computation {
		final Kind kind;
		final WindowFunctionCall call;
		final QueryValueEvaluationStep[] argSteps;
		/**
		 * Binds a non-null result under the element's name in one row.
		 */
		final BiConsumer<Value, MutableBindingSet> setter;

		Computation(Kind kind, WindowFunctionCall call, QueryValueEvaluationStep[] argSteps,
				BiConsumer<Value, MutableBindingSet> setter) {
			this.kind = kind;
			this.call = call;
			this.argSteps = argSteps;
			this.setter = setter;
		}
	}

	public WindowQueryEvaluationStep(Window window, QueryEvaluationStep arg, EvaluationStrategy strategy,
			QueryEvaluationContext context, ValueFactory vf) {
		this.arg = arg;
		this.context = context;
		this.allocation = context.getBlankNodeAllocationScope();
		this.vf = vf;
		Comparator<Value> configuredComparator = context.getComparator();
		this.valueComparator = configuredComparator != null ? configuredComparator : new ValueComparator();

		for (WindowElem element : window.getElements()) {
			WindowFunctionCall call = element.getOperator();
			Kind kind = kind(call.getURI());
			Spec spec = null;
			// Sharing requires the new call and the candidate to both have repeatable partition
			// and order expressions, so non-repeatable ones are evaluated separately per call.
			boolean repeatable = call.getPartitionBy().stream()
					.allMatch(QueryEvaluationUtility::isRepeatable)
					&& call.getOrderBy().stream()
							.allMatch(order -> QueryEvaluationUtility.isRepeatable(order.getExpr()));
			for (Spec candidate : specs) {
				if (repeatable && candidate.repeatable && candidate.prototype.sameWindowSpecification(call)) {
					spec = candidate;
					break;
				}
			}
			if (spec == null) {
				QueryValueEvaluationStep[] partitionSteps = precompile(call.getPartitionBy(), strategy);
				QueryValueEvaluationStep[] orderSteps = new QueryValueEvaluationStep[call.getOrderBy().size()];
				boolean[] ascending = new boolean[orderSteps.length];
				for (int i = 0; i < orderSteps.length; i++) {
					OrderElem order = call.getOrderBy().get(i);
					orderSteps[i] = prepareExpression(order.getExpr(), strategy);
					ascending[i] = order.isAscending();
				}
				// The stored flag additionally requires that no prepared partition or order step
				// has blank node effects.
				spec = new Spec(call, partitionSteps, orderSteps, ascending, repeatable
						&& Arrays.stream(partitionSteps).allMatch(step -> step.blankNodeEffects().isEmpty())
						&& Arrays.stream(orderSteps).allMatch(step -> step.blankNodeEffects().isEmpty()));
				specs.add(spec);
			}
			validate(kind, call);
			Computation computation = new Computation(kind, call, precompile(call.getArgs(), strategy),
					context.setBinding(element.getName()));
			// Only constant arguments are checked here; non-constant ones are checked per row by
			// integerArgument and leave that row unbound instead of failing.
			switch (kind) {
			case NTILE:
				checkConstantIntegerArgument(computation, 0, "number of buckets", true);
				break;
			case LAG:
			case LEAD:
				checkConstantIntegerArgument(computation, 1, "offset", false);
				break;
			case NTH_VALUE:
				checkConstantIntegerArgument(computation, 1, "position", true);
				break;
			default:
				break;
			}
			spec.computations.add(computation);
		}
	}

	/**
	 * Validates the optional expression-like integer arguments once at construction time. Constant expressions such
	 * as {@code 4 + 2} do not depend on input rows and must be rejected before partitioning or row emission begins.
	 */
	private static void checkConstantIntegerArgument(Computation computation, int argIndex, String what,
			boolean positive) {
		// An absent argument (such as an omitted LAG offset) or a row-dependent one is not checked
		// here.
		if (argIndex >= computation.argSteps.length || !computation.argSteps[argIndex].isConstant()) {
			return;
		}
		String uri = computation.call.getURI();
		Value value;
		try {
			// A constant step does not read the row, so an empty binding set suffices to obtain
			// its value.
			value = computation.argSteps[argIndex].evaluate(EmptyBindingSet.getInstance());
		} catch (ValueExprEvaluationException e) {
			throw new QueryEvaluationException(what + " for " + uri + " must be an integer", e);
		}
		Literal literal = numeric(value);
		// The cast is valid because numeric() only returns literals with an XSD numeric datatype.
		if (literal == null || !((CoreDatatype.XSD) literal.getCoreDatatype()).isIntegerDatatype()) {
			throw new QueryEvaluationException(what + " for " + uri + " must be an integer, got " + value);
		}
		long integer;
		try {
			// Values outside long range, such as 2^63, make longValueExact throw and are rejected.
			integer = literal.integerValue().longValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new QueryEvaluationException(
					what + " for " + uri + " must be an integer in long range, got " + value, e);
		}
		// With positive set, 0 is rejected (NTILE buckets, NTH_VALUE position); otherwise 0 is
		// allowed (a LAG/LEAD offset of 0 refers to the current row).
		if (positive ? integer <= 0 : integer < 0) {
			throw new QueryEvaluationException(
					what + " for " + uri + (positive ? " must be positive" : " must not be negative"));
		}
	}

	private QueryValueEvaluationStep[] precompile(List<ValueExpr> exprs, EvaluationStrategy strategy) {
		QueryValueEvaluationStep[] steps = new QueryValueEvaluationStep[exprs.size()];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = prepareExpression(exprs.get(i), strategy);
		}
		return steps;
	}

	/**
	 * For example, NS + "denseRank" yields DENSE_RANK; a URI outside NS or with an unlisted suffix
	 * throws.
	 */
	private static Kind kind(String uri) {
		if (!uri.startsWith(NS)) {
			throw new QueryEvaluationException("Unknown window function '" + uri + "'");
		}
		switch (uri.substring(NS.length())) {
		case "rowNumber":
			return Kind.ROW_NUMBER;
		case "rank":
			return Kind.RANK;
		case "denseRank":
			return Kind.DENSE_RANK;
		case "ntile":
			return Kind.NTILE;
		case "lag":
			return Kind.LAG;
		case "lead":
			return Kind.LEAD;
		case "firstValue":
			return Kind.FIRST_VALUE;
		case "lastValue":
			return Kind.LAST_VALUE;
		case "nthValue":
			return Kind.NTH_VALUE;
		case "percentRank":
			return Kind.PERCENT_RANK;
		case "cumeDist":
			return Kind.CUME_DIST;
		case "sum":
			return Kind.SUM;
		case "avg":
			return Kind.AVG;
		case "count":
			return Kind.COUNT;
		case "min":
			return Kind.MIN;
		case "max":
			return Kind.MAX;
		default:
			throw new QueryEvaluationException("Unknown window function '" + uri + "'");
		}
	}

	/**
	 * Enforces per-kind argument counts and frame bounds before any row is read.
	 */
	private static void validate(Kind kind, WindowFunctionCall call) {
		int args = call.getArgs().size();
		int min;
		int max;
		switch (kind) {
		case ROW_NUMBER:
		case RANK:
		case DENSE_RANK:
		case PERCENT_RANK:
		case CUME_DIST:
			min = max = 0;
			break;
		case NTILE:
		case FIRST_VALUE:
		case LAST_VALUE:
		case SUM:
		case AVG:
		case COUNT:
		case MIN:
		case MAX:
			min = max = 1;
			break;
		case NTH_VALUE:
			min = max = 2;
			break;
		// Reached by LAG and LEAD: expression, optional offset, optional default.
		default:
			min = 1;
			max = 3;
			break;
		}
		if (args < min || args > max) {
			// Produces messages such as "expects 1 to 3 argument(s), got 4".
			throw new QueryEvaluationException(call.getURI() + " expects "
					+ (min == max ? min : min + " to " + max) + " argument(s), got " + args);
		}
		// In RANGE mode a bound may only be null (unbounded) or 0 (current row); computeFramed
		// relies on this when it maps any non-null RANGE bound to the peer group edge.
		if (call.getFrameMode() == WindowFunctionCall.FrameMode.RANGE) {
			for (Long bound : new Long[] { call.getFrameStart(), call.getFrameEnd() }) {
				if (bound != null && bound != 0) {
					throw new QueryEvaluationException(
							"RANGE frames only support unbounded and current-row bounds in " + call.getURI());
				}
			}
		}
	}

	/**
	 * Steps that use the solution occurrence are wrapped so the row's materialized solution is
	 * active in the allocation scope during evaluation, and deactivated again by
	 * try-with-resources.
	 */
	private QueryValueEvaluationStep prepareExpression(ValueExpr expression, EvaluationStrategy strategy) {
		QueryValueEvaluationStep step = strategy.precompile(expression, context);
		BlankNodeEffects effects = step.blankNodeEffects();
		if (!effects.usesSolutionOccurrence()) {
			return step;
		}
		PreparedBlankNodeExecution.requireSolutionOccurrences();
		return QueryValueEvaluationStep.withBlankNodeEffects(row -> {
			try (BlankNodeAllocationScope.SolutionActivation ignored = allocation.activateMaterializedSolution(
					row)) {
				return step.evaluate(row);
			}
		}, effects);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// All input must be read first, because ranks, counts and frames need whole partitions;
		// the input iteration is closed before any computation.
		List<MutableBindingSet> rows = new ArrayList<>();
		try (CloseableIteration<BindingSet> input = arg.evaluate(bindings)) {
			while (input.hasNext()) {
				BindingSet source = input.next();
				// A mutable copy lets the setters add window results to the row.
				MutableBindingSet materialized = context.createBindingSet(source);
				// When the scope tracks labels, the source solution's blank node labels are
				// carried over to the copy.
				if (allocation.hasSolutionLabels()) {
					BlankNodeAllocationScope.SolutionSnapshot labels = allocation.snapshotSolution(source,
							solutionBoundary);
					if (labels != null) {
						allocation.restoreSolution(materialized, labels);
					}
				}
				rows.add(materialized);
			}
		}
		int n = rows.size();

		// Empty input skips all computation and yields an empty iteration.
		if (n > 0) {
			for (Spec spec : specs) {
				compute(spec, rows);
			}
		}
		// Sorting only permuted index arrays, so rows come back in their input order.
		return new CloseableIteratorIteration<>(Collections.unmodifiableList(rows).iterator());
	}

	/**
	 * An expression error becomes null, which set() treats as unbound and the aggregates skip.
	 */
	private Value eval(QueryValueEvaluationStep step, BindingSet row) {
		try {
			return step.evaluate(row);
		} catch (ValueExprEvaluationException e) {
			return null;
		}
	}

	/**
	 * Works on an index permutation so one sort serves every computation of the spec.
	 */
	private void compute(Spec spec, List<MutableBindingSet> rows) {
		int n = rows.size();
		int partitionArity = spec.partitionSteps.length;
		int orderArity = spec.orderSteps.length;
		// A null key array means no PARTITION BY or ORDER BY; compareKeys returns 0 for null
		// arrays, so all rows then form one partition or one peer group.
		Value[][] partitionKeys = partitionArity == 0 ? null : new Value[n][];
		Value[][] orderKeys = orderArity == 0 ? null : new Value[n][];
		for (int i = 0; i < n; i++) {
			BindingSet row = rows.get(i);
			if (partitionKeys != null) {
				Value[] keys = new Value[partitionArity];
				for (int k = 0; k < partitionArity; k++) {
					keys[k] = eval(spec.partitionSteps[k], row);
				}
				partitionKeys[i] = keys;
			}
			if (orderKeys != null) {
				Value[] keys = new Value[orderArity];
				for (int k = 0; k < orderArity; k++) {
					keys[k] = eval(spec.orderSteps[k], row);
				}
				orderKeys[i] = keys;
			}
		}

		// Boxed indices are needed for a comparator sort; Arrays.sort on objects is stable, so
		// rows with equal keys keep their input order.
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Partition keys are always compared ascending, which only needs to group equal keys
		// together.
		Comparator<Integer> partitionComparator = (a, b) -> compareKeys(partitionKeys[a], partitionKeys[b], null);
		if (partitionKeys != null || orderKeys != null) {
			Arrays.sort(order, (a, b) -> {
				int c = partitionKeys == null ? 0 : partitionComparator.compare(a, b);
				if (c == 0 && orderKeys != null) {
					return compareKeys(orderKeys[a], orderKeys[b], spec.ascending);
				}
				return c;
			});
		}

		// Indexed by sorted position: [peerStart, peerEnd) spans the peer group. Order keys 1,1,2
		// at positions 0..2 give peerStart 0,0,2 and peerEnd 2,2,3.
		int[] peerStart = new int[n];
		int[] peerEnd = new int[n];
		for (int start = 0; start < n;) {
			int end = start + 1;
			// Comparing with the first row of the partition is enough because the sort placed
			// equal partition keys contiguously.
			while (end < n && (partitionKeys == null || partitionComparator.compare(order[start], order[end]) == 0)) {
				end++;
			}
			// Splits the partition into peer groups; without ORDER BY the whole partition is one
			// group.
			for (int ps = start; ps < end;) {
				int pe = ps + 1;
				while (pe < end
						&& (orderKeys == null || compareKeys(orderKeys[order[ps]], orderKeys[order[pe]], spec.ascending)
								== 0)) {
					pe++;
				}
				for (int i = ps; i < pe; i++) {
					peerStart[i] = ps;
					peerEnd[i] = pe;
				}
				ps = pe;
			}

			for (Computation computation : spec.computations) {
				// Whether ORDER BY is present selects the default frame in computeFramed.
				computePartition(computation, rows, order, start, end, peerStart, peerEnd, orderArity > 0);
			}
			start = end;
		}
	}

	/**
	 * Compares lexicographically; a descending element negates its result, and a null ascending
	 * array means all ascending.
	 */
	private int compareKeys(Value[] a, Value[] b, boolean[] ascending) {
		if (a == null || b == null) {
			return 0;
		}
		for (int i = 0; i < a.length; i++) {
			int c = valueComparator.compare(a[i], b[i]);
			if (c != 0) {
				return ascending == null || ascending[i] ? c : -c;
			}
		}
		return 0;
	}

	/**
	 * Positions pStart..pEnd-1 index order, so order[pos] is the row at that sorted position; m is
	 * the partition size.
	 */
	private void computePartition(Computation computation, List<MutableBindingSet> rows, Integer[] order, int pStart,
			int pEnd, int[] peerStart, int[] peerEnd, boolean ordered) {
		int m = pEnd - pStart;
		Kind kind = computation.kind;
		switch (kind) {
		case ROW_NUMBER: {
			// Row number is the 1-based position within the partition.
			for (int pos = pStart; pos < pEnd; pos++) {
				set(computation, rows, order, pos, integer(pos - pStart + 1));
			}
			break;
		}
		case RANK: {
			// Peers share the position of their first peer, leaving gaps: peer starts 0,0,2 give
			// ranks 1,1,3.
			for (int pos = pStart; pos < pEnd; pos++) {
				set(computation, rows, order, pos, integer(peerStart[pos] - pStart + 1));
			}
			break;
		}
		case DENSE_RANK: {
			// Increments once at the start of each peer group, so peer starts 0,0,2 give 1,1,2.
			long dense = 0;
			for (int pos = pStart; pos < pEnd; pos++) {
				if (peerStart[pos] == pos) {
					dense++;
				}
				set(computation, rows, order, pos, integer(dense));
			}
			break;
		}
		case NTILE: {
			// Constant arguments are validated in the constructor. If a row's value is not
			// a positive integer (e.g. from a variable), only that row stays unbound.
			for (int pos = pStart; pos < pEnd; pos++) {
				Long buckets = integerArgument(computation, rows.get(order[pos]), 0, true);
				if (buckets == null) {
					continue;
				}
				// Spreads the remainder over the first buckets. With m=5 and 2 buckets, base=2 and
				// remainder=1, so rows 0-2 get bucket 1 and rows 3-4 get bucket 2. With more
				// buckets than rows, base is 0, and since every i < remainder, the base division
				// is never reached.
				long i = pos - pStart;
				long base = m / buckets;
				long remainder = m % buckets;
				long bucket = i < (base + 1) * remainder ? i / (base + 1) + 1 : (i - remainder) / base + 1;
				set(computation, rows, order, pos, integer(bucket));
			}
			break;
		}
		case LAG:
		case LEAD:
			for (int pos = pStart; pos < pEnd; pos++) {
				BindingSet row = rows.get(order[pos]);
				// The offset defaults to 1 when omitted; an invalid per-row offset leaves the row
				// unbound.
				Long offset = computation.argSteps.length > 1 ? integerArgument(computation, row, 1, false)
						: Long.valueOf(1);
				if (offset == null) {
					continue;
				}
				// Rows before (LAG) or after (LEAD) the current one inside the partition; LAG 3 at
				// the third row has only 2 available and falls back to the default.
				int available = kind == Kind.LAG ? pos - pStart : pEnd - pos - 1;
				Value value;
				if (offset <= available) {
					// The int cast holds because offset is at most available, which is an int.
					int target = kind == Kind.LAG ? (int) (pos - offset) : (int) (pos + offset);
					value = eval(computation.argSteps[0], rows.get(order[target]));
				} else {
					// an absent default does not bind
					value = computation.argSteps.length > 2 ? eval(computation.argSteps[2], row) : null;
				}
				set(computation, rows, order, pos, value);
			}
			break;
		case PERCENT_RANK:
			for (int pos = pStart; pos < pEnd; pos++) {
				// (rank-1)/(m-1): a first peer at partition position 2 with m=5 gives 0.5; a
				// single-row partition gives 0.0 and avoids dividing by zero.
				double rank = peerStart[pos] - pStart;
				set(computation, rows, order,
						pos, vf.createLiteral(m == 1 ? 0.0 : rank / (m - 1)));
			}
			break;
		case CUME_DIST:
			// The share of rows up to and including the last peer: peerEnd at position 2 with m=4
			// gives 0.5.
			for (int pos = pStart; pos < pEnd; pos++) {
				set(computation, rows, order,
						pos, vf.createLiteral((double) (peerEnd[pos] - pStart) / m));
			}
			break;
		default:
			// Reached by FIRST_VALUE, LAST_VALUE, NTH_VALUE, SUM, AVG, COUNT, MIN and MAX.
			computeFramed(computation, rows, order, pStart, pEnd, peerStart, peerEnd, ordered);
			break;
		}
	}

	/**
	 * Evaluates the first argument once per row into partition-relative values, then derives a
	 * half-open frame [fs, fe) for each row.
	 */
	private void computeFramed(Computation computation, List<MutableBindingSet> rows, Integer[] order, int pStart,
			int pEnd, int[] peerStart, int[] peerEnd, boolean ordered) {
		int m = pEnd - pStart;
		Value[] values = new Value[m];
		for (int pos = pStart; pos < pEnd; pos++) {
			values[pos - pStart] = eval(computation.argSteps[0], rows.get(order[pos]));
		}
		WindowFunctionCall call = computation.call;
		WindowFunctionCall.FrameMode mode = call.getFrameMode();
		Long frameStart = call.getFrameStart();
		Long frameEnd = call.getFrameEnd();
		FrameAggregate aggregate = computation.kind == Kind.SUM || computation.kind == Kind.AVG
				|| computation.kind == Kind.COUNT
						? new FrameAggregate(values, computation.kind == Kind.COUNT)
						: null;
		RunningExtremum running = null;
		int previousStart = 0;
		int previousEnd = 0;
		for (int pos = pStart; pos < pEnd; pos++) {
			int i = pos - pStart;
			int fs;
			int fe;
			// With no frame clause, the frame runs from the partition start through the last peer
			// when ordered, else over the whole partition.
			if (mode == null) {
				fs = 0;
				fe = ordered ? peerEnd[pos] - pStart : m;
			} else if (mode == WindowFunctionCall.FrameMode.ROWS) {
				// Offsets are relative to the current row, with the end applied to i + 1 so it is
				// exclusive. For offsets -1 and 1 at i=0 with m=5, fs=0 and fe=2.
				fs = frameStart == null ? 0 : boundedOffset(i, frameStart, m);
				fe = frameEnd == null ? m : boundedOffset(i + 1, frameEnd, m);
			} else {
				// Validation allows only null or 0 here, so a non-null RANGE bound means the
				// current row's peer group edge.
				fs = frameStart == null ? 0 : peerStart[pos] - pStart;
				fe = frameEnd == null ? m : peerEnd[pos] - pStart;
			}
			// An inverted frame, such as offsets 1 and -1 (fs=i+1, fe=i), becomes empty rather
			// than negative.
			if (fe < fs) {
				fe = fs;
			}
			Value result;
			switch (computation.kind) {
			case FIRST_VALUE:
				result = fs < fe ? values[fs] : null;
				break;
			case LAST_VALUE:
				result = fs < fe ? values[fe - 1] : null;
				break;
			case NTH_VALUE: {
				Long nth = integerArgument(computation, rows.get(order[pos]), 1, true);
				// Position is 1-based within the frame; a position past the frame's end leaves the
				// row unbound.
				result = nth == null || nth > fe - fs ? null : values[fs + nth.intValue() - 1];
				break;
			}
			case MIN:
			case MAX: {
				boolean min = computation.kind == Kind.MIN;
				// While the frame starts at the partition start and its end never moves back, only
				// values[previousEnd..fe) are folded into the running extremum; otherwise the
				// frame is rescanned in full.
				if (fs == 0 && fe >= previousEnd && (running != null || i == 0)) {
					if (running == null) {
						running = new RunningExtremum(min);
					}
					for (int k = previousEnd; k < fe; k++) {
						running.add(values[k]);
					}
					result = running.value;
				} else {
					RunningExtremum extremum = new RunningExtremum(min);
					for (int k = fs; k < fe; k++) {
						extremum.add(values[k]);
					}
					result = extremum.value;
				}
				break;
			}
			default:
				// Slides the aggregate from the previous frame; i == 0 forces a rebuild for the
				// first row.
				aggregate.moveTo(fs, fe, previousStart, previousEnd, i == 0);
				result = computation.kind == Kind.COUNT ? integer(aggregate.count)
						: computation.kind == Kind.SUM ? aggregate.sum()
								: aggregate.avg();
				break;
			}
			previousStart = fs;
			previousEnd = fe;
			set(computation, rows, order, pos, result);
		}
	}

	/**
	 * Clamps position + offset into [0, size], comparing in long so very large offsets cannot
	 * overflow: position 1 with offset -5 gives 0.
	 */
	private static int boundedOffset(int position, long offset, int size) {
		if (offset <= -(long) position) {
			return 0;
		} else if (offset >= (long) size - position) {
			return size;
		}
		return position + (int) offset;
	}

	/** Incrementally maintains counts, numeric errors and an exact integer/decimal sum for one sliding frame. */
	private final class FrameAggregate {
		private final Value[] values;
		private final boolean countOnly;
		private int start;
		private int end;
		long count;
		private long errors;
		private long integers;
		private long decimals;
		private long floating;
		private BigDecimal exactSum = BigDecimal.ZERO;

		FrameAggregate(Value[] values, boolean countOnly) {
			this.values = values;
			this.countOnly = countOnly;
		}

		void moveTo(int fs, int fe, int previousStart, int previousEnd, boolean first) {
			// Slides incrementally only when both frame ends moved forward; otherwise it rebuilds
			// from fs to fe.
			if (!first && fs >= start && fe >= end) {
				while (start < fs) {
					remove(values[start++]);
				}
				while (end < fe) {
					add(values[end++]);
				}
			} else {
				reset();
				for (int k = fs; k < fe; k++) {
					add(values[k]);
				}
			}
			start = fs;
			end = fe;
		}

		private void reset() {
			floating = 0;
			decimals = 0;
			integers = 0;
			errors = 0;
			count = 0;
			exactSum = BigDecimal.ZERO;
		}

		private void add(Value value) {
			update(value, 1);
		}

		private void remove(Value value) {
			update(value, -1);
		}

		/**
		 * Null values (unbound or errored arguments) affect nothing, not even count; for COUNT
		 * every other value counts, numeric or not.
		 */
		private void update(Value value, int direction) {
			if (value == null) {
				return;
			}
			count += direction;
			if (countOnly) {
				return;
			}
			Literal literal = numeric(value);
			if (literal == null) {
				errors += direction;
				return;
			}
			try {
				switch (literal.getCoreDatatype().asXSDDatatypeOrNull()) {
				case DOUBLE:
				case FLOAT:
					// Called only so that an unparsable value ends up in errors; floating values
					// are not added to exactSum.
					literal.doubleValue();
					floating += direction;
					break;
				case DECIMAL:
					BigDecimal number = literal.decimalValue();
					decimals += direction;
					exactSum = direction > 0 ? exactSum.add(number) : exactSum.subtract(number);
					break;
				default:
					// Remaining numeric types are integer subtypes, summed exactly as BigDecimal.
					BigDecimal integer = new BigDecimal(literal.integerValue());
					integers += direction;
					exactSum = direction > 0 ? exactSum.add(integer) : exactSum.subtract(integer);
					break;
				}
			} catch (NumberFormatException | ArithmeticException e) {
				errors += direction;
			}
		}

		/**
		 * Any error leaves the result unbound. If any floating value is present, the frame is
		 * re-added with MathUtil for numeric type promotion; otherwise the exact sum becomes a
		 * decimal or integer literal, and an empty frame gives integer 0.
		 */
		Literal sum() {
			if (errors > 0) {
				return null;
			}
			if (floating > 0) {
				Literal total = null;
				for (int k = start; k < end; k++) {
					Literal literal = numeric(values[k]);
					if (literal != null) {
						total = total == null ? literal
								: MathUtil.compute(total, literal, MathExpr.MathOp.PLUS, vf);
					}
				}
				return total;
			}
			if (decimals > 0) {
				return vf.createLiteral(exactSum);
			}
			// Only integers remain in the frame, so exactSum is integral even if decimals were
			// added and later removed, for example 0.0 after adding and removing 1.5.
			return vf.createLiteral(exactSum.toBigIntegerExact());
		}

		/**
		 * An empty frame gives 0; otherwise sum() is divided by count with MathUtil, for example 3
		 * over 2.
		 */
		Literal avg() {
			if (errors > 0) {
				return null;
			} else if (count == 0) {
				return integer(0);
			}
			Literal total = sum();
			return MathUtil.compute(total, integer(count), MathExpr.MathOp.DIVIDE, vf);
		}
	}

	/**
	 * Returns the literal only if it has an XSD numeric datatype and a valid lexical form; "abc"
	 * typed as xsd:integer returns null.
	 */
	private static Literal numeric(Value value) {
		if (value instanceof Literal) {
			Literal literal = (Literal) value;
			CoreDatatype datatype = literal.getCoreDatatype();
			if (datatype.isXSDDatatype() && ((CoreDatatype.XSD) datatype).isNumericDatatype()
					&& XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
				return literal;
			}
		}
		return null;
	}

	/**
	 * Keeps the first non-null value and replaces it only on a strict improvement, so among equal
	 * values the earliest wins.
	 */
	private final class RunningExtremum {
		private final boolean min;
		Value value;

		RunningExtremum(boolean min) {
			this.min = min;
		}

		void add(Value candidate) {
			if (candidate == null) {
				return;
			} else if (value == null) {
				value = candidate;
				return;
			}
			int c = valueComparator.compare(candidate, value);
			if (min ? c < 0 : c > 0) {
				value = candidate;
			}
		}
	}

	/**
	 * Per-row counterpart of checkConstantIntegerArgument: it returns null instead of throwing, so
	 * only that row stays unbound.
	 */
	private Long integerArgument(Computation computation, BindingSet row, int argIndex, boolean positive) {
		Value value = eval(computation.argSteps[argIndex], row);
		Literal literal = numeric(value);
		if (literal == null || !((CoreDatatype.XSD) literal.getCoreDatatype()).isIntegerDatatype()) {
			return null;
		}
		long integer;
		try {
			integer = literal.integerValue().longValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			return null;
		}
		if (positive ? integer <= 0 : integer < 0) {
			return null;
		}
		return integer;
	}

	/**
	 * Creates an integer literal from a BigInteger.
	 */
	private Literal integer(long value) {
		return vf.createLiteral(BigInteger.valueOf(value));
	}

	private static void set(Computation computation, List<MutableBindingSet> rows, Integer[] order, int pos,
			Value value) {
		// A null value leaves the binding unset; the result goes into the original row that sits
		// at sorted position pos.
		if (value != null) {
			computation.setter.accept(value, rows.get(order[pos]));
		}
	}
}
