/*
 * Derives from one aggregate spec a fixed set of properties telling the native evaluator how the
 * aggregate may be reordered, merged, spilled and evaluated marginally. The constructor classifies
 * input domain, distinct-membership tracking, merge law and spill encoding; the query methods
 * combine these answers.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;

final class NativeReducerCapabilities {
	enum InputDomain {
		RDF_TERM, VISIBLE_MAPPING, CUSTOM_BINDINGS
	}

	enum Membership {
		NONE, RDF_TERM, VISIBLE_MAPPING
	}

	enum MergeLaw {
		EXACT_COUNT, EXACT_NUMERIC, EXTREMA_REPRESENTATIVE, ELIGIBLE_SAMPLE, LEXICAL_LENGTH,
		ORDERED_CONCAT, OPAQUE
	}

	enum SpillEncoding {
		EXACT_EVENTS, ORDERED_SEGMENTS, OPAQUE
	}

	final InputDomain inputDomain;
	final Membership membership;
	final MergeLaw mergeLaw;
	final SpillEncoding spillEncoding;
	final boolean weightSensitive;
	final boolean requiresEncounterReplay;
	final boolean rowState;

	private NativeReducerCapabilities(AggregateSpec spec) {
		inputDomain = spec.custom != null ? InputDomain.CUSTOM_BINDINGS
				: spec.rowSlots != null ? InputDomain.VISIBLE_MAPPING : InputDomain.RDF_TERM;
		// SAMPLE, MIN and MAX give the same result when an input repeats, so DISTINCT needs no
		// membership tracking and repeats carry no weight.
		boolean idempotent = spec.kind == AggKind.SAMPLE || spec.kind == AggKind.MIN
				|| spec.kind == AggKind.MAX;
		membership = !spec.distinct || idempotent ? Membership.NONE
				: spec.rowSlots != null ? Membership.VISIBLE_MAPPING : Membership.RDF_TERM;
		mergeLaw = switch (spec.kind) {
		case COUNT -> MergeLaw.EXACT_COUNT;
		case SUM, AVG -> MergeLaw.EXACT_NUMERIC;
		case MIN, MAX -> MergeLaw.EXTREMA_REPRESENTATIVE;
		case SAMPLE -> MergeLaw.ELIGIBLE_SAMPLE;
		case GROUP_CONCAT -> spec.resultDemand == NativeAggregateResultDemand.LEXICAL_LENGTH
				? MergeLaw.LEXICAL_LENGTH : MergeLaw.ORDERED_CONCAT;
		case CUSTOM -> MergeLaw.OPAQUE;
		};
		spillEncoding = mergeLaw == MergeLaw.OPAQUE ? SpillEncoding.OPAQUE
				: mergeLaw == MergeLaw.ORDERED_CONCAT ? SpillEncoding.ORDERED_SEGMENTS
						: SpillEncoding.EXACT_EVENTS;
		weightSensitive = !spec.distinct && !idempotent;
		// These laws depend on the order inputs arrive in, so input must be replayed in encounter
		// order and cannot be reordered.
		requiresEncounterReplay = mergeLaw == MergeLaw.EXACT_NUMERIC
				|| mergeLaw == MergeLaw.EXTREMA_REPRESENTATIVE
				|| mergeLaw == MergeLaw.ORDERED_CONCAT || mergeLaw == MergeLaw.OPAQUE;
		rowState = spec.kind == AggKind.SAMPLE || spec.kind == AggKind.GROUP_CONCAT
				|| spec.kind == AggKind.CUSTOM;
	}

	static NativeReducerCapabilities of(AggregateSpec spec) {
		return new NativeReducerCapabilities(spec);
	}

	boolean canReorderInput() {
		return !requiresEncounterReplay;
	}

	boolean supportsMarginal() {
		return supportsMarginal(false);
	}

	boolean supportsMarginal(boolean nonemptyMappingProved) {
		// RDF-term input always qualifies; visible-mapping input only for a non-distinct COUNT
		// once the caller proves the mapping nonempty. Ordered and opaque merges never qualify.
		boolean inputProved = inputDomain == InputDomain.RDF_TERM
				|| (nonemptyMappingProved && inputDomain == InputDomain.VISIBLE_MAPPING
						&& mergeLaw == MergeLaw.EXACT_COUNT && membership == Membership.NONE);
		return inputProved && mergeLaw != MergeLaw.ORDERED_CONCAT
				&& mergeLaw != MergeLaw.OPAQUE;
	}

	boolean canFoldWeight(Value value, boolean contiguousCopies) {
		// Custom aggregates never fold, and ordered concatenation folds only contiguous copies.
		// For SUM and AVG, float and double literals are refused because repeated floating-point
		// addition need not equal one multiplied addition; other literals and non-literals fold.
		if (mergeLaw == MergeLaw.OPAQUE || mergeLaw == MergeLaw.ORDERED_CONCAT
				&& !contiguousCopies) {
			return false;
		}
		if (mergeLaw != MergeLaw.EXACT_NUMERIC || !(value instanceof Literal literal)) {
			return true;
		}
		CoreDatatype.XSD type = literal.getCoreDatatype().asXSDDatatypeOrNull();
		return type != CoreDatatype.XSD.FLOAT && type != CoreDatatype.XSD.DOUBLE;
	}

	String description() {
		// E.g. a plain non-distinct COUNT gives RDF_TERM/NONE/EXACT_COUNT/EXACT_EVENTS.
		return inputDomain + "/" + membership + "/" + mergeLaw + "/" + spillEncoding;
	}
}
