/*
 * Collects the inputs for generating a note from a model note (product code, model note key,
 * linked contract key, total value and installments) and, in inicializar, derives the project,
 * note company, note series, cost center and bank account data, then checks the installments. The
 * product code and linked key decide which contract entity each lookup walks; a model note value
 * that is present and non-zero wins over these fallbacks. Every derivation and check raises a
 * registered MGEModelException when a required value is missing or inconsistent. Callers must set
 * the inputs first and read the derived getters only after inicializar returns.
 */
package br.com.meldaria.timloteamento.model.mfd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DadosGeracao {
	/**
	 * Exposed only through its public accessors; inicializar never reads or writes it.
	 */
	private BigDecimal nuMFD;
	private String produto;
	private BigDecimal modeloNota;
	private BigDecimal parceiro;
	private BigDecimal vinculo;
	private BigDecimal valor;
	/**
	 * Each map is read for "VLRDESDOB" (BigDecimal amount) by validarTotal and for "DTVENC"
	 * (Timestamp due date) by validarDtVenc.
	 */
	private Collection<Map<String, Object>> parcelas;

	/**
	 * Derived fields, filled only by the buscar methods during inicializar; they stay null until
	 * then.
	 */
	private BigDecimal codProj;
	private BigDecimal codCta;
	private BigDecimal codBco;
	private BigDecimal codCenCus;
	private BigDecimal codEmpFin;
	private BigDecimal codEmpNota;
	private String serieEmpNota;

	/**
	 * Created in inicializar; every lookup uses it, so no buscar method may run before inicializar
	 * has assigned it and the two model note VOs below.
	 */
	private EntityFacade dwf;
	private DynamicVO modeloNotaVO;
	private DynamicVO timModeloNotaVO;

	/**
	 * Takes CODPROJ from the model note header; a missing or zero value falls back to a source
	 * chosen by produto, and for any product outside the branches below the zero is kept.
	 */
	private void buscarCodProj() throws Exception {
		codProj = modeloNotaVO.asBigDecimalOrZero("CODPROJ");
		if (BigDecimal.ZERO.compareTo(codProj) == 0) {
			// A substring test on "VI-CB", so both VI and CB take the sale contract path through
			// the development record.
			if ("VI-CB".indexOf(produto) > -1) {
				DynamicVO vendaImvVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVenda", vinculo);
				DynamicVO emprVO = vendaImvVO.asDymamicVO("TimEmpreendimento");
				codProj = emprVO.asBigDecimal("EPRPROJETO");
				if (codProj == null) {
					EntityMetadata meta = new EntityMetadata("TimEmpreendimento");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01275", 
						new MGEModelException("É obrigatório informar o projeto no cadastro de empreendimentos vinculado ao contrato campo \"" + meta.getFieldLabel("EPRPROJETO") + "\"."));
				}
			} else if ("LT".equals(produto)) {
				// Lot sales walk contract to lot to subdivision and use that subdivision's
				// project.
				DynamicVO vendaLoteVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vinculo);
				DynamicVO loteVO = vendaLoteVO.asDymamicVO("TimLote");
				DynamicVO loteamVO = loteVO.asDymamicVO("TimLoteamento");
				codProj = loteamVO.asBigDecimal("LOTPROJETO");
				if (codProj == null) {
					EntityMetadata meta = new EntityMetadata("TimLoteamento");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01274", 
						new MGEModelException("É obrigatório informar o projeto no cadastro de loteamentos campo \"" + meta.getFieldLabel("LOTPROJETO") + "\"."));
				}
			} else if ("AD-LO".indexOf(produto) > -1) {
				// AD and LO read a per-product parameter whose key ends with the lowercased code,
				// e.g. "AD" gives a key ending in "timprjad".
				MGEParameters params = new MGEParameters("mge.tim");
				codProj = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timprj" + produto.toLowerCase());
				if (codProj == null) {
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01273", 
						new MGEModelException("É obrigatório informar o projeto através do parâmetro \"timprj\"."));
				}
			}
		}
	}

	private void buscarDadosEmpNota() throws Exception {
		// Must come before the series lookup, because buscarSerieEmpNota filters numbering
		// controls by the codEmpNota field assigned here.
		codEmpNota = buscarCodEmpNota();
		serieEmpNota = buscarSerieEmpNota();
	}

	/**
	 * Returns the header's CODEMP unless it equals the substitute-company parameter; only then is
	 * the company taken from the linked contract per product, and for any product without a branch
	 * the substitute value is returned as is.
	 */
	private BigDecimal buscarCodEmpNota() throws Exception {
		BigDecimal codEmpNota = modeloNotaVO.asBigDecimal("CODEMP");
		BigDecimal empSubstituir = MGEParameters.requiredAsBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timempsubs");
		if (codEmpNota.compareTo(empSubstituir) == 0) {
			// VI and CB both use the company of the real estate agency on the sale contract.
			if ("VI-CB".indexOf(produto) > -1) {
				DynamicVO vendaImvVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVenda", vinculo);
				codEmpNota = vendaImvVO.asDymamicVO("TimImobiliaria").asBigDecimal("IMBCODEMP");
				if (codEmpNota == null) {
					EntityMetadata meta = new EntityMetadata("TimImobiliaria");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01278", 
						new MGEModelException("É obrigatório informar a empresa da nota no cadastro de imobiliária campo \"" + meta.getFieldLabel("IMBCODEMP") + "\"."));
				}
			} else if ("LT".equals(produto)) {
				DynamicVO vendaLoteVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vinculo);
				DynamicVO loteVO = vendaLoteVO.asDymamicVO("TimLote");
				DynamicVO loteamVO = loteVO.asDymamicVO("TimLoteamento");
				codEmpNota = loteamVO.asBigDecimal("LOTEMPRESA");
				if (codEmpNota == null) {
					EntityMetadata meta = new EntityMetadata("TimLoteamento");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01277", 
						new MGEModelException("É obrigatório informar a empresa da nota no cadastro de loteamento campo \"" + meta.getFieldLabel("LOTEMPRESA") + "\"."));
				}
			} else if ("AD".equals(produto)) {
				DynamicVO contratoAdmVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoAdm", vinculo);
				codEmpNota = contratoAdmVO.asBigDecimal("ADMEMPRESANF");
				if (codEmpNota == null) {
					EntityMetadata meta = new EntityMetadata("TimContratoAdm");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01276", 
						new MGEModelException("É obrigatório informar a empresa da nota no cadastro de contrato de administração campo \"" + meta.getFieldLabel("ADMEMPRESANF") + "\"."));
				}
			} else if ("LO".equals(produto)) {
				// Leases reach the note company through the administration contract linked to the
				// lease.
				DynamicVO contratoLocVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimLocacao", vinculo);
				DynamicVO contratoAdmVO = contratoLocVO.asDymamicVO("TimContratoAdm");
				codEmpNota = contratoAdmVO.asBigDecimal("ADMEMPRESANF");
				if (codEmpNota == null) {
					EntityMetadata meta = new EntityMetadata("TimContratoAdm");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01276", 
						new MGEModelException("É obrigatório informar a empresa da nota no cadastro de contrato de administração campo \"" + meta.getFieldLabel("ADMEMPRESANF") + "\"."));
				}
			}
		}
		return codEmpNota;
	}

	/**
	 * Finds the note series by building numbering parameters from the header and its operation
	 * type (keyed by CODTIPOPER plus DHTIPOPER), turning the numbering base into a control key,
	 * and returning SERIE from the matching ControleNumeracao row.
	 */
	private String buscarSerieEmpNota() throws Exception {
		DynamicVO notaVO = modeloNotaVO;
		DynamicVO topVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] {
			notaVO.asBigDecimal("CODTIPOPER"), 
			notaVO.asTimestamp("DHTIPOPER") });
		NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota(
			notaVO.asBigDecimalOrZero("NUMNOTA"), 
			notaVO.asBigDecimal("CODEMP"), 
			topVO.asBigDecimal("CODMODNF"), 
			topVO.asBigDecimal("CODMODDOC"), 
			notaVO.asBigDecimal("CODPARC"), 
			notaVO.asTimestamp("DTNEG"), 
			topVO.asString("BASENUMERACAO"), 
			topVO.asString("TIPONUMERACAO"), 
			notaVO.asBigDecimal("CODTIPOPER"), 
			topVO.asString("VALIDADATA"), 
			notaVO.asString("SERIENOTA"));
		BigDecimal codUsu = notaVO.asBigDecimal("CODUSU");
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		EntityFacade dwfEntityFacade = dwf;
		String arquivo = null;
		// Base "T" uses a per-operation key, e.g. operation 1100 gives "TOP-1100"; this check
		// comes first, so the "T" entry in the map below is not reached.
		if ("T".equals(paramNota.getBase())) {
			arquivo = "TOP-" + paramNota.getCodTop();
		} else if ("I".equals(paramNota.getBase())) {
			// Base "I" takes the smallest ARQUIVO registered for the note's user and operation
			// type; the aggregate yields one row, and a null or empty result raises TIM_E01280.
			PreparedStatement ps = jdbc.getPreparedStatementForSearch("SELECT MIN(ARQUIVO) FROM TSIUFI WHERE CODUSU = ? AND CODTIPOPER = ?");
			try {
				ps.setBigDecimal(1, codUsu);
				ps.setBigDecimal(2, paramNota.getCodTop());
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						arquivo = rs.getString(1);
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
			if (StringUtils.getEmptyAsNull(arquivo) == null) {
				throw (MGEModelException)SKError.registry(
					TSLevel.ERROR, 
					"TIM_E01280", 
					new MGEModelException("Não foi encontrada chave de numeração para USUARIO = " + codUsu + " e TOP = " + paramNota.getCodTop()));
			}
		} else {
			// Every other base letter maps to a fixed key; a letter absent from this map raises
			// TIM_E01279 instead of searching with a null key.
			Map chavesNumeracao = new HashMap();
			chavesNumeracao.put("P", "PEDVEN");
			chavesNumeracao.put("V", "VENDA");
			chavesNumeracao.put("T", "TOP");
			chavesNumeracao.put("Q", "REQUIS");
			chavesNumeracao.put("D", "DEVVEN");
			chavesNumeracao.put("L", "LOTEPRODUC");
			chavesNumeracao.put("O", "PEDCOM");
			chavesNumeracao.put("C", "COMPRA");
			chavesNumeracao.put("E", "DEVCOM");
			chavesNumeracao.put("S", "SEMNUM");
			chavesNumeracao.put("I", "IMP-");
			chavesNumeracao.put("A", "DAV");
			String baseNumeracao = paramNota.getBase();
			String result = (String)chavesNumeracao.get(baseNumeracao);
			if (result == null) {
				throw (MGEModelException)SKError.registry(
					TSLevel.ERROR, 
					"TIM_E01279", 
					new MGEModelException("Base de numeração: \'" + baseNumeracao + "\' não prevista na aplicação. Corrija este parâmetro no Cadastro de Tipo de Operação."));
			}
			arquivo = result;
		}
		System.out.println("LOG IMOBILIARIA: ARQUIVO: " + arquivo + ", CODEMP: " + codEmpNota + ", CODMODDOC: " + paramNota.getCodModDoc());
		// Matches rows for the control key and the resolved note company (not the header CODEMP),
		// accepting either the generic CODMODDOC 0 or the operation's document model.
		FinderWrapper finderControleNumeracao = new FinderWrapper(
			"ControleNumeracao", 
			"this.ARQUIVO = ? AND this.CODEMP = ? AND (this.CODMODDOC = 0 OR CODMODDOC = ?)");
		// Descending order puts a row for the specific document model ahead of the generic 0 row,
		// e.g. with CODMODDOC 55 the row for 55 is used when it exists, otherwise the row for 0.
		finderControleNumeracao.setOrderBy("this.CODMODDOC DESC");
		finderControleNumeracao.setFinderArguments(new Object[] { arquivo, codEmpNota, paramNota.getCodModDoc() });
		finderControleNumeracao.setMaxResults(-1);
		Collection controles = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		// No matching row at all raises TIM_E00119 with the operation, company and document model
		// in the message.
		if (controles.isEmpty()) {
			StringBuffer msg = new StringBuffer();
			msg.append("Numeração não configurada.");
			msg.append("\nTop: ").append(paramNota.getCodTop());
			msg.append("\nEmpresa: ").append(codEmpNota);
			msg.append("\nCodModDoc = 0 ou ").append(paramNota.getCodModDoc());
			msg.append("\nVerifique no Cadastro de Tipo de Operação->Outras Opções->Controle de Numeração.");
			throw (MGEModelException)SKError.registry(
				TSLevel.ERROR, 
				"TIM_E00119", 
				new MGEModelException(msg.toString()));
		}
		System.out.println("LOG IMOBILIARIA: " + controles);
		// Only the first row after ordering supplies the series.
		return ((DynamicVO)controles.iterator().next()).asString("SERIE");
	}

	/**
	 * Takes CODCENCUS from the header; when missing or zero, VI, LO and LT read the cost center
	 * configured on the agency of their contract, while CB, AD and other products keep zero.
	 */
	private void buscarCodCenCus() throws Exception {
		codCenCus = modeloNotaVO.asBigDecimalOrZero("CODCENCUS");
		if (BigDecimal.ZERO.compareTo(codCenCus) == 0) {
			if ("VI".equals(produto)) {
				DynamicVO vendaImvVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVenda", vinculo);
				DynamicVO imobVO = vendaImvVO.asDymamicVO("TimImobiliaria");
				codCenCus = imobVO.asBigDecimal("IMBCODCENCUSVENDA");
				if (codCenCus == null) {
					EntityMetadata meta = new EntityMetadata("TimImobiliaria");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01283", 
						new MGEModelException("O centro de custo deve ser informado no cadastro de imobiliária do contrato de venda nº(" + vinculo + ") campo \"" + meta.getFieldLabel("IMBCODCENCUSVENDA") + "\""));
				}
			} else if ("LO".equals(produto)) {
				DynamicVO contratoLocVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimLocacao", vinculo);
				DynamicVO imobVO = contratoLocVO.asDymamicVO("TimImobiliaria");
				codCenCus = imobVO.asBigDecimal("IMBCODCENCUSLOCACAO");
				if (codCenCus == null) {
					EntityMetadata meta = new EntityMetadata("TimImobiliaria");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01282", 
						new MGEModelException("O centro de custo deve ser informado no cadastro de imobiliária do contrato de locação nº(" + vinculo + ") campo \"" + meta.getFieldLabel("IMBCODCENCUSLOCACAO") + "\""));
				}
			} else if ("LT".equals(produto)) {
				DynamicVO vendaLoteVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vinculo);
				DynamicVO imobVO = vendaLoteVO.asDymamicVO("TimImobiliaria");
				codCenCus = imobVO.asBigDecimal("IMBCODCENCUSLOTEAMENTO");
				if (codCenCus == null) {
					EntityMetadata meta = new EntityMetadata("TimImobiliaria");
					throw (MGEModelException)SKError.registry(
						TSLevel.ERROR, 
						"TIM_E01281", 
						new MGEModelException("O centro de custo deve ser informado no cadastro de imobiliária do contrato de venda de lote nº(" + vinculo + ") campo \"" + meta.getFieldLabel("IMBCODCENCUSLOTEAMENTO") + "\""));
				}
			}
		}
	}

	/**
	 * Resolves the bank account from the Tim model note, falling back to the subdivision's current
	 * account for lot sales only, then loads that account to obtain its company and bank code.
	 */
	private void buscarDadosContaFin() throws Exception {
		// The assignment inside the condition sets codCta even when a value is found, so the
		// fallback and error run only when the Tim model note has no account.
		if ((codCta = timModeloNotaVO.asBigDecimal("CNFCODCTABCOINT")) == null) {
			if ("LT".equals(produto)) {
				DynamicVO vendaLoteVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vinculo);
				DynamicVO loteVO = vendaLoteVO.asDymamicVO("TimLote");
				DynamicVO loteamVO = loteVO.asDymamicVO("TimLoteamento");
				codCta = loteamVO.asBigDecimal("LOTCONTACORRENTE");
			}
			if (codCta == null) {
				EntityMetadata meta = new EntityMetadata("TimModeloNota");
				throw (MGEModelException)SKError.registry(
					TSLevel.ERROR, 
					"TIM_E00123", 
					new MGEModelException("O campo \"" + meta.getFieldLabel("CNFCODCTABCOINT") + "\" deve ser informado no cadastro de \"" + meta.getDescrInstancia() + "\" campo \"" + meta.getFieldLabel("CNFCODCTABCOINT") + "\"."));
			}
		}
		// This lookup runs for both the configured and the fallback account.
		DynamicVO contaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ContaBancaria", codCta);
		codEmpFin = contaVO.asBigDecimal("CODEMP");
		codBco = contaVO.asBigDecimal("CODBCO");
		if (codEmpFin == null) {
			EntityMetadata meta = new EntityMetadata("ContaBancaria");
			throw (MGEModelException)SKError.registry(
				TSLevel.ERROR, 
				"TIM_E01284", 
				new MGEModelException("É obrigatório informar a empresa no cadastro da conta bancaria nº(" + codCta + ") campo \"" + meta.getFieldLabel("CODEMP") + "\""));
		}
		if (codBco == null) {
			EntityMetadata meta = new EntityMetadata("ContaBancaria");
			throw (MGEModelException)SKError.registry(
				TSLevel.ERROR, 
				"TIM_E01284", 
				new MGEModelException("É obrigatório informar a empresa no cadastro da conta bancaria nº(" + codCta + ") campo \"" + meta.getFieldLabel("CODEMP") + "\""));
		}
	}

	/**
	 * Sums the installment amounts, rounds to two decimals and compares with valor, also rounded;
	 * e.g. 33.33 + 33.33 + 33.34 = 100.00 matches a value of 100, since compareTo ignores scale.
	 */
	private void validarTotal() throws Exception {
		BigDecimal sum = BigDecimal.ZERO;
		// With an empty collection the sum stays zero, so only a zero value passes.
		for (Map<String, Object> parc : parcelas) {
			sum = sum.add((BigDecimal)parc.get("VLRDESDOB"));
		}
		sum = BigDecimalUtil.getRounded(sum, 2);
		if (sum.compareTo(BigDecimalUtil.getRounded(valor, 2)) != 0) {
			throw (MGEModelException)SKError.registry(
				TSLevel.ERROR, 
				"TIM_E00125", 
				new MGEModelException("A soma das parcelas deve ser igual ao valor da nota."));
		}
	}

	/**
	 * Checks due dates only when the optional limit parameter is set; an absent parameter skips
	 * the whole check.
	 */
	private void validarDtVenc() throws Exception {
		String paramKey = "br.com.meldaria.timloteamento.parametro.timmflmve";
		MGEParameters params = new MGEParameters("mge.timlte");
		BigDecimal qtdDiasAteVenc = params.asBigDecimal(paramKey);
		// Each installment passes while TimeUtils.getDifference between its due date, time
		// cleared, and today is at most the limit; the first one above it raises TIM_E01285, e.g.
		// limit 30 and a difference of 31.
		if (qtdDiasAteVenc != null) {
			for (Map<String, Object> item : parcelas) {
				if (TimeUtils.getDifference(
					TimeUtils.clearTime(
						(Timestamp)item.get("DTVENC")), 
					TimTimeUtils.getNowDate()
				) <= qtdDiasAteVenc.intValue()) continue;
				throw (MGEModelException)SKError.registry(
					TSLevel.ERROR, 
					"TIM_E01285", 
					new MGEModelException("Data de vencimento de uma ou mais parcelas superior a (" + qtdDiasAteVenc.intValue() + ") dias apos data atual conforme parâmetro \"" + paramKey + "\"."));
			}
		}
	}

	/**
	 * Both model note VOs are loaded with the same modeloNota key before any derivation;
	 * derivations run before the two validations, so configuration errors surface before total or
	 * due date errors.
	 */
	void inicializar() throws Exception {
		dwf = EntityFacadeFactoryW.newEntityFacade();

		modeloNotaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", modeloNota);
		timModeloNotaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimModeloNota", modeloNota);
		buscarCodProj();
		// Sets codEmpNota before the series lookup that depends on it.
		buscarDadosEmpNota();
		buscarCodCenCus();
		buscarDadosContaFin();
		validarTotal();
		validarDtVenc();
	}

	public BigDecimal getNuMFD() {
		return this.nuMFD;
	}

	public void setNuMFD(BigDecimal nuMFD) {
		this.nuMFD = nuMFD;
	}

	String getProduto() {
		return this.produto;
	}

	BigDecimal getModeloNota() {
		return this.modeloNota;
	}

	BigDecimal getParceiro() {
		return this.parceiro;
	}

	BigDecimal getVinculo() {
		return this.vinculo;
	}

	BigDecimal getValor() {
		return this.valor;
	}

	BigDecimal getCodProj() {
		return this.codProj;
	}

	BigDecimal getCodCta() {
		return this.codCta;
	}

	BigDecimal getCodBco() {
		return this.codBco;
	}

	BigDecimal getCodCenCus() {
		return this.codCenCus;
	}

	BigDecimal getCodEmpFin() {
		return this.codEmpFin;
	}

	BigDecimal getCodEmpNota() {
		return this.codEmpNota;
	}

	String getSerieEmpNota() {
		return this.serieEmpNota;
	}

	void setProduto(String produto) {
		this.produto = produto;
	}

	void setModeloNota(BigDecimal modeloNota) {
		this.modeloNota = modeloNota;
	}

	void setParceiro(BigDecimal parceiro) {
		this.parceiro = parceiro;
	}

	void setVinculo(BigDecimal vinculo) {
		this.vinculo = vinculo;
	}

	/**
	 * Stores the value rounded to two decimals, keeping null as null, so validarTotal compares
	 * amounts at the same precision.
	 */
	void setValor(BigDecimal valor) {
		if (valor != null) {
			valor = BigDecimalUtil.getRounded(valor, 2);
		}
		this.valor = valor;
	}

	public void setParcelas(Collection<Map<String, Object>> parcelas) {
		this.parcelas = parcelas;
	}

	public Collection<Map<String, Object>> getParcelas() {
		return this.parcelas;
	}
}
