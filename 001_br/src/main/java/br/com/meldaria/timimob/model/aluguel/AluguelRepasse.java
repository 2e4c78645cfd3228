/*
 * Turns one rent financial title (aluguelVO) into payouts for the owners of its administration
 * contract and for each owner's beneficiaries. gerarRepasses fixes the order: validation,
 * administration-tax recalculation, offsetting the owners' open receivables against this title,
 * loading its detail rows, splitting them through RepasseProprietario and then
 * RepasseBeneficiario, writing one detail row per payout back on the title, and finally stamping
 * the title and its rows. The constructor loads the contract, owners and beneficiaries once. Later
 * steps share detalhamentosColl, nuAcerto and the two payout lists as fields, so each step depends
 * on the earlier ones having run. gerarRepasseInteligente first computes the payout date from
 * contract settings and then runs the same sequence.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.PropertiesRollback;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Command;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class AluguelRepasse {
	/**
	 * nuFin is the key of the rent title. nuAcerto holds the settlement number returned by the
	 * latest compensation and is read by the next detail row that insereDetalhamentoCompensacao
	 * writes.
	 */
	BigDecimal 	nuFin, codContratoLoc, codNegociacao, nuAcerto;
	Timestamp	dataRepasse;
	
	/**
	 * contratoLocVO is the location contract reached from the title. Its administration contract
	 * supplies the owners, the day-count settings and the flag for offsetting other properties.
	 */
	DynamicVO	 							contratoLocVO, imobiliariaVO;
	Collection<DynamicVO> 					proprietariosColl;
	/**
	 * Beneficiaries per owner, filled in the constructor; lookups use the same owner instances
	 * taken from proprietariosColl.
	 */
	Map<DynamicVO, Collection<DynamicVO>> 	beneficiariosByProprietarios;
	
	/**
	 * Detail rows of the title selected by buildFinderDetalhamentos. They are loaded only after
	 * compensation so the rows it inserts are included, and every later step reads this
	 * collection.
	 */
	Collection<WrapperVO> 					detalhamentosColl;
	
	/**
	 * Filled by gerarRepassesProprietarios; gerarRepassesBeneficiarios needs each owner's
	 * vlrBeneficiarios from here, so owners must be generated first.
	 */
	Collection<RepasseProprietario>  		repassesProprietario;
	Collection<RepasseBeneficiario>  		repassesBeneficiarios;
	DynamicVO 								aluguelVO;

	boolean	repasseInteligente = false;
	/**
	 * True when the title already had a partial payout. The constructor then takes the partial
	 * date, and the detail rows written later are marked non-guaranteed.
	 */
	boolean existeRepasseParcial = false;
	
	RepassesAluguelHelper 		helper;
	
	/**
	 * dwfFacade serves entity lookups by key, creation and DAO access; dwf serves finders that
	 * return WrapperVO and native commands.
	 */
	EntityFacade 	dwfFacade = EntityFacadeFactoryW.newEntityFacade();
	EntityFacadeW 	dwf = EntityFacadeW.newDWF();
	
	
	AluguelRepasse(RepassesAluguelHelper helper, DynamicVO aluguelVO) throws Exception {
		this.helper = helper;
		this.aluguelVO = aluguelVO;
		nuFin = aluguelVO.asBigDecimal("NUFIN"); 
		
		this.repassesProprietario = new ArrayList<RepasseProprietario>();
		this.repassesBeneficiarios = new ArrayList<RepasseBeneficiario>();
		
		// A set TIMDHGERREPPARCIAL means a partial payout exists, so the date comes from
		// TIMDTREPPARCIAL instead of TIMDTREPASSE. Either may be null, which validarAluguel
		// rejects unless repasseInteligente is set.
		this.existeRepasseParcial = aluguelVO.getProperty("TIMDHGERREPPARCIAL") != null;
		if (existeRepasseParcial) {
			dataRepasse = aluguelVO.asTimestamp("TIMDTREPPARCIAL");
		} else {
			dataRepasse = aluguelVO.asTimestamp("TIMDTREPASSE");
		}
		
		codContratoLoc = aluguelVO.asBigDecimal("TIMCONTRATOLOC");
		codNegociacao = aluguelVO.asBigDecimal("TIMNEGOCIACAO");
		contratoLocVO = aluguelVO.asDymamicVO("TimLocacao");
        imobiliariaVO = contratoLocVO.asDymamicVO("TimImobiliaria");
        
        // Owners come from the administration contract, not from the title; an empty collection is
        // rejected later by validarProprietarios.
        proprietariosColl = contratoLocVO.asDymamicVO("TimContratoAdm").asCollection("TimProprietario");
        beneficiariosByProprietarios = new HashMap<DynamicVO, Collection<DynamicVO>>();
        
        for (DynamicVO proprietarioVO : proprietariosColl) {
        	beneficiariosByProprietarios.put(proprietarioVO, proprietarioVO.asCollection("TimBeneficiario"));
        }
	}

	/**
	 * Runs the same loading as the two-argument constructor and sets the flag afterwards, so that
	 * constructor cannot see it, but validation and date stamping later do.
	 */
	AluguelRepasse(RepassesAluguelHelper helper, DynamicVO parcelaVO, boolean repasseInteligente) throws Exception {
		this(helper, parcelaVO);
		this.repasseInteligente = repasseInteligente;
	}

	/**
	 * Must run after incorporarFinanceirosCompensaveis so the compensation rows inserted on this
	 * title become part of the payout.
	 */
	private void carregarDetalhamentosRepasse() throws Exception {
		detalhamentosColl = dwf.findByDynamicFinder(buildFinderDetalhamentos());
	}
	
	/**
	 * Excludes the rows this class writes for payouts (the owner and beneficiary payout histories)
	 * and keeps only rows where 'L' receives or passes on. The guarantee filter depends on the
	 * title state: unpaid gives only DTLGARANTIDO 'S'; paid after a partial payout gives only
	 * non-guaranteed rows, with null counting as 'N'; paid with no partial payout applies no
	 * filter. Example: an unpaid title with one guaranteed and one non-guaranteed row loads only
	 * the first.
	 */
	private FinderWrapper buildFinderDetalhamentos() {
		String garantido = null;
		
		if (aluguelVO.getProperty("DHBAIXA") == null) {
			garantido = "S"; // Se não está baixa apenas os garantidos
		} else if (aluguelVO.getProperty("TIMDHGERREPPARCIAL") != null) {
			garantido = "N"; // Se foi repassado parcial, apenas os não garantidos
		}
		
		StringBuilder where = new StringBuilder();
	    where.append(" this.DTLPARCELA = ?  ");
		where.append(" AND this.DTLHISTORICO NOT IN (?,?)  ");
		where.append(" AND (this.DTLRECEBEDE = 'L' OR this.DTLREPASSAPARA = 'L') "); // Todos que não são ADM e INT
		
		if ("S".equals(garantido)) { // Baixas Exclui os não garantidos 
			where.append(" AND this.DTLGARANTIDO = 'S' ");
		} else if ("N".equals(garantido)) { // Baixas Parciais apenas os não garantidos 
			where.append(" AND nullvalue(this.DTLGARANTIDO, 'N') = 'N' ");
		}
		
	    // Sorts the rows into four ranks: 0 for rows passed to 'L' with no DTLORIGCOMISSAO, 1 for
	    // other rows with no DTLORIGCOMISSAO, 2 for rows with DTLORIGCOMISSAO passed to 'L', and 3
	    // for the rest. RepasseProprietario receives the rows in this order.
	    StringBuilder orderByDTL = new StringBuilder();
	    orderByDTL.append(" CASE WHEN this.DTLREPASSAPARA = CHR(76) /* 'L' */ AND this.DTLORIGCOMISSAO IS NULL THEN 0  "); // ADM
	    orderByDTL.append(" WHEN this.DTLORIGCOMISSAO IS NULL THEN 1 "); // INT
	    orderByDTL.append(" WHEN this.DTLREPASSAPARA = CHR(76) /* 'L' */ THEN 2 "); // DESP. INT/ADM
	    orderByDTL.append(" ELSE 3 END ");
		
		FinderWrapper finderDTL = new FinderWrapper("TimDetalhamento", where.toString());
		// Argument order follows the placeholders: the title key first, then the owner and
		// beneficiary payout histories for the NOT IN list.
		finderDTL.setFinderArguments(new Object[] {nuFin, helper.paramHistDetlRepasseProp, helper.paramHistDetlRepasseBen});
		finderDTL.setOrderBy(orderByDTL.toString());
		
		return finderDTL;
	}
	
	/**
	 * Computes dataRepasse from the due date (DTVENC) and the contract's LOCDIAS and ADMDIASUTEIS,
	 * then runs gerarRepasses. 'CO' adds commercial days, 'UT' adds business days using the
	 * holidays for the title's partner, and anything else adds calendar days. Example: due on the
	 * 10th, 5 days, type 'CR' gives the 15th.
	 */
	public void gerarRepasseInteligente() throws Exception {
		// Repasse Automático deve setar data do repasse conforme parâmetros do contrato.
		Timestamp now = TimeUtils.getNow();
		
		BigDecimal numDiasRepasse = contratoLocVO.asBigDecimal("LOCDIAS");
		String tipoDias = contratoLocVO.asDymamicVO("TimContratoAdm").asString("ADMDIASUTEIS");

        // Titles of origin FC use global parameters instead. The day count applies only when set,
        // while the day type is required and maps 1 to UT, 2 to CR and 3 to CO; any other number
        // keeps the contract's type.
        if ("FC".equalsIgnoreCase(aluguelVO.asString("TIMORIGEM"))) {
        	BigDecimal numDiasFc = MGEParameters.asBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timqtdiasrepfc");
        	if (numDiasFc != null) {
        		numDiasRepasse = numDiasFc;
        	}
        	
        	BigDecimal tipoDiasFC = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtpdiasrepfc");
        	switch (tipoDiasFC.intValue()) {
        	case 1: tipoDias = "UT"; break;
        	case 2: tipoDias = "CR"; break;
        	case 3: tipoDias = "CO"; break;
        	}
        }
        
        if ("CO".equals(tipoDias)) {
        	dataRepasse = LocacaoTimeUtils.somarDiaComercial(aluguelVO.asTimestamp("DTVENC"), numDiasRepasse.intValue());
        } else if ("UT".equals(tipoDias)) {
        	dataRepasse = FeriadoUtil.somaDiasUteis(aluguelVO.asTimestamp("DTVENC"), numDiasRepasse, aluguelVO.asBigDecimal("CODPARC"));
        } else {
        	// Demais tipos: soma em dias corridos, incluindo Sábado e Domingo.
        	dataRepasse = TimTimeUtils.addDays(aluguelVO.asTimestamp("DTVENC"), numDiasRepasse.intValue());
        }

        // A computed date already in the past is moved to now, so the payout is never dated before
        // its generation.
        if (dataRepasse.compareTo(now) < 0) {
        	dataRepasse = now;
        }
        
		gerarRepasses();
	}
	
	/**
	 * The order is required: compensation inserts detail rows that must be loaded next; detail
	 * validation needs the loaded rows; beneficiaries need the owners' results; the payout detail
	 * rows need both payout lists; and the final stamping marks exactly the rows that were loaded.
	 */
	public void gerarRepasses() throws Exception {
		validarRepasse(); //  Validar regras para gerar repasse

		gerarTaxaAdministracao();
		incorporarFinanceirosCompensaveis(); // Trazer valores compensáveis;
		carregarDetalhamentosRepasse(); // Carregar detalhamento após compensação!
		validarDetalhamentosRepasse();
		gerarRepassesProprietarios();
		gerarRepassesBeneficiarios();
		gerarDtlRepassesAluguel();
		gerarDtlRepasseBenficiarioAluguel();
		definirDatasRepasseAluguel();
	}

    /**
     * Owners are checked first because the beneficiary check iterates over them.
     */
    private void validarRepasse() throws Exception {
		validarProprietarios();
		validarAluguel();
		validarBeneficiarios();
	}
	
	/**
	 * Rejects, in this order: origins found in 'RP-RB', origins not found in 'AL-AV-FC', a missing
	 * payout date outside smart mode, a title with a partial payout that is still unpaid, and a
	 * title whose TIMDHGERREPASSE is already set.
	 */
	private void validarAluguel() throws Exception {
		// Somente Aluguel permitido.
		if (StringUtilsImob.safeContains("RP-RB", aluguelVO.asString("TIMORIGEM"))) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01081", new MGEModelException("No  possvel gerar repasse de um ttulo de repasse."));
        }
		
		if (!StringUtilsImob.safeContains("AL-AV-FC", aluguelVO.asString("TIMORIGEM"))) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01082", new MGEModelException("S  possvel gerar repasse de parcela de Aluguel, Avulsa e Fechamento."));
        }
		
		// Sem data de repasse e não for uso em repasse inteligente.
		if (dataRepasse == null && !repasseInteligente) { 
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01083", new MGEModelException("No  possvel gerar repasse em parcelas sem data de repasse (preenchido automaticamente na baixa ou, quando garantido, na gerao da parcela)."));
		}
		
		// Já repassado parcialmente e ainda não baixado
		boolean repassouGarantido = aluguelVO.getProperty("TIMDHGERREPPARCIAL") != null;
		boolean repassouParcial = aluguelVO.getProperty("TIMDHGERREPASSE") != null;
		// A partial payout timestamp allows a new run only once the title is paid; that run then
		// handles the non-guaranteed rows left over.
		if (repassouGarantido && aluguelVO.getProperty("DHBAIXA") == null) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01084", new MGEModelException("No  permitido gerar repasse sem antes baixar este ttulo."));
		}
		
		if (repassouParcial) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01085", new MGEModelException("No  permitido gerar repasse, ttulo j teve o repasse gerado."));
		}
	}

	/**
	 * Owners' IMPPERCENTUAL values, with null counting as zero, must add up to 100. Example: 60
	 * and 40 passes, while 60 and 30 is rejected.
	 */
	private void validarProprietarios() throws Exception {
		if (proprietariosColl.isEmpty()) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01086", new MGEModelException(String.format("O imóvel (%s) não possui proprietários.", contratoLocVO.asDymamicVO("TimContratoAdm").asBigDecimal("ADMIMOVEL"))));
		}

		BigDecimal somaPercentuais = BigDecimal.ZERO;
		for (DynamicVO proprietarioVO : proprietariosColl) {
			somaPercentuais = somaPercentuais.add(proprietarioVO.asBigDecimalOrZero("IMPPERCENTUAL"));
		}

		if (!NumberUtil.igual(somaPercentuais, new BigDecimal(100))) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01087", new MGEModelException("As soma dos percentuais de posse dos proprietários do imóvel deve ser 100%."));
		}
	}
    
   /**
    * Each owner's beneficiaries must be either all fixed-value ('FX') or all percentage; any other
    * or null type counts as percentage. For percentage beneficiaries IRBPERCENTUAL must total
    * exactly 100 by compareTo, so 100.00 passes. An owner with no beneficiaries passes both
    * checks.
    */
   private void validarBeneficiarios() throws Exception {
        for (DynamicVO proprietarioVO : proprietariosColl) {
            Collection<DynamicVO> beneficiarioColl = beneficiariosByProprietarios.get(proprietarioVO);
            
            int countRepasseFixo = 0;
            int countRepassePerc = 0;
           
            for (DynamicVO beneficiarioVO : beneficiarioColl) {
            	if ("FX".equals(beneficiarioVO.asString("IRBTIPOREPASSE"))) {
            		countRepasseFixo++;
            	} else {
            		countRepassePerc++;
            	}
            }
            
            if (countRepasseFixo > 0 && countRepassePerc > 0) {
                MessageBuilder builder = new MessageBuilder();
                
                builder.appendMsg("Não é possível fazer repasse para beneficiários do proprietário %s. ");
                builder.appendMsg("Alguns beneficiários estão com percentual e outros com valor fixo de repasse em seu cadastro.");
                
                builder.appendArg(proprietarioVO.asBigDecimal("IMPPROPRIETARIO"));
                
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00325", new MGEModelException(builder.build()));
            }
            
            if (countRepassePerc > 0) {
            	BigDecimal percRepasseBen = BigDecimal.ZERO; 
	        	
	        	for (DynamicVO beneficiarioVO : beneficiarioColl) {
	        		percRepasseBen = percRepasseBen.add(beneficiarioVO.asBigDecimalOrZero("IRBPERCENTUAL"));
	        	}
	        	
	        	if (percRepasseBen.compareTo(new BigDecimal("100")) != 0) {
	        		MessageBuilder builder = new MessageBuilder();
	                
	                builder.appendMsg("Os percentuais de repasse dos beneficiários do proprietário %s não é igual a 100%%.");
	                
	                builder.appendArg(proprietarioVO.asBigDecimal("IMPPROPRIETARIO"));
	                
	                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00325", new MGEModelException(builder.build()));
	        	}
            }
        }
    }
	
	/**
	 * Runs after the detail rows are loaded, so rows inserted by compensation are checked too.
	 */
	private void validarDetalhamentosRepasse() throws Exception {
		validarDetalhamentosTxAdmIntermed();
		validarDetalhamentosParceiroContato();
	}

	/**
	 * Collects the allowed partner/contact pairs: each owner as (owner, null) and each beneficiary
	 * as (owner, beneficiary contact), with the TreeSet comparing them by ParceiroContato's
	 * ordering. A row with a contact but no partner is rejected. A row whose pair is not in the
	 * set is rejected unless parameter timnbencomp is true. Rows with neither field are not
	 * checked.
	 */
	private void validarDetalhamentosParceiroContato() throws Exception {
		Set<ParceiroContato> parceirosContatos = new TreeSet<ParceiroContato>();
		
		for (DynamicVO proprietarioVO : beneficiariosByProprietarios.keySet()) {
			parceirosContatos.add(new ParceiroContato(proprietarioVO.asBigDecimal("IMPPROPRIETARIO"), null));

			for (DynamicVO beneficiarioVO : beneficiariosByProprietarios.get(proprietarioVO)) {
				parceirosContatos.add(new ParceiroContato(beneficiarioVO.asBigDecimal("IRBPROPIMOVEL"), beneficiarioVO.asBigDecimal("IRBBENEFICIARIO")));
			}
		}
		
		for (WrapperVO detalhamentoAluguelVO : detalhamentosColl) {
			if (detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO") != null || detalhamentoAluguelVO.asBigDecimal("DTLCONTATO") != null ) {	
				if (detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO") == null && detalhamentoAluguelVO.asBigDecimal("DTLCONTATO") != null) {
					MessageBuilder builder = new MessageBuilder();
					builder.appendMsg("O detalhamento da parcela %s de código %s não pode estar com o campo %s preenchido e o campo %s vazio.");
					builder.appendArg(detalhamentoAluguelVO.asBigDecimal("DTLPARCELA"));
					builder.appendArg(detalhamentoAluguelVO.asBigDecimal("DTLCODIGO"));
					builder.appendArg(MetaUtil.label("TimDetalhamento", "DTLCONTATO"));
					builder.appendArg(MetaUtil.label("TimDetalhamento", "DTLPARCEIRO"));
					throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00326", new MGEModelException(builder.build()));
				}
				
				ParceiroContato parceiroContato = new ParceiroContato(detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO"), detalhamentoAluguelVO.asBigDecimal("DTLCONTATO"));
				if (!parceirosContatos.contains(parceiroContato) && !MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timnbencomp")) {
					MessageBuilder builder = new MessageBuilder();
					
					// The message depends on the case: a partner alone is reported as not an owner
					// of the administration contract, and a partner with a different contact as
					// not a registered owner/beneficiary pair.
					if (parceiroContato.codcontato == null) {
						builder.appendMsg("Não é possível realizar o repasse. Parceiro %s ");
						builder.appendMsg("informado no detalhamento da parcela %s de código %s ");
						builder.appendMsg("não está cadastrado como proprietário do contrato de administração %s."); 
						
						builder.appendArg(parceiroContato.codparc);
						builder.appendArg(detalhamentoAluguelVO.asBigDecimal("DTLPARCELA"));
						builder.appendArg(detalhamentoAluguelVO.asBigDecimal("DTLCODIGO"));
						builder.appendArg(contratoLocVO.asBigDecimal("LOCCONTRATOADM"));
					} else {
						// Se o parceiro não for igual o código (é proprietário) pode estar tentando pagar um benefiário que não pertence ao proprietário.
						//	ou no caso do 00IM é um proprietário que não é proprietário do imóvel.
						if (parceiroContato.codparc.compareTo(parceiroContato.codcontato) != 0) {
							builder.appendMsg("Não é possível realizar o repasse. Parceiro %s e contato %s ");
							builder.appendMsg("informados no detalhamento da parcela %s de código %s ");
							builder.appendMsg("não estão cadastrados como proprietário e beneficiário do contrato de administração %s."); 
							
							builder.appendArg(parceiroContato.codparc);
							builder.appendArg(parceiroContato.codcontato);
							builder.appendArg(detalhamentoAluguelVO.asBigDecimal("DTLPARCELA"));
							builder.appendArg(detalhamentoAluguelVO.asBigDecimal("DTLCODIGO"));
							builder.appendArg(contratoLocVO.asBigDecimal("LOCCONTRATOADM"));
						}
					}
					
					throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00326", new MGEModelException(builder.build()));
				}
			}
		}
	}

	/**
	 * Rows with the administration-tax or intermediation-tax history must belong to an owner,
	 * never to a beneficiary contact.
	 */
	private void validarDetalhamentosTxAdmIntermed() throws Exception {
		for (WrapperVO detalhamentoAluguelVO: detalhamentosColl) {
			if (helper.paramHistDetlTxAdm.compareTo(detalhamentoAluguelVO.asBigDecimal("DTLHISTORICO")) == 0) {
				if (detalhamentoAluguelVO.get("DTLCONTATO") != null) {
					MessageBuilder builder = new MessageBuilder();
					builder.appendMsg("Não é permitido Aluguel %s com detalhamento de Taxa de Administração direto para beneficiário.");
					builder.appendArg(detalhamentoAluguelVO.get("DTLPARCELA"));
					throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00327", new MGEModelException(builder.build()));
					
				}
			} else if (helper.paramHistDetlTxIntermed.compareTo(detalhamentoAluguelVO.asBigDecimal("DTLHISTORICO")) == 0) {
				if (detalhamentoAluguelVO.get("DTLCONTATO") != null) {
					MessageBuilder builder = new MessageBuilder();
					builder.appendMsg("Não é permitido Aluguel %s com detalhamento de Taxa de Intermediação direto para beneficiário.");
					builder.appendArg(detalhamentoAluguelVO.get("DTLPARCELA"));
					throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E00327", new MGEModelException(builder.build()));
				}
			}
		}
	}
	
	/**
	 * Finds the owners' open receivables that can be offset against this title. A receivable
	 * qualifies when its CODPARC is one of the owners, RECDESP is 1, it is not a provision, it is
	 * unpaid, DESDOBDUPL is 'ZZ' after trimming, and it is due no later than today plus
	 * paramDiasCompRep days. Optional parameters restrict the search to one project and to titles
	 * without NOSSONUM. The owner list is non-empty here because validarProprietarios already ran.
	 */
	private void incorporarFinanceirosCompensaveis() throws Exception {

		// Compensar financeiros, baixá-los e colocar em detalhamento.
		List<BigDecimal> codParcProps = new ArrayList<BigDecimal>();
		for (DynamicVO proprietarioVO : proprietariosColl) { 
			codParcProps.add(proprietarioVO.asBigDecimal("IMPPROPRIETARIO")); 
		}
		
		StringBuilder whereCompens = new StringBuilder();
		List<Object> paramsCompens = new ArrayList<Object>();
		whereCompens.append(SqlUtil.buildORClause("this.CODPARC", codParcProps.size()));
		paramsCompens.addAll(codParcProps);
		whereCompens.append(" AND this.RECDESP = 1 ");
		whereCompens.append(" AND this.PROVISAO = 'N' ");
		whereCompens.append(" AND this.DHBAIXA IS NULL ");
		whereCompens.append(" AND TimTrim(this.DESDOBDUPL) = 'ZZ'");
		whereCompens.append(" AND TimTruncDay(this.DTVENC) <= TimTruncDay(SYSDATE + ?) ");
		paramsCompens.add(helper.paramDiasCompRep);
		
	    if (helper.paramCompensarApenasProjeto ) {
	    	//"Compensar apenas projeto específico para repasses?"
	    	whereCompens.append(" AND this.CODPROJ = ? ");
	    	paramsCompens.add(helper.paramProjRepasses);
	    }
	    
	    if (helper.paramCompensarImpresso) {
	    	whereCompens.append(" AND this.NOSSONUM IS NULL ");
	    }
	    
		whereCompens = MacroTranslator.translate(whereCompens);
		
		FinderWrapper finderFinanceirosCompesaveis = new FinderWrapper("Financeiro", whereCompens.toString(), paramsCompens.toArray());
		Collection<EntityVO> financeirosCompesaveis = dwfFacade.findByDynamicFinderAsVO(finderFinanceirosCompesaveis); 
		
        compensarIncorporarFinanceiro(financeirosCompesaveis);
	}

	/**
	 * Unless ADMCOMPIMOVELDIFF is 'S', a receivable is kept only when it is on the same property:
	 * either the same location contract, or a property from getImovelVinculado equal to LOCIMOVEL.
	 * Example: a receivable from another contract on the same property is offset, while one with
	 * no linked property is skipped. Each kept receivable is settled first and then recorded as a
	 * detail row.
	 */
	private void compensarIncorporarFinanceiro(Collection<EntityVO> financeirosCompesaveis) throws Exception {
		boolean compensaImvDiferentes = "S".equals(contratoLocVO.asDymamicVO("TimContratoAdm").asString("ADMCOMPIMOVELDIFF"));
		
		for (EntityVO finCompensavel : financeirosCompesaveis) {
			DynamicVO compensavelVO = (DynamicVO)finCompensavel; 
			
			if (!compensaImvDiferentes) {	
				// SE não for compensar para imóvel diferente e não for do mesmo contrato de locação da parcela de aluguel pula
				BigDecimal imovelFinAlug = contratoLocVO.asBigDecimal("LOCIMOVEL");
				BigDecimal imovelFinComp = contratoLocVO.asBigDecimal("LOCIMOVEL");
						
				// asBigDecimalOrZero makes a receivable without a contract compare as 0, which
				// sends it to the property lookup.
				if (aluguelVO.asBigDecimal("TIMCONTRATOLOC").compareTo(compensavelVO.asBigDecimalOrZero("TIMCONTRATOLOC")) != 0 ) {
					imovelFinComp = getImovelVinculado(compensavelVO);
				}
				
				// Se imóvel for nulo não pode compensar;		
				if (imovelFinComp == null || (imovelFinComp != null && imovelFinComp.compareTo(imovelFinAlug) != 0)) {
					continue;
				}
			}
			
			compensarBaixarFinanceiro(compensavelVO);
			insereDetalhamentoCompensacao(compensavelVO);
		}
	}
	
    /**
     * Resolves the property in priority order: location contract, then sale contract, then the
     * title's own TIMIMOVEL; returns null when none of them is set.
     */
    private BigDecimal getImovelVinculado(DynamicVO finVO) throws Exception {
		if (finVO.getProperty("TIMCONTRATOLOC") != null) {
			DynamicVO contratoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TimLocacao", finVO.getProperty("TIMCONTRATOLOC"));
			return contratoVO.asBigDecimal("LOCIMOVEL");
		}
		
		if (finVO.getProperty("TIMVENDAIMV") != null) {
			DynamicVO contratoVendaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TimContratoVenda", finVO.getProperty("TIMVENDAIMV"));
			return contratoVendaVO.asBigDecimal("CLAIMOVEL");
		}

		if (finVO.getProperty("TIMIMOVEL") != null) {
			return finVO.asBigDecimal("TIMIMOVEL"); 
		}
		
		return null;
	}
	
	/**
	 * Reloads the title by key, then offsets it by creating its mirror: a duplicate with RECDESP
	 * negated, its key cleared so creation assigns a new NUFIN, and its ICMS fields zeroed. Both
	 * titles are settled together through CompensacaoFinanceiraHelper for the original VLRDESDOB,
	 * with the original as receivable and the copy as expense. The returned settlement number is
	 * kept in nuAcerto for the following detail row.
	 */
	private void compensarBaixarFinanceiro(DynamicVO compensavelVO) throws Exception, MGEModelException {
		compensavelVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", compensavelVO.asBigDecimal("NUFIN"));
		
		BigDecimal codUsuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		
		Timestamp dhBaixa = TimeUtils.getNow();
		
		int recDesp = compensavelVO.asInt("RECDESP") * -1; // Compensa ao contrário (Acerto Sempre no sentido Rec/Desp)
		
		BigDecimal codTopBaixa;
		if (recDesp == 1) {
			codTopBaixa = helper.paramTopBaiRecCom; 
		} else {
			codTopBaixa = helper.paramTopBaiDesCom;
		}
		
		DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", compensavelVO);
		
		newFinVO.setPrimaryKey(null);
		newFinVO.setProperty("NUFIN", null);
		newFinVO.setProperty("RECDESP", new BigDecimal(recDesp));
		newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		newFinVO.setProperty("DTALTER", dhBaixa);
		
		dwfFacade.createEntity("Financeiro", newFinVO);
		
		// Only titles whose origin is found in 'RP-RB' get their detail rows copied, and each
		// clone points at the NUFIN the copy received on creation.
		if (StringUtilsImob.safeContains("RP-RB", compensavelVO.asString("TIMORIGEM"))) {
			@SuppressWarnings("unchecked")
			Collection<DynamicVO> detalhamentosColl = compensavelVO.asCollection("TimDetalhamento");
			// Copia os detalhamentos para o novo financeiro, invertendo recebe/repassa.
			for (DynamicVO detalhamentoVO : detalhamentosColl) {
				DynamicVO detalhamentoCloneVO = detalhamentoVO.buildClone();
				detalhamentoCloneVO.setProperty("DTLPARCELA", newFinVO.getProperty("NUFIN"));
				DetalhamentoHelper.inverterRecebeRepassa(detalhamentoCloneVO);
				dwf.createEntity("TimDetalhamento", detalhamentoCloneVO);
			}
		}
	
		DadosCompensacao dadosComp = new DadosCompensacao();
		
		dadosComp.setChave(null); 
		dadosComp.setTipo(null);
		dadosComp.setUserID(codUsuario);
		dadosComp.setDtBaixa(dhBaixa);
		dadosComp.setVlrAcerto(compensavelVO.asBigDecimal("VLRDESDOB"));
		dadosComp.setUsarDtVencBaixa(false);
		dadosComp.setTopRec(helper.paramTopBaiRecCom);
		dadosComp.setTopDesp(helper.paramTopBaiDesCom);
		dadosComp.setTitulosRec(Arrays.asList(compensavelVO.asBigDecimal("NUFIN")));
		// Reads NUFIN from newFinVO after createEntity, so the copy must be created before this
		// point.
		dadosComp.setTitulosDesp(Arrays.asList(newFinVO.asBigDecimal("NUFIN")));
		
		PropertiesRollback propertiesRollback = new PropertiesRollback();
		try {
			propertiesRollback.copyProperties();	
			nuAcerto = CompensacaoFinanceiraHelper.acertar(dadosComp);
		} finally {
			propertiesRollback.rollback(); // Reseta, TypedNull e etc, do Evaluator de Propriedades, após acerto.
		}
	}
	
	/**
	 * Reloads the title after settlement so VLRBAIXA reflects it, then records the offset on the
	 * rent title as a detail row with history paramHisDtlComRep. For a receivable, 'L' receives
	 * and 'A' passes on; the complement holds the title number, due date and paid value, and
	 * DTLNUACERTO links the settlement. Otherwise the direction is reversed and HISTORICO is
	 * copied. The guarantee flag comes from the detail type.
	 */
	private void insereDetalhamentoCompensacao(DynamicVO compensavelVO) throws Exception {
		compensavelVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", compensavelVO.asBigDecimal("NUFIN"));
		
		DynamicVO dtlCobrancaCompensavelVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
				
		DynamicVO tipoDtlcomp = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TimTipoDetalhamento", helper.paramHisDtlComRep);
		
		dtlCobrancaCompensavelVO.setProperty("DTLPARCELA", nuFin);
		
		if (compensavelVO.asInt("RECDESP") == 1) {
			dtlCobrancaCompensavelVO.setProperty("DTLRECEBEDE", "L");
			dtlCobrancaCompensavelVO.setProperty("DTLREPASSAPARA", "A");
			dtlCobrancaCompensavelVO.setProperty("DTLCOMPLEMENTO", "Tit " + compensavelVO.asBigDecimal("NUFIN") + " De " 
						+ TimeUtils.formataDDMMYYYY(compensavelVO.asTimestamp("DTVENC")) + " R$ " + BigDecimalUtil.formatCurrency(compensavelVO.asBigDecimal("VLRBAIXA"), 2));
			dtlCobrancaCompensavelVO.setProperty("DTLNUACERTO", nuAcerto);
		} else {
			dtlCobrancaCompensavelVO.setProperty("DTLRECEBEDE", "A");
			dtlCobrancaCompensavelVO.setProperty("DTLREPASSAPARA", "L");
			dtlCobrancaCompensavelVO.setProperty("DTLCOMPLEMENTO", compensavelVO.asString("HISTORICO"));
		}
		
		dtlCobrancaCompensavelVO.setProperty("DTLHISTORICO", tipoDtlcomp.asBigDecimal("HCBCODIGO"));
		dtlCobrancaCompensavelVO.setProperty("DTLVALOR", compensavelVO.asBigDecimal("VLRBAIXA"));
		dtlCobrancaCompensavelVO.setProperty("DTLPARCEIRO", compensavelVO.asBigDecimal("CODPARC"));
		dtlCobrancaCompensavelVO.setProperty("DTLCONTATO", compensavelVO.asBigDecimal("CODCONTATO"));
		dtlCobrancaCompensavelVO.setProperty("DTLDATAMOV", TimeUtils.getNow());
		dtlCobrancaCompensavelVO.setProperty("DTLCONTRATOLOC", aluguelVO.asBigDecimal("TIMCONTRATOLOC"));
		dtlCobrancaCompensavelVO.setProperty("DTLNEGOCIACAO", aluguelVO.asBigDecimal("TIMNEGOCIACAO"));
		dtlCobrancaCompensavelVO.setProperty("DTLORIGEM", aluguelVO.asString("TIMORIGEM"));
		dtlCobrancaCompensavelVO.setProperty("DTLGARANTIDO", tipoDtlcomp.asString("HCBGARANTIDO"));
		
		dwfFacade.createEntity("TimDetalhamento", dtlCobrancaCompensavelVO);
	}
	
	/**
	 * Writes one detail row on the rent title per owner payout, with the payout's value and the
	 * owner as partner. The direction follows the payout's RECDESP: 1 means 'L' receives and 'A'
	 * passes on. These rows use the owner payout history, which the loading finder and the
	 * remaining-row check both exclude, so they are not paid out again. DTLGARANTIDO is 'N' after
	 * a partial payout and 'S' otherwise.
	 */
	private void gerarDtlRepassesAluguel() throws Exception {
		Timestamp now = TimeUtils.getNow();

		for (RepasseProprietario repasseProprietario : repassesProprietario) {
			DynamicVO repasseVO = repasseProprietario.repasseVO;
			DynamicVO proprietarioVO = repasseProprietario.proprietarioVO;
			
			DynamicVO dtlRepasseVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
			
			if (repasseVO.asInt("RECDESP") == 1) {
				dtlRepasseVO.setProperty("DTLRECEBEDE", "L");
				dtlRepasseVO.setProperty("DTLREPASSAPARA", "A");
			} else {
				dtlRepasseVO.setProperty("DTLRECEBEDE", "A");
				dtlRepasseVO.setProperty("DTLREPASSAPARA", "L");
			}
			
			dtlRepasseVO.setProperty("DTLPARCELA", nuFin);
			dtlRepasseVO.setProperty("DTLHISTORICO", helper.paramHistDetlRepasseProp);
			dtlRepasseVO.setProperty("DTLVALOR", repasseVO.asBigDecimal("VLRDESDOB"));
			dtlRepasseVO.setProperty("DTLPARCEIRO", proprietarioVO.asBigDecimal("IMPPROPRIETARIO"));   // Cod. Proprietário
			dtlRepasseVO.setProperty("DTLCONTATO", null); // Contato aqui será nulo, pois necessário para indicar que é proprietário.
			dtlRepasseVO.setProperty("DTLCOMPLEMENTO", String.format("(%s)", proprietarioVO.asDymamicVO("Parceiro").asString("NOMEPARC")));
			dtlRepasseVO.setProperty("DTLDATAMOV", now);
			dtlRepasseVO.setProperty("DTLCONTRATOLOC", codContratoLoc);
			dtlRepasseVO.setProperty("DTLNEGOCIACAO", codNegociacao);
			dtlRepasseVO.setProperty("DTLORIGEM", aluguelVO.asString("TIMORIGEM"));
			dtlRepasseVO.setProperty("DTLGARANTIDO", existeRepasseParcial ? "N" : "S");
			
			dwfFacade.createEntity("TimDetalhamento", dtlRepasseVO);
		}
	}

	/**
	 * Works like the owner rows but per beneficiary payout, with the owner as partner and the
	 * beneficiary as contact, matching the pairs accepted by validarDetalhamentosParceiroContato.
	 */
	private void gerarDtlRepasseBenficiarioAluguel() throws Exception {
		Timestamp now = TimeUtils.getNow();

		for (RepasseBeneficiario repasseBeneficiario : repassesBeneficiarios) {
			DynamicVO beneficiarioVO = repasseBeneficiario.beneficiarioVO;
			DynamicVO dtlRepasseVO, repasseVO;
			
			repasseVO = repasseBeneficiario.financeiroVO;

			dtlRepasseVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("TimDetalhamento");
			
			if (repasseVO.asInt("RECDESP") == 1) {
				dtlRepasseVO.setProperty("DTLRECEBEDE", "L");
				dtlRepasseVO.setProperty("DTLREPASSAPARA", "A");
			} else {
				dtlRepasseVO.setProperty("DTLRECEBEDE", "A");
				dtlRepasseVO.setProperty("DTLREPASSAPARA", "L");
			}
			
			dtlRepasseVO.setProperty("DTLPARCELA", nuFin);
			dtlRepasseVO.setProperty("DTLHISTORICO", helper.paramHistDetlRepasseBen);
			dtlRepasseVO.setProperty("DTLVALOR", repasseVO.asBigDecimal("VLRDESDOB"));
			dtlRepasseVO.setProperty("DTLPARCEIRO", beneficiarioVO.asBigDecimal("IRBPROPIMOVEL")); // Cod. Proprietário
			dtlRepasseVO.setProperty("DTLCONTATO", beneficiarioVO.asBigDecimal("IRBBENEFICIARIO"));
			dtlRepasseVO.setProperty("DTLCOMPLEMENTO", String.format("(%s)", beneficiarioVO.asDymamicVO("Contato").asString("NOMECONTATO")));
			dtlRepasseVO.setProperty("DTLDATAMOV", now);
			dtlRepasseVO.setProperty("DTLCONTRATOLOC", codContratoLoc);
			dtlRepasseVO.setProperty("DTLNEGOCIACAO", codNegociacao);
			dtlRepasseVO.setProperty("DTLORIGEM", aluguelVO.asString("TIMORIGEM"));
			dtlRepasseVO.setProperty("DTLGARANTIDO", existeRepasseParcial ? "N" : "S");
			
			dwfFacade.createEntity("TimDetalhamento", dtlRepasseVO);
		}
	}

	/**
	 * Creates one RepasseProprietario per owner, passing each the full ordered detail rows. The
	 * results are kept for the beneficiary step and for the payout detail rows.
	 */
	private void gerarRepassesProprietarios() throws Exception {
		for (DynamicVO proprietarioVO : proprietariosColl) {
			RepasseProprietario repasseProprietario = new RepasseProprietario(helper, proprietarioVO, this);
			repasseProprietario.gerar(detalhamentosColl);
			repassesProprietario.add(repasseProprietario);
		}
	}

	/**
	 * Builds the beneficiaries' payouts from each owner payout. Fixed-value beneficiaries normally
	 * receive their IRBVLRREPASSE, but when those values together exceed the owner's
	 * vlrBeneficiarios, each gets a share equal to its own value divided by the total, computed at
	 * DECIMAL128. Example: fixed 300 and 200 against 400 available gives shares 0.6 and 0.4.
	 * Percentage beneficiaries are handled inside RepasseBeneficiario.
	 */
	private void gerarRepassesBeneficiarios() throws Exception {
		MathContext mctx = MathContext.DECIMAL128;
		
		for (RepasseProprietario repasseProprietario : repassesProprietario) {
			DynamicVO proprietarioVO = repasseProprietario.proprietarioVO;
			Collection<DynamicVO> beneficiarioColl = beneficiariosByProprietarios.get(proprietarioVO);
			
			int countRepasseFixo = 0;
			
			for (DynamicVO beneficiarioVO : beneficiarioColl) {
				if ("FX".equals(beneficiarioVO.asString("IRBTIPOREPASSE"))) {
					countRepasseFixo++;
				}
			}
	            
        	boolean repassarPorPercProporcional = false;
        	BigDecimal vlrRepasseBenFixo = BigDecimal.ZERO;
        	Map<BigDecimal, BigDecimal> percByBeneficiario = new TreeMap<BigDecimal, BigDecimal>();
		
	        // Validation already ensured that when any beneficiary is 'FX' all of them are, so the
	        // sum covers every beneficiary of the owner.
	        if (countRepasseFixo > 0) {
	        	for (DynamicVO beneficiarioVO : beneficiarioColl) {
	        		vlrRepasseBenFixo = vlrRepasseBenFixo.add(beneficiarioVO.asBigDecimalOrZero("IRBVLRREPASSE"));
	        	}

	        	// Se valor fixo dos benficiários ultrapassar o valor do repasse para o proprietário utilizar repasse por percentual
	        	if (vlrRepasseBenFixo.compareTo(repasseProprietario.vlrBeneficiarios) > 0) {
	        		repassarPorPercProporcional = true;
	        	}
	        	
	        	if (repassarPorPercProporcional) {
	        		for (DynamicVO beneficiarioVO : beneficiarioColl) {
	        			// Shares are keyed by beneficiary contact code in a TreeMap and read back
	        			// below by the same code.
	        			percByBeneficiario.put(beneficiarioVO.asBigDecimal("IRBBENEFICIARIO"), beneficiarioVO.asBigDecimalOrZero("IRBVLRREPASSE").divide(vlrRepasseBenFixo, mctx));
	        		}
	        	}
	        }
			
			for (DynamicVO beneficiarioVO : beneficiarioColl) {
				RepasseBeneficiario repasseBeneficiario = new RepasseBeneficiario(helper, repasseProprietario, beneficiarioVO);
				
				if (repassarPorPercProporcional) {
					repasseBeneficiario.setPercProporcional(percByBeneficiario.get(beneficiarioVO.asBigDecimal("IRBBENEFICIARIO")));
				}
				
				repasseBeneficiario.gerar(detalhamentosColl);
				repassesBeneficiarios.add(repasseBeneficiario);
			}
		}
	}

	/**
	 * Stamps every loaded detail row with DTLDHGERREPASSE and persists it, then sets the title's
	 * flags. A paid title gets TIMDHGERREPASSE. An unpaid one gets it only if no payable row still
	 * lacks the stamp; otherwise it gets TIMDHGERREPPARCIAL, which allows one more run after
	 * payment. Example: for an unpaid title with one guaranteed and one non-guaranteed row, only
	 * the first was stamped, so the partial flag is set.
	 */
	public void definirDatasRepasseAluguel() throws Exception {
		Timestamp now = TimeUtils.getNow();

		for (WrapperVO detalhamentoAluguelVO : detalhamentosColl) {
			detalhamentoAluguelVO.set("DTLDHGERREPASSE", now);
			detalhamentoAluguelVO.persist();
		}

		EntityDAO aluguelDAO = dwfFacade.getDAOInstance("Financeiro");
	    aluguelDAO.populateDeattachedValueObject(aluguelVO, null, false);
	    
	    // Aluguel Baixado Preenche totalmente DHGERREPASSE
		// Aluguel Planejado Preenche DHGERREPASSE se não restar detalhamento sem repasse, senão DHGERREPPARCIAL.
	    if (aluguelVO.getProperty("DHBAIXA") == null) {
	    	Object[] paramsNaoRepassado = new Object[] {aluguelVO.asBigDecimal("NUFIN"), helper.paramHistDetlRepasseProp, helper.paramHistDetlRepasseBen };
	    	// Uses the same filters as buildFinderDetalhamentos without the guarantee condition,
	    	// plus rows that are not yet stamped.
	    	FinderWrapper finderNaoRepassado = new FinderWrapper("TimDetalhamento", "this.DTLPARCELA = ? AND this.DTLDHGERREPASSE IS NULL AND this.DTLHISTORICO NOT IN (?,?) AND (this.DTLRECEBEDE = 'L' OR this.DTLREPASSAPARA = 'L') ");
	    	finderNaoRepassado.setFinderArguments(paramsNaoRepassado);
	    	if (dwfFacade.findByDynamicFinder(finderNaoRepassado).isEmpty()) { 
	    		aluguelVO.setProperty("TIMDHGERREPASSE", now);
	    	} else {
	    		aluguelVO.setProperty("TIMDHGERREPPARCIAL", now);
	    	}
	    } else {
	    	aluguelVO.setProperty("TIMDHGERREPASSE", now);
	    }
	    
	    aluguelVO.setProperty("TIMDTREPASSE", dataRepasse);
	    
	    // Smart runs record the current user's ID in TIMREPINTELIGENTE.
	    if (repasseInteligente) {
	        aluguelVO.setProperty("TIMREPINTELIGENTE", AuthenticationInfo.getCurrent().getUserID());
	    }

	    // Writes the modified aluguelVO back through the entity found by key.
	    PersistentLocalEntity aluguelEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] {nuFin});
	    aluguelEntity.setValueObject(aluguelVO);
	}
	

	
	/**
	 * Recalculates the administration taxes when FinanceiroUtil.gerarTxAdmNoAluguel returns false
	 * for the title, or when TIMFRT holds any row for it. Those TIMFRT rows are deleted
	 * afterwards, so a forced recalculation happens once. Runs before the detail rows are loaded,
	 * so they reflect whatever atualizarTaxas writes.
	 */
	private void gerarTaxaAdministracao() throws Exception {
		StringBuilder sqlForcarRecalculo = new StringBuilder();
		sqlForcarRecalculo.append(" SELECT COUNT(*) FROM TIMFRT ");
		sqlForcarRecalculo.append(" WHERE FRTNUFIN = ? ");
		
		boolean forcarRecalculo = NumberUtil.maiorQueZero(Query.findBigDecimal(sqlForcarRecalculo.toString(), nuFin));
		
	    // Recalcula as taxas quando não geradas no aluguel ou quando há pedido de recálculo em TIMFRT.
		if (!FinanceiroUtil.gerarTxAdmNoAluguel(aluguelVO) || forcarRecalculo) {
			TaxaAdministracaoHelper taxaAdmHelper = new TaxaAdministracaoHelper();
			taxaAdmHelper.atualizarTaxas(aluguelVO);
		}
		
		if (forcarRecalculo) {
			StringBuilder sqlRemoverForcarRecalculo = new StringBuilder();
			sqlRemoverForcarRecalculo.append(" DELETE FROM TIMFRT ");
			sqlRemoverForcarRecalculo.append(" WHERE FRTNUFIN = ? ");
			
			Command.execute(dwf.getDWF(), sqlRemoverForcarRecalculo.toString(), nuFin);
		}
	}
}
