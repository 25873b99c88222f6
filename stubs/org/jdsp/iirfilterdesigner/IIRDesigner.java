// Stand-in for the org.jdsp.iirfilterdesigner library, which no registry serves: only the members this project uses.
package org.jdsp.iirfilterdesigner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.util.FastMath;
import org.jdsp.iirfilterdesigner.exceptions.BadFilterParametersException;
import org.jdsp.iirfilterdesigner.model.ApproximationFunctionType;
import org.jdsp.iirfilterdesigner.model.FilterCoefficients;
import org.jdsp.iirfilterdesigner.model.FilterType;

public class IIRDesigner {

	/**
	 * The minimum-order digital filter with at most passbandRipple dB loss at the pass edge and at least
	 * stopbandAttenuation dB at the stop edge: an analog lowpass prototype, moved to the prewarped edge,
	 * then the bilinear transform. Gain 1 at 0 (lowpass) or at fs/2 (highpass).
	 */
	public static FilterCoefficients designDigitalFilter(ApproximationFunctionType type, FilterType filterType,
			double[] passband, double[] stopband, double passbandRipple, double stopbandAttenuation,
			double samplingFrequency) throws BadFilterParametersException {
		double fpass = passband[0], fstop = stopband[0], nyquist = samplingFrequency / 2;
		boolean high = filterType == FilterType.HIGHPASS;
		if (fpass <= 0 || fpass >= nyquist || fstop <= 0 || fstop >= nyquist || (high ? fstop >= fpass : fpass >= fstop)) {
			throw new BadFilterParametersException("Edges must lie inside (0, fs/2), the stop edge on the stop side");
		}
		double wp = Math.tan(Math.PI * fpass / samplingFrequency), ws = Math.tan(Math.PI * fstop / samplingFrequency);
		double ep = Math.sqrt(Math.pow(10, passbandRipple / 10) - 1);
		double es = Math.sqrt(Math.pow(10, stopbandAttenuation / 10) - 1);
		double k = high ? wp / ws : ws / wp;
		boolean butterworth = type == ApproximationFunctionType.BUTTERWORTH;
		int n = (int) Math.ceil(butterworth ? Math.log(es / ep) / Math.log(k) : FastMath.acosh(es / ep) / FastMath.acosh(k));

		// Prototype with its reference edge at 1: the pass edge (Butterworth) or the stop edge (Chebyshev II).
		double w = butterworth ? wp : ws, mu = FastMath.asinh(es) / n;
		List<Complex> poles = new ArrayList<>(), zeros = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			double theta = (2 * i - 1) * Math.PI / (2 * n);
			if (butterworth) {
				poles.add(bilinear(new Complex(-Math.sin(theta), Math.cos(theta)).multiply(Math.pow(ep, -1.0 / n)), w, high));
			} else {
				poles.add(bilinear(new Complex(-Math.sinh(mu) * Math.sin(theta), Math.cosh(mu) * Math.cos(theta)).reciprocal(), w, high));
				if (2 * i - 1 != n) {
					zeros.add(bilinear(new Complex(0, 1 / Math.cos(theta)), w, high));
				}
			}
		}
		// The prototype's zeros at infinity go to z = -1 (lowpass) or z = 1 (highpass).
		while (zeros.size() < n) {
			zeros.add(new Complex(high ? 1 : -1));
		}
		double[] b = poly(zeros), a = poly(poles);
		double gb = 0, ga = 0;
		for (int i = 0; i <= n; i++) {
			double sign = high && i % 2 == 1 ? -1 : 1;
			gb += b[i] * sign;
			ga += a[i] * sign;
		}
		for (int i = 0; i <= n; i++) {
			b[i] *= ga / gb;
		}
		return new FilterCoefficients(b, a);
	}

	/** Prototype root p to the analog edge w (s = w·p, or s = w/p for a highpass), then z = (1 + s) / (1 − s). */
	private static Complex bilinear(Complex p, double w, boolean high) {
		Complex s = high ? p.reciprocal().multiply(w) : p.multiply(w);
		return Complex.ONE.add(s).divide(Complex.ONE.subtract(s));
	}

	/** Coefficients of Π(1 − r·z^−1), in powers of z^−1. */
	private static double[] poly(List<Complex> roots) {
		Complex[] c = new Complex[roots.size() + 1];
		c[0] = Complex.ONE;
		for (int i = 1; i < c.length; i++) {
			c[i] = Complex.ZERO;
			for (int j = i; j > 0; j--) {
				c[j] = c[j].subtract(roots.get(i - 1).multiply(c[j - 1]));
			}
		}
		double[] real = new double[c.length];
		for (int i = 0; i < c.length; i++) {
			real[i] = c[i].getReal();
		}
		return real;
	}
}
