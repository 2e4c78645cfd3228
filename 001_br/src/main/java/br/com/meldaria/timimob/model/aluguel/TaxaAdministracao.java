/*
 * Recomputes the administration fee detail entries (TimDetalhamento) of one financial parcel and
 * syncs them with the rows already stored for it. The constructor loads the parcel, its lease, its
 * administration contract and its agency, and sets the percentage, the minimum and the multiplier.
 * atualizarTaxas then reads the parcel's stored details and builds new fee entries, either one per
 * source detail or one guaranteed and one non-guaranteed total. It adds minimum-fee complements,
 * then diffs the result against the stored fee rows to decide which rows to delete and which to
 * insert. The descriptive text of each fee passes through the complemento field, which
 * calcularValorAdm sets and gerarTaxaAdm reads right after. For renegotiated parcels tied to an
 * accumulation, fixed and index-based fees are scaled by a multiplier taken from recursive native
 * SQL counts.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Each instance is bound to the one parcel given to the constructor; calling atualizarTaxas again
 * rebuilds both entry lists, while tipoDetalhamentoMap keeps the types it has already cached.
 */
public class TaxaAdministracao {
	private WrapperVO locacaoVO;
	private WrapperVO administracaoVO;
	private WrapperVO imobiliariaVO;
	private WrapperVO dtlTxAdmVO;
	private WrapperVO aluguelVO;
	private WrapperVO acumuloVO;
	
	/**
	 * Primary key of the Financeiro parcel being recalculated; every entry built here gets it as
	 * DTLPARCELA.
	 */
	private BigDecimal nuFin;
	/**
	 * Minimum fee before any proportional adjustment; zero when the administration contract has
	 * ADMSEMTXMINADM set.
	 */
	private BigDecimal valorMinimoAdm = BigDecimal.ZERO;
	private BigDecimal txAdmPercentual = BigDecimal.ZERO;
	/**
	 * Scales fixed and index-based fees. It stays 1 unless the parcel came from a renegotiation
	 * with an accumulation and the fee type is not 'PC'; a value of zero makes calcularValorAdm
	 * return zero.
	 */
	private BigDecimal multiplicadorTxAdm = BigDecimal.ONE;
	/**
	 * True only when the helper enables independent fees and the lease fee type is 'PC'; then one
	 * fee entry is generated per source detail instead of two totals.
	 */
	private boolean isTxAdmIndependente;
	
	private EntityFacadeW dwf;
	private TaxaAdministracaoHelper helper;
	
	/**
	 * Details stored on the parcel, reloaded by each atualizarTaxas call and read by the base,
	 * period and diff steps.
	 */
	private List<WrapperVO> detalhamentosColl;
	/**
	 * Fee entries built during the current atualizarTaxas call that have not been persisted yet.
	 */
	private List<DynamicVO> detaTaxaAdmColl;
	/**
	 * Cache of TimTipoDetalhamento keyed by history code, filled by carregarTiposDetalhamentos;
	 * later lookups assume the code was already loaded.
	 */
	private Map<BigDecimal, DynamicVO> tipoDetalhamentoMap;

	/**
	 * Loads the chain parcel, lease, administration contract and agency by primary key, so a
	 * missing TIMCONTRATOLOC or a lease without those keys fails here rather than later.
	 */
	public TaxaAdministracao(TaxaAdministracaoHelper helper, BigDecimal nufin) throws Exception {
		this.helper = helper;
		nuFin = nufin;
		
		dwf = EntityFacadeW.newDWF();
		tipoDetalhamentoMap = new TreeMap<BigDecimal, DynamicVO>();
		
		dtlTxAdmVO = dwf.findByPK("TimTipoDetalhamento", helper.getParamHistAdm());
		aluguelVO = dwf.findByPK("Financeiro", nuFin);
		locacaoVO = dwf.findByPK("TimLocacao", aluguelVO.asBigDecimal("TIMCONTRATOLOC"));
		administracaoVO = dwf.findByPK("TimContratoAdm", locacaoVO.asBigDecimal("LOCCONTRATOADM"));
		imobiliariaVO = dwf.findByPK("TimImobiliaria", locacaoVO.asBigDecimal("LOCIMOBILIARIA"));
		
		if(aluguelVO.asBoolean("TIMORIGRENEG")) {
			// Only the first accumulation found for the parcel's NURENEG is kept; if none is
			// found, acumuloVO stays null and the multiplier stays 1.
			Collection acumuloColl = dwf.findByDynamicFilter("TimAcumulo", " ACLNURENEG = " + aluguelVO.asBigDecimal("NURENEG"));
			acumuloVO = acumuloColl.isEmpty() ? null : (WrapperVO) acumuloColl.iterator().next();
			
			// O multiplicador só se aplica a parcelas de acúmulo fora do tipo 'PC'.
			if(!"PC".equals(locacaoVO.asString("LOCTIPOTXADM")) && acumuloVO != null) {
				// Fees still due are the fees owed minus those already passed on. For example, 3
				// owed and 1 passed on gives a multiplier of 2, which doubles a fixed fee.
				multiplicadorTxAdm = calcQtdTxTotal(nuFin).subtract(calcQtdTxRepassadas(nuFin));
			}
		}
		
		// The agency's IMBTXMINADM is the minimum unless the contract opts out; a null value
		// becomes zero.
		valorMinimoAdm = administracaoVO.asBoolean("ADMSEMTXMINADM") ? BigDecimal.ZERO : imobiliariaVO.asBigDecimalOrZero("IMBTXMINADM");
		txAdmPercentual = locacaoVO.asBigDecimalOrZero("LOCPERCENTUALADM");
		// Independent mode needs both the helper switch and the 'PC' lease type.
		isTxAdmIndependente = helper.isTxAdmIndependente() && "PC".equals(locacaoVO.asString("LOCTIPOTXADM"));
	}
	
