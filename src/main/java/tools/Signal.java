package tools;

import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;

import com.google.common.math.DoubleMath;
import com.google.common.primitives.Doubles;

import gnu.trove.list.array.TDoubleArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.FastMath;
import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.DecompositionFactory;
import org.ejml.interfaces.decomposition.SingularValueDecomposition;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SingularOps;
import org.jdsp.iirfilterdesigner.IIRDesigner;
import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;
import org.jtransforms.dct.FloatDCT_1D;
import org.jtransforms.fft.FloatFFT_1D;

public class Signal {

	public static void lowpass(double[] x, double fpass, double fstop, double fs) {
		FilterCoefficients coefficients = null;
		try {
			// If the design throws, coefficients stay null and filtfilt fails with a
			// NullPointerException after the stack trace is printed.
			coefficients = IIRDesigner.designDigitalFilter(ApproximationFunctionType.CHEBYSHEV2, FilterType.LOWPASS,
					new double[] { fpass }, new double[] { fstop }, 1, 40, fs);
		} catch (BadFilterParametersException ex) {
			ex.printStackTrace();
		}
		filtfilt(x, coefficients);
	}

	/**
	 * The stop edge comes first, then the pass edge. For a highpass, fstop must lie below fpass.
	 */
	public static void highpass(double[] x, double fstop, double fpass, double fs) {
		FilterCoefficients coefficients = null;
		try {
			coefficients = IIRDesigner.designDigitalFilter(ApproximationFunctionType.BUTTERWORTH, FilterType.HIGHPASS,
					new double[] { fpass }, new double[] { fstop }, 1, 20, fs);
		} catch (BadFilterParametersException ex) {
			ex.printStackTrace();
		}
		filtfilt(x, coefficients);
	}

	/**
	 * Apply a IIR filter on a one dimensional data array. The data array is being
	 * overwritten with the output.
	 * 
	 * @param x
	 *            Signal.
	 * @param coefficients
	 */
	public static void filter(double[] x, FilterCoefficients coefficients) {
		IirFilterCoefficients iirCoeffs = new IirFilterCoefficients();
		iirCoeffs.a = coefficients.getACoefficients();
		iirCoeffs.b = coefficients.getBCoefficients();
		IirFilter iirFilter = new IirFilter(iirCoeffs);

		for (int i = 0; i < iirCoeffs.a.length; i++) {
			iirFilter.step(x[iirCoeffs.a.length - i]);
		}

		for (int i = 0; i < x.length; i++) {
			x[i] = iirFilter.step(x[i]);
		}
	}

	/**
	 * Apply a IIR filter on a one dimensional data array in forward and backward
	 * direction resulting in a zero-phase frequency response. The data array is
	 * being overwritten with the output.
	 * 
	 * @param x
	 *            Signal.
	 * @param coefficients
	 */
	public static void filtfilt(double[] x, FilterCoefficients coefficients) {
		IirFilterCoefficients iirCoeffs = new IirFilterCoefficients();
		iirCoeffs.a = coefficients.getACoefficients();
		iirCoeffs.b = coefficients.getBCoefficients();
		filtfilt(x, iirCoeffs);
	}

	/**
	 * Zero-phase pass: forward over x, then backward over the forward output, both in place. Needs
	 * x.length > 20, since warm-up reads x[1..20]. The input is shifted by x[0] before filtering
	 * and that shift is not added back, so the output is relative to the first sample.
	 */
	public static void filtfilt(double[] x, IirFilterCoefficients coefficients) {
		IirFilter iirFilter = new IirFilter(coefficients);
		final double mean = x[0];
		final int init = 20; // number of warm-up samples

		// Priming with x[20] down to x[1] lets the filter state settle on data like the start of
		// the signal, which damps the startup transient.
		for (int i = init; i > 0; i--) {
			iirFilter.step(x[i] - mean);
		}

		for (int i = 0; i < x.length; i++) {
			x[i] = iirFilter.step(x[i] - mean);
		}

		// A fresh filter for the backward pass. It is primed on the last 20 forward outputs before
		// running from the end down to index 0.
		iirFilter = new IirFilter(coefficients);
		int len = x.length - init;
		for (int i = len; i < x.length; i++) {
			iirFilter.step(x[i]);
		}

		for (int i = x.length - 1; i > -1; i--) {
			x[i] = iirFilter.step(x[i]);
		}
	}

