/*
 * Holds String constants that other code uses as entity names, grouped under the comment headings.
 * Interface fields are implicitly public, static and final, so callers read them as
 * TimDynamicEntityNames.X or inherit them by implementing the interface. Because the interface
 * extends Serializable, any class that implements it to get the constants also becomes
 * Serializable.
 */
package br.com.meldaria.timimob.model.utils;

import java.io.Serializable;

/**
 * With no methods, the interface adds no behaviour. Every member is a constant String expression,
 * so code using one carries the literal itself and must be rebuilt to see a changed value.
 */
public interface TimDynamicEntityNames extends Serializable {

	/**
	 * Unlike most values here, this one has no Tim prefix, so that prefix cannot be assumed when
	 * matching names.
	 */
	String MOEDA 									="Moeda";
	String ANUNCIO                                   = "TimAnuncio";
	String ACOMPANHAMENTO                            = "TimAtendClienteAcompanhamento";
	String SAC                                       = "TimAtendimentoCliente";
	String BENEFICIARIO                              = "TimBeneficiario";
	String CLASSIFICADO                              = "TimClassificado";
	String CONTRATOADM                               = "TimContratoAdm";
	String DETALHAMENTO                              = "TimDetalhamento";
	String IMOBILIARIA                               = "TimImobiliaria";
	String IMOVEL                                    = "TimImovel";
	String CONTRATOLOCACAO                           = "TimLocacao";
	String LOCATARIO                                 = "TimLocatario";
	String LOTE                                      = "TimLote";
	String LOTEAMENTO                                = "TimLoteamento";
	String NEGOCIACAO                                = "TimNegociacao";
	String PROPRIETARIO                              = "TimProprietario";
	String TIPOSAC                                   = "TimTipoSac";
	/**
	 * Same value as CONTRATOVENDA below, so the two constants are interchangeable and a comparison
	 * by value cannot tell them apart.
	 */
	String VENDAIMOVEL                               = "TimContratoVenda";
	/**
	 * Same value as CONTRATOVENDALOTE further down, so either constant names the same entity.
	 */
	String VENDALOTE                                 = "TimContratoVendaLote";
	String PARCELACONTA                              = "TimContaControladaParcela";
	String CONTROLECONTA                             = "TimContaControlada";
	String TIPODTL                                   = "TimTipoDetalhamento";
	String FIADORLOC                                 = "TimLocacaoFiador";
	String IMOVELCAUCAO                              = "TimLocacaoImovelCaucao";
	String REPASSEPENDENTE                              = "TimRepassePendente";
	String POI                                       = "TimRelatorioPoi";
	String POT                                       = "TimTelasPoi";
	// módulo FAC
	String PROSPECT 								= "TimProspect";
	String FAC                                     	= "TimFichaAtendimentoCliente";
	String IMOVELFAC                               	= "TimImovelFAC";
	
	//módulo comissão
	String COMPRADORVENDA                           = "TimCompradorVenda";
	/**
	 * Repeats the value of VENDAIMOVEL under the commission heading. Changing one without the
	 * other would make them name different entities.
	 */
	String CONTRATOVENDA                            = "TimContratoVenda";
	String CORRETOR                                 = "TimCorretor";
	String CORRETORGERENTE                          = "TimCorretorGerente";
	String RATEIOCOMISSAOVENDA                      = "TimRateioComisaoVenda";
	String MODELONOTA                               = "TimModeloNota";
	String MODELONOTACRITERIO                       = "TimModeloNotaCriterio";
	/**
	 * Another value without the Tim prefix, and its text differs from the constant's name, so
	 * search by the value, not the name, when tracing uses.
	 */
	String CABECALHONOTAPEDIDO                       = "CabecalhoNotaModelo";
		
	String EMPREENDIMENTO                           = "TimEmpreendimento";
	String PARCELAVENDA                             = "TimParcelamento";
	String LOTEAMENTOPROPRIETARIO                   = "TimLoteamentoProprietarios";
	/**
	 * Equal to the value of VENDALOTE.
	 */
	String CONTRATOVENDALOTE                        = "TimContratoVendaLote";
	String COMPRADORLOTE                            = "TimCompradorLote";
	String DETALHAMENTOLOTEAMENTO                   = "TimDetalhamentoLoteamento";
	String RENEGOCIACAO                             = "TimRenegociacao";
	String ANTIGOCOMPRADOR                          = "TimAntigoComprador";
	String NOVOCOMPRADOR                            = "TimNovoComprador";
	String TRANSFERENCIA                            = "TimTransferencia";
	String RESCISAO                                 = "TimRescisao";
	String REGISTROAPROVSALDO                       = "TimRegistroAprovSaldo";	
	String CONTRATOCANCELADO                        = "TimContratoCancelado";
	String CONTRATORENEGOCIADO                      = "TimContratoRenegociado";	
	
