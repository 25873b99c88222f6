// Stand-in for the org.jdsp.iirfilterdesigner library, which no registry serves: only the members this project uses.
package org.jdsp.iirfilterdesigner.model;

public enum FilterType {
	LOWPASS, HIGHPASS
}
