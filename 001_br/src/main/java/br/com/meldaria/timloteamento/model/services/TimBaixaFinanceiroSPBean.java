/*
 * Wraps the platform's BaixaFinanceiroSP settlement and reversal so that loteamento detail rows
 * (TimDetalhamentoLoteamento) follow the money. baixarTitulo first runs the standard settlement.
 * Only for grouped or partial settlements does it then copy details from the grouped titles onto
 * the renegotiated title, or split the details of a partly paid title between the paid part and
 * the pending part, with listener bypass switched on. estornarTitulo optionally recomposes parcels
 * through EstornoLoteamHelper before calling the standard reversal. Both obtain a fresh stateless
 * facade by reflection, then remove it and close the Jape session in finally.
 */
package br.com.meldaria.timloteamento.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.BaixaFinanceiroSP;
import br.com.meldaria.modelcore.facades.BaixaFinanceiroSPHome;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timloteamento.model.boletos.EstornoLoteamHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ServiceLocator;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TimBaixaFinanceiroSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	public void baixarTitulo(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		BaixaFinanceiroSP baixaSP = null;
		try {

			hnd = JapeSession.open();
			baixaSP = ((BaixaFinanceiroSP) getStatelessFacade("mge/modelcore/ejb/session/BaixaFinanceiroSP",
					BaixaFinanceiroSPHome.class));
			baixaSP.baixarTitulo(ctx);

			/*
			 * Verifica se é baixa agrupada/parcial para replicar os lançamentos no título
			 * renegociação
			 */
			Element dadosBaixa = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");
			// A settlement is grouped when a baixaAgrupada child is present and partial when
			// decisao is 4. Any other settlement returns just below, with only the standard
			// settlement done.
			Boolean ehAgrupada = dadosBaixa.getChild("baixaAgrupada") != null;
			int decisao = dadosBaixa.getAttribute("decisao").getIntValue();
			Boolean ehParcial = (decisao == 4);

			if (!ehParcial && !ehAgrupada) {
				return;
			}

			// Turns off the detail listener for the copies and edits below. The finally resets it
			// to false on every path, including the early return above.
			JapeSession.putProperty(
					"br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",
					true);
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO financeiroBaixadoVO;

			if (!ehAgrupada) {
				// The nufin attribute may be negative, so its absolute value is used as the key.
				financeiroBaixadoVO = dwf.findByPK("Financeiro",
						XMLUtils.getAttributeAsBigDecimal(dadosBaixa, "nufin").abs());
			} else {
				// For a grouped settlement, the settled title is the one with RECDESP <> 0 in the
				// renegotiation that holds the requested nufin. Only the first match of each
				// lookup is used.
				WrapperVO renegociacaoVO = (WrapperVO) dwf.findByDynamicFilter("Renegociacao",
						" NUFIN = " + XMLUtils.getAttributeAsBigDecimal(dadosBaixa, "nufin").abs()).iterator().next();
				financeiroBaixadoVO = (WrapperVO) dwf
						.findByDynamicFilter("Financeiro",
								" RECDESP <> 0 AND NURENEG = " + renegociacaoVO.getProperty("NURENEG"))
						.iterator().next();

				for (BigDecimal nufin : XMLUtils.getChildrenContentAsBigDecimalCollection(
						dadosBaixa.getChild("baixaAgrupada").getChild("financeiros"), "financeiro")) {

					WrapperVO financeiroVO = dwf.findByPK("Financeiro", nufin.abs());
					for (WrapperVO detalhamentoVO : financeiroVO.loadMany("TimDetalhamentoLoteamento")) {
						// Every detail row of each grouped title is copied onto the settled title,
						// and LDTCODIGO is cleared so the copy is not saved with the source row's
						// code.
						DynamicVO novoDetalhamentoVO = dwf.newVO("TimDetalhamentoLoteamento");
						detalhamentoVO.copyPersistentPropertiesTo(novoDetalhamentoVO);
						novoDetalhamentoVO.setProperty("LDTPARCELA", financeiroBaixadoVO.asBigDecimal("NUFIN"));
						novoDetalhamentoVO.setProperty("LDTCODIGO", null);
						dwf.createEntity("TimDetalhamentoLoteamento", novoDetalhamentoVO);
					}
				}
			}

			// Replica os detalhes para a parcela restante em caso de baixa parcial
			if (ehParcial) {
				WrapperVO acertoFreteVO = (WrapperVO) dwf.findByDynamicFilter("AcertoFrete",
						" ABS(NUFIN) = " + financeiroBaixadoVO.asBigDecimal("NUFIN").abs()).iterator().next();

				// Encontra o NUFIN da parcela pendente gerada no mesmo acerto
				StringBuilder sql = new StringBuilder();
				sql.append(" SELECT NUFIN FROM TGFFRE ");
				sql.append(" WHERE NUACERTO = ? ");
				sql.append(" AND NUFIN <> ? ");
				sql.append(" ORDER BY SEQUENCIA DESC ");
				BigDecimal nufin = Query.findBigDecimal(sql.toString(),
						new BigDecimal[] { acertoFreteVO.asBigDecimal("NUACERTO"),
								financeiroBaixadoVO.asBigDecimal("NUFIN") });
				WrapperVO financeiroPendenciaVO = dwf.findByPK("Financeiro", nufin);

				// The total is the sum of both parts. Unless timcaldesd is "Extra", juros and
				// multa of type "1" are removed and the discount is added back. Example: 300 paid
				// plus 700 pending, with 10 juros of type 1, gives 990.
				Boolean ehIncluso = !"Extra".equalsIgnoreCase(MGEParameters.requiredAsString("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timcaldesd"));
				BigDecimal total = financeiroBaixadoVO.asBigDecimal("VLRDESDOB")
						.add(financeiroPendenciaVO.asBigDecimal("VLRDESDOB"));
				if (ehIncluso) {
					if ("1".equals(financeiroBaixadoVO.asString("TIPJURO")))
						total = total.subtract(financeiroBaixadoVO.asBigDecimalOrZero("VLRJURO"));
					if ("1".equals(financeiroBaixadoVO.asString("TIPMULTA"))) {
						total = total.subtract(financeiroBaixadoVO.asBigDecimalOrZero("VLRMULTA"));
					}
					total = total.add(financeiroBaixadoVO.asBigDecimalOrZero("VLRDESC"));
				}

				// Details with the juros, multa or discount histories are left untouched by both
				// passes below.
				Collection<BigDecimal> historicoList = new ArrayList<BigDecimal>();
				historicoList.add(MGEParameters.requiredAsBigDecimal("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timacmjur"));
				historicoList.add(MGEParameters.requiredAsBigDecimal("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timacmmul"));
				historicoList.add(MGEParameters.requiredAsBigDecimal("mge.timlte",
						"br.com.meldaria.timloteamento.parametro.timacmdesc"));

				// Starts at the paid amount. Each kept share the title receives (LDTRECEBEDE "I")
				// is subtracted and each share it passes on (LDTREPASSAPARA "I") is added, leaving
				// only the rounding gap.
				BigDecimal diferencaDesdob = financeiroBaixadoVO.asBigDecimal("VLRDESDOB");

				for (WrapperVO detalhamentoVO : financeiroBaixadoVO.loadMany("TimDetalhamentoLoteamento")) {
					if (historicoList.contains(detalhamentoVO.asBigDecimal("LDTHISTORICO"))) {
						continue;
					}

					DynamicVO novoDetalhamentoVO = dwf.newVO("TimDetalhamentoLoteamento");
					detalhamentoVO.copyPersistentPropertiesTo(novoDetalhamentoVO);
					novoDetalhamentoVO.setProperty("LDTPARCELA", financeiroPendenciaVO.asBigDecimal("NUFIN"));
					novoDetalhamentoVO.setProperty("LDTCODIGO", null);

					// Order matters: the copy holds the full original value until this line
					// rescales the original to VLRDESDOB * LDTVALOR / total, and the next line
					// gives the copy the rest. Example: paid 300, total 1000 and detail 200 give
					// 60 on the paid title and 140 on the pending one.
					detalhamentoVO.setProperty("LDTVALOR", NumberUtil.divideAndRound(
							financeiroBaixadoVO.asBigDecimal("VLRDESDOB").multiply(detalhamentoVO.asBigDecimal("LDTVALOR")),
							total));
					novoDetalhamentoVO.setProperty("LDTVALOR", novoDetalhamentoVO.asBigDecimal("LDTVALOR")
							.subtract(detalhamentoVO.asBigDecimal("LDTVALOR")));
					// A share of zero or less is deleted instead of saved, and a copy is created
					// only when its remainder is positive.
					if (NumberUtil.maiorQueZero(detalhamentoVO.asBigDecimal("LDTVALOR"))) {
						detalhamentoVO.persist();
						if (detalhamentoVO.asString("LDTRECEBEDE").equalsIgnoreCase("I"))
							diferencaDesdob = diferencaDesdob.subtract(detalhamentoVO.asBigDecimal("LDTVALOR"));
						else if (detalhamentoVO.asString("LDTREPASSAPARA").equalsIgnoreCase("I"))
							diferencaDesdob = diferencaDesdob.add(detalhamentoVO.asBigDecimal("LDTVALOR"));
					} else {
						detalhamentoVO.remove();
					}
					if (NumberUtil.maiorQueZero(novoDetalhamentoVO.asBigDecimal("LDTVALOR")))
						dwf.createEntity("TimDetalhamentoLoteamento", novoDetalhamentoVO);
				}

				// Moves the rounding gap onto the first receiving detail of each title: it is
				// added on the paid title and subtracted on the pending one. Example: 100 paid,
				// split into three received shares of 33.33, leaves 0.01, so the paid title's
				// first share becomes 33.34.
				if (!NumberUtil.igualZero(diferencaDesdob)) {
					for (WrapperVO detalhamentoVO : financeiroBaixadoVO.loadMany("TimDetalhamentoLoteamento")) {
						if (historicoList.contains(detalhamentoVO.asBigDecimal("LDTHISTORICO"))) {
							continue;
						}

						if (detalhamentoVO.asString("LDTRECEBEDE").equalsIgnoreCase("I")) {
							detalhamentoVO.setProperty("LDTVALOR",
									detalhamentoVO.asBigDecimal("LDTVALOR").add(diferencaDesdob));
							detalhamentoVO.persist();
							break;
						}
					}

					for (WrapperVO detalhamentoVO : financeiroPendenciaVO.loadMany("TimDetalhamentoLoteamento")) {
						if (detalhamentoVO.asString("LDTRECEBEDE").equalsIgnoreCase("I")) {
							detalhamentoVO.setProperty("LDTVALOR",
									detalhamentoVO.asBigDecimal("LDTVALOR").subtract(diferencaDesdob));
							detalhamentoVO.persist();
							break;
						}
					}
				}

			}

		} catch (Throwable e) {
			// Any failure, including one from the standard settlement, goes through
			// throwRollingBack.
			throwRollingBack(e);
		} finally {

			// Releases the facade whether or not the settlement succeeded; a null facade from a
			// failed lookup is skipped.
			releaseStatelessEJB(baixaSP);

			JapeSession.putProperty(
					"br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",
					false);
			JapeSession.close(hnd);

		}

	}

	public void estornarTitulo(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		BaixaFinanceiroSP baixaSP = null;
		try {

			hnd = JapeSession.open();

			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			boolean recompoe = XMLUtils.getAttributeAsBoolean(parameters, "recompoe");
			BigDecimal nuFinEstorno = XMLUtils.getAttributeAsBigDecimal(parameters, "nuFin").abs();
			// Recomposition runs only when recompoe is true, before the standard reversal, against
			// the title found by the absolute nuFin.
			if (recompoe) {
				WrapperVO financeiroEmEstornoVO = EntityFacadeW.newDWF().findByPK("Financeiro", nuFinEstorno);
				EstornoLoteamHelper helperEstornoLot = new EstornoLoteamHelper(financeiroEmEstornoVO);
				helperEstornoLot.trataRecomposicaoEstornoParc();
			}

			baixaSP = ((BaixaFinanceiroSP) getStatelessFacade("mge/modelcore/ejb/session/BaixaFinanceiroSP",
					BaixaFinanceiroSPHome.class));
			// With no catch here, errors from either step propagate unchanged after the finally
			// cleanup.
			baixaSP.estornarTitulo(ctx);

		} finally {

			releaseStatelessEJB(baixaSP);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Looks up the home through ServiceLocator and invokes its no-argument create by reflection,
	 * so one helper serves any home class; the caller casts the result.
	 */
	private static EJBObject getStatelessFacade(String jndi, Class clazz) throws Exception {
		EJBHome home = (EJBHome) ServiceLocator.getHome(jndi, clazz);
		Method m = clazz.getMethod("create", null);
		return (EJBObject) m.invoke(home, null);
	}

	/**
	 * Removal errors are printed and swallowed, so this cleanup in finally never replaces the
	 * method's own outcome.
	 */
	private static void releaseStatelessEJB(EJBObject ejb) {
		try {
			if (ejb != null) {
				ejb.remove();
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * MGEModelException is passed on without printing its trace, while other errors are printed
	 * first. Both go to SPBeanUtils with the stored session context.
	 */
	protected void throwRollingBack(Throwable e) throws MGEModelException {
		if (!(e instanceof MGEModelException)) {
			e.printStackTrace();
		}
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
