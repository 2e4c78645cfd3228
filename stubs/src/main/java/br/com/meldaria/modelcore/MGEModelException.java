// Stand-in for the ERP host's business-rule exception (not the real product): its message is what the user sees.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public MGEModelException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Rethrows the exception as an MGEModelException (as it is, when it already is one). */
	public static void throwMe(Exception e) throws MGEModelException {
		if (e instanceof MGEModelException)
			throw (MGEModelException) e;
		throw new MGEModelException(e.getMessage(), e);
	}
}
