/*
 * Runs the jobs of Tests through files: a test writes the job's input with Util.save, runs the
 * job, reads its output back with Util.load and compares it with values worked out from that
 * input. Some tests also call Signal and Entropies directly to check the same computations. Jobs
 * that print are run through output, which captures standard output so it can be matched or
 * parsed.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.ejml.data.DenseMatrix64F;
import org.jdsp.iirfilterdesigner.IIRDesigner;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterType;
import org.junit.Test;

/** One test a job; surefire runs them in target/, where the jobs read and write their .jo files. */
public class JobsTest {

	/**
	 * JUnit 4 builds a new instance for each test, so every test starts from the same seeded
	 * sequence, whatever order they run in.
	 */
	private final Random random = new Random(1);

	/**
	 * System.out is restored in finally, so a job that throws cannot leave the buffer installed
	 * for later tests.
	 */
	private static String output(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static double[] sine(double cyclesPerSample) {
		double[] x = new double[3000];
		for (int i = 0; i < x.length; i++) {
			x[i] = Math.sin(2 * Math.PI * cyclesPerSample * i);
		}
		return x;
	}

	@Test
	public void mainTimesTheDecimator() {
		// Nothing else may be printed: one elapsed-time line, line breaks, then done and a final
		// break.
		assertTrue(output(() -> Tests.main(new String[0])).matches("Elapsed time: [0-9.E]+\\R+done\\R"));
	}

	@Test
	public void decimatorQualityKeepsASlowSineInPlaceAndDropsAFastOne() {
		// Decimating 1000 samples to 200 keeps every fifth one, so the new Nyquist is 0.1 cycles
		// per input sample. The 0.004 tone passes and the 0.3 tone must vanish.
		double[] slow = sine(0.004), fast = sine(0.3), x = new double[1000];
		for (int i = 0; i < x.length; i++) {
			x[i] = slow[i] + fast[i];
		}
		Util.save(x, new File("in_decimate.jo"));
		Tests.test_decimatorQuality();
		double[] y = (double[]) Util.load("out_decimate.jo");
		assertEquals(200, y.length);
		// Ten outputs at each end are skipped, where the filter window reaches past the ends of x.
		for (int i = 10; i < 190; i++) {
			assertEquals(slow[5 * i], y[i], 0.02);
		}
		// The saved taps must sum to 1, which gives gain 1 at 0 Hz.
		assertEquals(1, Arrays.stream((double[]) Util.load("filter.jo")).sum(), 1e-12);
	}

	@Test
	public void iirFiltersKeepThePassBandInPhase() throws Exception {
		// At 100 Hz sampling, slow is 2 Hz and fast is 30 Hz. x adds a DC offset of 5 for the
		// highpass to remove, and y adds the fast tone for the lowpass to remove.
		double[] slow = sine(0.02), fast = sine(0.3), x = new double[3000], y = new double[3000];
		for (int i = 0; i < x.length; i++) {
			x[i] = 5 + slow[i];
			y[i] = slow[i] + fast[i];
		}
		Signal.highpass(x, 0.1, 0.5, 100);
		Signal.lowpass(y, 5, 10, 100);
		// Edges are skipped for transients. Matching slow sample by sample means the filters add
		// no phase delay.
		for (int i = 500; i < 2500; i++) {
			assertEquals(slow[i], x[i], 0.01);
			assertEquals(slow[i], y[i], 0.01);
		}
		double[] ones = new double[500];
		Arrays.fill(ones, 1);
		Signal.filter(ones, IIRDesigner.designDigitalFilter(ApproximationFunctionType.CHEBYSHEV2, FilterType.LOWPASS,
				new double[] { 5 }, new double[] { 10 }, 1, 40, 100));
		// The designer scales b so the gain at 0 Hz is 1, so a step of ones settles at 1.
		assertEquals(1, ones[499], 1e-6);
	}

	@Test
	public void removeDCLeavesZeroMeanRows() {
		Tests.test_removeDC();
		double[] x = { 1, 2, 6 };
		Signal.removeDC(x);
		assertArrayEquals(new double[] { -2, -1, 3 }, x, 1e-12);
		float[][] y = { { 1, 2, 6 }, { 4, 4 } };
		Signal.removeDC(y);
		assertArrayEquals(new float[] { -2, -1, 3 }, y[0], 1e-6f);
		assertArrayEquals(new float[] { 0, 0 }, y[1], 0);
	}

	@Test
	public void pcaProjectsOntoTheStrongestComponentsFirst() {
		// Centred, the columns are t·(1, 2, 0) + s·(0, 0, 1), with t ⟂ s and s the weaker.
		double[] t = { -2, -1, 0, 3 }, s = { 0.1, -0.2, 0.1, 0 };
		// Column 1 is twice column 0 plus constants, so after centring only the directions (1, 2,
		// 0) and (0, 0, 1) carry variance.
		DenseMatrix64F Y = new DenseMatrix64F(4, 3);
		for (int i = 0; i < 4; i++) {
			Y.set(i, 0, t[i] + 1);
			Y.set(i, 1, 2 * t[i] + 2);
			Y.set(i, 2, s[i] + 5);
		}
		DenseMatrix64F W = Signal.pca(Y, 2);
		// Component signs are arbitrary, so each is fixed from an entry where t or s is nonzero:
		// t[3] = 3 and s[0] = 0.1.
		double sign0 = Math.signum(W.get(3, 0)), sign1 = Math.signum(W.get(0, 1));
		for (int i = 0; i < 4; i++) {
			// Projecting t·(1, 2, 0) onto the unit vector (1, 2, 0)/√5 gives t·5/√5 = t·√5.
			assertEquals(t[i] * Math.sqrt(5), sign0 * W.get(i, 0), 1e-9);
			assertEquals(s[i], sign1 * W.get(i, 1), 1e-9);
		}
	}

	@Test
	public void lineSpectralPairsAscendAndBracketAResonance() {
		double[] x = new double[3000];
		for (int n = 2; n < x.length; n++) {
			// This AR(2) recursion has poles of radius 0.95 (0.95² = 0.9025) at angle 1 rad, so
			// its spectrum peaks near 1 rad and one line spectral frequency must lie within 0.05
			// of it.
			x[n] = 1.9 * Math.cos(1.0) * x[n - 1] - 0.9025 * x[n - 2] + 100 * random.nextGaussian();
		}
		// Orders 10 and 9 cover both an even and an odd order.
		for (int p : new int[] { 10, 9 }) {
			double[] lsp = Signal.lineSpectralPairs(x, p);
			assertEquals(p, lsp.length);
			assertTrue(lsp[0] > 0 && lsp[p - 1] < Math.PI);
			for (int i = 1; i < p; i++) {
				assertTrue(lsp[i] > lsp[i - 1]);
			}
			assertTrue(Arrays.stream(lsp).anyMatch(w -> Math.abs(w - 1.0) < 0.05));
		}
	}

	@Test
	public void spectraFindTheToneAndAverageItsLogPower() {
		assertArrayEquals(new double[] { 0.25, 0.75, 1, 0.75, 0.25 }, Signal.hanning(5), 1e-12);
		// 0.05 cycles per sample falls in bin 10 of a 200-sample frame, so bin 10 must be each
		// row's maximum.
		float[] x = Util.doubleToFloat(sine(0.05));
		Util.save(x, new File("in_stft_withMatlab.jo"));
		Tests.test_stft_withMatlab();
		float[][] stft = (float[][]) Util.load("out_stft_withMatlab.jo");
		Signal.absstft(stft);
		double sum = 0;
		for (float[] row : stft) {
			for (int i = 0; i < 100; i++) {
				assertTrue(i == 10 || row[i] < row[10]);
				// log2(1 + |X|) averaged over the first 100 bins of every row.
				sum += Math.log(1 + row[i]) / Math.log(2) / 100;
			}
		}
		Util.save(new float[][] { x }, new File("test.jo"));
		Tests.test_logAbsStft_withMatlab();
		float[] y = ((float[][]) Util.load("test2.jo"))[0];
		assertEquals(100, y.length);
		// orthonormal DCT: the first value is the sum over 100 bins divided by √100
		assertEquals(sum / 10, y[0], 1e-4 * sum);
		// The delta of 0 demands identical floats from the job and the direct call.
		assertArrayEquals(y, Signal.logAbsStft(x, 200, 100, new float[100][200]), 0);
	}

	@Test
	public void computeFeaturesTfScalesEachFeatureWithTheSampleStd() {
		// Three 3000-sample epochs, plus ten samples too few to make a fourth.
		float[] x = new float[3 * 3000 + 10];
		for (int i = 0; i < x.length; i++) {
			x[i] = (float) (50 * random.nextGaussian());
		}
		Util.save(x, new File("in_computeFeatures_tf.jo"));
		Util.save(new double[][] { { 1 } }, new File("WDimRed.jo"));
		Tests.test_computeFeatures_tf();
		double[][] y = (double[][]) Util.load("out_features.jo");
		double[][] scaling = (double[][]) Util.load("out_features_scaling.jo");
		double[] first = Signal.computeFeatures(Util.floatToDouble(Arrays.copyOf(x, 3000)));
		assertEquals(3, y.length);
		assertEquals(20, first.length);
		for (int j = 0; j < 20; j++) {
			double sum = 0, squares = 0;
			for (double[] row : y) {
				sum += row[j];
				squares += row[j] * row[j];
			}
			// Each column is z-scored over 3 rows with the sample deviation, so it sums to 0 and
			// its squares sum to n − 1 = 2.
			assertEquals(0, sum, 1e-9);
			assertEquals(2, squares, 1e-9);
			// Row 0 of scaling holds the means and row 1 the deviations, so undoing the z-score
			// recovers the first epoch's features.
			assertEquals(first[j], y[0][j] * scaling[1][j] + scaling[0][j], 1e-4 * Math.abs(first[j]));
		}
	}

	@Test
	public void waveletPacketEntropies() {
		double[][] y = Entropies.wavedecomposition(new double[] { 1, 2, 3 });
		// Pairs (1, 2) → 3/√2 and −1/√2; the odd 3 is paired with itself → 6/√2 and 0.
		assertArrayEquals(new double[] { 3 / Math.sqrt(2), 6 / Math.sqrt(2) }, y[0], 1e-12);
		assertArrayEquals(new double[] { -1 / Math.sqrt(2), 0 }, y[1], 1e-12);
		// p = 9/25, 16/25: Shannon for q = 1, Rényi for q = 2
		assertEquals(-0.36 * Math.log(0.36) - 0.64 * Math.log(0.64), Entropies.wavewpentropy(new double[] { 3, 4 }, 0, 1)[0], 1e-12);
		assertEquals(-Math.log(0.36 * 0.36 + 0.64 * 0.64), Entropies.wavewpentropy(new double[] { 3, 4 }, 0, 2)[0], 1e-12);
		// a constant: 47 equal coefficients in the all-approximation node, no energy anywhere else
		double[] constant = new double[3000];
		// Six halvings take 3000 samples to 1500, 750, 375, 188, 94 and 47. Equal pairs, including
		// the self-paired odd ends, leave every detail at zero.
		Arrays.fill(constant, 2);
		double[] h = Entropies.wavewpentropy(constant, 6, 1);
		assertEquals(64, h.length);
		assertEquals(Math.log(47), h[0], 1e-9);
		assertEquals(0, Arrays.stream(h, 1, 64).sum(), 0);
		Util.save(Util.doubleToFloat(constant), new File("test.jo"));
		Tests.test_wavedecomposition();
		Tests.test_wavewpentropy();
	}

	@Test
	public void computeFeaturesWritesEntropiesPerRecording() {
		for (String id : new String[] { "0101", "0201", "0302", "0402", "0501", "0602", "0701", "0802", "0902", "1001",
				"1101", "1201", "1301", "1402", "1501", "1602", "1702", "1802", "1901", "2002" }) {
			float[][] recording = new float[2][6000];
			for (float[] channel : recording) {
				for (int i = 0; i < channel.length; i++) {
					channel[i] = (float) random.nextGaussian();
				}
			}
			Util.save(recording, new File("D:\\Data\\Recordings\\2013\\" + id + ".jo"));
		}
		output(Tests::test_computeFeatures);
		ArrayList<?> features = (ArrayList<?>) Util.load("D:\\Data\\Recordings\\2013\\2002_features.jo");
		assertEquals(2, features.size());
		float[][] channel = (float[][]) features.get(1);
		assertEquals(2, channel.length);
		// Depth 6 gives 2^6 = 64 entropies.
		assertEquals(64, channel[1].length);
		for (float h : channel[1]) {
			// Noise spreads energy over a node's coefficients, so each entropy is positive and
			// stays below log 47, the value for equal coefficients.
			assertTrue(h > 0 && h < Math.log(47));
		}
	}

	@Test
	public void svmTrainingHandsItsModelToPrediction() {
		for (int classes : new int[] { 2, 3 }) {
			double[] labels = new double[10000];
			double[][] features = new double[10000][];
			for (int i = 0; i < labels.length; i++) {
				// Labels cycle through 0 … classes − 1, and each class sits at (label, −label)
				// with noise 0.1, so the classes are easily separated.
				labels[i] = i % classes;
				features[i] = new double[] { labels[i] + 0.1 * random.nextGaussian(), -labels[i] + 0.1 * random.nextGaussian() };
			}
			Util.save(labels, new File("in_labels.jo"));
			Util.save(features, new File("out_features.jo"));
			new File("[model]Svm_Fz").delete();
			String[] lines = output(() -> {
				Tests.test_svmtrain();
				Tests.test_svmpredict();
			}).split("\\R");
			// the retrained model keeps the confident rows of every class, whatever the sign of their decision values
			assertEquals(100, Double.parseDouble(lines[lines.length - 1]), 0.5);
			assertTrue(new File("[model]Svm_Fz.jo").exists());
		}
	}
}
