/*
 * Runs signal-processing and classification routines one at a time from main, either by timing
 * loops over random data or by loading saved .jo inputs, running a Signal or Entropies method and
 * saving the output. The routines share state only through files: test_computeFeatures_tf writes
 * out_features.jo, which both SVM routines read along with in_labels.jo. test_svmtrain writes the
 * model file "[model]Svm_Fz", which test_svmpredict loads by the same name, so training has to run
 * first.
 */
package tools;

import com.google.common.primitives.Doubles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.ejml.simple.SimpleMatrix;

public class Tests {

	/**
	 * Only the decimator speed check runs; any other routine is chosen by editing this body.
	 */
	public static void main(String[] args) {

		test_decimatorSpeed();

		System.out.println("done");
	}

	/**
	 * Decimates 1000 rows of 3000 random samples with one filter designed before the clock starts,
	 * so the time covers only the decimate calls. Dividing the nanoTime difference by 1e6 prints
	 * milliseconds.
	 */
	public static void test_decimatorSpeed() {

		double[][] x = new double[1000][3000];
		for (double[] x1 : x) {
			for (int j = 0; j < x1.length; j++) {
				x1[j] = Math.random();
			}
		}

		final sincWindowDecimator decimator = new sincWindowDecimator();
		final int order = 31;

		final int decimationFactor = 2;

		// designFilter must come before decimate; here the factor is 2 and the order 31.
		decimator.designFilter(decimationFactor, order);

		/* speed */
		long startTime = System.nanoTime();

		for (int i = 0; i < x.length; i++) {
			// The decimated output is thrown away because only the elapsed time is wanted.
			decimator.decimate(x[i]);
		}

		System.out.println("Elapsed time: " + ((System.nanoTime() - startTime) / 1e6));
	}
	
	/**
	 * Unlike the speed check, the timed span here includes filter design. Both the decimated
	 * signal and the filter taps from getH are saved for comparison.
	 */
	public static void test_decimatorQuality() {

		double[] x = (double[])Util.load("in_decimate.jo");
		
		final sincWindowDecimator decimator = new sincWindowDecimator();
		final int order = 31;
		
		final int decimationFactor = 5;
		
		long startTime = System.nanoTime();
		decimator.designFilter(decimationFactor, order);
		
		double[] output = decimator.decimate(x);
		
		double[] h = decimator.getH();

		System.out.println("Elapsed time: " + ((System.nanoTime() - startTime) / 1e6));

		Util.save(output, new File("out_decimate.jo"));
		Util.save(h, new File("filter.jo"));
	}

	public static void test_removeDC() {
		float[][] x = new float[1000][3000];
		for (float[] x1 : x) {
			for (int j = 0; j < x1.length; j++) {
				x1[j] = (float) Math.random();
			}
		}

		/* speed */
		long startTime = System.nanoTime();
		for (float[] x1 : x) {
			Signal.removeDC(x1);
		}
		System.out.println("Elapsed time: " + ((System.nanoTime() - startTime) / 1e6));
	}

	/**
	 * Integer division drops any tail shorter than one epoch; for example, 10,500 samples give 3
	 * epochs and the last 1,500 are ignored. mean and std are read from y before colZscore runs,
	 * and the two are saved together as the rows of out_features_scaling.jo.
	 */
	public static void test_computeFeatures_tf() {
		double[][] W = (double[][]) Util.load("WDimRed.jo");
		SimpleMatrix Wm = new SimpleMatrix(W);
		float[] x = (float[]) Util.load("in_computeFeatures_tf.jo");
		int nepochs = x.length / 3000;
		double[][] y = Util.floatToDouble(Signal.computeFeatures(Util.floatToDouble(x), nepochs));
		double[] mean = Math2.colMean(y);
		double[] std = Math2.colStandardDeviation(y);
		Math2.colZscore(y);
		SimpleMatrix ym = new SimpleMatrix(y);
		double[][] scaling = { mean, std };
		Util.save(scaling, new File("out_features_scaling.jo"));
		Util.save(y, new File("out_features.jo"));
	}

	/**
	 * Only the first 3000 values of test.jo are copied into doubles, so the file must hold at
	 * least that many.
	 */
	public static void test_wavedecomposition() {
		double[] y = new double[3000];
		float[] x = (float[]) Util.load("test.jo");
		for (int i = 0; i < y.length; i++) {
			y[i] = x[i];
		}
		Entropies.wavedecomposition(y);
	}

