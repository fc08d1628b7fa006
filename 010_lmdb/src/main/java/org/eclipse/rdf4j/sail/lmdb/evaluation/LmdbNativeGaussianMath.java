package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Numerically stabilised Gaussian analytics: the scaled complementary error function and the Gaussian log-survival
 * built on it (which cannot underflow the way {@code 1 - Φ(z)} does), the inverse Mills ratio, a saturating robust
 * link and the inverse standard-Gaussian quantile.
 * <p>
 * Kept package-private with no graph state so it can be reused without duplication.
 */
final class LmdbNativeGaussianMath {

	/** {@code 1/sqrt(pi)}, the {@code erfc} tail scaling constant. */
	private static final double INV_SQRT_PI = 0.56418958354775628695;

	/** {@code sqrt(2)}, used to convert between the standard-Gaussian CDF and {@code erfc}. */
	private static final double SQRT_TWO = 1.4142135623730950488;

	/** {@code sqrt(2 / pi)}, the scaling constant of the inverse Mills ratio. */
	private static final double SQRT_TWO_OVER_PI = 0.79788456080286535588;

	private LmdbNativeGaussianMath() {
	}

	/**
	 * The scaled complementary error function {@code erfcx(x) = exp(x^2) * erfc(x)}. Negative arguments use
	 * {@code erfcx(-x) = 2*exp(x^2) - erfcx(x)}; below {@code -26.6} the result is positive infinity.
	 */
	static double erfcx(double x) {
		if (Double.isNaN(x)) {
			return Double.NaN;
		}
		if (x < 0.0) {
			// 26.6² ≈ 707.6, just under the ≈709.8 where Math.exp overflows a double. Below this,
			// 2*exp(x²) would overflow, so infinity is returned directly.
			if (x < -26.6) {
				return Double.POSITIVE_INFINITY;
			}
			// -x is positive here, so the recursion is at most one level deep.
			return 2.0 * Math.exp(x * x) - erfcx(-x);
		}
		// For small x, erf is approximated as a rational function in z = x². Here exp(z) ≤
		// exp(0.22), so 1 - erf loses little precision.
		if (x <= 0.46875) {
			final double z = x * x;
			double num = 0.185777706184603153e+00 * z;
			double den = z;
			num = (num + 0.31611237438705655e+01) * z;
			den = (den + 0.236012909523441209e+02) * z;
			num = (num + 0.113864154151050156e+03) * z;
			den = (den + 0.244024637934444173e+03) * z;
			num = (num + 0.377485237685302021e+03) * z;
			den = (den + 0.128261652607737228e+04) * z;
			final double erf = (x * (num + 0.320937758913846947e+04)) / (den + 0.284423683343917062e+04);
			return Math.exp(z) * (1.0 - erf);
		}
		// In the middle range, erfcx is a direct rational function of x, with no exp factor
		// needed.
		if (x <= 4.0) {
			double num = 0.215311535474403846e-07 * x;
			double den = x;
			num = (num + 0.5641884969886701e+00) * x;
			den = (den + 0.157449261107098347e+02) * x;
			num = (num + 0.8883149794388377e+01) * x;
			den = (den + 0.117693950891312499e+03) * x;
			num = (num + 0.661191906371416284e+02) * x;
			den = (den + 0.537181101862009858e+03) * x;
			num = (num + 0.298635138197400131e+03) * x;
			den = (den + 0.162138957456669018e+04) * x;
			num = (num + 0.881952221241769090e+03) * x;
			den = (den + 0.329079923573345963e+04) * x;
			num = (num + 0.171204761263407058e+04) * x;
			den = (den + 0.436261909014324716e+04) * x;
			num = (num + 0.205107837782607146e+04) * x;
			den = (den + 0.343936767414372164e+04) * x;
			return (num + 0.12303393547979972e+04) / (den + 0.12303393548037495e+04);
		}
		// For large x, an expansion in 1/x² is used. erfcx(x) tends to 1/(x√π); for example, x =
		// 10 gives about 0.0564.
		final double z = 1.0 / (x * x);
		double num = 0.163153871373020978e-01 * z;
		double den = z;
		num = (num + 0.305326634961232344e+00) * z;
		den = (den + 0.256852019228982242e+01) * z;
		num = (num + 0.360344899949804439e+00) * z;
		den = (den + 0.187295284992346041e+01) * z;
		num = (num + 0.125781726111229246e+00) * z;
		den = (den + 0.527905102951428412e+00) * z;
		num = (num + 0.160837851487422766e-01) * z;
		den = (den + 0.605183413124413191e-01) * z;
		final double r = z * (num + 0.658749161529837803e-03) / (den + 0.233520497626869189e-02);
		return (INV_SQRT_PI - r) / x;
	}