	/**
	 * Call only after construction. The steps are ordered because compensation and normalisation
	 * read detaTaxaAdmColl and tipoDetalhamentoMap as the earlier steps left them.
	 */
	public void atualizarTaxas() throws Exception {
		detaTaxaAdmColl = new ArrayList<DynamicVO>();
		detalhamentosColl = new ArrayList<WrapperVO>(dwf.findByFinder("TimDetalhamento", "this.DTLPARCELA=?", nuFin));
		
		// Stored details' types must be cached before the minimum base and the normalisation loop
		// look them up.
		carregarTiposDetalhamentos(detalhamentosColl);
		
		if(isTxAdmIndependente) { //TX ADM INDEPENDENTE 
			// The fee history and the helper's two repasse history codes are not fee sources, so
			// details carrying them are skipped.
			Set<BigDecimal> histNaoOrigem = new TreeSet<BigDecimal>();
			histNaoOrigem.add(helper.getParamHistAdm());
			histNaoOrigem.add(helper.getParamHistDetlRepasseBen());
			histNaoOrigem.add(helper.getParamHistDetlRepasseProp());
			
			for (DynamicVO detalhamentoVO : detalhamentosColl) {
				if(histNaoOrigem.contains(detalhamentoVO.asBigDecimalOrZero("DTLHISTORICO"))) continue;
				
				atualizarTaxaAdmIndependente(detalhamentoVO);
			}
		} else { // TX ADM GERAL
			// Guaranteed first, then non-guaranteed; each call computes its base, sets complemento
			// and may add one entry. For types other than 'PC', gerarTaxaAdm adds nothing once the
			// list holds a fee entry without DTLDHGERREPASSE, so the second call adds only when
			// the first did not.
			atualizarTaxaAdmGeral(getValorGeral(true), true);
			atualizarTaxaAdmGeral(getValorGeral(false), false);
		}
		
		// Caches the types of the new entries, which getVlrBaseGeralTaxaMinima and the
		// normalisation loop look up.
		carregarTiposDetalhamentos(detaTaxaAdmColl);

		// Appends up to two complement entries; it runs after fee generation because the minimum
		// base includes the new fee entries.
		compensarTaxaAdmMinima();
		
		// Taxas Adm já gravadas na parcela.
		Collection<WrapperVO> velhosTaxaAdmColl = new ArrayList<WrapperVO>();
		// Only stored rows carrying the fee history are candidates for removal; other stored
		// details are not touched.
		for (WrapperVO detaVO : detalhamentosColl) {
			if(detaVO.asBigDecimalOrZero("DTLHISTORICO").compareTo(helper.getParamHistAdm()) == 0) {
				velhosTaxaAdmColl.add(detaVO);
			}
		}
		
		// Conjunto para armazenar os campos booleanos que serão verificados.
		Set<String> camposBoolean = new TreeSet<String>();
		camposBoolean.add("DTLPROPORCIONAL");
		camposBoolean.add("DTLIRRF");
		camposBoolean.add("DTLJUROSMULTA");
		camposBoolean.add("DTLTAXAADM");
		camposBoolean.add("DLTRECALCIRRF");
		camposBoolean.add("DTLGARANTIDO");
		camposBoolean.add("DTLCOMPADM");
		camposBoolean.add("DTLINCTXMINIMA");
		camposBoolean.add("DTLORIGRENEG");

		// Conjunto para armazenar os campos que ligam detalhamentos à negociação ou parcela original.
		Set<String> camposLigacao = new TreeSet<String>();
		camposLigacao.add("DTLORIGCOMISSAO");
		camposLigacao.add("DTLCOMPADM");
		camposLigacao.add("DTLNUFINRENEG");
		
		// No tipo 'PC' o campo Garantido também faz parte da ligação
		if("PC".equals(locacaoVO.asString("LOCTIPOTXADM"))) {
			camposLigacao.add("DTLGARANTIDO");
		}
		
		// Conjunto para armazenar os campos que serão utilizados para detectar alterações em detalhamentos de Taxa Adm.
		Set<String> camposDiff = new TreeSet<String>();
		camposDiff.add("DTLVALOR");
		camposDiff.add("DTLRECEBEDE");
		camposDiff.add("DTLREPASSAPARA");

		// Old and new entries are normalised in the same way so that the field comparisons below
		// compare like with like.
		Collection<DynamicVO> normalizarColl = new ArrayList<DynamicVO>(velhosTaxaAdmColl);
		normalizarColl.addAll(detaTaxaAdmColl);
		
		for(DynamicVO detaVO : normalizarColl) {
			BigDecimal hcbcodigo = detaVO.asBigDecimal("DTLHISTORICO");
			// Assumes every history code here is cached: old rows were cached at the start of the
			// method and new fee entries by the second carregarTiposDetalhamentos call.
			DynamicVO tipoDetalhamentoVO = tipoDetalhamentoMap.get(hcbcodigo);

			// Preenche o campo auxiliar no Detalhamento para possibilitar as comparações seguintes.
			detaVO.setProperty("DTLINCTXMINIMA", tipoDetalhamentoVO.getProperty("HCBINCTXMINIMA"));
			
			// Evitar que a comparação de valores resulte em false ao comparar 250,004 e 250.0
			BigDecimal value = detaVO.asBigDecimalOrZero("DTLVALOR");
			if(value != null) {
				detaVO.setProperty("DTLVALOR", NumberUtil.round(value));
			}
			
			// Campos booleanos nulos passam a 'N' para as comparações.
			for (String fieldName : camposBoolean) {
				if(detaVO.getProperty(fieldName) == null) {
					// After this, a null flag and 'N' compare as equal in isEqualsVO.
					detaVO.setProperty(fieldName, "N");
				}
			}
		}
		
		// Starts with every new entry; an entry leaves this set only when an old row matches it on
		// both the link fields and the value fields.
		Collection<DynamicVO> novosInserirAdmColl = new HashSet<DynamicVO>();
		Collection<WrapperVO> antigosRemoverColl = new HashSet<WrapperVO>();
		
		novosInserirAdmColl.addAll(detaTaxaAdmColl);
		
		// Each old row is matched to the first new entry with the same link fields. If the values
		// are the same, the old row is kept and the new entry dropped. If they differ, the old row
		// is removed unless already passed on (DTLDHGERREPASSE set), and the new entry is inserted
		// either way. If nothing matches, the old row is removed unless passed on.
		for (WrapperVO velhoVO : velhosTaxaAdmColl) {
			boolean localizou = false;
			
			for(DynamicVO novoVO : detaTaxaAdmColl) {
				if(!isEqualsVO(velhoVO, novoVO, camposLigacao)) continue;
				
				localizou = true;
				
				if(!isEqualsVO(velhoVO, novoVO, camposDiff)) {					
					if(velhoVO.asTimestamp("DTLDHGERREPASSE") == null) antigosRemoverColl.add(velhoVO);
				} else {
					novosInserirAdmColl.remove(novoVO);
				}
				
				break;
			}
			
			// Taxas já repassadas são preservadas.
			if(!localizou && velhoVO.asTimestamp("DTLDHGERREPASSE") == null) {
				antigosRemoverColl.add(velhoVO);
			}
		}
		
		for(WrapperVO velhoVO : antigosRemoverColl) {
			velhoVO.remove();
		}
		
		for(DynamicVO novoVO : novosInserirAdmColl) {
			// Each remaining new entry is persisted as a new TimDetalhamento row.
			dwf.createEntity("TimDetalhamento", novoVO);
		}
	}
	
