// Stand-in for the ERP host's settlement helper (not the real product): settles one title of TGFFIN — DHBAIXA,
// VLRBAIXA, settlement operation and user — with its bank movement in TGFMBC when asked; a partial settlement
// (decision 4) keeps the rest in a new pending title, both recorded in one agreement of TGFFRE.
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class BaixaHelper {
	private final BigDecimal nuFin;
	private final BigDecimal codUsu;
	private final Timestamp dtBaixa;
	private final EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
	private boolean incluirMovimentoBancario = true;
	private BigDecimal numeroPendencia;

	public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu) {
		this(nuFin, codUsu, null);
	}

	public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu, Timestamp dtBaixa) {
		this.nuFin = nuFin;
		this.codUsu = codUsu;
		this.dtBaixa = dtBaixa;
	}

	public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario) {
		this.incluirMovimentoBancario = incluirMovimentoBancario;
	}

	/** The pending title left by the last partial settlement, or null. */
	public BigDecimal getNumeroPendencia() {
		return numeroPendencia;
	}

	/**
	 * The settlement of the whole title on the date given: its value (plus interest and fine, less discount, when
	 * asked), its operation and bank account.
	 */
	public DadosBaixa montaDadosBaixa(Timestamp dataBaixa, boolean comJurosMulta, boolean comDesconto) throws Exception {
		DynamicVO finVO = titulo();
		Timestamp data = dataBaixa != null ? dataBaixa : dtBaixa != null ? dtBaixa : TimeUtils.getNow();
		DadosBaixa dados = new DadosBaixa(nuFin, data);
		BigDecimal valor = finVO.asBigDecimalOrZero("VLRDESDOB");
		if (comJurosMulta)
			valor = valor.add(finVO.asBigDecimalOrZero("VLRJURO")).add(finVO.asBigDecimalOrZero("VLRMULTA"));
		if (comDesconto)
			valor = valor.subtract(finVO.asBigDecimalOrZero("VLRDESC"));
		dados.getValoresBaixa().setVlrBaixa(valor.doubleValue());
		dados.getValoresBaixa().setVlrTotal(valor.doubleValue());
		dados.getDadosPendencia().setVlrTotal(finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue());
		dados.getDadosPendencia().setDtVencimento(finVO.asTimestamp("DTVENC"));
		BigDecimal top = finVO.asBigDecimal("CODTIPOPERBAIXA");
		dados.getDadosAdicionais().setCodTipoOperacao(top != null && top.signum() != 0 ? top : finVO.asBigDecimal("CODTIPOPER"));
		dados.getDadosBancarios().setCodConta(finVO.asBigDecimal("CODCTABCOINT"));
		return dados;
	}

	/** Settles the title as the data say. */
	public void baixar(DadosBaixa dados) throws Exception {
		PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
		DynamicVO finVO = (DynamicVO) finPLE.getValueObject();
		if (finVO.getProperty("DHBAIXA") != null)
			throw new MGEModelException("Título " + nuFin + " já está baixado.");
		if (finVO.asInt("RECDESP") == 0)
			throw new MGEModelException("Título " + nuFin + " foi renegociado e não pode ser baixado.");

		BigDecimal vlrBaixa = BigDecimalUtil.getRounded(BigDecimal.valueOf(dados.getValoresBaixa().getVlrBaixa()), 2);
		BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
		Timestamp data = dados.getDtBaixa() != null ? dados.getDtBaixa() : TimeUtils.getNow();
		BigDecimal usuario = usuario();

		numeroPendencia = null;
		if (dados.getDescisaoBaixa().getDescisao() == DadosBaixa.DECISAO_PARCIAL && vlrBaixa.compareTo(vlrDesdob) < 0) {
			if (vlrBaixa.signum() <= 0)
				throw new MGEModelException("Informe o valor da baixa parcial do título " + nuFin + ".");
			DynamicVO pendenciaVO = finVO.buildClone();
			pendenciaVO.setProperty("NUFIN", null);
			pendenciaVO.setProperty("VLRDESDOB", vlrDesdob.subtract(vlrBaixa));
			pendenciaVO.setProperty("VLRJURO", null);
			pendenciaVO.setProperty("VLRMULTA", null);
			pendenciaVO.setProperty("VLRDESC", null);
			pendenciaVO.setProperty("NOSSONUM", null);
			pendenciaVO.setProperty("NUMREMESSA", null);
			if (dados.getDadosPendencia().getDtVencimento() != null)
				pendenciaVO.setProperty("DTVENC", dados.getDadosPendencia().getDtVencimento());
			dwf.createEntity("Financeiro", pendenciaVO);
			numeroPendencia = pendenciaVO.asBigDecimal("NUFIN");

			finVO.setProperty("VLRDESDOB", vlrBaixa);
			BigDecimal nuAcerto = registrarAcerto(null, nuFin, null, "P", usuario);
			registrarAcerto(nuAcerto, numeroPendencia, nuFin, "P", usuario);
		}

		BigDecimal codConta = dados.getDadosBancarios().getCodConta();
		BigDecimal codTipOper = dados.getDadosAdicionais().getCodTipoOperacao();
		if (incluirMovimentoBancario) {
			if (codConta == null)
				throw new MGEModelException("Informe a conta bancária da baixa do título " + nuFin + ".");
			DynamicVO mbcVO = dwf.getDefaultValueObjectInstance("MovimentoBancario");
			mbcVO.setProperty("NUBCO", new TgfNumKeyGen("TGFMBC", "TGFMBC", "NUBCO").generateKey(null));
			mbcVO.setProperty("CODCTABCOINT", codConta);
			mbcVO.setProperty("DTLANC", data);
			mbcVO.setProperty("RECDESP", finVO.asBigDecimal("RECDESP"));
			mbcVO.setProperty("VLRLANC", vlrBaixa);
			mbcVO.setProperty("HISTORICO", "Baixa do título " + nuFin);
			mbcVO.setProperty("NUMDOC", nuFin);
			mbcVO.setProperty("ORIGMOV", "F");
			mbcVO.setProperty("CODTIPOPER", codTipOper);
			mbcVO.setProperty("CODUSU", usuario);
			mbcVO.setProperty("CONCILIADO", "N");
			dwf.createEntity("MovimentoBancario", mbcVO);
			finVO.setProperty("NUBCO", mbcVO.asBigDecimal("NUBCO"));
		}
		if (codConta != null)
			finVO.setProperty("CODCTABCOINT", codConta);
		if (dados.getDadosAdicionais().getNumeroDevolucao() != null)
			finVO.setProperty("NUDEV", dados.getDadosAdicionais().getNumeroDevolucao());
		finVO.setProperty("DHBAIXA", data);
		finVO.setProperty("VLRBAIXA", vlrBaixa);
		finVO.setProperty("CODTIPOPERBAIXA", codTipOper);
		finVO.setProperty("CODUSUBAIXA", usuario);
		finVO.setProperty("DTALTER", TimeUtils.getNow());
		finPLE.setValueObject(finVO);
	}

	private DynamicVO titulo() throws Exception {
		return dwf.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
	}

	private BigDecimal usuario() {
		if (codUsu != null)
			return codUsu;
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return auth == null ? null : auth.getUserID();
	}

	/** Adds a title to an agreement of TGFFRE (a new one when nuAcerto is null) and gives the agreement number. */
	private BigDecimal registrarAcerto(BigDecimal nuAcerto, BigDecimal nuFinAcerto, BigDecimal nuFinOrig, String tipo, BigDecimal usuario) throws Exception {
		DynamicVO freVO = dwf.getDefaultValueObjectInstance("AcertoFrete");
		freVO.setProperty("NUACERTO", nuAcerto != null ? nuAcerto : new TgfNumKeyGen("TGFFRE", "TGFFRE", "NUACERTO").generateKey(null));
		freVO.setProperty("NUFIN", nuFinAcerto);
		freVO.setProperty("NUFINORIG", nuFinOrig);
		freVO.setProperty("TIPACERTO", tipo);
		freVO.setProperty("CODUSU", usuario);
		freVO.setProperty("DHALTER", TimeUtils.getNow());
		dwf.createEntity("AcertoFrete", freVO);
		return freVO.asBigDecimal("NUACERTO");
	}
}
