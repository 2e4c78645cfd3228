/*
 * Prepares a financial installment before it is inserted against a rental contract. TIMORIGEM must
 * be one of the codes in "AV,FC,MF,AL", or the insert is refused with TIM_E01630. MF entries are
 * validated and only get DHTIPOPER from their operation type. Other accepted origins take partner,
 * nature, operation type, project, cost centre, bank data and installment number from the contract
 * negotiation loaded by AlugueisNegociacaoHelper. A JapeSession stays open for the whole method
 * and is closed in the finally.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.Negociacao;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.NoSuchElementException;

public class AlugueisRepassesCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // Opened before any lookup; the finally at the end closes it on both normal and
            // exception exits.
            hnd = JapeSession.open();
            // Ao inserir uma parcela com NUMNOTA nula, herda do contrato 
                 String timOrigem = StringUtils.getNullAsEmpty(vo.asString("TIMORIGEM"));
                 String tiposParcelaContrato = "AV,FC,MF,AL";
                 if (!tiposParcelaContrato.contains(timOrigem)){
                         // Metadata is built only to turn the allowed codes into their option
                         // labels for the error message.
                         final EntityMetadata meta = new EntityMetadata("Financeiro");
                         
                     throw (MGEModelException) SKError.registry(
                            TSLevel.ERROR,
                            "TIM_E01630",
                            new MGEModelException("Somente parcelas com tipo \"" + meta.getFieldOptionLabelList("TIMORIGEM", tiposParcelaContrato, ",") + "\" podem ser inserirdas manualmente à um contrato de locação."));
            }
                 else {
                         // Used only by the MF branch to look up the operation type.
                         EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
            
                         if("MF".equals(timOrigem)){
                                 // Valida o 'Vlr. do Desdobramento'
                                 if(vo.asBigDecimal("VLRDESDOB") == null){
                                         throw (MGEModelException) SKError.registry(
                                                TSLevel.ERROR,
                                                "TIM_E00471",
                                                new MGEModelException("Por favor, preencha o campo 'Vlr. do Desdobramento'."));
                            }
                                 // Valida a Natureza
                                 if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("CODNAT")) == 0){
                         throw (MGEModelException) SKError.registry(
                            TSLevel.ERROR,
                            "TIM_E01632",
                            new MGEModelException("Em parcelas do tipo 'MFD' o campo Natureza é obrigatório."));
                    }
                                 // Valida DHTIPOPER
                                 Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{vo.getProperty("CODTIPOPER")}));
                                 // An empty result makes next() throw NoSuchElementException,
                                 // which is reported as TIM_E01633 with the missing code.
                                 try {
                        vo.setProperty("DHTIPOPER", topList.iterator().next().asTimestamp("DHALTER"));
                    } catch (NoSuchElementException e) {
                                         throw (MGEModelException) SKError.registry(
                            TSLevel.ERROR,
                            "TIM_E01633",
                            new MGEModelException("A TOP(" + vo.getProperty("CODTIPOPER") + ") vinculada ao parâmetro TIMTOPMFD não existe."));
                    }
                 } else{
                         // Every other accepted origin, including an empty one, is filled from the
                         // negotiation of TIMCONTRATOLOC and TIMNEGOCIACAO.
                         AlugueisNegociacaoHelper alugueisNegociacaoHelper = new AlugueisNegociacaoHelper();
                                 Negociacao negociacao = alugueisNegociacaoHelper.getNegociacao(vo.asBigDecimal("TIMCONTRATOLOC"), vo.asBigDecimal("TIMNEGOCIACAO"));
                                 
                                 vo.setProperty("CODPARC", negociacao.getInquilinoRespVO().asBigDecimal("LCLLOCATARIO"));
                                 // NATUREZA para parcelas de aluguel normal ou aluguel garantido
                                 if("S".equals(negociacao.getContratoLocacaoVO().asString("LOCGARANTIDO"))){
                                         vo.setProperty("CODNAT", negociacao.getParamNatAlugueisGaran());
                                 }else{
                                         vo.setProperty("CODNAT", negociacao.getParamNatAlugueis());
                                 }
                                 vo.setProperty("CODTIPOPER", negociacao.getParamCodTipOperAlugueis());
                                 vo.setProperty("DHTIPOPER", negociacao.getParamTopAlugueisVO().asTimestamp("DHALTER"));
                                 // These values overwrite whatever the caller sent: the split
                                 // value becomes 0 and RECDESP becomes 1.
                                 vo.setProperty("VLRDESDOB", BigDecimal.ZERO);
                                 vo.setProperty("RECDESP", BigDecimal.ONE);
                                 // The installment number follows the negotiation's initial one.
                                 // Example: getParcelaIni 4 gives TIMPARCELA 5 and HISTORICO
                                 // "Parcela 5".
                                 vo.setProperty("TIMPARCELA", new BigDecimal(negociacao.getParcelaIni()+1));
                                 vo.setProperty("HISTORICO", "Parcela " + (negociacao.getParcelaIni() + 1));
                                 vo.setProperty("CODPROJ", negociacao.getParamProjAlugueis());
                                 // The title type is the only field here that keeps a value
                                 // supplied by the caller.
                                 if(vo.asBigDecimal("CODTIPTIT") == null){
                                         vo.setProperty("CODTIPTIT", negociacao.getParamTipTitAlugueis());
                                 }
                                 vo.setProperty("CODCENCUS", negociacao.getImobiliariaVO().asBigDecimal("IMBCODCENCUSLOCACAO"));
                                 vo.setProperty("CODCTABCOINT", negociacao.getContratoLocacaoVO().asBigDecimal("LOCCONTACORRENTE"));
                                 // Company and bank come from the ContaBancaria record linked to
                                 // the rental contract.
                                 vo.setProperty("CODEMP", negociacao.getContratoLocacaoVO().asDymamicVO("ContaBancaria").asBigDecimal("CODEMP"));
                                 vo.setProperty("CODBCO", negociacao.getContratoLocacaoVO().asDymamicVO("ContaBancaria").asBigDecimal("CODBCO"));
                                 vo.setProperty("NUMNOTA", negociacao.getContratoLocacaoVO().asBigDecimal("LOCCODIGO"));
                                 
                                 //A primeira parcela sempre deve ser do tipo aluguel
                                 boolean paramTimLocPriParAl = MGEParameters.
                                         asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timlocpriparal");
                                 
                                 // Runs after the fields are filled. With no earlier installment
                                 // (getParcelaIni 0) and timlocpriparal on, the manual insert is
                                 // refused with TIM_E01631.
                                 if(negociacao.getParcelaIni() == 0 && paramTimLocPriParAl){
                                     throw (MGEModelException) SKError.registry(
                                             TSLevel.ERROR,
                                             "TIM_E01631",
                                             new MGEModelException("A primeira parcela de um contrato de locação deve ser do tipo 'Aluguel', gere as parcelas do contrato."));
                                 }
                 }
                 // NUMNOTA is filled with TIMCONTRATOLOC only when it is still null and a contract
                 // is given. On the non-MF path it was already set from LOCCODIGO above.
                 if(tiposParcelaContrato.indexOf(timOrigem) > -1){
                     if(vo.asBigDecimal("NUMNOTA") == null && vo.asBigDecimal("TIMCONTRATOLOC") != null){
                             vo.setProperty("NUMNOTA", vo.asBigDecimal("TIMCONTRATOLOC"));
                     }
                 }
            }
            
        } finally {
            JapeSession.close(hnd);
        }
    }
    
}