	public static void test_wavewpentropy() {
		double[] y = new double[3000];
		for (int i = 0; i < y.length; i++) {
			y[i] = Math.random();
		}
		Entropies.wavewpentropy(y, 6, 1);
	}

	/**
	 * For each recording, every channel row is first highpassed in place and then cut into
	 * 3000-sample epochs that are processed in parallel. featureList ends up holding one
	 * float[nepochs][] per channel, in channel order. nepochs comes from data[0], so every channel
	 * needs at least that many samples.
	 */
	public static void test_computeFeatures() {

		long startTime = System.nanoTime();

		List<String> recordingNames = Arrays.asList(new String[] { "0101", "0201", "0302", "0402", "0501", "0602", "0701",
				"0802", "0902", "1001", "1101", "1201", "1301", "1402", "1501", "1602", "1702", "1802", "1901",
				"2002" });

		for (int k = 0; k < recordingNames.size(); k++) {

			double[][] data = Util.floatToDouble((float[][]) Util.load("D:\\Data\\Recordings\\2013\\" + recordingNames.get(k) + ".jo"));
			final int nepochs = data[0].length / 3000;

			ArrayList featureList = new ArrayList<>();

			for (int i = 0; i < data.length; i++) {
				// The arguments are in the order fstop 0.1, fpass 0.3 and a sampling rate of 100.
				Signal.highpass(data[i], 0.1, 0.3, 100);
				System.out.println(i);
			}

			for (int j = 0; j < data.length; j++) {
				final double[] data1 = data[j];
				// collect keeps encounter order, so row i of temp is epoch i even though the
				// stream is parallel.
				final List<double[]> list = IntStream.range(0, nepochs).parallel()
						.mapToObj(i -> Doubles.asList(data1).subList(i * 3000, (i + 1) * 3000))
						.map(e -> Entropies.computeFeatures(Util.doubleToFloat(Doubles.toArray(e))))
						.collect(Collectors.toList());
				float[][] temp = new float[list.size()][];
				for (int i = 0; i < list.size(); i++) {
					temp[i] = Util.doubleToFloat(list.get(i));
				}
				featureList.add(temp);
				System.out.println(j);
			}

			Util.save(featureList, new File("D:\\Data\\Recordings\\2013\\" + recordingNames.get(k) + "_features.jo"));
		}
		System.out.println("Elapsed time: " + ((System.nanoTime() - startTime) / 1e6));
	}

	public static void test_logAbsStft_withMatlab() {

		float[][] x = (float[][]) Util.load("test.jo");

		int wlen = 200;
		int noutput = 100;

		// The two-dimensional overload reuses a single stft buffer for every row and returns one
		// feature row per input row.
		x = Signal.logAbsStft(x, wlen, noutput);

		Util.save(x, new File("test2.jo"));
		
	}

	/**
	 * With n = 10, the first loop fills w[0..4] with 0.5*(1 - cos(2*pi*(i+1)/11)), and the second
	 * copies w[5..9] from w[4..0]. The window is therefore symmetric and its ends are nonzero.
	 */
	public static void test_hanning() {

		int n = 10;
		double[] w = Signal.hanning(n);

	}

	/**
	 * With 100 samples, wlen 10 and noutput 20, the step is (100 - 10 + 1) / 20 = 4. Window i
	 * starts at 4i, so the last window covers samples 76 to 85.
	 */
	public static void test_stft() {

		float[] signal = new float[100];
		for (int i = 0; i < signal.length; i++) {
			signal[i] = (i + 1) % 7.f;
		}
		int noutput = 20;
		int wlen = 10;
		float[][] stft = new float[noutput][wlen];

		Signal.stft(signal, wlen, noutput, stft);
	}

	/**
	 * For a 3000-sample input, the step between windows is (3000 - 200 + 1) / 100 = 28.
	 */
	public static void test_stft_withMatlab() {

		float[] x = (float[]) Util.load("in_stft_withMatlab.jo");

		int noutput = 100;
		int wlen = 200;
		float[][] stft = new float[noutput][wlen];

		Signal.stft(x, wlen, noutput, stft);
		
		Util.save(stft, new File("out_stft_withMatlab.jo"));
	}