	/**
	 * Compares only the listed fields, whose values must be Comparable and of mutually comparable
	 * types. The same reference or two nulls count as equal, and a null against a value counts as
	 * different. BigDecimal compareTo ignores scale, so 250.00 equals 250. The method returns
	 * false at the first mismatching field.
	 */
	private boolean isEqualsVO(DynamicVO voLeft, DynamicVO voRight, Set<String> fields) {
		if(voLeft == voRight) return true;
		
		boolean isEquals = true;
		Comparable left = null;
		Comparable right = null;
		
		for (String fieldName : fields) {
			left = (Comparable) voLeft.getProperty(fieldName);
			right = (Comparable) voRight.getProperty(fieldName);
			
			if(left == right) continue;
			
			if(left == null && right != null) {
				isEquals = false;
				break;
			}
			
			if(left != null && right == null) {
				isEquals = false;
				break;
			}

			if(left.compareTo(right) != 0) {
				isEquals = false;
				break;
			}
		}
		
		return isEquals;
	}
	
	/**
	 * Fetches each distinct non-null history code once; codes already cached are skipped, so a
	 * second call only adds new codes.
	 */
	private void carregarTiposDetalhamentos(Collection detalhamentosColl) throws Exception {
		for (DynamicVO detalhamentoVO : (Collection<DynamicVO>) detalhamentosColl) {
			BigDecimal hcbcodigo = detalhamentoVO.asBigDecimal("DTLHISTORICO");
			
			if (hcbcodigo != null && !tipoDetalhamentoMap.containsKey(hcbcodigo)) {
				tipoDetalhamentoMap.put(hcbcodigo, dwf.findByPK("TimTipoDetalhamento", hcbcodigo));
			}
		}
	}
	
	/**
	 * Uses the detail's own DTLGARANTIDO flag, and passes its DTLCODIGO as the origin link stored
	 * in DTLORIGCOMISSAO.
	 */
	private void atualizarTaxaAdmIndependente(DynamicVO detalhamentoVO) throws Exception {
		boolean garantido = "S".equals(detalhamentoVO.asString("DTLGARANTIDO"));
		BigDecimal valor = getValorIndependente(detalhamentoVO);
		gerarTaxaAdm(valor, garantido, detalhamentoVO.asBigDecimal("DTLCODIGO"));
	}
	
	/**
	 * General-mode entries have no origin detail, so DTLORIGCOMISSAO stays null.
	 */
	private void atualizarTaxaAdmGeral(BigDecimal valor, boolean garantido) throws Exception {
		gerarTaxaAdm(valor, garantido, null);
	}
	
