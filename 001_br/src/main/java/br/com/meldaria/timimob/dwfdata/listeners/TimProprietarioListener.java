/*
 * Validates owner rows of an administration contract before they are inserted, updated or deleted,
 * rejecting the operation with a registered MGEModelException. Inserts and updates check that the
 * ownership percentages of the owners of the same property and contract do not exceed 100, that
 * the contract is in stage "C", and that a transfer title type is given and flagged for use in
 * leasing; deletes check the contract stage only. The stage rule is waived when the timalteraadm
 * parameter is true. Each check reads its data through newly created facade instances, so nothing
 * is kept between events.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class TimProprietarioListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    public TimProprietarioListener() {
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception{
        DynamicVO vo = (DynamicVO) event.getVo();
        BigDecimal somaPerc = this.somaPercentuaisContrato(vo);
        // Read before the percentage check but only consulted for the stage rule; a true value
        // lets owners change whatever the contract's stage.
        boolean alteraContrato = MGEParameters.asBoolean("mge.tim","br.com.meldaria.timimob.parametro.timalteraadm");
        // compareTo returns 1 only when the sum is strictly greater, so exactly 100 passes.
        // Example: other owners at 60 and 30 plus this row at 20 gives 110 and fails.
        if (somaPerc.compareTo(new BigDecimal("100")) == 1) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01534",
                    new MGEModelException("A soma dos percentuais de posse dos proprietários (" + somaPerc + ") é maior do que 100%."));
        }
        
        EntityFacadeW dwf = EntityFacadeW.newDWF();
    	DynamicVO contratoAdmVO = (DynamicVO) dwf.findByPK("TimContratoAdm", (Object) vo.getProperty("IMPCONTRATO"));
        
        // The literal-first equals means a null stage also counts as not "C" and blocks the change
        // unless the parameter is set.
        if(!"C".equals(contratoAdmVO.asString("ADMESTAGIO")) && (!alteraContrato)) {
        	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01535", 
        			new MGEModelException("Não é possível adicionar proprietário quando o estágio do contrato é diferente de Em Cadastro"));
        }
        
        verificaTipoTitulo(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception{
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();
        boolean alteraContrato = MGEParameters.asBoolean("mge.tim","br.com.meldaria.timimob.parametro.timalteraadm");
        
        // The sum is only rechecked when the percentage itself changes, so edits to other fields
        // of a row skip the 100% rule.
        if(modFields.isModifing("IMPPERCENTUAL")){	       
        	
        	BigDecimal somaPerc = this.somaPercentuaisContrato(vo);
	        if (somaPerc.compareTo(new BigDecimal("100")) == 1) {
	            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01536",
	                    new MGEModelException("A soma dos percentuais de posse dos proprietários ( " + somaPerc + "% ) é maior do que 100%."));
	        }
        }
        
        EntityFacadeW dwf = EntityFacadeW.newDWF();
    	DynamicVO contratoAdmVO = (DynamicVO) dwf.findByPK("TimContratoAdm", (Object) vo.getProperty("IMPCONTRATO"));
        
        if(!"C".equals(contratoAdmVO.asString("ADMESTAGIO")) && (!alteraContrato)) {
        	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01537", 
        			new MGEModelException("Não é possível alterar proprietário quando o estágio do contrato é diferente de Em Cadastro"));
        }
        
        verificaTipoTitulo(vo);
    }
    
    /**
     * Deletion checks only the contract stage; removing an owner cannot raise the percentage
     * total.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception{
    	DynamicVO vo = (DynamicVO) event.getVo();
    	boolean alteraContrato = MGEParameters.asBoolean("mge.tim","br.com.meldaria.timimob.parametro.timalteraadm");
    	
    	EntityFacadeW dwf = EntityFacadeW.newDWF();
    	DynamicVO contratoAdmVO = (DynamicVO) dwf.findByPK("TimContratoAdm", (Object) vo.getProperty("IMPCONTRATO"));
        
        if(!"C".equals(contratoAdmVO.asString("ADMESTAGIO")) && (!alteraContrato)) {
        	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01538", 
        			new MGEModelException("Não é possível excluir proprietário quando o estágio do contrato é diferente de Em Cadastro"));
        }
    }

    /**
     * Método que soma o percentual do proprietário com os percentuais dos outros proprietários do contrato.
     * @param voProprietario : VO do proprietário que está sendo adicionado/alterado.
     * @return Soma dos percentuais.
     * @throws Exception
     */
    private BigDecimal somaPercentuaisContrato(DynamicVO voProprietario) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        BigDecimal soma = BigDecimal.ZERO;

        // Excludes the row's own owner code, so on update its stored percentage is replaced by the
        // new value in the VO instead of being counted twice.
        FinderWrapper finder = new FinderWrapper("TimProprietario", "this.IMPIMOVEL = ? AND this.IMPCONTRATO = ? AND this.IMPPROPRIETARIO <> ? ",
                new Object[]{voProprietario.asBigDecimal("IMPIMOVEL"), voProprietario.asBigDecimal("IMPCONTRATO"), voProprietario.asBigDecimal("IMPPROPRIETARIO")});

        Collection<DynamicVO> outrosProprietarios = dwfFacade.findByDynamicFinderAsVO(finder);

        soma = soma.add(voProprietario.asBigDecimal("IMPPERCENTUAL"));

        for(DynamicVO outroProprietarioVO : outrosProprietarios) {
            // Other owners' percentages are truncated to two decimals before adding, while the
            // row's own value is added unscaled; e.g. a stored 33.339 counts as 33.33.
            BigDecimal impPercentual =outroProprietarioVO.asBigDecimal("IMPPERCENTUAL").setScale(2, BigDecimal.ROUND_DOWN);
            soma = soma.add(impPercentual);
        }
        return soma;
    }
    
    /**
     * Verifica se o tipo de título está sendo usado na locação e se o atributo IMPCODTIPTIT está preenchido.
     * @param vo
     * @throws Exception
     */
    private void verificaTipoTitulo(DynamicVO vo) throws Exception {
    	// A missing title type fails before any lookup; otherwise the title type must have
    	// TIMUSADOLOCACAO equal to "S".
    	if(vo.getProperty("IMPCODTIPTIT") == null) {
    		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01540", 
        			new MGEModelException("É necessário informar um Tipo de Título para repasse."));
    	}
    	else {
    		EntityFacadeW dwf = EntityFacadeW.newDWF();
        	DynamicVO tipoTituloVO = (DynamicVO) dwf.findByPK("TipoTitulo", (Object) vo.getProperty("IMPCODTIPTIT"));
        	if(!"S".equals(tipoTituloVO.asString("TIMUSADOLOCACAO"))) {
        		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01539", 
            			new MGEModelException("O Tipo de Título informado deve ser utilizável na locação."));
        	}
    	}
    }
}
