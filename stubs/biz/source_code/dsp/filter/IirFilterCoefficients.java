// Stand-in for the biz.source_code.dsp.filter library, which no registry serves: only the members this project uses.
package biz.source_code.dsp.filter;

public class IirFilterCoefficients {

	public double[] a;

	public double[] b;
}