	/**
	 * Compensa a taxa mínima de administração.
	 */
	private void compensarTaxaAdmMinima() throws Exception {
		// Example: minimum 100, guaranteed fee 60 and non-guaranteed 30 (total 90). The guaranteed
		// complement is 40, and since 90 < 100 the non-guaranteed complement is 100 − (90 + 40) =
		// −30, for a net of +10. With non-guaranteed 50 (total 110) the complements are +40 and
		// −40, which moves value between the groups without changing the total.
		BigDecimal vlrTaxaMinima = NumberUtil.round(calcularVlrMinimo());
		BigDecimal vlrBaseGarantido = NumberUtil.round(getVlrBaseGeralTaxaMinima(true));
		BigDecimal vlrAdmGarantido = NumberUtil.round(calcularValorAdm(vlrBaseGarantido));
		// Both bases are read before any complement entry is appended, so complements never feed
		// into their own base.
		BigDecimal vlrBaseNaoGarantido = getVlrBaseGeralTaxaMinima(false);
		BigDecimal vlrAdmNaoGarantido = calcularValorAdm(vlrBaseNaoGarantido); //Respeitar o valor líquido da Adm
		BigDecimal vlrAdmTotal = vlrAdmGarantido.add(vlrAdmNaoGarantido);
		BigDecimal vlrCompensarGarantido = BigDecimal.ZERO;
		
		if(vlrAdmGarantido.compareTo(BigDecimal.ZERO) >= 0) { //ADM garantido não negativo: compensa o que faltar para o mínimo
			if(vlrAdmGarantido.compareTo(vlrTaxaMinima) < 0) {
				vlrCompensarGarantido = vlrTaxaMinima.subtract(vlrAdmGarantido);
			} else {
				vlrCompensarGarantido = BigDecimal.ZERO;
			}
		} else { //ADM garantido inferior a ZERO
			// For example, a guaranteed fee of −20 with a minimum of 100 gives a guaranteed
			// complement of 100.
			vlrCompensarGarantido = vlrTaxaMinima;
		}

		BigDecimal vlrCompensarNaoGarantido = BigDecimal.ZERO;
		
		if(vlrAdmTotal.compareTo(vlrTaxaMinima) >= 0) { //Se já é superior ou igual ao mínimo, compensar somente a diferença aplicada (neste caso na ADM Não Garantido)
			vlrCompensarNaoGarantido = vlrCompensarGarantido.negate();
		} else if(vlrAdmTotal.compareTo(vlrTaxaMinima) < 0) { //Quanto ainda será descontado do Não Garantido. Compensar também ajustes de desconto ao garantido
			vlrCompensarNaoGarantido = vlrTaxaMinima.subtract(vlrAdmTotal.add(vlrCompensarGarantido));
		} else {
			vlrCompensarNaoGarantido = vlrAdmTotal.subtract(vlrCompensarGarantido);
		}

		vlrCompensarGarantido = NumberUtil.round(vlrCompensarGarantido);
		vlrCompensarNaoGarantido = NumberUtil.round(vlrCompensarNaoGarantido);
		
		// Efetuar o desconto para atingir a taxa mínima.
		if(vlrCompensarGarantido.abs().compareTo(BigDecimal.valueOf(0.01)) >= 0) {
			// Complements whose rounded absolute value is under 0.01 are not created.
			detaTaxaAdmColl.add(buildVOTaxaMinima(vlrCompensarGarantido, true));
		}
		
		if(vlrCompensarNaoGarantido.abs().compareTo(BigDecimal.valueOf(0.01)) >= 0) {
			detaTaxaAdmColl.add(buildVOTaxaMinima(vlrCompensarNaoGarantido, false));
		}
	}
	
	/**
	 * A positive amount is received from 'L' and passed to 'A', a negative one the reverse, and
	 * the value is stored unsigned. DTLCOMPADM 'S' with a null DTLORIGCOMISSAO makes complement
	 * rows match other complement rows, not regular fee rows, in the link-field diff.
	 */
	private DynamicVO buildVOTaxaMinima(BigDecimal vlrComplemento, boolean garantido) throws Exception {
		DynamicVO taxaAdmVO = dwf.getDefaultVO("TimDetalhamento");
		taxaAdmVO.setProperty("DTLPARCELA", nuFin);
		taxaAdmVO.setProperty("DTLRECEBEDE", (vlrComplemento.compareTo(BigDecimal.ZERO) >= 0 ? "L" : "A"));
		taxaAdmVO.setProperty("DTLREPASSAPARA", (vlrComplemento.compareTo(BigDecimal.ZERO) >= 0 ? "A" : "L"));
		taxaAdmVO.setProperty("DTLHISTORICO", helper.getParamHistAdm());
		taxaAdmVO.setProperty("DTLVALOR", vlrComplemento.abs());
		taxaAdmVO.setProperty("DTLCOMPLEMENTO", "Complemento de " + getDtlTxAdmVO().asString("HCBHISTORICO"));
		taxaAdmVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
		taxaAdmVO.setProperty("DTLCONTRATOLOC", locacaoVO.asBigDecimal("LOCCODIGO"));
		taxaAdmVO.setProperty("DTLNEGOCIACAO", aluguelVO.asBigDecimal("TIMNEGOCIACAO"));
		taxaAdmVO.setProperty("DTLORIGEM", aluguelVO.asString("TIMORIGEM"));
		taxaAdmVO.setProperty("DTLGARANTIDO", garantido ? "S" : "N");
		taxaAdmVO.setProperty("DTLORIGCOMISSAO", null);
		taxaAdmVO.setProperty("DTLCOMPADM", "S");
		
		return taxaAdmVO;
	}
	