	/**
	 * {@code log P(Z > a)} for a standard Gaussian (a non-positive log-probability). Stable for {@code a} deep in the
	 * upper tail where {@code 1 - Φ(a)} underflows: writes {@code P = exp(-a^2/2) * erfcx(a/√2) / 2} and returns
	 * {@code -a^2/2 + ln(erfcx(a/√2)/2)}.
	 */
	static double logSurvival(double a) {
		if (Double.isNaN(a)) {
			return Double.NaN;
		}
		// For a < -4 the upper-tail formula would subtract two large terms. Computing the small
		// CDF and using log1p avoids that cancellation.
		if (a < -4.0) {
			// Lower tail: the survival is close to one and cdf = Φ(a) is small, so
			// log1p(-cdf) is accurate.
			final double cdf = 0.5 * Math.exp(-0.5 * a * a) * erfcx(-a / SQRT_TWO);
			return Math.log1p(-cdf);
		}
		return -0.5 * a * a + Math.log(0.5 * erfcx(a / SQRT_TWO));
	}

	/**
	 * The inverse Mills ratio {@code φ(a)/(1-Φ(a))}, i.e. {@code sqrt(2/pi) / erfcx(a/√2)}; {@code 0} where
	 * {@code erfcx} overflows.
	 */
	static double millsRatioUpper(double a) {
		final double scaled = erfcx(a / SQRT_TWO);
		// erfcx is infinite only for a below about -37.6, where the ratio tends to zero.
		if (Double.isInfinite(scaled)) {
			return 0.0;
		}
		return SQRT_TWO_OVER_PI / scaled;
	}

	/** Saturating robust link {@code ψ_c(z) = clamp(z, -c, c)}; {@code NaN} maps to {@code 0}. */
	static double huberClip(double z, double c) {
		if (Double.isNaN(z)) {
			return 0.0;
		}
		// For example, huberClip(5, 1.345) returns 1.345 and huberClip(-5, 1.345) returns -1.345.
		return Math.max(-c, Math.min(c, z));
	}

	/**
	 * Inverse standard-Gaussian CDF (probit): Acklam's rational approximation refined by one Halley step against the
	 * stable {@link #logSurvival} / {@link #erfcx} CDF.
	 */
	static double inversePhi(double p) {
		// The negated test also rejects NaN, as well as 0, 1 and anything outside that interval.
		if (!(p > 0.0 && p < 1.0)) {
			throw new IllegalArgumentException("p must lie strictly inside (0,1): " + p);
		}
		final double x = initialProbit(p);

		// Both branches compute e = Φ(x) - p, the CDF error at the initial guess.
		final double e;
		if (p >= 0.5) {
			// Φ(x) = 1 - S(x); using the survival avoids cancellation near one.
			e = 1.0 - p - Math.exp(logSurvival(x));
		} else {
			// Φ(x) = 0.5 * erfcx(-x/√2) * exp(-x²/2), accurate in the lower tail.
			e = 0.5 * erfcx(-x / SQRT_TWO) * Math.exp(-0.5 * x * x) - p;
		}
		// u = e / φ(x), because the density is φ(x) = exp(-x²/2)/√(2π). The next line is the
		// Halley update using that ratio.
		final double u = e * Math.sqrt(2.0 * Math.PI) * Math.exp(0.5 * x * x);
		return x - u / (1.0 + 0.5 * x * u);
	}

	/** Acklam approximation to the inverse normal CDF, refined by the caller with a single Halley step. */
	private static double initialProbit(double p) {
		final double pLow = 0.02425;
		final double pHigh = 0.97575;
		final double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
		final double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01 };
		final double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
		final double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00 };
		// The tail cut-offs are symmetric (1 - 0.97575 = 0.02425). The upper tail reuses the c/d
		// coefficients on 1 - p, with the sign flipped.
		if (p < pLow) {
			final double q = Math.sqrt(-2.0 * Math.log(p));
			return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
					/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1.0);
		}
		if (p <= pHigh) {
			final double q = p - 0.5;
			final double r = q * q;
			return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
					/ (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1.0);
		}
		final double q = Math.sqrt(-2.0 * Math.log(1.0 - p));
		return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
				/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1.0);
	}

}
