package tools;

import java.util.Arrays;

public class LPC {

	private final int order;

	private final double[] coefficients;

	public LPC(int order) {
		this.order = order;
		coefficients = new double[order + 1];
	}

	/** The inverse filter A(z) = 1 + a1·z^−1 + … + ap·z^−p, order + 1 values. */
	public double[] getCoefficients() {
		return coefficients;
	}

	/**
	 * R[k] = Σ s[i]·s[i − k] over count samples taken from start at the given increment, k = 0..maxOrder,
	 * rounded to long.
	 */
	public static void createAutoCorrelation(long[] R, double[] samples, int count, int start, int increment,
			int maxOrder) {
		for (int k = 0; k <= maxOrder; k++) {
			double sum = 0;
			for (int i = k; i < count; i++) {
				sum += samples[start + i * increment] * samples[start + (i - k) * increment];
			}
			R[k] = Math.round(sum);
		}
	}

	/** Levinson–Durbin recursion up to the order of lpc. */
	public static void calculate(LPC lpc, long[] R) {
		double[] a = lpc.coefficients;
		Arrays.fill(a, 0);
		a[0] = 1;
		double error = R[0];
		for (int i = 1; i <= lpc.order && error > 0; i++) {
			double acc = R[i];
			for (int j = 1; j < i; j++) {
				acc += a[j] * R[i - j];
			}
			double k = -acc / error;
			double[] previous = a.clone();
			for (int j = 1; j < i; j++) {
				a[j] += k * previous[i - j];
			}
			a[i] = k;
			error *= 1 - k * k;
		}
	}

	/**
	 * The order line spectral frequencies of A(z), in radians, ascending in (0, π): the unit-circle roots
	 * of P(z) = A(z) + z^−(p+1)·A(1/z) and Q(z) = A(z) − z^−(p+1)·A(1/z), without their trivial roots at
	 * z = ±1. x = cos ω is scanned from 1 to −1 in steps of delta and each sign change is refined with nb
	 * bisections. The roots are written into freq, which is returned.
	 */
	public static double[] lpc2lsp(double[] a, int order, double[] freq, int nb, double delta) {
		double[] P = new double[order + 2], Q = new double[order + 2];
		for (int k = 0; k <= order + 1; k++) {
			double ak = k <= order ? a[k] : 0, ar = k > 0 ? a[order + 1 - k] : 0;
			P[k] = ak + ar;
			Q[k] = ak - ar;
		}
		Q = deflate(Q, 1);
		if (order % 2 == 0) {
			P = deflate(P, -1);
		} else {
			Q = deflate(Q, -1);
		}
		int found = 0;
		for (double x0 = 1; x0 > -1 && found < order; x0 -= delta) {
			double x1 = Math.max(x0 - delta, -1);
			for (double[] c : new double[][] { P, Q }) {
				double hi = x0, lo = x1, fhi = onUnitCircle(c, hi);
				if (found < order && fhi * onUnitCircle(c, lo) < 0) {
					for (int i = 0; i < nb; i++) {
						double mid = (hi + lo) / 2, fmid = onUnitCircle(c, mid);
						if (fmid * fhi > 0) {
							hi = mid;
							fhi = fmid;
						} else {
							lo = mid;
						}
					}
					freq[found++] = Math.acos((hi + lo) / 2);
				}
			}
		}
		Arrays.sort(freq, 0, found);
		return freq;
	}

	/** c(z) divided by (1 − r·z^−1), for a root r of c. */
	private static double[] deflate(double[] c, double r) {
		double[] d = new double[c.length - 1];
		d[0] = c[0];
		for (int k = 1; k < d.length; k++) {
			d[k] = c[k] + r * d[k - 1];
		}
		return d;
	}

	/** The real value of the symmetric polynomial c at z = e^jω, x = cos ω, with its linear phase removed. */
	private static double onUnitCircle(double[] c, double x) {
		double w = Math.acos(x), sum = 0;
		for (int k = 0; k < c.length; k++) {
			sum += c[k] * Math.cos(w * (k - (c.length - 1) / 2.0));
		}
		return sum;
	}
}
