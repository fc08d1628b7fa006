package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Immutable working state of one Bayesian posterior node.
 *
 * <p>
 * The kept observations are split into {@code completedCount} and {@code censoredCount}. The exact count is
 * {@code observationCount()}; {@code nEff()} is weighted state ({@code weightSum^2 / squaredWeightSum}, 0 for an
 * unobserved node) and is not an integer count. Instances are never mutated; every operation returns a new node.
 * </p>
 */
final class LmdbNativePosteriorNode {
	final double meanLog;
	final double epistemicVariance;
	final double noiseVariance;
	final double weightSum;
	final double squaredWeightSum;
	final long completedCount;
	final long censoredCount;
	final long epoch;
	final long lastUpdateMillis;

	LmdbNativePosteriorNode(double meanLog, double epistemicVariance, double noiseVariance, double weightSum,
			double squaredWeightSum, long completedCount, long censoredCount, long epoch, long lastUpdateMillis) {
		this.meanLog = meanLog;
		this.epistemicVariance = epistemicVariance;
		this.noiseVariance = noiseVariance;
		this.weightSum = weightSum;
		this.squaredWeightSum = squaredWeightSum;
		this.completedCount = completedCount;
		this.censoredCount = censoredCount;
		this.epoch = epoch;
		this.lastUpdateMillis = lastUpdateMillis;
	}

	/** Observation-free node with the given prior variance and initial noise variance. */
	static LmdbNativePosteriorNode prior(double priorVariance, double noiseInitial, long epoch, long nowMillis) {
		return new LmdbNativePosteriorNode(
				0d, priorVariance, noiseInitial, 0d, 0d, 0L, 0L, epoch, nowMillis);
	}

	/** {@code weightSum^2 / squaredWeightSum}; zero for an unobserved node. */
	double nEff() {
		return (squaredWeightSum <= 0d) ? 0d : (weightSum * weightSum) / squaredWeightSum;
	}

	/** Exact kept-observation count as a sum saturating at {@code Long.MAX_VALUE}. */
	long observationCount() {
		// Saturates instead of wrapping: completed = Long.MAX_VALUE - 2 with censored = 5 gives
		// Long.MAX_VALUE, not a negative sum.
		return completedCount > Long.MAX_VALUE - censoredCount ? Long.MAX_VALUE : completedCount + censoredCount;
	}

	/**
	 * Time-based forgetting decay towards the prior: with {@code gamma = exp(-dt / halfLife * ln 2)}, the epistemic
	 * variance interpolates linearly in precision, the weighted counts scale by {@code gamma}, and the mean and noise
	 * variance are kept. A non-increasing timestamp, an unobserved node or a negligible decay is a no-op.
	 */
	LmdbNativePosteriorNode decayed(long nowMillis, long halfLifeMillis, double priorVariance) {
		long dt = nowMillis - lastUpdateMillis;
		if (dt <= 0L || weightSum <= 0d) {
			return this;
		}
		// dt equal to halfLifeMillis gives gamma 0.5; twice the half-life gives 0.25.
		double gamma = Math.exp(-((double) dt) / halfLifeMillis * Math.log(2d));
		// Returning this keeps the old lastUpdateMillis, so very short gaps accumulate into the
		// next call instead of being lost.
		if (gamma >= 1d - 1e-12d) {
			return this;
		}
		// Precision interpolation: tau_new = tau_prior + (tau_old - tau_prior) * gamma.
		double tauPrior = 1d / priorVariance;
		double tauOld = 1d / epistemicVariance;
		// Example: prior variance 1 (tau 1), variance 0.25 (tau 4) and gamma 0.5 give tau 2.5, so
		// variance 0.4.
		double tauNew = tauPrior + (tauOld - tauPrior) * gamma;
		double newVariance = 1d / tauNew;
		// Scaling both weight sums by gamma scales nEff by gamma too, since (w*gamma)^2 /
		// (s*gamma) = gamma * w^2 / s. The integer counts stay unchanged.
		return new LmdbNativePosteriorNode(meanLog, newVariance, noiseVariance,
				weightSum * gamma, squaredWeightSum * gamma, completedCount, censoredCount, epoch, nowMillis);
	}

	/**
	 * Moves the node to a new epoch: keeps the mean, the weights and the counts, and raises the variance to at least
	 * {@code inflatedVariance}.
	 */
	LmdbNativePosteriorNode withEpoch(long newEpoch, double inflatedVariance) {
		return new LmdbNativePosteriorNode(meanLog, Math.max(epistemicVariance, inflatedVariance), noiseVariance,
				weightSum, squaredWeightSum, completedCount, censoredCount, newEpoch, lastUpdateMillis);
	}

	/**
	 * Field order is the stored format: five doubles then four longs, 72 bytes. readFrom must read
	 * in exactly this order.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeDouble(meanLog);
		out.writeDouble(epistemicVariance);
		out.writeDouble(noiseVariance);
		out.writeDouble(weightSum);
		out.writeDouble(squaredWeightSum);
		out.writeLong(completedCount);
		out.writeLong(censoredCount);
		out.writeLong(epoch);
		out.writeLong(lastUpdateMillis);
	}

	static LmdbNativePosteriorNode readFrom(DataInputStream in) throws IOException {
		LmdbNativePosteriorNode node = new LmdbNativePosteriorNode(in.readDouble(), in.readDouble(), in.readDouble(),
				in.readDouble(), in.readDouble(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
		// nEff is checked on its own because squaring a finite weightSum can overflow to infinity.
		// Noise variance may be zero, but epistemic variance must be strictly positive.
		// lastUpdateMillis is not checked.
		if (!Double.isFinite(node.meanLog) || !Double.isFinite(node.epistemicVariance)
				|| node.epistemicVariance <= 0d || !Double.isFinite(node.noiseVariance) || node.noiseVariance < 0d
				|| !Double.isFinite(node.weightSum) || node.weightSum < 0d
				|| !Double.isFinite(node.squaredWeightSum) || node.squaredWeightSum < 0d
				|| !Double.isFinite(node.nEff())
				|| node.completedCount < 0L || node.censoredCount < 0L || node.epoch < 0L) {
			throw new IOException("invalid posterior node");
		}
		return node;
	}

	@Override
	public String toString() {
		return "posterior[mean=" + meanLog + ";var=" + epistemicVariance + ";noise=" + noiseVariance
				+ ";nEff=" + nEff() + ";completed=" + completedCount + ";censored=" + censoredCount
				+ ";epoch=" + epoch + "]";
	}
}
