package tools;

public class Entropies {

	/**
	 * One level of the Haar (db1) wavelet transform: {approximation, detail}, each ceil(n/2) long. An odd
	 * last sample is paired with itself.
	 */
	public static double[][] wavedecomposition(double[] x) {
		double[][] y = new double[2][(x.length + 1) / 2];
		for (int i = 0; i < y[0].length; i++) {
			double x0 = x[2 * i], x1 = 2 * i + 1 < x.length ? x[2 * i + 1] : x0;
			y[0][i] = (x0 + x1) / Math.sqrt(2);
			y[1][i] = (x0 - x1) / Math.sqrt(2);
		}
		return y;
	}

	/**
	 * The order-q Rényi entropy (q = 1: Shannon) of the normalised coefficient energies of each terminal
	 * node of the wavelet packet tree of depth level: 2^level values, 0 for a node without energy.
	 */
	public static double[] wavewpentropy(double[] x, int level, int q) {
		double[][] nodes = { x };
		for (int l = 0; l < level; l++) {
			double[][] next = new double[2 * nodes.length][];
			for (int i = 0; i < nodes.length; i++) {
				double[][] y = wavedecomposition(nodes[i]);
				next[2 * i] = y[0];
				next[2 * i + 1] = y[1];
			}
			nodes = next;
		}
		double[] entropy = new double[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			double energy = 0, sum = 0;
			for (double c : nodes[i]) {
				energy += c * c;
			}
			for (double c : nodes[i]) {
				double p = c * c / energy;
				if (p > 0) {
					sum += q == 1 ? -p * Math.log(p) : Math.pow(p, q);
				}
			}
			entropy[i] = energy == 0 ? 0 : q == 1 ? sum : Math.log(sum) / (1 - q);
		}
		return entropy;
	}

	/** Wavelet packet entropies of one epoch: depth 6, q = 1, 64 values. */
	public static double[] computeFeatures(float[] epoch) {
		return wavewpentropy(Util.floatToDouble(epoch), 6, 1);
	}
}
