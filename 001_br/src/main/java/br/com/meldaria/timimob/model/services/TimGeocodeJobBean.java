/*
 * Scheduled job that runs coordinate resolution through GeocoderResolverHelper. onSchedule builds
 * a system authentication for user SUP and registers it and a ServiceContext on the current
 * thread. It then opens a low-priority Jape session that cannot time out, and runs the resolver
 * only when ScheduleStatus reports the schedule as active. getScheduleConfig supplies the schedule
 * from a required parameter, and the context stored by setSessionContext is used only by
 * throwExceptionRollingBack.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.bo.ScheduleStatus;
import br.com.meldaria.timimob.model.imoveis.geocoderesolver.GeocoderResolverHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.JapeContext;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TimGeocodeJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	private SessionContext ctx;
	
	public String getScheduleConfig() throws Exception {

		return MGEParameters.requiredAsString("mge.tim", "br.com.meldaria.timimob.parametro.timpergeocoder").toString();
		
	}

	public void onSchedule() throws Exception, MGEModelException {

		JapeSession.SessionHandle hnd = null;

		AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
		ServiceContext sctx = new ServiceContext(null);

		try {
			
			// Registration happens inside the try, so the finally block unregisters both the
			// authentication and the context and closes the session whichever step fails.
			authInfo.makeCurrent();

			sctx.setAutentication(authInfo);
			sctx.makeCurrent();
			
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			JapeContext.setup(authInfo);

			if(ScheduleStatus.isActive()){

				GeocoderResolverHelper geocoderHelper = new GeocoderResolverHelper();
				geocoderHelper.resolverCoordenadas();
	
			}

		} catch (Throwable exc) {

			exc.printStackTrace();

		} finally {

			sctx.unregistry();
			AuthenticationInfo.unregistry();

			JapeSession.close(hnd);

		}

	}

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {

		this.ctx = ctx;

	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {

		SPBeanUtils.throwExceptionRollingBack(e, ctx);

	}

	

}