	/**
	 * Principal Component Analysis
	 * 
	 * @param Y
	 *            A epochs x ... matrix.
	 * @param numComponents
	 */
	public static DenseMatrix64F pca(DenseMatrix64F Y, int numComponents) {

		// Centers the columns of Y in place, so the caller's matrix is changed.
		Math2.subColMean(Y);

		SingularValueDecomposition<DenseMatrix64F> svd = DecompositionFactory.svd(Y.numRows, Y.numCols, false, true,
				false);

		if (!svd.decompose(Y))
			throw new RuntimeException("SVD failed");

		DenseMatrix64F V = svd.getV(null, true);
		DenseMatrix64F W = svd.getW(null);

		// Sorting in descending order reorders V's rows along with W, so the strongest components
		// come first and the reshape below keeps them.
		SingularOps.descendingOrder(null, false, W, V, true);

		// V is row-major, so keeping numComponents rows with save=true keeps the leading
		// components. W is reused as the output buffer, sized rows x numComponents.
		V.reshape(numComponents, Y.numCols, true);
		W.reshape(Y.numRows, numComponents, false);

		CommonOps.multTransB(Y, V, W);

		return W;
	}

	public static double[] lineSpectralPairs(double[] x, int p) {
		LPC lpcExtraction = new LPC(p);

		long[] R = new long[p + 1];
		LPC.createAutoCorrelation(R, x, x.length, 0, 1, p);
		LPC.calculate(lpcExtraction, R);

		double[] LPCcoefficients = lpcExtraction.getCoefficients();
		double[] LSPcoeficients = new double[LPCcoefficients.length - 1];

		LSPcoeficients = LPC.lpc2lsp(LPCcoefficients, p, LSPcoeficients, 4, 0.02);

		return LSPcoeficients;
	}

	public static void removeDC(double[] x) {
		double mean = 0;
		for (int i = 0; i < x.length; i++) {
			mean += x[i];
		}
		// An empty array gives NaN here, but the second loop then runs zero times, so nothing
		// changes.
		mean /= x.length;
		for (int i = 0; i < x.length; i++) {
			x[i] -= mean;
		}
	}

	public static void removeDC(float[] x) {
		float mean = 0;
		for (int i = 0; i < x.length; i++) {
			mean += x[i];
		}
		mean /= x.length;
		for (int i = 0; i < x.length; i++) {
			x[i] -= mean;
		}
	}

	public static void removeDC(float[][] x) {
		for (float[] x1 : x) {
			removeDC(x1);
		}
	}

	/**
	 * Short-time Fourier transform using a Hann window. The result is written into
	 * stft, one row of wlen values per output window.
	 * 
	 * @param x
	 * @param wlen
	 * @param noutput
	 * @param stft
	 */

	public static void stft(float[] x, int wlen, int noutput, float[][] stft) {

		int len = x.length;
		// Hop between window starts, chosen so the last window ends inside x. Example: 3000
		// samples, wlen 200, noutput 100 gives (3000 - 200 + 1) / 100 = 28, and the last window
		// covers 2772..2971.
		int overlap = (len - wlen + 1) / noutput;

		double[] window = hanning(wlen);

		// Slide the window on the data and copy it
		int start = 0;
		for (int i = 0; i < noutput; i++) {
			start = overlap * i;
			for (int j = 0; j < wlen; j++) {
				stft[i][j] = x[start + j];
			}
		}
		// multiply the window with 'data'
		for (int i = 0; i < noutput; i++) {
			for (int j = 0; j < wlen; j++) {
				stft[i][j] *= window[j];
			}
		}

		FloatFFT_1D fft = new FloatFFT_1D(wlen);

		for (int i = 0; i < noutput; i++) {
			// realForward packs in place: index 0 is the DC real part, index 1 the Nyquist real
			// part for even wlen, and pairs (2k, 2k+1) hold the real and imaginary parts of bin k.
			fft.realForward(stft[i]);
		}
	}

	public static void absstft(float[][] stft) {

		// square every value
		for (float[] stft1 : stft) {
			for (int j = 0; j < stft1.length; j++) {
				stft1[j] *= stft1[j];
			}
		}

		// sum squared real and imaginary parts per bin
		for (float[] stft1 : stft) {
			// Writes go to index j and reads come from 2j and 2j+1, both above j, so the ascending
			// order never reads an overwritten value. Index 0 keeps only the squared DC part, and
			// entries from length/2 up keep their squared raw values.
			for (int j = 1; j < stft1.length / 2; j++) {
				stft1[j] = stft1[2 * j + 1] + stft1[2 * j];
			}
		}
	}

