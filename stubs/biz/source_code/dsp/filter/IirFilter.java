// Stand-in for the biz.source_code.dsp.filter library, which no registry serves: only the members this project uses.
package biz.source_code.dsp.filter;

public class IirFilter {

	private final double[] a, b, x, y;

	public IirFilter(IirFilterCoefficients coefficients) {
		a = coefficients.a;
		b = coefficients.b;
		x = new double[b.length];
		y = new double[a.length];
	}

	/**
	 * One sample through a[0]·y[n] = Σ b[k]·x[n−k] − Σ(k≥1) a[k]·y[n−k]. x[k] and y[k] hold the input
	 * and output k samples back.
	 */
	public double step(double in) {
		System.arraycopy(x, 0, x, 1, x.length - 1);
		System.arraycopy(y, 0, y, 1, y.length - 1);
		x[0] = in;
		double out = 0;
		for (int k = 0; k < b.length; k++) {
			out += b[k] * x[k];
		}
		for (int k = 1; k < a.length; k++) {
			out -= a[k] * y[k];
		}
		y[0] = out / a[0];
		return y[0];
	}
}
