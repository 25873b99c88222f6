package tools;

public class sincWindowDecimator {

	private int decimationFactor;

	private double[] h;

	/**
	 * Windowed-sinc FIR lowpass of order + 1 taps with its cutoff at the new Nyquist frequency, Hann
	 * window, gain 1 at 0 Hz.
	 */
	public void designFilter(int decimationFactor, int order) {
		this.decimationFactor = decimationFactor;
		double[] window = Signal.hanning(order + 1);
		h = new double[order + 1];
		double sum = 0;
		for (int i = 0; i < h.length; i++) {
			double t = Math.PI * (i - order / 2.0) / decimationFactor;
			h[i] = (t == 0 ? 1 : Math.sin(t) / t) * window[i];
			sum += h[i];
		}
		for (int i = 0; i < h.length; i++) {
			h[i] /= sum;
		}
	}

	public double[] getH() {
		return h;
	}

	/**
	 * Filters x, compensating the order/2 delay so the output lines up with x, and keeps every
	 * decimationFactor-th sample from the first.
	 */
	public double[] decimate(double[] x) {
		double[] y = new double[(x.length + decimationFactor - 1) / decimationFactor];
		int delay = (h.length - 1) / 2;
		for (int i = 0; i < y.length; i++) {
			int n = i * decimationFactor + delay;
			for (int k = Math.max(0, n - x.length + 1); k < h.length && k <= n; k++) {
				y[i] += h[k] * x[n - k];
			}
		}
		return y;
	}
}