	public static float[] logAbsStft(float[] x, int wlen, int noutput, float[][] stft) {

		stft(x, wlen, noutput, stft);
		absstft(stft);

		// Only the first wlen/2 entries are used, which hold per-bin power after absstft. stft is
		// scratch and is overwritten.
		float[] result = new float[wlen / 2];

		for (float[] stft1 : stft) {
			for (int i = 0; i < result.length; i++) {
				// log2(1 + p) maps zero power to 0 and is never negative.
				result[i] += DoubleMath.log2(1 + stft1[i]);
			}
		}

		for (int i = 0; i < result.length; i++) {
			result[i] /= noutput;
		}

		FloatDCT_1D dct = new FloatDCT_1D(wlen / 2);
		// Orthonormal DCT of the frame-averaged log power. The result has wlen/2 values.
		dct.forward(result, true);

		return result;
	}

	public static float[][] logAbsStft(float[][] x, int wlen, int noutput) {

		float[][] result = new float[x.length][];

		// One scratch buffer is shared by all rows, so rows must be processed one after another.
		float[][] stft = new float[noutput][wlen];

		for (int i = 0; i < x.length; i++) {
			result[i] = logAbsStft(x[i], wlen, noutput, stft);
		}

		return result;
	}

	public static double[] hanning(int n) {
		double[] w = new double[n];
		for (int i = 0; i < (n + 1) / 2; i++) {
			// The (i + 1) / (n + 1) spacing keeps both ends non-zero. Example for n = 10: w[0] =
			// 0.5 * (1 - cos(2π/11)) ≈ 0.079.
			w[i] = 0.5 * (1 - FastMath.cos(2 * Math.PI * (i + 1) / (n + 1)));
		}
		int k = w.length - 1;
		// Mirrors the first half so that w[i] == w[n-1-i].
		for (int i = n / 2; i < w.length; i++) {
			w[i] = w[k - i];
		}
		return w;
	}

	public static float[][] computeFeatures(double[] data, int nepochs) {
		// Here nepochs is the number of 3000-sample epochs, so data must hold at least nepochs * 3000
		// samples. Doubles.toArray copies each epoch, so the in-place filtering below leaves data
		// untouched. collect keeps encounter order, so row i is epoch i despite the parallel
		// stream.
		List<float[]> featureList = IntStream.range(0, nepochs).parallel()
				.mapToObj(i -> Doubles.asList(data).subList(i * 3000, (i + 1) * 3000))
				.map(e -> Util.doubleToFloat(computeFeatures(Doubles.toArray(e))))
				.collect(Collectors.toList());
		float[][] features = new float[featureList.size()][];
		for (int i = 0; i < featureList.size(); i++) {
			features[i] = featureList.get(i);
		}
		return features;
	}

	/**
	 * Computes a selection of features of the provided time series.
	 * 
	 * @param x
	 *            Should have a length of 30 seconds x Fs.
	 * @return [lineSpectralPairs, logAbsStft]
	 */
	public static double[] computeFeatures(double[] x) {

		// x is high-passed and mean-removed in place. The result holds the line spectral pairs
		// followed by the first 10 DCT coefficients of the log power spectrum.
		TDoubleArrayList features = new TDoubleArrayList();

		int wlen = 200;
		int noutput = 100;
		float[][] stft = new float[noutput][wlen];

		{
			FilterCoefficients coefficients = null;
			try {
				double fstop = 0.1;
				double fpass = 0.5;
				final double fs = 100;
				// Fixed 100 Hz rate, so a 30 s epoch is 3000 samples.
				coefficients = IIRDesigner.designDigitalFilter(ApproximationFunctionType.BUTTERWORTH,
						FilterType.HIGHPASS, new double[] { fpass }, new double[] { fstop }, 1, 20, fs);
			} catch (BadFilterParametersException ex) {
				ex.printStackTrace();
			}
			filtfilt(x, coefficients);
		}

		removeDC(x);

		features.add(lineSpectralPairs(x, 10));

		features.add(Arrays.copyOf(Util.floatToDouble(logAbsStft(Util.doubleToFloat(x), wlen, noutput, stft)), 10));

		return features.toArray();
	}

}
