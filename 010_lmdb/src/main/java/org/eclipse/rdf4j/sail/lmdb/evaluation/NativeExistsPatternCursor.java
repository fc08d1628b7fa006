/*
 * Decides whether a pattern, or a join of patterns, has at least one match for the current row. It
 * descends one cursor per pattern depth-first, binding each quad into the shared RowState and
 * rolling bindings back on backtrack. plan accepts only such shapes, which may be wrapped in
 * filter plans, and the constructor takes each join filter's depth from the join's plan derived
 * for this row. exists returns true at the first full match and leaves the bound frames open, so
 * close must always follow to release cursors, roll back bindings and close every filter.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Existence check over a single pattern or a join of patterns by depth-first cursor descent. Join filters are applied
 * at their derived depths, trailing filters once the last pattern is bound.
 */
@Experimental
final class NativeExistsPatternCursor implements AutoCloseable {
	static final MaskedFilter[] NO_FILTERS = new MaskedFilter[0];
	static final int[] NO_FILTER_DEPTHS = new int[0];
	static final NativeBooleanFilter[] NO_TRAILING_FILTERS = new NativeBooleanFilter[0];

	final PatternPlan[] patterns;
	final MaskedFilter[] filters;
	final int[] filterDepth;
	final NativeBooleanFilter[] trailingFilters;
	final RowState row;
	final Frame[] frames;
	boolean closed;
	int probePollTick;

	NativeExistsPatternCursor(Plan plan, RowState row) {
		this.patterns = plan.patterns;
		this.filters = plan.join == null ? NO_FILTERS : plan.join.filters;
		// Join filter depths depend on the row, so they come from the plan derived for it.
		this.filterDepth = filters.length == 0 ? NO_FILTER_DEPTHS : plan.join.derivedPlan(row).filterDepth;
		this.trailingFilters = plan.trailingFilters;
		this.row = row;
		this.frames = new Frame[patterns.length];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new Frame();
		}
	}

	/**
	 * Returns null for shapes it cannot run: after wrapping filter plans are peeled off, anything
	 * but a pattern or a non-empty join whose children are all patterns.
	 */
	static Plan plan(SlotPlan plan) {
		ArrayList<NativeBooleanFilter> outerToInner = null;
		while (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			if (outerToInner == null) {
				outerToInner = new ArrayList<>();
			}
			outerToInner.add(filter.filter);
			plan = filter.arg;
		}
		NativeBooleanFilter[] trailing = trailingFilters(outerToInner);
		if (plan instanceof PatternPlan) {
			return new Plan(new PatternPlan[] { (PatternPlan) plan }, null, trailing);
		}
		if (!(plan instanceof MultiJoinPlan)) {
			return null;
		}
		MultiJoinPlan join = (MultiJoinPlan) plan;
		if (join.children.length == 0) {
			return null;
		}
		PatternPlan[] patterns = new PatternPlan[join.children.length];
		for (int i = 0; i < patterns.length; i++) {
			if (!(join.children[i] instanceof PatternPlan)) {
				return null;
			}
			patterns[i] = (PatternPlan) join.children[i];
		}
		return new Plan(patterns, join, trailing);
	}

	/**
	 * Reverses the collected order so the innermost filter runs first; for example, Filter(a,
	 * Filter(b, P)) yields [b, a].
	 */
	private static NativeBooleanFilter[] trailingFilters(ArrayList<NativeBooleanFilter> outerToInner) {
		if (outerToInner == null) {
			return NO_TRAILING_FILTERS;
		}
		NativeBooleanFilter[] filters = new NativeBooleanFilter[outerToInner.size()];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = outerToInner.get(filters.length - 1 - i);
		}
		return filters;
	}

	/**
	 * Each pass takes one step. A binding that passes the filters at this depth goes one deeper,
	 * and a rejected one stays to try the frame's next quad. An exhausted frame is closed and the
	 * search backtracks; depth below zero means no match. A closed cursor reports false.
	 */
	boolean exists() throws IOException {
		int depth = 0;
		while (!closed && depth >= 0) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			Frame frame = frames[depth];
			if (!frame.opened) {
				frame.open(patterns[depth], row);
			}
			if (frame.advance(patterns[depth], row)) {
				if (filtersAccept(depth)) {
					if (depth == patterns.length - 1) {
						return true;
					}
					depth++;
				}
			} else {
				frame.close(row);
				depth--;
			}
		}
		return false;
	}

	/**
	 * Join filters run at the depth they are placed at, and trailing filters run only once the
	 * last pattern is bound.
	 */
	private boolean filtersAccept(int depth) {
		for (int i = 0; i < filters.length; i++) {
			if (filterDepth[i] == depth && !filters[i].filter.accept(row)) {
				return false;
			}
		}
		if (depth == patterns.length - 1) {
			for (NativeBooleanFilter filter : trailingFilters) {
				if (!filter.accept(row)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Closes frames innermost first, then join filters by depth, then trailing filters. The first
	 * failure is thrown after every close has been tried, with later failures suppressed on it.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		for (int i = frames.length - 1; i >= 0; i--) {
			try {
				frames[i].close(row);
			} catch (RuntimeException | Error t) {
				failure = appendFailure(failure, t);
			}
		}
		for (int depth = 0; depth < patterns.length; depth++) {
			for (int i = 0; i < filters.length; i++) {
				if (filterDepth[i] == depth) {
					try {
						filters[i].filter.close();
					} catch (RuntimeException | Error t) {
						failure = appendFailure(failure, t);
					}
				}
			}
		}
		for (NativeBooleanFilter filter : trailingFilters) {
			try {
				filter.close();
			} catch (RuntimeException | Error t) {
				failure = appendFailure(failure, t);
			}
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
	}

	private static Throwable appendFailure(Throwable failure, Throwable next) {
		if (failure == null) {
			return next;
		}
		if (failure != next) {
			failure.addSuppressed(next);
		}
		return failure;
	}

	static final class Plan {
		final PatternPlan[] patterns;
		final MultiJoinPlan join;
		final NativeBooleanFilter[] trailingFilters;

		Plan(PatternPlan[] patterns, MultiJoinPlan join,
				NativeBooleanFilter[] trailingFilters) {
			this.patterns = patterns;
			this.join = join;
			this.trailingFilters = trailingFilters;
		}
	}

	/**
	 * One cursor level. activeMark is the row mark taken before the current binding, or -1 when
	 * nothing is bound.
	 */
	static final class Frame {
		PatternCursor cursor;
		boolean opened;
		int activeMark = -1;
		int probePollTick;

		void open(PatternPlan pattern, RowState row) throws IOException {
			cursor = pattern.openRawForExistence(row);
			opened = true;
		}

		/**
		 * Releases the previous binding first, then binds quads until one fits. A quad that fails
		 * to bind is rolled back, so it leaves no partial bindings.
		 */
		boolean advance(PatternPlan pattern, RowState row) throws IOException {
			release(row);
			for (long[] quad; (quad = cursor.next()) != null;) {
				LmdbNativeProbeDeadline.poll(++probePollTick);
				int mark = row.mark();
				if (pattern.bind(quad, row)) {
					activeMark = mark;
					return true;
				}
				row.rollback(mark);
			}
			return false;
		}

		/**
		 * Also handles frames never opened or already closed, since cursor is then null.
		 */
		void close(RowState row) {
			release(row);
			PatternCursor cursor = this.cursor;
			this.cursor = null;
			opened = false;
			if (cursor != null) {
				cursor.close();
			}
		}

		private void release(RowState row) {
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
		}
	}
}
