/*
 * Guards edits and deletion of a buyer row against its parent contract, which is looked up by
 * LVCCONTRATO on each call. Once the contract's LTVGEROUPARCS is "S", the client and the LVCBOLETO
 * flag are locked. The lock is lifted only when the session property named by
 * BYPASS_PODE_ALTERAR_COMPRADORES is true.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CompradorBO {
    
    private DynamicVO vo;
    /**
     * A facade is created for each instance; both methods use it to load the contract.
     */
    private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    /**
     * Session property key; when it is true, both checks are skipped. It is public so other code
     * can refer to the same key.
     */
    public static final String BYPASS_PODE_ALTERAR_COMPRADORES = "br.com.sankkhya.timlte.contratovendalote.naopodealterarcompradores";
    
    public CompradorBO(DynamicVO vo) {
        super();
        this.vo = vo;
    }

    public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
        // The lookup runs before any condition is tested, even when neither guarded field is
        // changing.
        DynamicVO contratoVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vo.asBigDecimal("LVCCONTRATO"));
        // isModifingAny takes a comma-separated list, so a change to either field is enough to
        // trigger the lock.
        if("S".equals(contratoVO.asString("LTVGEROUPARCS")) && modFields.isModifingAny("LVCCLIENTE,LVCBOLETO") && !JapeSession.getPropertyAsBoolean(BYPASS_PODE_ALTERAR_COMPRADORES, false)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01096", new MGEModelException("Não é permitido alterar comprador e/ou responsavel pelo boleto depois de terem sido geradas as parcelas do contrato."));
        }
    }

    public void permiteRemover(ModifingFieldsTrigger modFields) throws Exception {
        DynamicVO contratoVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", vo.asBigDecimal("LVCCONTRATO"));
        // Uses the value LVCBOLETO had before removal, so only the buyer flagged "S" is protected;
        // other buyers can still be removed.
        if("S".equals(contratoVO.asString("LTVGEROUPARCS")) && "S".equals(modFields.getOldValue("LVCBOLETO")) && !JapeSession.getPropertyAsBoolean(BYPASS_PODE_ALTERAR_COMPRADORES, false)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01097", new MGEModelException("Não é permitido remover comprador responsavel pelo boleto depois de terem sido geradas as parcelas do contrato."));
        }
    }
    
}
