// Stand-in for the ERP host's transaction manager lookup (not the real product): the transactions here are the
// Jape session's JDBC transactions, which never time out; the timeout asked for is kept for the calling thread.
package br.com.meldaria.jape.util;

public class TXManagerUtil {

	private static final TXManagerUtil INSTANCE = new TXManagerUtil();
	private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<Integer>();

	public static TXManagerUtil lookup() {
		return INSTANCE;
	}

	/** The timeout, in seconds, of the transactions this thread begins (0: the default, none). */
	public void setTransactionTimeout(int seconds) {
		TIMEOUT.set(seconds);
	}
}
