// Stand-in for the ERP host's module session utilities (not the real product): the user's main HTTP session, where
// the modules leave files and data for the client. The stand-in host opens one session per user, so it is the same.
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public class MGESession {

	/** The main (parent) session of the user's session. */
	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
