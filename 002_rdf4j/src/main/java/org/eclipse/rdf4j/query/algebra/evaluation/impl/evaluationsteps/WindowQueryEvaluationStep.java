/*
 * Evaluates a window operator by draining the child step, then adding one computed column per
 * window element to every row. The constructor groups elements that share the same PARTITION BY
 * and ORDER BY into specifications, precompiles their expressions, and rejects bad argument
 * counts, frames and constant integer arguments. For each specification, evaluate sorts an index
 * array, splits it into partitions and peer groups, and passes each partition to computePartition.
 * That method handles ranking and offset functions itself and hands frame-based ones to
 * computeFramed, which uses FrameAggregate and RunningExtremum. Results are written into the
 * original row objects, so the rows come back in child order.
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
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Query evaluation step implementing {@link Window}.
 * <p>
 * {@code Window} is a blocking operator: the child is drained, rows are partitioned and ordered according to each
 * specification, and each window function (specified as a {@link WindowFunctionCall} embedded in its {@link WindowElem}
 * expression) is computed with its frame. The result rows are the child rows extended with the computed columns.
 */
@Experimental
public final class WindowQueryEvaluationStep implements QueryEvaluationStep {

	/**
	 * The window function being computed, derived from the operator's function IRI.
	 */
	private enum Kind {
		/**
		 * Each constant matches one IRI suffix in kind(); validate groups them by allowed argument
		 * count, and LAG and LEAD fall into its default case.
		 */
		ROW_NUMBER, RANK, DENSE_RANK, NTILE, LAG, LEAD, FIRST_VALUE, LAST_VALUE, NTH_VALUE, PERCENT_RANK, CUME_DIST, SUM, AVG, COUNT, MIN, MAX
	}

	/**
	 * A specification: a distinct combination of {@code PARTITION BY} and {@code ORDER BY} expressions, precompiled
	 * once, with the computations that share it.
	 */
	private static final class Spec {
		/**
		 * The first call seen with this specification; later calls join it when
		 * sameWindowSpecification matches.
		 */
		final WindowFunctionCall prototype;
		final QueryValueEvaluationStep[] partitionSteps;
		final QueryValueEvaluationStep[] orderSteps;
		/**
		 * Parallel to orderSteps: entry i gives the direction of order key i.
		 */
		final boolean[] ascending;
		/**
		 * Kept in window-element order; all of them run over the same sorted order and the same
		 * peer groups.
		 */
		final List<Computation> computations = new ArrayList<>();

		Spec(WindowFunctionCall prototype, QueryValueEvaluationStep[] partitionSteps,
				QueryValueEvaluationStep[] orderSteps, boolean[] ascending) {
			this.prototype = prototype;
			this.partitionSteps = partitionSteps;
			this.orderSteps = orderSteps;
			this.ascending = ascending;
		}
	}

	/**
	 * A single window function computation to perform within a specification: the kind of function, its call, and the
	 * precompiled argument steps.
	 */
	private static final class Computation {
		final Kind kind;
		final WindowFunctionCall call;
		final QueryValueEvaluationStep[] argSteps;
		/**
		 * Built by context.setBinding with the element's name; writes a computed value into a row.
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

	private final QueryEvaluationStep arg;
	private final QueryEvaluationContext context;
	private final List<Spec> specs = new ArrayList<>();
	private final ValueFactory vf;
	/**
	 * Used both to sort partition and order keys and to pick MIN and MAX values.
	 */
	private final Comparator<Value> valueComparator;

