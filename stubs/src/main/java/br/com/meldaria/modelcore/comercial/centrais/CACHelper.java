// Stand-in for the ERP host's commercial central (not the real product): writes invoice headers (TGFCAB, entity
// CabecalhoNota) and items (TGFITE, ItemNota), refreshes the invoice's total and its financial titles (TGFFIN,
// Financeiro: one per installment of the negotiation type, when the TOP updates the financial), confirms invoices
// (numbering them) and deletes them with their items and titles. Entity listeners fire around each write.
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CACHelper {
	private static final String CABECALHO = "CabecalhoNota";
	private static final String ITEM = "ItemNota";
	private static final String FINANCEIRO = "Financeiro";

	private boolean pedidoWeb;

	public CACHelper() {
	}

	/** Marks the writes as coming from a web order; the stand-in writes every invoice the same way. */
	public void setPedidoWeb(boolean pedidoWeb) {
		this.pedidoWeb = pedidoWeb;
	}

	// ---------------------------------------------------------------- header

	public BarramentoRegra incluirAlterarCabecalho(AuthenticationInfo auth, PrePersistEntityState state) throws Exception {
		return salvarCabecalho(auth, state.getNewVO());
	}

	public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, PrePersistEntityState state) throws Exception {
		return salvarCabecalho(user(ctx), state.getNewVO());
	}

	/** The header as an element holding one child per field (dates as dd/MM/yyyy [HH:mm[:ss]]). */
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, Element cabecalhoElem) throws Exception {
		return salvarCabecalho(user(ctx), fromElement(CABECALHO, cabecalhoElem));
	}

	/**
	 * Inserts the header when its NUNOTA is empty or names no invoice, else updates the fields given. A new invoice
	 * takes the TOP and negotiation-type versions valid at DTNEG, the TOP's TIPMOV, today's DTMOV/HRMOV, the user,
	 * status 'A' (a model's 'L' does not carry over) and number 0 when the TOP numbers automatically (at confirmation).
	 */
	private BarramentoRegra salvarCabecalho(AuthenticationInfo auth, DynamicVO source) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityDAO dao = EntityDAO.getInstance(CABECALHO);
			DynamicVO cabVO = persistentCopy(dao, source);
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			DynamicVO oldVO = nuNota == null ? null : dao.findByPK(new EntityPrimaryKey(new Object[] { nuNota }));
			Timestamp now = TimeUtils.getNow();
			DynamicVO storedVO;
			if (oldVO == null) {
				if (cabVO.asBigDecimal("CODEMP") == null)
					throw new MGEModelException("Empresa da nota não informada.");
				if (cabVO.asBigDecimal("CODPARC") == null)
					throw new MGEModelException("Parceiro da nota não informado.");
				if (cabVO.asTimestamp("DTNEG") == null)
					cabVO.setProperty("DTNEG", TimeUtils.clearTime(now));
				DynamicVO topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DTNEG"));
				if (cabVO.asTimestamp("DHTIPOPER") == null)
					cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
				if (cabVO.asString("TIPMOV") == null)
					cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
				if (cabVO.asBigDecimal("CODTIPVENDA") != null && cabVO.asTimestamp("DHTIPVENDA") == null)
					cabVO.setProperty("DHTIPVENDA", tipoNegociacao(cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asTimestamp("DTNEG")).asTimestamp("DHALTER"));
				if (cabVO.asTimestamp("DTMOV") == null)
					cabVO.setProperty("DTMOV", TimeUtils.clearTime(now));
				if (cabVO.asBigDecimal("HRMOV") == null)
					cabVO.setProperty("HRMOV", new BigDecimal(TimeUtils.getNow("HHmmss")));
				if (cabVO.asBigDecimal("CODEMPNEGOC") == null)
					cabVO.setProperty("CODEMPNEGOC", cabVO.asBigDecimal("CODEMP"));
				if (cabVO.asString("STATUSNOTA") == null || "L".equals(cabVO.asString("STATUSNOTA")))
					cabVO.setProperty("STATUSNOTA", "A");
				if (cabVO.asString("PENDENTE") == null)
					cabVO.setProperty("PENDENTE", "S");
				if ("A".equals(topVO.asString("TIPONUMERACAO")) || cabVO.asBigDecimal("NUMNOTA") == null)
					cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
				if (cabVO.asBigDecimal("VLRNOTA") == null)
					cabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
				cabVO.setProperty("CODUSU", auth == null ? null : auth.getUserID());
				cabVO.setProperty("DTALTER", now);
				storedVO = dao.insert(cabVO);
			} else {
				if ("L".equals(oldVO.asString("STATUSNOTA")))
					throw new MGEModelException("A nota " + nuNota + " já está confirmada e não pode ser alterada.");
				cabVO.setProperty("DTALTER", now);
				EntityPrimaryKey pk = dao.getPrimaryKeyFromValueObject(cabVO);
				dao.update(pk, cabVO);
				storedVO = dao.findByPK(pk);
			}
			return new BarramentoRegra(PrePersistEntityState.build(null, CABECALHO, storedVO));
		} finally {
			JapeSession.close(hnd);
		}
	}

	// ---------------------------------------------------------------- items

	public void incluirAlterarItem(BigDecimal nuNota, AuthenticationInfo auth, Collection<PrePersistEntityState> itens, boolean atualizarNota) throws Exception {
		List<DynamicVO> vos = new ArrayList<DynamicVO>();
		for (PrePersistEntityState state : itens)
			vos.add(state.getNewVO());
		salvarItens(nuNota, auth, vos, atualizarNota);
	}

	public void incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Collection<PrePersistEntityState> itens, boolean atualizarNota) throws Exception {
		incluirAlterarItem(nuNota, user(ctx), itens, atualizarNota);
	}

	/** The items as an element holding one "item" child per item, each with one child per field. */
	public void incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Element itensElem, boolean atualizarNota) throws Exception {
		List<DynamicVO> vos = new ArrayList<DynamicVO>();
		for (Object o : itensElem.getChildren("item"))
			vos.add(fromElement(ITEM, (Element) o));
		salvarItens(nuNota, user(ctx), vos, atualizarNota);
	}

	/**
	 * Writes the items of the invoice (a new item when its SEQUENCIA is empty or names none), filling the company,
	 * total (QTDNEG x VLRUNIT), unit and use of the product, and the invoice's pending flag. With atualizarNota the
	 * invoice's total becomes the sum of the items and its financial titles are made again.
	 */
	private void salvarItens(BigDecimal nuNota, AuthenticationInfo auth, List<DynamicVO> itens, boolean atualizarNota) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVO cabVO = cabecalho(nuNota);
			if ("L".equals(cabVO.asString("STATUSNOTA")))
				throw new MGEModelException("A nota " + nuNota + " já está confirmada: seus itens não podem ser alterados.");
			EntityDAO dao = EntityDAO.getInstance(ITEM);
			for (DynamicVO source : itens) {
				DynamicVO iteVO = persistentCopy(dao, source);
				iteVO.setProperty("NUNOTA", nuNota);
				BigDecimal codProd = iteVO.asBigDecimal("CODPROD");
				if (codProd == null)
					throw new MGEModelException("Produto do item da nota " + nuNota + " não informado.");
				DynamicVO proVO = EntityDAO.getInstance("Produto").findByPK(new EntityPrimaryKey(new Object[] { codProd }));
				if (proVO == null)
					throw new MGEModelException("Produto " + codProd + " não encontrado.");
				if (iteVO.asBigDecimal("QTDNEG") == null)
					throw new MGEModelException("Quantidade do produto " + codProd + " não informada.");
				if (iteVO.asBigDecimal("CODEMP") == null)
					iteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
				if (iteVO.asBigDecimal("VLRUNIT") == null)
					iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
				if (iteVO.asBigDecimal("VLRTOT") == null)
					iteVO.setProperty("VLRTOT", iteVO.asBigDecimal("QTDNEG").multiply(iteVO.asBigDecimal("VLRUNIT")).setScale(2, RoundingMode.HALF_UP));
				if (iteVO.asString("CODVOL") == null)
					iteVO.setProperty("CODVOL", proVO.asString("CODVOL"));
				if (iteVO.asString("USOPROD") == null)
					iteVO.setProperty("USOPROD", proVO.asString("USOPROD"));
				if (iteVO.asString("CONTROLE") == null)
					iteVO.setProperty("CONTROLE", " ");
				if (iteVO.asString("PENDENTE") == null)
					iteVO.setProperty("PENDENTE", cabVO.asString("PENDENTE"));
				BigDecimal sequencia = iteVO.asBigDecimal("SEQUENCIA");
				EntityPrimaryKey pk = new EntityPrimaryKey(new Object[] { nuNota, sequencia });
				if (sequencia != null && dao.findByPK(pk) != null)
					dao.update(pk, iteVO);
				else
					dao.insert(iteVO);
			}
			if (atualizarNota) {
				BigDecimal total = BigDecimal.ZERO;
				for (DynamicVO iteVO : dao.find("this.NUNOTA = ?", new Object[] { nuNota }, null, 0))
					total = total.add(iteVO.asBigDecimalOrZero("VLRTOT"));
				DynamicVOPojo newCabVO = new DynamicVOPojo(CABECALHO);
				newCabVO.setProperty("NUNOTA", nuNota);
				newCabVO.setProperty("VLRNOTA", total.setScale(2, RoundingMode.HALF_UP));
				newCabVO.setProperty("DTALTER", TimeUtils.getNow());
				EntityDAO.getInstance(CABECALHO).update(new EntityPrimaryKey(new Object[] { nuNota }), newCabVO);
				refazerFinanceiro(cabecalho(nuNota), auth);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	// ---------------------------------------------------------------- financial titles

	/** Removes the invoice's titles (none may be settled) and makes them again from the TOP and negotiation type. */
	private void refazerFinanceiro(DynamicVO cabVO, AuthenticationInfo auth) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(FINANCEIRO);
		List<DynamicVOPojo> titulos = titulos(cabVO.asBigDecimal("NUNOTA"));
		for (DynamicVO finVO : titulos)
			if (finVO.asTimestamp("DHBAIXA") != null)
				throw new MGEModelException("A nota " + cabVO.asBigDecimal("NUNOTA") + " tem título baixado (" + finVO.asBigDecimal("NUFIN")
						+ "): seu financeiro não pode ser refeito.");
		for (DynamicVO finVO : titulos)
			dao.delete(dao.getPrimaryKeyFromValueObject(finVO));
		gerarFinanceiro(cabVO, auth);
	}

	/**
	 * One title per installment (ParcelaPagamento of the negotiation type, by SEQUENCIA: PRAZO days after DTNEG,
	 * PERCENTUAL of the invoice's total, the last taking the rounding), receivable or payable as the TOP's ATUALFIN
	 * (1 / -1; 0 or empty: the TOP makes no titles). Orders (TIPMOV P, O) make provisional titles.
	 */
	private void gerarFinanceiro(DynamicVO cabVO, AuthenticationInfo auth) throws Exception {
		DynamicVO topVO = EntityDAO.getInstance("TipoOperacao")
				.findByPK(new EntityPrimaryKey(new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") }));
		if (topVO == null)
			topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DTNEG"));
		int atualFin = topVO.asInt("ATUALFIN");
		if (atualFin == 0 || cabVO.asBigDecimal("CODTIPVENDA") == null)
			return;
		List<DynamicVOPojo> parcelas = EntityDAO.getInstance("ParcelaPagamento").find("this.CODTIPVENDA = ?",
				new Object[] { cabVO.asBigDecimal("CODTIPVENDA") }, "this.SEQUENCIA", 0);
		BigDecimal total = cabVO.asBigDecimalOrZero("VLRNOTA");
		BigDecimal lancado = BigDecimal.ZERO;
		Timestamp dtNeg = TimeUtils.clearTime(cabVO.asTimestamp("DTNEG"));
		String tipMov = cabVO.asString("TIPMOV");
		EntityDAO dao = EntityDAO.getInstance(FINANCEIRO);
		for (int i = 0; i < parcelas.size(); i++) {
			DynamicVO ppgVO = parcelas.get(i);
			BigDecimal valor = i == parcelas.size() - 1 ? total.subtract(lancado)
					: total.multiply(ppgVO.asBigDecimalOrZero("PERCENTUAL")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
			lancado = lancado.add(valor);
			Timestamp dtVenc = new Timestamp(TimeUtils.add(dtNeg.getTime(), ppgVO.asInt("PRAZO"), java.util.Calendar.DAY_OF_MONTH));
			DynamicVOPojo finVO = new DynamicVOPojo(FINANCEIRO);
			finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
			finVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));
			finVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
			finVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			finVO.setProperty("CODTIPOPER", cabVO.asBigDecimal("CODTIPOPER"));
			finVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			finVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
			finVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
			finVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
			finVO.setProperty("CODTIPTIT", ppgVO.asBigDecimal("CODTIPTITPAD"));
			finVO.setProperty("DTNEG", dtNeg);
			finVO.setProperty("DTVENC", dtVenc);
			finVO.setProperty("DTVENCINIC", dtVenc);
			finVO.setProperty("VLRDESDOB", valor);
			finVO.setProperty("RECDESP", BigDecimal.valueOf(Integer.signum(atualFin)));
			finVO.setProperty("PROVISAO", "P".equals(tipMov) || "O".equals(tipMov) ? "S" : "N");
			finVO.setProperty("ORIGEM", "E");
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(i + 1));
			finVO.setProperty("CODUSU", auth == null ? null : auth.getUserID());
			finVO.setProperty("DTALTER", TimeUtils.getNow());
			dao.insert(finVO);
		}
	}

	private List<DynamicVOPojo> titulos(BigDecimal nuNota) throws Exception {
		return EntityDAO.getInstance(FINANCEIRO).find("this.NUNOTA = ?", new Object[] { nuNota }, "this.NUFIN", 0);
	}

	// ---------------------------------------------------------------- confirmation

	/**
	 * Confirms the invoice: numbers it (NumeracaoNotaHelper, by the TOP's rules), makes its titles when it has none,
	 * writes the number on its titles and marks it confirmed (STATUSNOTA 'L', DTFATUR the negotiation date if empty).
	 */
	public void processarConfirmacao(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVO cabVO = cabecalho(nuNota);
			if ("L".equals(cabVO.asString("STATUSNOTA")))
				throw new MGEModelException("A nota " + nuNota + " já está confirmada.");
			if (EntityDAO.getInstance(ITEM).find("this.NUNOTA = ?", new Object[] { nuNota }, null, 1).isEmpty())
				throw new MGEModelException("A nota " + nuNota + " não tem itens e não pode ser confirmada.");
			DynamicVO topVO = EntityDAO.getInstance("TipoOperacao")
					.findByPK(new EntityPrimaryKey(new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") }));
			if (topVO == null)
				topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DTNEG"));
			BigDecimal numNota = NumeracaoNotaHelper.getNumeroNota(new NumeracaoNotaHelper.ParamNota(cabVO.asBigDecimalOrZero("NUMNOTA"),
					cabVO.asBigDecimal("CODEMP"), topVO.asBigDecimal("CODMODNF"), topVO.asBigDecimal("CODMODDOC"), cabVO.asBigDecimal("CODPARC"),
					cabVO.asTimestamp("DTNEG"), topVO.asString("BASENUMERACAO"), topVO.asString("TIPONUMERACAO"), cabVO.asBigDecimal("CODTIPOPER"),
					topVO.asString("VALIDADATA"), cabVO.asString("SERIENOTA")));
			DynamicVOPojo newCabVO = new DynamicVOPojo(CABECALHO);
			newCabVO.setProperty("NUNOTA", nuNota);
			newCabVO.setProperty("NUMNOTA", numNota);
			newCabVO.setProperty("STATUSNOTA", "L");
			if (cabVO.asTimestamp("DTFATUR") == null)
				newCabVO.setProperty("DTFATUR", cabVO.asTimestamp("DTNEG"));
			newCabVO.setProperty("DTALTER", TimeUtils.getNow());
			EntityDAO.getInstance(CABECALHO).update(new EntityPrimaryKey(new Object[] { nuNota }), newCabVO);
			if (titulos(nuNota).isEmpty())
				gerarFinanceiro(cabecalho(nuNota), AuthenticationInfo.getCurrentOrNull());
			EntityDAO finDAO = EntityDAO.getInstance(FINANCEIRO);
			for (DynamicVOPojo finVO : titulos(nuNota)) {
				DynamicVOPojo newFinVO = new DynamicVOPojo(FINANCEIRO);
				newFinVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
				newFinVO.setProperty("NUMNOTA", numNota);
				finDAO.update(finDAO.getPrimaryKeyFromValueObject(finVO), newFinVO);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	// ---------------------------------------------------------------- deletion

	/** Deletes the invoice with its items and financial titles; none of the titles may be settled. */
	public void excluirNota(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVO cabVO = cabecalho(nuNota);
			if (!ComercialUtils.permiteExclusao(cabVO))
				throw new MGEModelException("A nota " + nuNota + " tem título(s) baixado(s) e não pode ser excluída.");
			EntityDAO finDAO = EntityDAO.getInstance(FINANCEIRO);
			for (DynamicVO finVO : titulos(nuNota))
				finDAO.delete(finDAO.getPrimaryKeyFromValueObject(finVO));
			EntityDAO iteDAO = EntityDAO.getInstance(ITEM);
			for (DynamicVO iteVO : iteDAO.find("this.NUNOTA = ?", new Object[] { nuNota }, "this.SEQUENCIA", 0))
				iteDAO.delete(iteDAO.getPrimaryKeyFromValueObject(iteVO));
			EntityDAO.getInstance(CABECALHO).delete(new EntityPrimaryKey(new Object[] { nuNota }));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** Deletes the invoices listed in the request body: <notas><nota NUNOTA="..."/>...</notas>. */
	public void excluirNotas(ServiceContext ctx) throws Exception {
		Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		for (Object o : notas.getChildren("nota"))
			excluirNota(new BigDecimal(((Element) o).getAttributeValue("NUNOTA").trim()));
	}

	// ---------------------------------------------------------------- helpers

	private static AuthenticationInfo user(ServiceContext ctx) {
		Object auth = ctx == null ? null : ctx.getAutentication();
		return auth instanceof AuthenticationInfo ? (AuthenticationInfo) auth : AuthenticationInfo.getCurrentOrNull();
	}

	private static DynamicVO cabecalho(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = nuNota == null ? null : EntityDAO.getInstance(CABECALHO).findByPK(new EntityPrimaryKey(new Object[] { nuNota }));
		if (cabVO == null)
			throw new MGEModelException("Nota " + nuNota + " não encontrada.");
		return cabVO;
	}

	/** The version of the negotiation type (TGFTPV, entity TipoNegociacao) valid at the date, as for the TOP. */
	private static DynamicVO tipoNegociacao(BigDecimal codTipVenda, Timestamp date) throws Exception {
		EntityDAO dao = EntityDAO.getInstance("TipoNegociacao");
		List<DynamicVOPojo> rows = dao.find("this.CODTIPVENDA = ? AND this.DHALTER <= ?", new Object[] { codTipVenda, date }, "this.DHALTER DESC", 1);
		if (rows.isEmpty())
			rows = dao.find("this.CODTIPVENDA = ?", new Object[] { codTipVenda }, "this.DHALTER", 1);
		if (rows.isEmpty())
			throw new MGEModelException("Tipo de negociação " + codTipVenda + " não encontrado.");
		return rows.get(0);
	}

	/** The value object's fields that are columns of the entity's table, in a new value object of the entity. */
	private static DynamicVO persistentCopy(EntityDAO dao, DynamicVO vo) {
		Map<String, Integer> types = dao.getEntity().getFieldTypes();
		DynamicVOPojo copy = new DynamicVOPojo(dao.getEntity().getName());
		for (Iterator<?> it = vo.iterator(); it.hasNext();) {
			VOProperty p = (VOProperty) it.next();
			String field = p.getName().toUpperCase();
			if (types.containsKey(field))
				copy.setProperty(field, p.getValue());
		}
		return copy;
	}

	/** A value object of the entity from an element with one child per field, typed by the entity's columns. */
	private static DynamicVO fromElement(String entityName, Element elem) {
		Map<String, Integer> types = EntityDAO.getInstance(entityName).getEntity().getFieldTypes();
		DynamicVOPojo vo = new DynamicVOPojo(entityName);
		for (Object o : elem.getChildren()) {
			Element child = (Element) o;
			String field = child.getName().toUpperCase();
			Integer type = types.get(field);
			if (type == null)
				continue;
			String text = child.getTextTrim();
			Object value;
			if (text.isEmpty())
				value = null;
			else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE)
				value = new BigDecimal(text);
			else if (type == Types.DATE || type == Types.TIMESTAMP)
				value = TimeUtils.buildTimestamp(text);
			else
				value = child.getText();
			vo.setProperty(field, value);
		}
		return vo;
	}
}
