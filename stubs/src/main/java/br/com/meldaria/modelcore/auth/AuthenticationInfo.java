// Stand-in for the ERP host's logged-in user (not the real product): name, user, group and partner codes,
// bound to the current thread while a request runs.
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {
	private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<AuthenticationInfo>();

	private final String name;
	private final BigDecimal userID;
	private final BigDecimal groupID;
	private final Integer sessionTimeout;
	private BigDecimal codParc;

	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, Integer sessionTimeout) {
		this.name = name;
		this.userID = userID;
		this.groupID = groupID;
		this.sessionTimeout = sessionTimeout;
	}

	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo auth = CURRENT.get();
		if (auth == null)
			throw new IllegalStateException("Nenhum usuário autenticado nesta requisição.");
		return auth;
	}

	public static AuthenticationInfo getCurrentOrNull() {
		return CURRENT.get();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	/** Ends the current thread's user. */
	public static void unregistry() {
		CURRENT.remove();
	}

	public String getName() {
		return name;
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public BigDecimal getGroupID() {
		return groupID;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}
}
