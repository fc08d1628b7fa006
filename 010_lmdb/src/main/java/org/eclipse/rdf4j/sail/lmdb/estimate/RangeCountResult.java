package org.eclipse.rdf4j.sail.lmdb.estimate;

/**
 * The outcome of counting the entries of a key range from LMDB pages: the count or estimate, its hard bounds, how it
 * was reached, the quality measures of a sampled estimate and the pages that were read for it.
 */
final class RangeCountResult {

	/** How the count was reached. */
	enum Mode {
		EXACT_EMPTY,
		EXACT_SAME_LEAF,
		EXACT_SMALL_RANGE,
		EXACT_WHOLE_DATABASE,
		SAMPLED_COMPLEMENT,
		SAMPLED_DIRECT_RANGE,
		SAMPLED_RESIDUAL
	}

	Mode mode;
	long entries;
	long hardLowerBound;
	long hardUpperBound = Long.MAX_VALUE;
	boolean exact;
	boolean exhaustive;
	boolean complementUsed;
	boolean sparsePriorUsed;
	boolean additionalEvidenceUsed;
	boolean secondaryEvidenceRecommended;
	boolean lowEffectiveSample;
	boolean disagreementDetected;
	double disagreement;
	double directRatioDisagreement;
	double physicalPilotDisagreement;
	double pilotFinalDisagreement;
	double effectiveSampleSize;
	double effectiveSampleFraction;
	double sampledMassFraction;
	double relativeStandardError;
	int conditionalProbeBudgetUsed;
	int physicalProbeBudgetUsed;
	int residualPilotProbeBudgetUsed;
	int residualFinalProbeBudgetUsed;
	long leafSampleProbes;
	long matcherLeafScans;
	long matcherOuterKeysScanned;
	long branchPagesRead;
	long leafPagesRead;
	long overflowPagesRead;
	long headerOnlyReads;
	long pageCacheHits;
}
