// Stand-in for the ERP host's model session manager (not the real product): the session of an authentication. The
// stand-in host runs one logged-in user per request, so a session is that user's authentication.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

public class ModelSessionManager {
	private static final ModelSessionManager SINGLETON = new ModelSessionManager();

	public static ModelSessionManager getSingleton() {
		return SINGLETON;
	}

	/** The session of the authentication: the logged-in user of the current request. */
	public AuthenticationInfo getSession(int authenticationID) {
		return AuthenticationInfo.getCurrent();
	}
}