	public WindowQueryEvaluationStep(Window window, QueryEvaluationStep arg, EvaluationStrategy strategy,
			QueryEvaluationContext context, ValueFactory vf) {
		this.arg = arg;
		this.context = context;
		this.vf = vf;
		Comparator<Value> configured = context.getComparator();
		// Falls back to a plain ValueComparator when the context supplies none.
		this.valueComparator = configured != null ? configured : new ValueComparator();

		for (WindowElem we : window.getElements()) {
			WindowFunctionCall call = we.getOperator();
			Kind kind = kind(call.getURI());

			// Group computations sharing the same PARTITION BY / ORDER BY specification.
			Spec spec = null;
			// Linear search over the specifications so far; the first match is reused, and its
			// partition and order steps are not compiled again.
			for (Spec s : specs) {
				if (s.prototype.sameWindowSpecification(call)) {
					spec = s;
					break;
				}
			}
			if (spec == null) {
				QueryValueEvaluationStep[] partitionSteps = precompile(call.getPartitionBy(), strategy, context);
				QueryValueEvaluationStep[] orderSteps = new QueryValueEvaluationStep[call.getOrderBy().size()];
				boolean[] ascending = new boolean[orderSteps.length];
				for (int i = 0; i < orderSteps.length; i++) {
					OrderElem element = call.getOrderBy().get(i);
					orderSteps[i] = strategy.precompile(element.getExpr(), context);
					ascending[i] = element.isAscending();
				}
				spec = new Spec(call, partitionSteps, orderSteps, ascending);
				specs.add(spec);
			}
			// Checks the argument count before the integer-argument checks below index into
			// argSteps.
			validate(kind, call);
			Computation computation = new Computation(kind, call, precompile(call.getArgs(), strategy, context),
					context.setBinding(we.getName()));
			// Constant integer arguments are checked once here, so a bad literal fails the whole
			// query. A non-constant argument is checked per row by integerArgument, and a bad
			// value only leaves that row's result unbound.
			if (kind == Kind.NTILE) {
				checkConstantIntegerArgument(computation, 0, "number of buckets", true);
			} else if (kind == Kind.LAG || kind == Kind.LEAD) {
				checkConstantIntegerArgument(computation, 1, "offset", false);
			} else if (kind == Kind.NTH_VALUE) {
				checkConstantIntegerArgument(computation, 1, "position", true);
			}
			spec.computations.add(computation);
		}
	}

	/**
	 * Returns without error when the argument is absent (for example LAG with one argument) or not
	 * constant. Otherwise it throws unless the value is an integer-typed literal in long range
	 * that is above zero (positive) or at least zero. For example, NTILE with 0 buckets fails,
	 * while LAG with offset 0 passes.
	 */
	private static void checkConstantIntegerArgument(Computation computation, int argIndex, String what,
			boolean positive) {
		if (argIndex >= computation.argSteps.length || !computation.argSteps[argIndex].isConstant()) {
			return; // Evaluated per row at runtime when not constant.
		}
		String function = computation.call.getURI();
		Value value;
		try {
			value = computation.argSteps[argIndex].evaluate(EmptyBindingSet.getInstance());
		} catch (ValueExprEvaluationException e) {
			throw new QueryEvaluationException(what + " for " + function + " must be an integer", e);
		}
		Literal literal = numeric(value);
		// The cast holds because numeric only returns literals whose core datatype is an XSD
		// datatype.
		if (literal == null || !((CoreDatatype.XSD) literal.getCoreDatatype()).isIntegerDatatype()) {
			throw new QueryEvaluationException(
					what + " for " + function + " must be an integer, got " + value);
		}
		long integer;
		try {
			// longValueExact throws ArithmeticException for integers beyond long range, and
			// integerValue may throw NumberFormatException.
			integer = literal.integerValue().longValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new QueryEvaluationException(
					what + " for " + function + " must be an integer in long range, got " + value, e);
		}
		if (positive ? integer <= 0 : integer < 0) {
			throw new QueryEvaluationException(
					what + " for " + function + (positive ? " must be positive" : " must not be negative"));
		}
	}

	/**
	 * Returns one step per expression in the same order; an empty list gives an empty array.
	 */
	private static QueryValueEvaluationStep[] precompile(List<ValueExpr> exprs, EvaluationStrategy strategy,
			QueryEvaluationContext context) {
		QueryValueEvaluationStep[] steps = new QueryValueEvaluationStep[exprs.size()];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = strategy.precompile(exprs.get(i), context);
		}
		return steps;
	}

