package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.nota.NotaFiscalVendaImvHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimContratoVendaSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Requires codContratoVenda, codParc, nunotaModelo, vlrNota and dtNota under "params". Each
	 * installment in "parcelas" needs DTVENC and VLRDESDOB.
	 */
	public void gerarNota(final ServiceContext ctx) throws Exception {
		Element params = ctx.getRequestBody().getChild("params");
		BigDecimal codContratoVenda = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codContratoVenda");
		BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codParc");
		BigDecimal nunotaModelo = XMLUtils.getRequiredContentChildAsBigDecimal(params, "nunotaModelo");
		BigDecimal vlrNota = XMLUtils.getRequiredContentChildAsBigDecimal(params, "vlrNota");
		Timestamp dhNota = XMLUtils.getRequiredContentChildAsTimeStamp(params, "dtNota");

		// Installments are ordered by due date, earliest first. Equal dates compare as 1, never 0,
		// so two installments due the same day stay as separate entries. Example: two rows dated
		// the 10th both reach the helper.
		Map<Timestamp, BigDecimal> mapaParcelas = new TreeMap<Timestamp, BigDecimal>(new Comparator<Timestamp>() {
			@Override
			public int compare(Timestamp o1, Timestamp o2) {
				if (o2.before(o1) || o1.compareTo(o2) == 0) {
					return 1;
				} else if (o2.after(o1)) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		Element parcelas = params.getChild("parcelas");
		for (Object obj : parcelas.getChildren("param")) {
			mapaParcelas.put(XMLUtils.getRequiredAttributeAsTimestamp((Element) obj, "DTVENC"), XMLUtils.getRequiredAttributeAsBigDecimal((Element) obj, "VLRDESDOB"));
		}

		JapeSession.SessionHandle hnd = null;
		try {
			// The session stays open for the whole note generation and is closed in finally, even
			// when gerarNota throws.
			hnd = JapeSession.open();

			NotaFiscalVendaImvHelper notaHelper = new NotaFiscalVendaImvHelper(nunotaModelo);
			String mensagem = notaHelper.gerarNota(ctx, hnd, codContratoVenda, codParc, nunotaModelo, vlrNota, dhNota, mapaParcelas);

			// Clients read the result under the element name "menssagem", so renaming it changes
			// the response.
			XMLUtils.addContentElement(ctx.getBodyElement(), "menssagem", mensagem);
		} finally {
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
