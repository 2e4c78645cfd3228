// Stand-in for the ERP host's base of service beans (not the real product): the session bean's life cycle and the
// error path of a service (mark the rollback, rethrow as the business exception).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void setSessionContext(SessionContext context) {
		this.context = context;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
}