	/**
	 * Turns a signed fee into an entry: a positive value is received from 'L' and passed to 'A', a
	 * negative one the reverse, and the value is stored unsigned. It reads complemento, so
	 * calcularValorAdm must have run for this same value just before.
	 */
	private void gerarTaxaAdm(BigDecimal valor, boolean garantido, BigDecimal dtlcodigoOrig) throws Exception {
		// Taxas menores que R$ 0,01 serão ignoradas
		if(BigDecimal.valueOf(0.01).compareTo(NumberUtil.round(valor.abs())) <= 0) {
			
			// Não se aplica ao tipo 'PC'.
			if(!"PC".equals(locacaoVO.asString("LOCTIPOTXADM"))) {
				for (DynamicVO dtl : detaTaxaAdmColl) {
					// Any entry already in the list with the fee history and no DTLDHGERREPASSE
					// stops this call, so outside 'PC' generation yields at most one such entry.
					if(NumberUtil.igual(dtl.asBigDecimal("DTLHISTORICO"), helper.getParamHistAdm()) && dtl.asTimestamp("DTLDHGERREPASSE") == null)
						return;
				}
			}
			
			DynamicVO detaVO = dwf.getDefaultVO("TimDetalhamento");
			detaVO.setProperty("DTLPARCELA", nuFin);
			detaVO.setProperty("DTLRECEBEDE", (valor.compareTo(BigDecimal.ZERO) >= 0 ? "L" : "A"));
			detaVO.setProperty("DTLREPASSAPARA", (valor.compareTo(BigDecimal.ZERO) >= 0 ? "A" : "L"));
			detaVO.setProperty("DTLVALOR", valor.abs());
			detaVO.setProperty("DTLCOMPLEMENTO", getComplemento());
			detaVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
			// The origin detail link is set only in independent mode.
			detaVO.setProperty("DTLORIGCOMISSAO", (isTxAdmIndependente ? dtlcodigoOrig : null));
			detaVO.setProperty("DTLCOMPADM", "N");
			detaVO.setProperty("DTLHISTORICO", helper.getParamHistAdm());
			detaVO.setProperty("DTLCONTRATOLOC", locacaoVO.asBigDecimal("LOCCODIGO"));
			detaVO.setProperty("DTLNEGOCIACAO", aluguelVO.asBigDecimal("TIMNEGOCIACAO"));
			detaVO.setProperty("DTLORIGEM", aluguelVO.asString("TIMORIGEM"));
			detaVO.setProperty("DTLGARANTIDO", garantido ? "S" : "N");
			detaTaxaAdmColl.add(detaVO);
		}
	}
	
	/**
	 * Spans the rent-history details, from the earliest DTLDTINIC to the latest DTLDTFIM, ignoring
	 * null dates; returns null when no start or no end was found.
	 */
	private PeriodoDiario getPeriodoAluguel(BigDecimal nuFin) throws Exception {
		Timestamp dtInicio = null;
		Timestamp dtFim = null;
		
		for (WrapperVO detaVO : detalhamentosColl) {
			if(detaVO.asBigDecimalOrZero("DTLHISTORICO").compareTo(helper.getParamHistAluguel()) != 0) continue;
			
			if(detaVO.asTimestamp("DTLDTINIC") != null) {
				if(dtInicio == null) {
					dtInicio = detaVO.asTimestamp("DTLDTINIC");
				} else if(detaVO.asTimestamp("DTLDTINIC").compareTo(dtInicio) < 0) {
					dtInicio = detaVO.asTimestamp("DTLDTINIC");
				}
			}
			
			if(detaVO.asTimestamp("DTLDTFIM") != null) {
				if(dtFim == null) {
					dtFim = detaVO.asTimestamp("DTLDTFIM");
				} else if(detaVO.asTimestamp("DTLDTFIM").compareTo(dtFim) > 0) {
					dtFim = detaVO.asTimestamp("DTLDTFIM");
				}
			}
		}
		
		if(dtInicio != null && dtFim != null) {
			return new PeriodoDiario(dtInicio, dtFim);
		}
		
		return null;
	}
	
	/**
	 * The minimum is adjusted only when TIMPARCELA is 1, according to the agency's IMBTXALUPROP.
	 * 'NC' drops it to zero, and 'CP' prorates it over 30 days when the rent period is shorter: 90
	 * over 20 days gives 90 / 30 × 20 = 60. Other codes, or 30 days or more, keep the full
	 * minimum.
	 */
	private BigDecimal calcularVlrMinimo() throws Exception {
		BigDecimal vlrTaxaMinima = getValorMinimoAdm();
		
		if(BigDecimal.ONE.compareTo(aluguelVO.asBigDecimal("TIMPARCELA")) == 0) {
			String tipoVlrMinProp = imobiliariaVO.asString("IMBTXALUPROP");
			int diasProp = getPeriodoAluguel(nuFin).getDifDias();
			
			if("NC".equals(tipoVlrMinProp)) {
				vlrTaxaMinima = BigDecimal.ZERO;
			} else if("CP".equals(tipoVlrMinProp)) {
				if(diasProp < 30) {
					vlrTaxaMinima = vlrTaxaMinima.divide(BigDecimal.valueOf(30L), MathContext.DECIMAL64);
					vlrTaxaMinima = vlrTaxaMinima.multiply(BigDecimal.valueOf(diasProp), MathContext.DECIMAL64);
				}
			}
		}
		
		return vlrTaxaMinima;
	}
	