	public static void test_absstft() {

		float[] signal = new float[100];
		for (int i = 0; i < signal.length; i++) {
			signal[i] = (i + 1) % 7.f;
		}
		int noutput = 20;
		int wlen = 10;
		float[][] stft = new float[noutput][wlen];

		Signal.stft(signal, wlen, noutput, stft);
		Signal.absstft(stft);
	}

	/**
	 * The result has wlen / 2 = 5 values: the DCT of the log power spectrum averaged over all 20
	 * windows.
	 */
	public static void test_logAbsStft() {

		float[] signal = new float[100];
		for (int i = 0; i < signal.length; i++) {
			signal[i] = (i + 1) % 7.f;
		}
		int noutput = 20;
		int wlen = 10;
		float[][] stft = new float[noutput][wlen];

		Signal.logAbsStft(signal, wlen, noutput, stft);
	}

	public static void test_logAbsStft_largeArray() {

		float[][] signal = new float[1000][3000];
		for (int i = 0; i < signal.length; i++) {
			for (int j = 0; j < signal[0].length; j++) {
				signal[i][j] = (float) Math.random();
			}
		}
		int noutput = 100;
		int wlen = 200;

		Signal.logAbsStft(signal, wlen, noutput);
	}

	/**
	 * Each row gets its own stft buffer because every buffer is kept in the returned list; a
	 * shared one would be overwritten.
	 */
	public static ArrayList test_stft_largeArray() {

		float[][] signal = new float[1000][3000];
		for (int i = 0; i < signal.length; i++) {
			for (int j = 0; j < signal[0].length; j++) {
				signal[i][j] = (float) Math.random();
			}
		}
		int noutput = 100;
		int wlen = 200;
		ArrayList<float[][]> output = new ArrayList<float[][]>();

		for (int i = 0; i < signal.length; i++) {
			float[][] stft = new float[noutput][wlen];
			Signal.stft(signal[i], wlen, noutput, stft);
			output.add(stft);
		}
		return output;
	}

