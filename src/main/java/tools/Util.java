/*
 * Converts arrays between float and double and stores or reads single objects with Java
 * serialisation. Failures in load and save are printed rather than thrown, so callers see a failed
 * load only as a null result and a failed save not at all.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Util {

	/**
	 * Reads a .jo file (Java serialisation). Returns null, after printing the stack trace, when it
	 * cannot be read.
	 */
	public static Object load(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static void save(Object o, File file) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(o);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The narrowing cast rounds each value to the nearest float, and values beyond the float range
	 * become infinite.
	 */
	public static float[] doubleToFloat(double[] x) {
		float[] y = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			y[i] = (float) x[i];
		}
		return y;
	}

	public static double[] floatToDouble(float[] x) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			y[i] = x[i];
		}
		return y;
	}

	/**
	 * Each row is converted on its own, so ragged rows keep their own lengths.
	 */
	public static double[][] floatToDouble(float[][] x) {
		double[][] y = new double[x.length][];
		for (int i = 0; i < x.length; i++) {
			y[i] = floatToDouble(x[i]);
		}
		return y;
	}
}
