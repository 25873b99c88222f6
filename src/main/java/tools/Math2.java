package tools;

import org.ejml.data.DenseMatrix64F;

public class Math2 {

	/** Subtracts each column's mean from that column, in place. */
	public static void subColMean(DenseMatrix64F A) {
		for (int j = 0; j < A.numCols; j++) {
			double mean = 0;
			for (int i = 0; i < A.numRows; i++) {
				mean += A.get(i, j) / A.numRows;
			}
			for (int i = 0; i < A.numRows; i++) {
				A.set(i, j, A.get(i, j) - mean);
			}
		}
	}

	public static double[] colMean(double[][] x) {
		double[] mean = new double[x[0].length];
		for (double[] x1 : x) {
			for (int j = 0; j < mean.length; j++) {
				mean[j] += x1[j] / x.length;
			}
		}
		return mean;
	}

	/** Sample standard deviation of each column (divided by n − 1). */
	public static double[] colStandardDeviation(double[][] x) {
		double[] mean = colMean(x);
		double[] std = new double[mean.length];
		for (double[] x1 : x) {
			for (int j = 0; j < std.length; j++) {
				std[j] += (x1[j] - mean[j]) * (x1[j] - mean[j]);
			}
		}
		for (int j = 0; j < std.length; j++) {
			std[j] = Math.sqrt(std[j] / (x.length - 1));
		}
		return std;
	}

	/** Scales each column to zero mean and unit sample standard deviation, in place. */
	public static void colZscore(double[][] x) {
		double[] mean = colMean(x);
		double[] std = colStandardDeviation(x);
		for (double[] x1 : x) {
			for (int j = 0; j < mean.length; j++) {
				x1[j] = (x1[j] - mean[j]) / std[j];
			}
		}
	}
}
