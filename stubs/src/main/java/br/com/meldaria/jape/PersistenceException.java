// Stand-in for the ERP host's persistence exception (not the real product).
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The exception as a PersistenceException, keeping the message of what the listener threw. */
	public static PersistenceException wrap(Exception e) {
		return e instanceof PersistenceException ? (PersistenceException) e : new PersistenceException(e.getMessage(), e);
	}
}
