/*
 * Generates the IPTU entries of a lease termination when the timgeraiptu parameter is on. It first
 * finds the property's IPTU record for the termination year and wraps it in an IptuHelper. Two
 * loaders then fill movimentosColl: one with unsettled tenant instalments prorated up to the
 * termination date, the other with settled instalments whose period runs past that date, prorated
 * for the remaining part and passed back to the tenant. gerarMovimentos writes one
 * TimRescisaoLocDetalhamentos row for each collected movement that has geraRescisao set. helper
 * must be assigned before either loader runs, because both read its IPTREPASSAPARA.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.aluguel.rescisao.IMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.Rescisao;
import br.com.meldaria.timimob.model.imoveis.IptuHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class IptuMovimento implements IMovimento {
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	/**
	 * Filled by the two loaders and read by gerarMovimentos.
	 */
	private Collection<MovimentoIptu> movimentosColl = new ArrayList<>();
	private Rescisao rescisao;
	/**
	 * Stays null when no IPTU exists for the termination year, and in that case no loader runs.
	 */
	private IptuHelper helper;

	/**
	 * Only stores the termination, and all database work waits until gerarMovimentos.
	 */
	public IptuMovimento(Rescisao rescisao) throws Exception {
		this.rescisao = rescisao;
	}

	/**
	 * <Pre>
	 * 	Busca todas as parcelas dos IPTUs a receber.
	 * </Pre>
	 */
	private void carregarValoresReceber() throws Exception {
		StringBuilder sqlRec = new StringBuilder();
		sqlRec.append(" SELECT   ");
		sqlRec.append(" \tDTL.DTLVALOR, ");
		sqlRec.append(" \tDTL.DTLPARCELA, ");
		sqlRec.append(" \tDTL.DTLCODIGO, ");
		sqlRec.append(" \tPIP.PIPIPTU, ");
		sqlRec.append(" \tPIP.PIPIMOVEL, ");
		sqlRec.append(" \tPIP.PIPCODIGO, ");
		sqlRec.append(" \tPIP.PIPDTINIPERIODO, ");
		sqlRec.append(" \tPIP.PIPDTFINPERIODO, ");
		sqlRec.append(" \tDTL.DTLHISTORICO, ");
		// PROP is the full value when the termination falls after the period end; otherwise it is
		// the value per day of the inclusive period times the days from period start to
		// termination. For example, 365 over a period with diffdays 364 (365 days) and 100 days
		// elapsed gives 100.
		sqlRec.append(" \tCASE  ");
		sqlRec.append(" \t\tWHEN onlydate(?) > PIP.PIPDTFINPERIODO THEN DTLVALOR  ");
		sqlRec.append(" \t\tELSE DTL.DTLVALOR ");
		sqlRec.append(" \t\t\t/(diffdays(PIP.PIPDTFINPERIODO, PIP.PIPDTINIPERIODO) + 1) ");
		sqlRec.append(" \t\t\t*(diffdays(onlydate(?), PIP.PIPDTINIPERIODO))  ");
		sqlRec.append(" \tEND PROP  ");
		sqlRec.append(" FROM TIMPIP PIP  ");
		sqlRec.append(" INNER JOIN TIMDTL DTL ON DTL.DTLCODIPTU = PIP.PIPIPTU  ");
		sqlRec.append(" \tAND DTL.DTLIMOVEL = PIP.PIPIMOVEL  ");
		sqlRec.append(" \tAND DTL.DTLPARCELAIPTU = PIP.PIPCODIGO  ");
		sqlRec.append(" INNER JOIN TGFFIN FIN ON FIN.NUFIN = DTL.DTLPARCELA  ");
		sqlRec.append(" WHERE PIP.PIPIMOVEL = ?  ");
		sqlRec.append(" AND DTL.DTLRECEBEDE = 'I'  ");
		// Keeps only instalments whose financial entry has no DHBAIXA and whose period started
		// before the termination date.
		sqlRec.append(" AND FIN.DHBAIXA IS NULL  ");
		sqlRec.append(" AND onlydate(PIP.PIPDTINIPERIODO) < onlydate(?)  ");

		Timestamp dtRescisao = rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO");
		BigDecimal imvcodigo = rescisao.getNegociacao().getContratoLocacaoVO().asBigDecimal("LOCIMOVEL");

		// Bind order: termination date twice for the CASE, then the property, then the termination
		// date for the WHERE.
		List<Map<String, Object>> rowsRec = Query.findRows(sqlRec.toString(),
				new Object[] { dtRescisao, dtRescisao, imvcodigo, dtRescisao });

		for (Map<String, Object> parcelaMap : rowsRec) {
			MovimentoIptu mov = new MovimentoIptu();

			mov.cadVO = dwf.findByPK("TimTipoDetalhamento", parcelaMap.get("DTLHISTORICO"));
			mov.imovel = (BigDecimal) parcelaMap.get("PIPIMOVEL");
			mov.iptu = (BigDecimal) parcelaMap.get("PIPIPTU");
			mov.pipCodigo = (BigDecimal) parcelaMap.get("PIPCODIGO");
			// abs makes the amount positive whatever sign the detail value is stored with.
			mov.valor = ((BigDecimal) parcelaMap.get("PROP")).abs();
			mov.recebeDe = "I"; // inquilino
			// Receivable entries go from the tenant to whoever the IPTU record names in
			// IPTREPASSAPARA.
			mov.repassaPara = helper.getIptuVO().asString("IPTREPASSAPARA");

			Timestamp dtInicPer = (Timestamp) parcelaMap.get("PIPDTINIPERIODO");
			Timestamp dtFimPer = (Timestamp) parcelaMap.get("PIPDTFINPERIODO");
			Timestamp dtRec = rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO");
			Timestamp locInicio = rescisao.getNegociacao().getContratoLocacaoVO().asTimestamp("LOCDATAINICIO");

			// The entry period is clipped to the lease: it starts at the later of lease start and
			// period start, and ends at the earlier of termination and period end.
			Timestamp dtInic = locInicio.after(dtInicPer) ? locInicio : dtInicPer;
			Timestamp dtFim = dtRec.after(dtFimPer) ? dtFimPer : dtRec;

			mov.periodo = new Periodo(dtInic, dtFim);

			movimentosColl.add(mov);
		}
	}

	private void carregarValoresDevolver() throws Exception {
		StringBuilder sqlDev = new StringBuilder();
		sqlDev.append(" SELECT   ");
		sqlDev.append(" \tDTL.DTLVALOR, ");
		sqlDev.append(" \tPIP.PIPIPTU, ");
		sqlDev.append(" \tPIP.PIPIMOVEL, ");
		sqlDev.append(" \tPIP.PIPCODIGO, ");
		sqlDev.append(" \tPIP.PIPDTINIPERIODO, ");
		sqlDev.append(" \tPIP.PIPDTFINPERIODO, ");
		sqlDev.append(" \tDTL.DTLHISTORICO, ");
		sqlDev.append(" \tCASE  ");
		sqlDev.append(" \t\tWHEN onlydate(?) > PIP.PIPDTFINPERIODO THEN DTLVALOR /* nunca acontece por causa do where */ ");
		sqlDev.append(" \t\tELSE DTL.DTLVALOR ");
		sqlDev.append(" \t\t\t/(diffdays(PIP.PIPDTFINPERIODO, PIP.PIPDTINIPERIODO) + 1) ");
		// Remaining share: value per day times the days from termination to period end. With the
		// 365/365-day example and termination 100 days in, diffdays gives 264, so 264.
		sqlDev.append(" \t\t\t*(diffdays(PIP.PIPDTFINPERIODO, onlydate(?)))  ");
		sqlDev.append(" \tEND PROP  ");
		sqlDev.append(" FROM TIMPIP PIP  ");
		sqlDev.append(" INNER JOIN TIMDTL DTL ON DTL.DTLCODIPTU = PIP.PIPIPTU  ");
		sqlDev.append(" \tAND DTL.DTLIMOVEL = PIP.PIPIMOVEL  ");
		sqlDev.append(" \tAND DTL.DTLPARCELAIPTU = PIP.PIPCODIGO  ");
		sqlDev.append(" INNER JOIN TGFFIN FIN ON FIN.NUFIN = DTL.DTLPARCELA  ");
		sqlDev.append(" WHERE PIP.PIPIMOVEL = ?  ");
		sqlDev.append(" AND DTL.DTLRECEBEDE = 'I'  ");
		// Keeps only settled instalments whose period strictly spans the termination date.
		sqlDev.append(" AND FIN.DHBAIXA IS NOT NULL  ");
		sqlDev.append(" AND PIP.PIPDTINIPERIODO < onlydate(?)  ");
		sqlDev.append(" AND PIP.PIPDTFINPERIODO > onlydate(?)  ");

		Timestamp dtRescisao = rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO");
		BigDecimal imvcodigo = rescisao.getNegociacao().getContratoLocacaoVO().asBigDecimal("LOCIMOVEL");

		// Five binds: two for the CASE, then the property, then the termination date for both
		// bounds.
		List<Map<String, Object>> rowsDev = Query.findRows(sqlDev.toString(),
				new Object[] { dtRescisao, dtRescisao, imvcodigo, dtRescisao, dtRescisao });

		for (Map<String, Object> parcelaMap : rowsDev) {
			MovimentoIptu mov = new MovimentoIptu();

			mov.cadVO = dwf.findByPK("TimTipoDetalhamento", parcelaMap.get("DTLHISTORICO"));
			mov.imovel = (BigDecimal) parcelaMap.get("PIPIMOVEL");
			mov.iptu = (BigDecimal) parcelaMap.get("PIPIPTU");
			mov.pipCodigo = (BigDecimal) parcelaMap.get("PIPCODIGO");
			mov.valor = ((BigDecimal) parcelaMap.get("PROP")).abs();
			mov.repassaPara = "I"; // Na devolução o sentido do movimento é invertido
			mov.recebeDe = helper.getIptuVO().asString("IPTREPASSAPARA");
			// Refund rows with a zero amount are skipped, while receivable rows keep the default
			// true and are written even when zero.
			mov.geraRescisao = mov.valor.compareTo(BigDecimal.ZERO) > 0;

			Timestamp dtInicPer = (Timestamp) parcelaMap.get("PIPDTINIPERIODO");
			Timestamp dtFimPer = (Timestamp) parcelaMap.get("PIPDTFINPERIODO");
			Timestamp dtRec = rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO");
			Timestamp locInicio = rescisao.getNegociacao().getContratoLocacaoVO().asTimestamp("LOCDATAINICIO");

			// The refund period runs from the later of termination and period start to the period
			// end.
			Timestamp dtInic = dtRec.after(dtInicPer) ? dtRec : dtInicPer;
			Timestamp dtFim = dtFimPer;

			mov.periodo = new Periodo(dtInic, dtFim);

			movimentosColl.add(mov);
		}
	}

	/**
	 * <Pre>
	 * 	Busca o codigo do IPTU referente ao ano da data da rescisão.
	 * </Pre>
	 */
	private BigDecimal findCodIptuAnoRescisao() throws Exception {
		StringBuilder sqlCodIptu = new StringBuilder();
		sqlCodIptu.append(" SELECT ");
		sqlCodIptu.append(" \tIPT.IPTCODIGO ");
		sqlCodIptu.append(" FROM TIMPIP PIP ");
		sqlCodIptu.append(" INNER JOIN TIMIPT IPT ON IPT.IPTCODIGO = PIP.PIPIPTU ");
		sqlCodIptu.append(" WHERE PIP.PIPIMOVEL = ? ");
		// TimTruncYear compares only the year of the IPTU reference with the termination year.
		sqlCodIptu.append(" AND TimTruncYear(IPT.IPTREFERENCIA) = TimTruncYear(?) ");

		BigDecimal imvcodigo = rescisao.getNegociacao().getContratoLocacaoVO().asBigDecimal("LOCIMOVEL");
		Timestamp dtRescisao = rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO");

		BigDecimal codIptu = Query.findBigDecimal(sqlCodIptu.toString(), new Object[] { imvcodigo, dtRescisao });

		return codIptu;
	}

	private IptuHelper getIptuHelperAnoRescisao() throws Exception {
		BigDecimal codIptu = findCodIptuAnoRescisao();

		// A null code means the property has no IPTU for that year, and the caller then skips IPTU
		// generation.
		if (codIptu != null) {
			return new IptuHelper(codIptu);
		}

		return null;
	}

	private void carregarValores() throws Exception {
		helper = getIptuHelperAnoRescisao();

		// Receivables load before refunds, so they come first in movimentosColl and are written
		// first.
		if (helper != null) {
			carregarValoresReceber();
			carregarValoresDevolver();
		}
	}

	@Override
	public void gerarMovimentos() throws Exception {
		boolean paramGeraIptu = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timgeraiptu");
		if (!paramGeraIptu)
			return;

		carregarValores();

		// Nothing is written when no IPTU exists for the year or neither query returned rows.
		if (helper == null || movimentosColl.isEmpty())
			return;

		for (MovimentoIptu mov : movimentosColl) {
			if (!mov.geraRescisao)
				continue;

			DynamicVO movimentoVO = dwf.getDefaultValueObjectInstance("TimRescisaoLocDetalhamentos");

			movimentoVO.setProperty("RCMRESCISAO", rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"));
			movimentoVO.setProperty("RCMRECEBEDE", mov.recebeDe);
			movimentoVO.setProperty("RCMREPASSAPARA", mov.repassaPara);
			movimentoVO.setProperty("RCMHISTORICO", mov.cadVO.asBigDecimal("HCBCODIGO"));
			movimentoVO.setProperty("RCMVALOR", BigDecimalUtil.getRounded(mov.valor, 2));
			// The complement ends in "parcela <instalment code>/<IPTQTDPARC>", taken from the
			// instalment and the year's IPTU record.
			movimentoVO.setProperty("RCMCOMPLEMENTO", "Detalhamento de " + mov.cadVO.asString("HCBHISTORICO")
					+ " parcela " + mov.pipCodigo + "/" + helper.getIptuVO().asBigDecimal("IPTQTDPARC"));
			movimentoVO.setProperty("RCMDTINICIO", mov.periodo.getDataInicial());
			movimentoVO.setProperty("RCMDTFIM", mov.periodo.getDataFinal());
			movimentoVO.setProperty("RCMCODIPTU", mov.iptu);
			movimentoVO.setProperty("RCMIMOVEL", mov.imovel);
			movimentoVO.setProperty("RCMPARCELAIPTU", mov.pipCodigo);
			dwf.createEntity("TimRescisaoLocDetalhamentos", movimentoVO);
		}
	}

	/**
	 * Holds one prorated IPTU instalment between loading and entity creation.
	 */
	private class MovimentoIptu {
		public WrapperVO cadVO;
		public BigDecimal valor;
		public BigDecimal iptu;
		public BigDecimal imovel;
		public BigDecimal pipCodigo;
		public String recebeDe;
		public String repassaPara;
		public Periodo periodo;

		/**
		 * Only the refund loader changes this, clearing it for non-positive amounts.
		 */
		public boolean geraRescisao = true;
	}
}