	/**
	 * Requires the window-function namespace prefix; the suffix must match exactly, including
	 * case.
	 */
	private static Kind kind(String uri) {
		if (!uri.startsWith("http://rdf4j.org/function/window#")) {
			throw new QueryEvaluationException("Unknown window function '" + uri + "'");
		}
		switch (uri.substring("http://rdf4j.org/function/window#".length())) {
		case "rowNumber":
			return Kind.ROW_NUMBER;
		case "rank":
			return Kind.RANK;
		case "denseRank":
			return Kind.DENSE_RANK;
		case "percentRank":
			return Kind.PERCENT_RANK;
		case "cumeDist":
			return Kind.CUME_DIST;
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
	 * Argument rules: ranking functions take none, NTH_VALUE takes a value and a position, and LAG
	 * and LEAD take a value plus an optional offset and an optional default. RANGE frames may only
	 * be unbounded (null) or current row (0) at each end, which lets computeFramed use peer-group
	 * edges as the frame.
	 */
	private static void validate(Kind kind, WindowFunctionCall call) {
		int count = call.getArgs().size();
		int min, max;
		switch (kind) {
		case ROW_NUMBER:
		case RANK:
		case DENSE_RANK:
		case PERCENT_RANK:
		case CUME_DIST:
			min = 0;
			max = 0;
			break;
		case NTILE:
		case FIRST_VALUE:
		case LAST_VALUE:
		case SUM:
		case AVG:
		case COUNT:
		case MIN:
		case MAX:
			min = 1;
			max = 1;
			break;
		case NTH_VALUE:
			min = 2;
			max = 2;
			break;
		default:
			min = 1;
			max = 3;
			break;
		}
		if (count < min || count > max) {
			throw new QueryEvaluationException(call.getURI() + " expects "
					+ (min == max ? String.valueOf(min) : min + " to " + max) + " argument(s), got " + count);
		}
		if (call.getFrameMode() == WindowFunctionCall.FrameMode.RANGE) {
			for (Long bound : new Long[] { call.getFrameStart(), call.getFrameEnd() }) {
				if (bound != null && bound != 0L) {
					throw new QueryEvaluationException(
							"RANGE frames only support unbounded and current-row bounds in " + call.getURI());
				}
			}
		}
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Blocking step: every child row is copied into a mutable binding set so the setters can
		// add columns to it.
		List<MutableBindingSet> all = new ArrayList<>();
		try (CloseableIteration<BindingSet> childIteration = arg.evaluate(bindings)) {
			while (childIteration.hasNext()) {
				all.add(context.createBindingSet(childIteration.next()));
			}
		}
		final int n = all.size();
		// With no rows there are no partitions, so no specification is computed.
		if (n > 0) {
			for (Spec spec : specs) {
				compute(spec, all);
			}
		}
		// The list stays in child order because computations write through the sorted index array
		// into the original rows.
		return new CloseableIteratorIteration<>(Collections.unmodifiableList(all).iterator());
	}

	/**
	 * Evaluates an expression, returning {@code null} for evaluation errors (which leaves the value unbound in the
	 * result row).
	 */
	private Value eval(QueryValueEvaluationStep step, BindingSet bs) {
		try {
			return step.evaluate(bs);
		} catch (ValueExprEvaluationException e) {
			return null;
		}
	}

	/**
	 * Computes all functions of one specification over the rows: partitions the rows, sorts them by partition and order
	 * keys, identifies peer (tie) groups, and then evaluates each function per partition.
	 */
	private void compute(Spec spec, List<MutableBindingSet> rows) {
		final int n = rows.size();
		final int p = spec.partitionSteps.length;
		final int o = spec.orderSteps.length;

		// A key array stays null when the specification has no expressions of that kind;
		// compareKeys treats null arrays as equal.
		Value[][] partitionKeys = p == 0 ? null : new Value[n][];
		Value[][] orderKeys = o == 0 ? null : new Value[n][];
		for (int i = 0; i < n; i++) {
			BindingSet bindingSet = rows.get(i);
			if (partitionKeys != null) {
				Value[] key = new Value[p];
				for (int k = 0; k < p; k++) {
					key[k] = eval(spec.partitionSteps[k], bindingSet);
				}
				partitionKeys[i] = key;
			}
			if (orderKeys != null) {
				Value[] key = new Value[o];
				for (int k = 0; k < o; k++) {
					key[k] = eval(spec.orderSteps[k], bindingSet);
				}
				orderKeys[i] = key;
			}
		}

		// Sort by partition keys, then by order keys, preserving the input order of peers.
		final Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Passing null for the directions makes partition keys always compare ascending; this
		// comparator is only called when partitionKeys is non-null.
		Comparator<Integer> partitionComparator = (x, y) -> compareKeys(partitionKeys[x], partitionKeys[y], null);
		// With neither key kind, the identity order is kept and the whole input forms one
		// partition.
		if (partitionKeys != null || orderKeys != null) {
			Arrays.sort(order, (x, y) -> {
				int c = partitionKeys == null ? 0 : partitionComparator.compare(x, y);
				if (c == 0 && orderKeys != null) {
					c = compareKeys(orderKeys[x], orderKeys[y], spec.ascending);
				}
				return c;
			});
		}

		// Compute peer groups: maximal ranges of equal partition and order keys.
		int[] peerStart = new int[n];
		int[] peerEnd = new int[n];
		for (int ps = 0; ps < n;) {
			int pe = ps + 1;
			// Extends the partition while partition keys equal those of its first row; without
			// partition keys it runs to the end of the list.
			while (pe < n && (partitionKeys == null || partitionComparator.compare(order[ps], order[pe]) == 0)) {
				pe++;
			}
			for (int qs = ps; qs < pe;) {
				int qe = qs + 1;
				// Without order keys, the whole partition becomes a single peer group.
				while (qe < pe && (orderKeys == null || compareKeys(orderKeys[order[qs]], orderKeys[order[qe]],
						spec.ascending) == 0)) {
					qe++;
				}
				for (int i = qs; i < qe; i++) {
					peerStart[i] = qs;
					peerEnd[i] = qe;
				}
				qs = qe;
			}

			// Peer ranges for this partition are filled just before its computations run, and
			// those computations only read positions in [ps, pe).
			for (Computation computation : spec.computations) {
				// The last argument tells computeFramed whether ORDER BY is present, which selects
				// its default frame.
				computePartition(computation, rows, order, ps, pe, peerStart, peerEnd, o > 0);
			}

			ps = pe;
		}
	}

	/**
	 * Compares key columns left to right; the first unequal column decides, and its sign is
	 * flipped for a descending column.
	 */
	private int compareKeys(Value[] a, Value[] b, boolean[] ascending) {
		if (a == null || b == null) {
			return 0;
		}
		for (int i = 0; i < a.length; i++) {
			int c = valueComparator.compare(a[i], b[i]);
			if (c != 0) {
				return ascending != null && !ascending[i] ? -c : c;
			}
		}
		return 0;
	}

	/**
	 * Computes one function over a single partition. Row positions pStart..pEnd-1 (in sorted order) are updated.
	 */
	private void computePartition(Computation computation, List<MutableBindingSet> rows, Integer[] order, int pStart,
			int pEnd, int[] peerStart, int[] peerEnd, boolean ordered) {
		// m is the partition size; positions are absolute, so pos - pStart gives the 0-based index
		// within the partition.
		final int m = pEnd - pStart;
		final Kind kind = computation.kind;

		if (kind == Kind.ROW_NUMBER) {
			for (int pos = pStart; pos < pEnd; pos++) {
				set(computation, rows, order, pos, integer(pos - pStart + 1));
			}
			return;
		}
		// The rank is one plus the partition index of the row's first peer, so ties share a rank
		// and gaps follow: peerStart 0,1,1,3 gives 1,2,2,4.
		if (kind == Kind.RANK) {
			for (int pos = pStart; pos < pEnd; pos++) {
				set(computation, rows, order, pos, integer(peerStart[pos] - pStart + 1));
			}
			return;
		}
		// The rank rises only at the first row of each peer group, so the same example gives
		// 1,2,2,3.
		if (kind == Kind.DENSE_RANK) {
			long rank = 0;
			for (int pos = pStart; pos < pEnd; pos++) {
				if (peerStart[pos] == pos) {
					rank++;
				}
				set(computation, rows, order, pos, integer(rank));
			}
			return;
		}
		// The first m % buckets buckets get one extra row. For m=10 and 3 buckets, base=3 and
		// extra=1: indices 0..3 go to bucket 1, 4..6 to bucket 2 and 7..9 to bucket 3. With more
		// buckets than rows, base is 0 and every index i lands in bucket i+1, so nothing divides
		// by zero.
		if (kind == Kind.NTILE) {
			for (int pos = pStart; pos < pEnd; pos++) {
				Long buckets = integerArgument(computation, rows.get(order[pos]), 0, true);
				if (buckets == null) {
					continue;
				}
				long i = pos - pStart;
				long base = m / buckets;
				long extra = m % buckets;
				long bucket = i < (base + 1) * extra ? i / (base + 1) + 1 : (i - extra) / base + 1;
				set(computation, rows, order, pos, integer(bucket));
			}
			return;
		}
		// The offset defaults to 1, and offset 0 returns the current row's value. Within range,
		// argument 0 is evaluated on the target row; past the partition edge, the optional default
		// is evaluated on the current row, or else the result stays unbound. intValue is exact
		// because offset is at most available.
		if (kind == Kind.LAG || kind == Kind.LEAD) {
			for (int pos = pStart; pos < pEnd; pos++) {
				BindingSet bindingSet = rows.get(order[pos]);
				Long offset = computation.argSteps.length > 1 ? integerArgument(computation, bindingSet, 1, false)
						: Long.valueOf(1L);
				if (offset == null) {
					continue;
				}
				Value value;
				int available = kind == Kind.LAG ? pos - pStart : pEnd - pos - 1;
				if (offset <= available) {
					int target = kind == Kind.LAG ? pos - offset.intValue() : pos + offset.intValue();
					value = eval(computation.argSteps[0], rows.get(order[target]));
				} else if (computation.argSteps.length > 2) {
					value = eval(computation.argSteps[2], bindingSet);
				} else {
					value = null;
				}
				set(computation, rows, order, pos, value);
			}
			return;
		}
		// Computes (rank - 1) / (m - 1), or 0.0 for a single row: peerStart 0,1,1,3 with m=4 gives
		// 0, 1/3, 1/3 and 1.
		if (kind == Kind.PERCENT_RANK) {
			for (int pos = pStart; pos < pEnd; pos++) {
				double percentRank = m == 1 ? 0.0 : (double) (peerStart[pos] - pStart) / (m - 1);
				set(computation, rows, order, pos, vf.createLiteral(percentRank));
			}
			return;
		}
		// Counts the rows up to the end of the current peer group, divided by m: peerEnd 1,3,3,4
		// with m=4 gives 0.25, 0.75, 0.75 and 1.0.
		if (kind == Kind.CUME_DIST) {
			for (int pos = pStart; pos < pEnd; pos++) {
				set(computation, rows, order, pos, vf.createLiteral((double) (peerEnd[pos] - pStart) / m));
			}
			return;
		}

		// Frame-based functions (aggregates and navigation).
		computeFramed(computation, rows, order, pStart, pEnd, peerStart, peerEnd, ordered);
	}

	/**
	 * Argument 0 is evaluated once per row into a partition-relative array. Each row's frame is
	 * then a half-open range [fs, fe) of indices into that array.
	 */
	private void computeFramed(Computation computation, List<MutableBindingSet> rows, Integer[] order, int pStart,
			int pEnd, int[] peerStart, int[] peerEnd, boolean ordered) {
		final int m = pEnd - pStart;
		final Value[] values = new Value[m];
		for (int pos = pStart; pos < pEnd; pos++) {
			values[pos - pStart] = eval(computation.argSteps[0], rows.get(order[pos]));
		}

		WindowFunctionCall call = computation.call;
		WindowFunctionCall.FrameMode mode = call.getFrameMode();
		Long frameStart = call.getFrameStart();
		Long frameEnd = call.getFrameEnd();

		FrameAggregate aggregate = computation.kind == Kind.SUM || computation.kind == Kind.AVG
				|| computation.kind == Kind.COUNT ? new FrameAggregate(values, computation.kind == Kind.COUNT) : null;
		RunningExtremum extremum = null;
		// The previous row's frame lets MIN, MAX and FrameAggregate reuse work instead of scanning
		// each frame again.
		int previousStart = 0, previousEnd = 0;
		for (int pos = pStart; pos < pEnd; pos++) {
			int i = pos - pStart;
			int fs, fe;
			if (mode == null) {
				fs = 0;
				// Without an explicit frame, ORDER BY implies the frame
				// RANGE UNBOUNDED PRECEDING .. CURRENT ROW; otherwise the whole partition.
				fe = ordered ? peerEnd[pos] - pStart : m;
			} else if (mode == WindowFunctionCall.FrameMode.ROWS) {
				// The start offset is added to the current index i, and the end offset to i + 1 so
				// the end stays exclusive; both are clamped to the partition. With offsets -1 and
				// 1 at i=0 and m=5, the frame is [0, 2).
				fs = frameStart == null ? 0 : boundedOffset(i, frameStart, m);
				fe = frameEnd == null ? m : boundedOffset(i + 1, frameEnd, m);
			} else { // RANGE
				// Since validate allows only unbounded or current-row bounds here, a non-null
				// bound means the edge of the row's peer group.
				fs = frameStart == null ? 0 : peerStart[pos] - pStart;
				fe = frameEnd == null ? m : peerEnd[pos] - pStart;
			}
			// A frame whose start passes its end becomes empty rather than negative.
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
			case NTH_VALUE:
				Long nth = integerArgument(computation, rows.get(order[pos]), 1, true);
				// The position is 1-based within the frame, and a position past the frame size
				// leaves the result unbound.
				result = nth == null || nth > fe - fs ? null : values[fs + nth.intValue() - 1];
				break;
			case MIN:
			case MAX:
				boolean min = computation.kind == Kind.MIN;
				// Fast path for a frame anchored at 0 that only grows: the running extremum is
				// reused and only values from previousEnd to fe are added. Any other frame is
				// scanned afresh.
				if (fs == 0 && fe >= previousEnd && (extremum != null || i == 0)) {
					if (extremum == null) {
						extremum = new RunningExtremum(min);
					}
					for (int idx = previousEnd; idx < fe; idx++) {
						extremum.add(values[idx]);
					}
					result = extremum.value;
				} else {
					RunningExtremum frameExtremum = new RunningExtremum(min);
					for (int idx = fs; idx < fe; idx++) {
						frameExtremum.add(values[idx]);
					}
					result = frameExtremum.value;
				}
				break;
			default:
				// On the first row, the aggregate is fully rebuilt from the frame.
				aggregate.moveTo(fs, fe, previousStart, previousEnd, i == 0);
				result = computation.kind == Kind.COUNT ? integer(aggregate.count)
						: computation.kind == Kind.SUM ? aggregate.sum() : aggregate.avg();
				break;
			}
			previousStart = fs;
			previousEnd = fe;
			set(computation, rows, order, pos, result);
		}
	}

	/**
	 * Incrementally maintains SUM/AVG/COUNT over monotonically moving frames. Counts and integer sums are exact;
	 * decimal arithmetic is exact `xsd:decimal`; any floating participant makes the sum a floating value; and an
	 * invalid numeric participant leaves the result unbound.
	 */
	private final class FrameAggregate {
		/**
		 * Shared with computeFramed: the partition-relative argument values.
		 */
		private final Value[] values;
		private final boolean countOnly;
		/**
		 * The half-open frame currently reflected in the totals below.
		 */
		private int start;
		private int end;
		/**
		 * Counts non-null values in the frame; computeFramed reads it directly for COUNT and AVG.
		 */
		long count;
		/**
		 * Counts frame values that are not valid numerics or fail conversion; any such value makes
		 * sum and avg unbound.
		 */
		private long errors;
		private long integers;
		private long decimals;
		private long floating;
		/**
		 * The exact sum of the integer and decimal values only; floating values are only counted.
		 */
		private BigDecimal exactSum = BigDecimal.ZERO;

		FrameAggregate(Value[] values, boolean countOnly) {
			this.values = values;
			this.countOnly = countOnly;
		}

		/**
		 * A frame that moves back or shrinks at its end is rebuilt from scratch. Otherwise leading
		 * values are removed and trailing values added, so moving from [0,2) to [1,3) removes
		 * values[0] and adds values[2].
		 */
		void moveTo(int fs, int fe, int previousStart, int previousEnd, boolean first) {
			if (first || fs < start || fe < end) {
				reset();
				for (int i = fs; i < fe; i++) {
					add(values[i]);
				}
			} else {
				while (start < fs) {
					remove(values[start++]);
				}
				while (end < fe) {
					add(values[end++]);
				}
			}
			start = fs;
			end = fe;
		}

		private void reset() {
			count = integers = decimals = floating = errors = 0;
			exactSum = BigDecimal.ZERO;
		}

		private void add(Value value) {
			update(value, 1);
		}

		private void remove(Value value) {
			update(value, -1);
		}

		private void update(Value value, int sign) {
			if (value == null) {
				return;
			}
			// The count changes before the countOnly check, so COUNT includes any bound value,
			// numeric or not.
			count += sign;
			if (countOnly) {
				return;
			}
			Literal literal = numeric(value);
			if (literal == null) {
				errors += sign;
				return;
			}
			try {
				// numeric only passes XSD numeric types, so the default case covers the
				// integer-derived types.
				switch (literal.getCoreDatatype().asXSDDatatypeOrNull()) {
				case DOUBLE:
				case FLOAT:
					// The call only makes a malformed lexical form throw, which is then counted as
					// an error.
					literal.doubleValue(); // validate lexical form
					floating += sign;
					break;
				case DECIMAL:
					BigDecimal decimal = literal.decimalValue();
					decimals += sign;
					exactSum = sign > 0 ? exactSum.add(decimal) : exactSum.subtract(decimal);
					break;
				default:
					BigDecimal integer = new BigDecimal(literal.integerValue());
					integers += sign;
					exactSum = sign > 0 ? exactSum.add(integer) : exactSum.subtract(integer);
					break;
				}
			} catch (NumberFormatException | ArithmeticException e) {
				errors += sign;
			}
		}

		/**
		 * With floating values, the sum is rebuilt by adding the frame's numerics in order with
		 * MathUtil, since exactSum leaves them out. Otherwise any decimal gives an xsd:decimal
		 * result, and pure integers give an exact integer; an empty frame sums to integer 0.
		 */
		Literal sum() {
			if (errors > 0) {
				return null;
			} else if (floating > 0) {
				Literal sum = null;
				for (int i = start; i < end; i++) {
					Literal value = numeric(values[i]);
					if (value != null) {
						sum = sum == null ? value : MathUtil.compute(sum, value, MathExpr.MathOp.PLUS, vf);
					}
				}
				return sum;
			} else if (decimals > 0) {
				return vf.createLiteral(exactSum);
			} else {
				return vf.createLiteral(exactSum.toBigIntegerExact());
			}
		}

		/**
		 * An empty frame averages to 0. Otherwise the sum is divided by the count of values, all
		 * of them numeric because errors is zero here.
		 */
		Literal avg() {
			if (errors > 0) {
				return null;
			} else if (count == 0) {
				return integer(0);
			}
			Literal sum = sum();
			return MathUtil.compute(sum, integer(count), MathExpr.MathOp.DIVIDE, vf);
		}
	}

	/**
	 * Returns position + offset clamped to [0, size]. For example, position 2 with offset -5 gives
	 * 0, and size 5, position 3, offset 4 gives 5.
	 */
	private static int boundedOffset(int position, long offset, int size) {
		if (offset <= -position) {
			return 0;
		} else if (offset >= (long) size - position) {
			return size;
		}
		return position + (int) offset;
	}

	/**
	 * Returns the literal only when its datatype is an XSD numeric type and its label is valid for
	 * it; otherwise returns null.
	 */
	private static Literal numeric(Value value) {
		if (value instanceof Literal) {
			Literal literal = (Literal) value;
			CoreDatatype datatype = literal.getCoreDatatype();
			if (datatype.isXSDDatatype() && datatype.asXSDDatatypeOrNull().isNumericDatatype()
					&& XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
				return literal;
			}
		}
		return null;
	}

	/**
	 * Maintains a running minimum or maximum over a monotonically growing frame.
	 */
	private final class RunningExtremum {
		/**
		 * Null candidates are skipped and ties keep the earlier value; value stays null, leaving
		 * the result unbound, when no bound value has been added.
		 */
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
	 * Evaluates an argument expression that must be a positive (when {@code positive} is set, otherwise non-negative)
	 * literal of an integer datatype. Returns {@code null} when the argument does not evaluate to such a value (makes
	 * the result unbound).
	 */
	private Long integerArgument(Computation computation, BindingSet bs, int argIndex, boolean positive) {
		Value value = eval(computation.argSteps[argIndex], bs);
		Literal literal = numeric(value);
		if (literal == null || !((CoreDatatype.XSD) literal.getCoreDatatype()).isIntegerDatatype()) {
			return null;
		}
		long l;
		try {
			// Same range checks as checkConstantIntegerArgument, but a failure here returns null
			// instead of throwing.
			l = literal.integerValue().longValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			return null;
		}
		if (positive ? l <= 0 : l < 0) {
			return null;
		}
		return l;
	}

	/**
	 * A BigInteger literal, so counts, ranks and bucket numbers come out as integer-typed
	 * literals.
	 */
	private Literal integer(long value) {
		return vf.createLiteral(BigInteger.valueOf(value));
	}

	private static void set(Computation computation, List<MutableBindingSet> rows, Integer[] order, int pos,
			Value value) {
		// A null result is skipped, leaving the column unbound; order maps the sorted position
		// back to the row in child order.
		if (value != null) {
			computation.setter.accept(value, rows.get(order[pos]));
		}
	}
}