	/**
	 * Returns zero, leaving complemento unchanged, when the base's absolute value is 0.01 or less
	 * or the multiplier is zero. Otherwise LOCTIPOTXADM chooses the fee: 'FX' is LOCTXADMVLR times
	 * the multiplier, 'ID' is the larger of an index-based and a percentage fee, and any other
	 * type is the percentage of the base. Each path also sets complemento.
	 */
	private BigDecimal calcularValorAdm(BigDecimal vlrBaseTxAdm) throws Exception {
		BigDecimal valor = BigDecimal.ZERO;
		
		if(vlrBaseTxAdm.abs().compareTo(BigDecimal.valueOf(0.01)) > 0 && !NumberUtil.igualZero(multiplicadorTxAdm)) {
			if("FX".equals(locacaoVO.asString("LOCTIPOTXADM"))) {
				valor = locacaoVO.asBigDecimal("LOCTXADMVLR").multiply(multiplicadorTxAdm);
				complemento = "Tx adm fixa no valor de " + BigDecimalUtil.formatCurrency(valor, 2);
			} else if("ID".equals(locacaoVO.asString("LOCTIPOTXADM"))){
				BigDecimal codIndice = locacaoVO.asBigDecimal("LOCINDICETXADM");
				
				if(codIndice == null) {
					// A lease using the index fee type must carry LOCINDICETXADM; otherwise the
					// error is registered and thrown.
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01388", new MGEModelException(
							String.format(
									"Para utilizar um índice na Taxa de Administração, o campo %s deve ser do tipo 'Percentual/Índice'.", 
									MetaUtil.label("TimLocacao", "LOCTIPOTXADM"))));
				}
				
				// Selects the latest quotation of the index dated on or before the parcel's DTNEG.
				String where = "this.CODMOEDA = ? AND this.DTMOV = (SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = ? AND DTMOV <= ? )";
				FinderWrapper finderCotacao = new FinderWrapper("CotacaoMoeda", where);
				finderCotacao.setFinderArguments(new Object[]{codIndice, codIndice, aluguelVO.asTimestamp("DTNEG")});
				
				Collection<WrapperVO> cotacaoColl = dwf.findByDynamicFinder(finderCotacao);
				
				if(cotacaoColl.size() == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01389", new Exception(
							"Não existem cotações para o índice utilizado que possam ser utilizados"
									+ " para compor a Taxa de Administração dessa parcela."
									+ " Verifique as cotações do Índice " + codIndice + " e tente novamente."));
				}
				
				WrapperVO cotacaoVO = cotacaoColl.iterator().next();
				BigDecimal indice = cotacaoVO.asBigDecimalOrZero("COTACAO");
				WrapperVO moedaVO = dwf.findByPK("Moeda", cotacaoVO.asBigDecimal("CODMOEDA"));
				
				// Example: a quotation of 1200 at 10% with multiplier 1 gives 120, and a base of
				// 1000 gives 100, so the larger value, 120, wins. Only the index side is scaled by
				// the multiplier.
				BigDecimal vlrPorIndice = BigDecimalUtil.divide(indice.multiply(txAdmPercentual.multiply(multiplicadorTxAdm)), BigDecimalUtil.CEM_VALUE, 64);
				BigDecimal vlrPorAluguel = BigDecimalUtil.divide(vlrBaseTxAdm.multiply(txAdmPercentual), BigDecimalUtil.CEM_VALUE, 64);
				
				if(vlrPorIndice.compareTo(vlrPorAluguel) > 0) {
					valor = vlrPorIndice;
					complemento = "Tx adm (" 
							+ BigDecimalUtil.formatCurrency(txAdmPercentual, 2) + "%) Sobre R$ " 
							+ BigDecimalUtil.formatCurrency(indice, 2)+ " ("+ moedaVO.asString("NOMEMOEDA")+ ")";
				} else {
					valor = BigDecimalUtil.divide(vlrBaseTxAdm.multiply(txAdmPercentual), BigDecimalUtil.CEM_VALUE, 64);
					complemento = "Tx adm (" 
							+ BigDecimalUtil.formatCurrency(txAdmPercentual, 2) + "%) Sobre R$ " 
							+ BigDecimalUtil.formatCurrency(vlrBaseTxAdm.abs(), 2);
				}
			} else {
				// This percentage path does not apply multiplicadorTxAdm, and a negative base
				// yields a negative fee.
				valor = BigDecimalUtil.divide(vlrBaseTxAdm.multiply(txAdmPercentual), BigDecimalUtil.CEM_VALUE, 64);
				complemento = "Tx adm (" 
						+ BigDecimalUtil.formatCurrency(txAdmPercentual, 2) + "%) Sobre R$ " 
						+ BigDecimalUtil.formatCurrency(vlrBaseTxAdm.abs(), 2);
			}
			
			if(acumuloVO != null) {
				// Appends the accumulation code to the text whenever the parcel has an
				// accumulation.
				complemento += (String.format(" (ref. acúmulo nro %s)", acumuloVO.asBigDecimal("ACLCODIGO")));
			}
		} else {
			return valor;
		}
		
		return valor;
	}
	
	/**
	 * Sums stored details flagged DTLTAXAADM 'S' in the requested guarantee group, skipping fee
	 * rows and, outside 'PC', rows already passed on. Received from 'L' counts negative and passed
	 * to 'L' positive, so 1000 passed to 'L' plus 50 received from 'L' gives 950; rows with
	 * neither side 'L' add nothing.
	 */
	private BigDecimal getVlrBaseGeral(boolean garantido) throws Exception {
		BigDecimal vlrBaseGeral = BigDecimal.ZERO;
		
		for (WrapperVO detaVO : detalhamentosColl) {
			if(detaVO.asBigDecimalOrZero("DTLHISTORICO").compareTo(helper.getParamHistAdm()) == 0) continue;
			if(garantido && !"S".equals(detaVO.asString("DTLGARANTIDO"))) continue;
			if(!garantido && "S".equals(detaVO.asString("DTLGARANTIDO"))) continue;
			if(!"S".equals(detaVO.asString("DTLTAXAADM"))) continue;
			
			if(!"PC".equals(locacaoVO.asString("LOCTIPOTXADM"))) {
				if(detaVO.asTimestamp("DTLDHGERREPASSE") != null) continue;
			}
			
			if("L".equals(detaVO.asString("DTLRECEBEDE"))) {
				vlrBaseGeral = vlrBaseGeral.add(detaVO.asBigDecimalOrZero("DTLVALOR").multiply(BigDecimal.ONE.negate()));
			} else if("L".equals(detaVO.asString("DTLREPASSAPARA"))) {
				vlrBaseGeral = vlrBaseGeral.add(detaVO.asBigDecimalOrZero("DTLVALOR"));
			}
		}
		
		return vlrBaseGeral;
	}
	
	/**
	 * Same sign rule as getVlrBaseGeral, but over stored non-fee details plus the newly built fee
	 * entries, keeping only those whose type has HCBINCTXMINIMA 'S'. Rows already passed on are
	 * not skipped here.
	 */
	private BigDecimal getVlrBaseGeralTaxaMinima(boolean garantido) throws Exception {
		// Detalhamentos já gravados, exceto as Taxas Adm; estas vêm do cálculo atual.
		Collection<DynamicVO> antigosSemAdmColl = new ArrayList<DynamicVO>();
		for (WrapperVO detaVO : detalhamentosColl) {
			if(detaVO.asBigDecimalOrZero("DTLHISTORICO").compareTo(helper.getParamHistAdm()) != 0) {
				antigosSemAdmColl.add(detaVO);
			}
		}
		
		Collection<DynamicVO> baseCalculoColl = new ArrayList<DynamicVO>();
		baseCalculoColl.addAll(antigosSemAdmColl);
		baseCalculoColl.addAll(detaTaxaAdmColl);
		
		BigDecimal vlrBaseGeral = BigDecimal.ZERO;
		
		// Baseia-se nos detalhamentos que incidem taxa mínima
		for (DynamicVO detaVO : baseCalculoColl) {
			BigDecimal hcbcodigo = detaVO.asBigDecimal("DTLHISTORICO");
			
			if(garantido && !"S".equals(detaVO.asString("DTLGARANTIDO"))) continue;
			if(!garantido && "S".equals(detaVO.asString("DTLGARANTIDO"))) continue;
			if(!"S".equals(detaVO.asString("DTLTAXAADM"))) continue;
			if(hcbcodigo == null) continue;
			
			DynamicVO tipoDetalhamentoVO = tipoDetalhamentoMap.get(hcbcodigo);
			
			if(!"S".equals(tipoDetalhamentoVO.asString("HCBINCTXMINIMA"))) continue;
			
			if("L".equals(detaVO.asString("DTLRECEBEDE"))) {
				vlrBaseGeral = vlrBaseGeral.add(detaVO.asBigDecimalOrZero("DTLVALOR").multiply(BigDecimal.ONE.negate()));
			} else if("L".equals(detaVO.asString("DTLREPASSAPARA"))) {
				vlrBaseGeral = vlrBaseGeral.add(detaVO.asBigDecimalOrZero("DTLVALOR"));
			}
		}
		
		return vlrBaseGeral;
	}
	
	/**
	 * One-detail version of the base sign rule; returns zero when DTLTAXAADM is not 'S' or neither
	 * side is 'L'.
	 */
	private BigDecimal getVlrBaseDetalhamento(DynamicVO detalhamentoVO) {
		if("S".equals(detalhamentoVO.asString("DTLTAXAADM"))) {
			if("L".equals(detalhamentoVO.asString("DTLRECEBEDE"))) {
				return detalhamentoVO.asBigDecimalOrZero("DTLVALOR").multiply(BigDecimal.valueOf(-1L), MathContext.DECIMAL64);
			} else if("L".equals(detalhamentoVO.asString("DTLREPASSAPARA"))) {
				return detalhamentoVO.asBigDecimalOrZero("DTLVALOR");
			}
		}
		
		return BigDecimal.ZERO;
	}
	
	/**
	 * Uses the opposite sign to the base sums: passed to 'L' is negative and received from 'L' is
	 * positive, always from the absolute stored value.
	 */
	public static BigDecimal calcularVlrLiquido(DynamicVO detaVO) throws Exception {
		BigDecimal valor = BigDecimal.ZERO;
		
		if("L".equals(detaVO.asString("DTLREPASSAPARA"))) {
			valor = detaVO.asBigDecimalOrZero("DTLVALOR").abs().negate();
		} else if("L".equals(detaVO.asString("DTLRECEBEDE"))) {
			valor = detaVO.asBigDecimalOrZero("DTLVALOR").abs();
		}
		
		return valor;
	}
	
	/**
	 * Applies the same rule over a collection; an empty collection gives zero.
	 */
	public static BigDecimal calcularVlrLiquido(Collection<DynamicVO> detaColl) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		
		for(DynamicVO detaVO : detaColl) {
			if("L".equals(detaVO.asString("DTLREPASSAPARA"))) {
				total = total.subtract(detaVO.asBigDecimalOrZero("DTLVALOR").abs());
			} else if("L".equals(detaVO.asString("DTLRECEBEDE"))) {
				total = total.add(detaVO.asBigDecimalOrZero("DTLVALOR").abs());
			}
		}
		
		return total;
	}
	
	/**
	 * Counts the distinct original parcels referenced by this parcel's rent-history details.
	 * Parcels that came from a renegotiation are not counted directly but walked recursively, and
	 * the sum is divided by the number of parcels in this parcel's effective accumulation. For
	 * example, 3 direct originals plus one renegotiated parcel worth 2, with 1 accumulation
	 * parcel, gives 5.
	 */
	private BigDecimal calcQtdTxTotal(BigDecimal nuParcela) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(DISTINCT DTLNUFINRENEG) FROM TIMDTL ");
		sql.append(" INNER JOIN TGFFIN ON NUFIN = DTLNUFINRENEG ");
		sql.append(" WHERE DTLPARCELA = ? ");
		sql.append(" AND DTLHISTORICO = ? ");
		sql.append(" AND TIMORIGRENEG != 'S' ");
		
		BigDecimal qtd = Query.findBigDecimal(sql.toString(), nuParcela, helper.getParamHistAluguel());

		sql = new StringBuilder();
		sql.append(" SELECT DISTINCT DTLNUFINRENEG FROM TIMDTL ");
		sql.append(" INNER JOIN TGFFIN ON NUFIN = DTLNUFINRENEG ");
		sql.append(" WHERE DTLPARCELA = ? ");
		sql.append(" AND DTLHISTORICO = ? ");
		sql.append(" AND TIMORIGRENEG = 'S' ");
		
		Collection<BigDecimal> renegociacaoList = Query.findList(sql.toString(), nuParcela, helper.getParamHistAluguel());
		
		for (BigDecimal renegociacao : renegociacaoList) {
			qtd = qtd.add(calcQtdTxTotal(renegociacao));
		}
		
		return BigDecimalUtil.divide(qtd, calcQtdParcelasAcumulo(nuParcela), 64);
	}
	
	/**
	 * Walks the same way over fee details already passed on. A renegotiated parcel whose own fee
	 * row without DTLNUFINRENEG was passed on counts all its fees as passed on via calcQtdTxTotal;
	 * otherwise it is walked recursively.
	 */
	private BigDecimal calcQtdTxRepassadas(BigDecimal nuParcela) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(DISTINCT DTLNUFINRENEG) FROM TIMDTL ");
		sql.append(" INNER JOIN TGFFIN ON NUFIN = DTLNUFINRENEG ");
		sql.append(" WHERE DTLPARCELA = ? ");
		sql.append(" AND TIMORIGRENEG != 'S' ");
		sql.append(" AND DTLHISTORICO = ? ");
		sql.append(" AND DTLDHGERREPASSE IS NOT NULL ");
		
		BigDecimal qtd = Query.findBigDecimal(sql.toString(), nuParcela, helper.getParamHistAdm());
		
		sql = new StringBuilder();
		sql.append(" SELECT DISTINCT DTLNUFINRENEG FROM TIMDTL ");
		sql.append(" INNER JOIN TGFFIN ON NUFIN = DTLNUFINRENEG ");
		sql.append(" WHERE DTLPARCELA = ? ");
		sql.append(" AND TIMORIGRENEG = 'S' ");
		sql.append(" AND DTLHISTORICO = ? ");
		sql.append(" AND DTLDHGERREPASSE IS NOT NULL ");
		
		Collection<BigDecimal> renegociacaoList = Query.findList(sql.toString(), nuParcela, helper.getParamHistAdm());
		
		sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) FROM TIMDTL ");
		sql.append(" WHERE DTLPARCELA = ? ");
		sql.append(" AND DTLHISTORICO = ? ");
		sql.append(" AND DTLDHGERREPASSE IS NOT NULL ");
		sql.append(" AND DTLNUFINRENEG IS NULL ");

		for (BigDecimal renegociacao : renegociacaoList) {
			boolean txRepassada = NumberUtil.maiorQueZero(Query.findBigDecimal(sql.toString(), renegociacao, helper.getParamHistAdm()));
			
			if(txRepassada) {
				qtd = qtd.add(calcQtdTxTotal(renegociacao));
			} else {
				qtd = qtd.add(calcQtdTxRepassadas(renegociacao));
			}
		}
		
		return BigDecimalUtil.divide(qtd, calcQtdParcelasAcumulo(nuParcela), 64);
	}
	
	/**
	 * Counts the TIMREL rows of the accumulation in stage 'EF' that holds this parcel; this count
	 * is the divisor for both fee counts.
	 */
	private BigDecimal calcQtdParcelasAcumulo(BigDecimal nuParcela) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) FROM TIMREL ");
		sql.append(" WHERE RELACUMULO = ( ");
		sql.append(" \tSELECT RELACUMULO FROM TIMREL ");
		sql.append(" \tINNER JOIN TIMACL ON RELACUMULO = ACLCODIGO ");
		sql.append(" \tWHERE ACLESTAGIO = 'EF' ");
		sql.append(" \tAND RELNUFIN = ? ");
		sql.append(" ) ");
		
		return Query.findBigDecimal(sql.toString(), nuParcela);
	}
	
	private BigDecimal getValorGeral(boolean garantido) throws Exception {
		// Rounds the general fee to 2 decimal places before gerarTaxaAdm checks it against the
		// 0.01 threshold.
		return BigDecimalUtil.getRounded(calcularValorAdm(getVlrBaseGeral(garantido)), 2);
	}
	
	private BigDecimal getValorIndependente(DynamicVO detalhamentoVO) throws Exception {
		// Same rounding for the fee of a single detail in independent mode.
		return BigDecimalUtil.getRounded(calcularValorAdm(getVlrBaseDetalhamento(detalhamentoVO)), 2);
	}
	
	/**
	 * Text of the last fee computed by calcularValorAdm; because it is shared state, it is only
	 * meaningful right after that call.
	 */
	private String complemento;
	
	private String getComplemento() {
		return complemento;
	}

	private BigDecimal getValorMinimoAdm() {
		return valorMinimoAdm;
	}
	
	private WrapperVO getDtlTxAdmVO() {
		return dtlTxAdmVO;
	}
}