	/**
	 * Trains on the first N labels, where N is the number of feature rows, so in_labels.jo must
	 * hold at least that many values.
	 */
	public static void test_svmtrain() {
		double[] labels1 = (double[]) Util.load("in_labels.jo");
		double[][] features1 = (double[][]) Util.load("out_features.jo");

		int N = features1.length;
		double[] labels = new double[N];
		System.arraycopy(labels1, 0, labels, 0, N);
		double[][] features = new double[N][];
		System.arraycopy(features1, 0, features, 0, N);

		int nSamples = labels.length;
		int nFeatures = features[0].length;

		/*************************
		 * Fill the svm_problem *
		 *************************/
		svm_problem prob = new svm_problem();
		prob.y = labels;
		prob.l = labels.length;
		prob.x = new svm_node[nSamples][nFeatures];
		for (int i = 0; i < nSamples; i++) {
			for (int j = 0; j < nFeatures; j++) {
				svm_node node = new svm_node();
				// Feature indices start at 0, and test_svmpredict builds its nodes the same way,
				// so the two routines agree.
				node.index = j;
				node.value = features[i][j];

				prob.x[i][j] = node;
			}
		}

		/**********************
		 * Fill the SVM Param *
		 **********************/
		svm_parameter param = new svm_parameter();
		// gamma is 1 / nFeatures; for example, 20 features give 0.05.
		param.gamma = 1.0 / nFeatures;
		param.C = 3;
		param.svm_type = svm_parameter.C_SVC; // C-SVM classification
		param.kernel_type = svm_parameter.RBF; // Radial basis function: exp(-gamma*|u-v|^2)
		param.cache_size = 20000; // cache size in MB
		param.eps = 0.001; // Stopping criteria
		param.probability = 0; // 1 for estimates

		/****************************
		 * Train SVM model *
		 ****************************/
		svm_model model = svm.svm_train(prob, param);

		/***************************
		 * Evaluate the test data *
		 ***************************/
		double[] dec_values = new double[model.rho.length];
		double[][] decisionValues = new double[N][];
		double[] target = new double[N];
		{
			for (int i = 0; i < prob.x.length; i++) {
				// svm_predict_values fills dec_values with the pairwise decision values, one
				// per class pair, so rho.length is k(k-1)/2 for k classes. The array is reused on
				// every call, so each row is cloned.
				target[i] = svm.svm_predict_values(model, prob.x[i], dec_values);
				decisionValues[i] = dec_values.clone();
			}
		}

		/*************************************
		 * Check how many are correct? *
		 *************************************/
		int totalCorrect = 0;
		for (int i = 0; i < target.length; i++) {
			if (target[i] == labels[i]) {
				totalCorrect++;
			}
		}

		/* extract the max absolute decision values (a negative one votes for the second class of its pair) */
		double[] maxDecisionValues = new double[N];
		// Each maximum starts at 0, so a row yields the largest absolute pairwise decision value,
		// or 0 when the row is empty.
		for (int i = 0; i < maxDecisionValues.length; i++) {
			for (double d : decisionValues[i]) {
				maxDecisionValues[i] = Math.max(maxDecisionValues[i], Math.abs(d));
			}
		}

		ArrayList<svm_node[]> reducedNodeList = new ArrayList<>();
		ArrayList<Double> reducedLabelList = new ArrayList<>();
		for (int i = 0; i < prob.x.length; i++) {
			// Keeps only the training samples the first model got right with a largest absolute
			// decision value above 0.6. The second model is trained on that subset with probability
			// estimates enabled.
			if ((target[i] == labels[i]) & (maxDecisionValues[i] > 0.6)) {
				reducedNodeList.add(prob.x[i]);
				reducedLabelList.add(labels[i]);
			}
		}

		// prob and param are reused. The retrained probability model replaces the first one, and
		// only this second model is saved.
		prob.x = reducedNodeList.toArray(new svm_node[reducedNodeList.size()][]);
		prob.y = Doubles.toArray(reducedLabelList);
		prob.l = prob.y.length;
		param.probability = 1; // 1 for estimates
		model = svm.svm_train(prob, param);

		// This accuracy belongs to the first model, scored on its own training samples.
		double accuracy = 100.0 * totalCorrect / labels.length;
		System.out.println(accuracy);

		String modelName = "[model]Svm_Fz";
		try {
			svm.svm_save_model(modelName, model);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scores rows 5000 to 9999 of the feature and label files, so both files need at least 10000
	 * entries. The loaded model is also written out again as a .jo object.
	 */
	public static void test_svmpredict() {

		svm_model model = null;

		String modelName = "[model]Svm_Fz";

		try {
			model = svm.svm_load_model(modelName);
		} catch (IOException e) {
			System.err.println("Error occured during loading the svm model!");
			e.printStackTrace();
			return;
		}
		// just save it again in java readable format
		Util.save(model, new File(modelName + ".jo"));
		double[] labels1 = (double[]) Util.load("in_labels.jo");
		double[][] features1 = (double[][]) Util.load("out_features.jo");

		final int N = 5000;
		double[] test_labels = new double[N];
		System.arraycopy(labels1, N, test_labels, 0, N);
		double[][] features = new double[N][];
		System.arraycopy(features1, N, features, 0, N);

		int nSamples = features.length;
		int nFeatures = features[0].length;

		svm_node[][] nodes = new svm_node[nSamples][nFeatures];
		for (int i = 0; i < nSamples; i++) {
			for (int j = 0; j < nFeatures; j++) {
				svm_node node = new svm_node();
				node.index = j;
				node.value = features[i][j];

				nodes[i][j] = node;
			}
		}

		/**
		 * Load SVM model
		 */
		try {
			model = svm.svm_load_model(modelName);
		} catch (IOException e) {
			System.err.println("Error occured during loading the svm model!");
			e.printStackTrace();
			return;
		}

		/***************************
		 * Evaluate the test data *
		 ***************************/
		double[] prob_estimates = new double[svm.svm_get_nr_class(model)];
		double[] target = new double[N];
		for (int i = 0; i < nodes.length; i++) {
			target[i] = svm.svm_predict_probability(model, nodes[i], prob_estimates);
		}

		/*************************************
		 * Check how many are correct? *
		 *************************************/
		int totalCorrect = 0;
		for (int i = 0; i < target.length; i++) {
			if (target[i] == test_labels[i]) {
				totalCorrect++;
			}
		}

		double accuracy = 100.0 * totalCorrect / test_labels.length;
		System.out.println(accuracy);

	}

}
