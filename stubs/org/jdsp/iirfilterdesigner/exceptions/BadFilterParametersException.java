// Stand-in for the org.jdsp.iirfilterdesigner library, which no registry serves: only the members this project uses.
package org.jdsp.iirfilterdesigner.exceptions;

public class BadFilterParametersException extends Exception {

	public BadFilterParametersException(String message) {
		super(message);
	}
}
