/*
 * Applies business rules to one accumulation record, held as a DynamicVO that every method reads
 * and writes. It can default the due date to today, derive ACMVLRTOTAL from the accumulated and
 * discount values, and block updates or deletion based on the ACMESTAGIO value. Each rejection
 * throws an MGEModelException registered through SKError with its own code. If definirDtVenc runs
 * before permiteAlterar, the null branch of the due-date check cannot fire, because the field has
 * already been filled.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.acumulo;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class AcumuloBO {
    
    /**
     * Record passed in by the caller; it is assigned only in the constructor and mutated in place
     * by the methods.
     */
    private DynamicVO vo;

    public AcumuloBO(DynamicVO vo) {
        super();
        this.vo = vo;
    }

    /**
     * Leaves an existing due date untouched and fills it only when it is null.
     */
    public void definirDtVenc() throws Exception {
        if(vo.asTimestamp("ACMDTVENC") == null)
            vo.setProperty("ACMDTVENC", TimTimeUtils.getNowDate());
    }

    /**
     * Missing values count as zero, so a null discount makes the total equal to the accumulated
     * value. Example: 1500.00 accumulated minus 200.25 discount gives 1299.75, rounded to two
     * decimals. Nothing stops the total from going negative when the discount is larger.
     */
    public void calcVlrTotal() throws Exception {
        BigDecimal vlrAcumulado = vo.asBigDecimalOrZero("ACMVLRACUMULADO");
        BigDecimal vlrDesconto = vo.asBigDecimalOrZero("ACMVLRDESCONTO");
            
        BigDecimal vlrTotal = vlrAcumulado.subtract(vlrDesconto);
        
        vo.setProperty("ACMVLRTOTAL", BigDecimalUtil.getRounded(vlrTotal, 2));
    }

    /**
     * The stage read here is the value in vo, while modFields tells whether ACMESTAGIO changes in
     * this update. The checks run in order, and the first failure throws.
     */
    public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
        
        // A record already at "EF" whose stage is not changing is frozen, so any other edit is
        // rejected.
        if("EF".equals(vo.asString("ACMESTAGIO")) && !modFields.isModifing("ACMESTAGIO")) {
            EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01201", new MGEModelException("Não é permitido alterar um acúmulo com estágio de \""+meta.getFieldOptionLabel("ACMESTAGIO","EF")+"\"."));
        }
        
        // Moving into "EF" needs the session flag set to true (default false), the three required
        // fields filled, and a due date that is not in the past.
        if("EF".equals(vo.asString("ACMESTAGIO")) && modFields.isModifing("ACMESTAGIO")) {
            
            if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.timlte.parcelaslote.acumulo.efetivando", false)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01202", new MGEModelException("Não é permitido efetivar esse acúmulo por rotinas que não sejam oficiais."));
            }
            
            // All three fields must be non-null; the error message lists their labels joined with
            // quote-comma-quote separators.
            if(vo.getProperty("ACMNURENEG") == null || vo.getProperty("ACMNUFIN") == null || vo.getProperty("ACMDTACUMULO") == null) {
                EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01203", new MGEModelException("Os campos a seguir são obrigatórios: \""+meta.getFieldLabelList("ACMNURENEG,ACMNUFIN,ACMDTACUMULO", "\", \"")+"\"."));
            }
            
            // Only a date strictly before the current date fails, because after() lets an equal
            // date pass.
            if(vo.asTimestamp("ACMDTVENC") == null || TimTimeUtils.getNowDate().after(vo.asTimestamp("ACMDTVENC"))) {
                EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00228", new MGEModelException("O campo \""+meta.getFieldLabel("ACMDTVENC")+"\" deve ser informado com uma data igual ou maior que a data de hoje."));
            }
        }
        
        // Same freeze rule as for "EF", applied to stage "CN".
        if("CN".equals(vo.asString("ACMESTAGIO")) && !modFields.isModifing("ACMESTAGIO")) {
            EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01204", new MGEModelException("Não é permitido alterar um acúmulo com estágio de \""+meta.getFieldOptionLabel("ACMESTAGIO","CN")+"\"."));
        }
        
        // Moving into "CN" needs its own session flag and a non-null ACMDTCANCELADO.
        if("CN".equals(vo.asString("ACMESTAGIO")) && modFields.isModifing("ACMESTAGIO")) {
            
            if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.timlte.parcelaslote.acumulo.cancelando", false)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01205", new MGEModelException("Não é permitido cancelar esse acúmulo por rotinas que não sejam oficiais."));
            }
            
            if(vo.getProperty("ACMDTCANCELADO") == null) {
                EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01206", new MGEModelException("Os campo a seguir é obrigatório \""+meta.getFieldLabel("ACMDTCANCELADO")+"\"."));
            }
        }
    }

    /**
     * Only stage "EF" blocks removal; "CN", any other stage, or a null stage can be removed.
     */
    public void permiteRemover() throws Exception {
        
        if("EF".equals(vo.asString("ACMESTAGIO"))) {
            EntityMetadata meta = new EntityMetadata("TimAcumuloParcelas");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01207", new MGEModelException("Não é permitido remover um acúmulo com estágio de \""+meta.getFieldOptionLabel("ACMESTAGIO",vo.asString("ACMESTAGIO"))+"\"."));
        }
    }

}