	String EMPRESA                                  = "TimEmpresa";
	String FORMAPAGAMENTO                           = "TimFormaPagamento";
	String CONFIG_PARAMETROS_EDI 					= "TimConfigParamEDI";
	
	String REAJUSTE = "TimReajuste";
	String REAJUSTE_CONTRATO = "TimReajusteContrato";
	String MFD = "TimMFD";
	/**
	 * ACUMULO and ACUMULO_ALUGUEIS hold different values despite the shared stem, so they are not
	 * aliases of each other.
	 */
	String ACUMULO = "TimAcumuloParcelas";
	String ACUMULO_ALUGUEIS = "TimAcumulo";
	String PARCELA_ORIGEM_ACUMULO = "TimParcelasOrigem";
	
	String REAJUSTELOCACAO= "TimReajusteLocacao";
    String REAJUSTELOCCONTRATO= "TimReajusteLocContrato";
    String LOGEDIBOLETOS = "TimLogEDIBoletos";
    
    String STATUSCHAVE = "TimStatusChv";
    String IMOVELCHAVES = "TimImovelChaves";
    String IMOVELFILACHAVES = "TimImovelFilaChaves";
    
    //Check List
    String ITEM_PARA_CHECKLIST = "TimItemCheckList";
    /**
     * The checklist group runs from ITEM_PARA_CHECKLIST through CONTRATOS_CHECKLIST.
     * PILHA_ESTAGIOS_IMOVEL follows without a heading of its own.
     */
    String MODELO_CHECKLIST = "TimModelosCheckList"; 
    String ITENS_MODELO_CHECKLIST = "TimItensModeloCheckList";
    String CHECKLIST = "TimCheckList";
    String ITENS_CHECKLIST = "TimItensCheckList";
    String CONTRATOS_CHECKLIST = "TimContratosCheckList";
    String PILHA_ESTAGIOS_IMOVEL = "TimPilhaEstagiosImovel";
    
    String INTERESSE_PROSPECT = "TimInteresseProspect";
    
    /**
     * In each IPTU constant, the value is the constant name in camel case with Tim in front; for
     * example, IPTU_REAJUSTE_IMOVEL maps to TimIptuReajusteImovel.
     */
    String IPTU = "TimIptu";
    String IPTU_IMOVEL = "TimIptuImovel";
    String IPTU_IMOVEL_PARCELA = "TimIptuImovelParcela";
    String IPTU_REAJUSTE = "TimIptuReajuste";
    String IPTU_REAJUSTE_IMOVEL = "TimIptuReajusteImovel";
    String IPTU_COMISSAO = "TimIptuComissao";
    String IPTU_COMISSAO_FAIXA = "TimIptuComissaoFaixa";
	
	// Seguro Incendio
	String SEGURO_INCENDIO = "TimLocacaoSeguroIncendio";
	
	/**
	 * ULTIMA_NEGOCIACAO and ULTIMO_SEGURO_INCENDIO each have their own value, distinct from
	 * NEGOCIACAO and SEGURO_INCENDIO.
	 */
	String ULTIMA_NEGOCIACAO = "TimUltimaNegociacao";
	
	/**
	 * The three GARANTIA values share the TimLocacaoGarantia prefix but do not end like their
	 * constant names; for example, GARANTIA_CAUCAO_POUPANCA maps to TimLocacaoGarantiaCaucao.
	 */
	String GARANTIA_SEGURO = "TimLocacaoGarantiaSeguro";
	String GARANTIA_TITULO_CAPITALIZACAO = "TimLocacaoGarantiaTituloCap";
	String GARANTIA_CAUCAO_POUPANCA = "TimLocacaoGarantiaCaucao";
	
	String ULTIMO_SEGURO_INCENDIO = "TimUltimoLocacaoSeguroIncendio";
	String RESCISAO_LOC_DETALHAMENTOS = "TimRescisaoLocDetalhamentos";
	/**
	 * Distinct from RESCISAO, whose value is TimRescisao. Pick by value, since the two names share
	 * a stem.
	 */
	String RESCISAO_LOC = "TimRescisaoLoc";
	String TIPO_IMOVEL = "TimImovelTipo";
	String EDIFICIO_GALERIA = "TimEdificioGaleria";

}
