// Stand-in for the ERP host's settlement service (not the real product): settles a title from the request
// <dadosBaixa nufin="" decisao="" dtBaixa="dd/MM/yyyy" vlrBaixa="" codConta="" codTipOper="" movBancario="S|N">
// (optional <dadosPendencia dtVenc=""/> for the pending rest of a partial settlement, decision 4, and
// <baixaAgrupada><financeiros><financeiro>nufin</financeiro>...</financeiros></baixaAgrupada> to settle several titles
// at once: they are renegotiated into one title, which is settled), and reverses one from <param nuFin="" recompoe=""/>.
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class BaixaFinanceiroSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	private SessionContext context;

	public void baixarTitulo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Element dadosBaixaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(dadosBaixaElem, "nufin").abs();
			BigDecimal decisao = XMLUtils.getAttributeAsBigDecimal(dadosBaixaElem, "decisao");
			Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(dadosBaixaElem, "dtBaixa");
			if (dtBaixa == null)
				dtBaixa = TimeUtils.getNow();
			BigDecimal codUsu = usuario(ctx);

			Element agrupadaElem = dadosBaixaElem.getChild("baixaAgrupada");
			if (agrupadaElem != null) {
				nuFin = agrupar(nuFin, agrupadaElem, dtBaixa, codUsu);
				decisao = BigDecimal.ONE;
			}

			BaixaHelper baixaHelper = new BaixaHelper(nuFin, codUsu, dtBaixa);
			baixaHelper.setIncluirMovimentoBancario(!"N".equals(XMLUtils.getAttributeAsString(dadosBaixaElem, "movBancario")));
			DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false, false);
			if (decisao != null)
				dadosBaixa.getDescisaoBaixa().setDescisao(decisao.intValue());
			BigDecimal vlrBaixa = XMLUtils.getAttributeAsBigDecimal(dadosBaixaElem, "vlrBaixa");
			if (vlrBaixa != null)
				dadosBaixa.getValoresBaixa().setVlrBaixa(vlrBaixa.doubleValue());
			BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(dadosBaixaElem, "codConta");
			if (codConta != null)
				dadosBaixa.getDadosBancarios().setCodConta(codConta);
			BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(dadosBaixaElem, "codTipOper");
			if (codTipOper != null)
				dadosBaixa.getDadosAdicionais().setCodTipoOperacao(codTipOper);
			Element pendenciaElem = dadosBaixaElem.getChild("dadosPendencia");
			if (pendenciaElem != null && XMLUtils.getAttributeAsTimestamp(pendenciaElem, "dtVenc") != null)
				dadosBaixa.getDadosPendencia().setDtVencimento(XMLUtils.getAttributeAsTimestamp(pendenciaElem, "dtVenc"));
			baixaHelper.baixar(dadosBaixa);

			Element baixaElem = new Element("baixa");
			XMLUtils.addAttributeElement(baixaElem, "nufin", nuFin);
			XMLUtils.addAttributeElement(baixaElem, "pendencia", baixaHelper.getNumeroPendencia());
			ctx.getBodyElement().addContent(baixaElem);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void estornarTitulo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			EstornoHelper.EstornoParam param = new EstornoHelper.EstornoParam();
			param.setNuFin(XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuFin").abs());
			param.setRecompoe(XMLUtils.getAttributeAsBoolean(paramElem, "recompoe"));
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			new EstornoHelper(dwf).estornarTitulo((AuthenticationInfo) ctx.getAutentication(), dwf, dwf.getJdbcWrapper(), param);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Renegotiates the grouped titles into one title worth their sum, due on the settlement date; gives its number. */
	private static BigDecimal agrupar(BigDecimal nuFin, Element agrupadaElem, Timestamp dtBaixa, BigDecimal codUsu) throws Exception {
		Set<BigDecimal> nuFins = new LinkedHashSet<BigDecimal>();
		nuFins.add(nuFin);
		Element financeirosElem = agrupadaElem.getChild("financeiros");
		if (financeirosElem != null)
			for (BigDecimal n : XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro"))
				nuFins.add(n.abs());
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		List<DynamicVO> originais = new ArrayList<DynamicVO>();
		BigDecimal soma = BigDecimal.ZERO;
		for (BigDecimal n : nuFins) {
			DynamicVO finVO = dwf.findEntityByPrimaryKeyAsVO("Financeiro", n);
			originais.add(finVO);
			soma = soma.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
		}
		if (originais.size() < 2)
			throw new MGEModelException("A baixa agrupada precisa de dois ou mais títulos.");
		DynamicVO agrupadoVO = originais.get(0).buildClone();
		agrupadoVO.setProperty("VLRDESDOB", soma);
		agrupadoVO.setProperty("DTVENC", dtBaixa);
		agrupadoVO.setProperty("NOSSONUM", null);
		agrupadoVO.setProperty("NUMREMESSA", null);
		DadosRenegociacao dadosReneg = new DadosRenegociacao();
		dadosReneg.addTitParcelado(agrupadoVO);
		RenegociacaoHelper renegHelper = new RenegociacaoHelper();
		renegHelper.setCodigoUsuario(codUsu);
		renegHelper.setDadosRenegociacao(dadosReneg);
		renegHelper.renegociar(originais);
		return agrupadoVO.asBigDecimal("NUFIN");
	}

	private static BigDecimal usuario(ServiceContext ctx) {
		if (ctx.getAutentication() != null)
			return ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return auth == null ? null : auth.getUserID();
	}

	public void setSessionContext(SessionContext ctx) {
		context = ctx;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}
}
