/*
 * Drives an IPTU readjustment record (TimIptuReajuste) through its stages. vincularImoveis
 * rebuilds the property links (TimIptuReajusteImovel) from the earlier reference's IPTU rows.
 * executarReajuste creates a readjusted copy of each linked IPTU, generates its instalments and
 * stores the new code on the link. efetivarReajuste and cancelarReajuste then either generate
 * financial entries for those new IPTUs or remove them and the IPTUs. Each step ends by writing a
 * stage code onto the reajusteVO loaded in the constructor.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReajusteIptuHelper {

	private BigDecimal ripCodigo;

	private WrapperVO reajusteVO;

	private EntityFacadeW dwf;

	public ReajusteIptuHelper(BigDecimal codigo) throws Exception {
		this.ripCodigo = codigo;
		this.dwf = EntityFacadeW.newDWF();
		// Loaded once; every later stage update persists this same object.
		this.reajusteVO = this.dwf.findEntityByPrimaryKey("TimIptuReajuste", codigo);
	}

	public void vincularImoveis() throws Exception {
		// Existing links for this readjustment are deleted first, so running it again replaces the
		// links instead of duplicating them.
		FinderWrapper finderImoveis = new FinderWrapper("TimIptuReajusteImovel", "this.RICREAJUSTE = ?");
		finderImoveis.setFinderArguments(new Object[] { this.ripCodigo });
		this.dwf.removeByCriteria(finderImoveis);

		// The reference timestamp is shifted by TimeUtils.add with the shown arguments; only IPTU
		// rows whose IPTREFERENCIA equals the result exactly are linked.
		Timestamp dtOldReferencia = new Timestamp(TimeUtils.add(this.reajusteVO.asTimestamp("RIPREFERENCIA").getTime(), -1, 1));
		StringBuilder whereImoveisSB = new StringBuilder();

		whereImoveisSB.append(" SELECT IPT.IPTCODIGO, IPT.IPTQTDPARC, IVI.IVIIMOVEL, IVI.IVIIPTU, IVI.IVIPERCENTUAL ");
		whereImoveisSB.append(" FROM TIMIVI IVI ");
		whereImoveisSB.append("   INNER JOIN TIMIPT IPT ON IPT.IPTCODIGO = IVI.IVIIPTU ");
		whereImoveisSB.append(" WHERE IPT.IPTREFERENCIA = ? ");
		// Properties whose IMVESTAGIO is 'BA' are left out of the readjustment.
		whereImoveisSB.append(" AND NOT EXISTS (SELECT 1 FROM TIMIMV IMV WHERE IMV.IMVCODIGO = IVI.IVIIMOVEL AND IMV.IMVESTAGIO = 'BA') ");

		ResultSetVisitor rsetImoveis = Query.execute(whereImoveisSB.toString(), new Object[] { dtOldReferencia });
		List<Map<String, Object>> imoveisList = rsetImoveis.getRows();

		// The join yields one row per property of an IPTU, so an IPTU shared by two properties
		// produces two links, each with its own percentage.
		for (Map<String, Object> itemMap : imoveisList) {
			DynamicVO imovelReajuste = this.dwf.newVO("TimIptuReajusteImovel");
			imovelReajuste.setProperty("RICREAJUSTE", this.ripCodigo);
			imovelReajuste.setProperty("RICIMOVEL", itemMap.get("IVIIMOVEL"));
			imovelReajuste.setProperty("RICPERCENTUAL", itemMap.get("IVIPERCENTUAL"));
			imovelReajuste.setProperty("RICIPTU", itemMap.get("IPTCODIGO"));
			imovelReajuste.setProperty("RICQTDEPARC", itemMap.get("IPTQTDPARC"));
			this.dwf.createEntity("TimIptuReajusteImovel", imovelReajuste);
		}

	}

	public void executarReajuste(JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finder = new FinderWrapper("TimIptuReajusteImovel", "this.RICREAJUSTE = ?", new Object[] { this.ripCodigo });
		Collection<PersistentLocalEntity> iptuColl = dwfFacade.findByDynamicFinder(finder);

		// With no links there is nothing to readjust, so it fails before any IPTU is created or
		// the stage changes.
		if (iptuColl.isEmpty())
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01360", new MGEModelException("Não existem contas de IPTU para reajustar vinculadas ao reajuste selecionado."));

		BigDecimal ripTxExpediente = this.reajusteVO.asBigDecimalOrZero("RIPTXEXPEDIENTE");
		BigDecimal ripDesconto = this.reajusteVO.asBigDecimalOrZero("RIPDESCONTO");
		BigDecimal ripPercReajuste = this.reajusteVO.asBigDecimalOrZero("RIPPERCREAJUSTE");
		Timestamp ripReferencia = this.reajusteVO.asTimestamp("RIPREFERENCIA");
		Timestamp ripRefIniCobranca = this.reajusteVO.asTimestamp("RIPREFINICOBRANCA");
		Timestamp ripRefIniPgto = this.reajusteVO.asTimestamp("RIPREFINICOBRANCA");

		// Each link gets its own new IPTU, whose instalments are generated before the link stores
		// the new code. Writing the VO back through setValueObject saves RICNOVOIPTU on the link.
		for (PersistentLocalEntity iptuEntity : iptuColl) {
			DynamicVO iptuVO = (DynamicVO) iptuEntity.getValueObject();
			BigDecimal novoCodigoIptu = novoIptu(jdbc, iptuVO.asBigDecimal("RICIPTU"), ripTxExpediente, ripDesconto, ripReferencia, ripRefIniCobranca, ripRefIniPgto, ripPercReajuste);
			IptuHelper helper = new IptuHelper(novoCodigoIptu);
			helper.gerarParcelasIptu(jdbc);
			iptuVO.setProperty("RICNOVOIPTU", novoCodigoIptu);
			iptuEntity.setValueObject((EntityVO) iptuVO);
		}

		// Stage becomes PE only after every link was processed; an exception mid-loop leaves the
		// stage unchanged.
		atualizaEstagioReajuste("PE");
	}

	public BigDecimal novoIptu(JdbcWrapper jdbc, BigDecimal iptCodigo, BigDecimal ripTxExpediente, BigDecimal ripDesconto, Timestamp ripReferencia, Timestamp ripRefIniCobranca, Timestamp ripRefIniPgto, BigDecimal ripPercReajuste) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO oldIptuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimIptu", iptCodigo);

		// Total is the old total times (1 + percent/100), rounded to 2 places; e.g. 1000.00 with 5
		// gives 1000 × 1.05 = 1050.00. A missing old total counts as zero, giving 0.00.
		BigDecimal vlrTotal = BigDecimalUtil.getRounded(oldIptuVO.asBigDecimalOrZero("IPTVLRTOT").multiply(BigDecimal.ONE.add(BigDecimalUtil.divide(ripPercReajuste, BigDecimalUtil.CEM_VALUE, 64))), 2);

		// Identity fields are copied from the old IPTU. Dates, fee and discount come from the
		// readjustment, and IPTGERAAVULSO is always set to N.
		DynamicVO novoIptu = this.dwf.getDefaultValueObjectInstance("TimIptu");
		novoIptu.setProperty("IPTINSCRICAO", oldIptuVO.getProperty("IPTINSCRICAO"));
		novoIptu.setProperty("IPTREFERENCIA", ripReferencia);
		novoIptu.setProperty("IPTREFINICOBRANCA", ripRefIniCobranca);
		novoIptu.setProperty("IPTREFINIPAGTO", ripRefIniPgto);
		novoIptu.setProperty("IPTTIPO", oldIptuVO.getProperty("IPTTIPO"));
		novoIptu.setProperty("IPTIMOVEL", oldIptuVO.getProperty("IPTIMOVEL"));
		novoIptu.setProperty("IPTEDIFICIO", oldIptuVO.getProperty("IPTEDIFICIO"));
		novoIptu.setProperty("IPTQTDPARC", oldIptuVO.getProperty("IPTQTDPARC"));
		novoIptu.setProperty("IPTRECEBEDE", oldIptuVO.getProperty("IPTRECEBEDE"));
		novoIptu.setProperty("IPTREPASSAPARA", oldIptuVO.getProperty("IPTREPASSAPARA"));
		novoIptu.setProperty("IPTGERAAVULSO", "N");
		novoIptu.setProperty("IPTVLRTOT", vlrTotal);
		novoIptu.setProperty("IPTTXEXPEDIENTE", ripTxExpediente);
		novoIptu.setProperty("IPTPERCDESC", ripDesconto);
		WrapperVO novoIptuVO = this.dwf.createEntity("TimIptu", novoIptu);
		// The key is read from the created entity, so it holds the value assigned when the row was
		// inserted.
		BigDecimal novoCodigoIptu = novoIptuVO.asBigDecimal("IPTCODIGO");
		return novoCodigoIptu;
	}

	public void efetivarReajuste(JdbcWrapper jdbc) throws Exception {
		StringBuilder whereIptuSB = new StringBuilder();
		// DISTINCT makes each new IPTU get its financial entries once, even if several link rows
		// point to it.
		whereIptuSB.append(" SELECT DISTINCT RICNOVOIPTU FROM TIMRIC WHERE RICREAJUSTE = ? ");

		ResultSetVisitor rsetIptu = Query.execute(whereIptuSB.toString(), new Object[] { this.ripCodigo });
		List<BigDecimal> iptuList = rsetIptu.getList("RICNOVOIPTU");


		for (BigDecimal codIptu : iptuList) {
			IptuHelper helper = new IptuHelper(codIptu);
			helper.gerarFinanceiro(jdbc);
		}

		atualizaEstagioReajuste("CN");
	}

	public void cancelarReajuste(JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finder = new FinderWrapper("TimIptuReajusteImovel", "this.RICREAJUSTE = ?", new Object[] { this.ripCodigo });
		Collection<PersistentLocalEntity> iptuColl = dwfFacade.findByDynamicFinder(finder);

		JapeWrapper iptu = JapeFactory.dao("TimIptu");
		// Read before the loop and before the stage is overwritten with CC, so removerFinanceiro
		// receives the stage the readjustment had when cancelling began.
		String ripEstagio = this.reajusteVO.asString("RIPESTAGIO");

		for (PersistentLocalEntity iptuEntity : iptuColl) {
			DynamicVO iptuVO = (DynamicVO) iptuEntity.getValueObject();
			BigDecimal codIptu = iptuVO.asBigDecimal("RICNOVOIPTU");
			BigDecimal imovel = iptuVO.asBigDecimal("RICIMOVEL");
			IptuHelper helper = new IptuHelper(codIptu);
			helper.removerFinanceiro(jdbc, ripEstagio, imovel);
			// Only the new IPTU is deleted; the link row stays, with RICNOVOIPTU cleared, so the
			// readjustment can be executed again from its links.
			iptu.delete(new Object[] { codIptu });
			iptuVO.setProperty("RICNOVOIPTU", null);
			iptuEntity.setValueObject((EntityVO) iptuVO);
		}

		atualizaEstagioReajuste("CC");
	}

	public BigDecimal getRipCodigo() {
		return this.ripCodigo;
	}

	/**
	 * Changes only the key used by finders and queries; reajusteVO, loaded by the constructor, is
	 * not reloaded and keeps receiving the stage updates.
	 */
	public void setRipCodigo(BigDecimal ripCodigo) {
		this.ripCodigo = ripCodigo;
	}

	private void atualizaEstagioReajuste(String ripEstagio) throws Exception {
		this.reajusteVO.setProperty("RIPESTAGIO", ripEstagio);
		this.reajusteVO.persist();
	}

}
