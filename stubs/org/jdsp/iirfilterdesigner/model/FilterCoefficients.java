// Stand-in for the org.jdsp.iirfilterdesigner library, which no registry serves: only the members this project uses.
package org.jdsp.iirfilterdesigner.model;

public class FilterCoefficients {

	private final double[] b, a;

	public FilterCoefficients(double[] b, double[] a) {
		this.b = b;
		this.a = a;
	}

	public double[] getACoefficients() {
		return a;
	}

	public double[] getBCoefficients() {
		return b;
	}
}
