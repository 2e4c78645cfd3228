/*
 * Rejects an insert or update of a detailing record in two cases. The first is when HCBRECEBEDE
 * equals HCBREPASSAPARA. The second is when HCBGARANTIDO is not "S" while the TIMPERREPPARC
 * parameter of the tim module is off. Both hooks run the same two checks in the same order, so the
 * equal-fields error is reported before the guarantee error. Each failure is registered with its
 * error code and thrown as a model exception, which stops the save.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimTipoDetalhamentoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;
    private static final String RECEBE = "HCBRECEBEDE";
    private static final String REPASSA = "HCBREPASSAPARA";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        regraRecebeRepassa(vo);
        permiteRepasseParcial(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        regraRecebeRepassa(vo);
        permiteRepasseParcial(vo);
    }

    private void permiteRepasseParcial(DynamicVO vo) throws Exception {
        boolean permiteRepParcial = (Boolean) MGECoreParameter
                .getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timperrepparc");
        // Anything other than exactly "S" counts as not guaranteed, a null flag included:
        // HCBGARANTIDO = "N" fails with TIM_E01510 only while the parameter is false and passes
        // once it is true.
        if (!"S".equals(vo.asString("HCBGARANTIDO")) && !permiteRepParcial) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01510",
                    new MGEModelException("Não é possível remover a garantia de detalhamentos com o repasse parcial "
                            + "desabilitado. Habilite o parâmetro TIMPERREPPARC e tente novamente."));
        }
    }

    private void regraRecebeRepassa(DynamicVO vo) throws Exception {
        // The check reads the record's current values, not changed fields only, so it applies to
        // every insert and update.
        if (vo.asString(RECEBE).equals(vo.asString(REPASSA))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01511",
                    new MGEModelException("O valor do campo 'Recebe de' não pode ser igual ao valor do campo "
                            + "'Repassa para'."));
        }
    }
}
