/*
 * Validates the installment count TIMQTDPARC of a TipoNegociacao record before it is inserted or
 * updated. Both hooks pass the record to one validator tagged INSERT or UPDATE. The tag decides
 * whether the duplicate search excludes the record's own CODTIPVENDA. It also decides whether the
 * count must equal the number of ParcelaPagamento rows under that code. A null count skips every
 * check, and each failure is registered and thrown as a model exception that stops the save.
 */
package br.com.meldaria.timimob.dwfdata.listeners.skw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class TimTipoNegociacaoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;
    /**
     * Operation tags compared only against INSERT, so any other value is handled like an update.
     */
    private static final String UPDATE = "UPDATE";
    private static final String INSERT = "INSERT";

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validaTipoNegociacao(vo, UPDATE);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validaTipoNegociacao(vo, INSERT);
    }

    /*
     * IMPEDE DE SALVAR SE:
     * 1 - A QUANTIDADE DE PARCELAS INFORMADA FOR MENOR OU IGUAL A 0
     * 2 - A QUANTIDADE DE PARCELAS JÁ EXISTIR EM OUTRO TIPO DE NEGOCIAÇÃO
     * 3 - NA ALTERAÇÃO, A QUANTIDADE DE PARCELAS NÃO FOR IGUAL A QUANTIDADE DE PARCELAS DA ABA PARCELAS
     */
    private void validaTipoNegociacao(DynamicVO vo, String oper)
            throws Exception {

        // Compared through intValue, which drops the fraction: 2.7 is treated as 2 and 0.5 as 0,
        // so 0.5 lands in the non-positive branch below.
        BigDecimal timQtdParc = vo.asBigDecimal("TIMQTDPARC");
        if ((timQtdParc != null) && (timQtdParc.intValue() > 0)) {

            // On insert any existing record with the same count is a duplicate. On update the
            // record's own code is excluded so it cannot clash with itself, and a null code is
            // searched as 0.
            Collection tipNegColl = EntityFacadeFactoryW.newEntityFacade()
                    .findByDynamicFinder(INSERT.equals(oper)
                            ? new FinderWrapper("TipoNegociacao",
                                              "  TIMQTDPARC = ?  ",
                                              timQtdParc)
                            : new FinderWrapper("TipoNegociacao",
                                              "  TIMQTDPARC = ? AND CODTIPVENDA <> ?  ",
                                              new Object[] { timQtdParc,
                                                      vo.asBigDecimalOrZero("CODTIPVENDA") }));

            if (tipNegColl.size() > 0) {
                // The field's label from the entity metadata goes into the message instead of the
                // raw column name.
                EntityMetadata meta = new EntityMetadata("TipoNegociacao");
                throw (MGEModelException) SKError.registry(TSLevel.ERROR,
                        "TIM_E01143",
                        new MGEModelException("O valor informado para o Campo "
                                + meta.getFieldLabel("TIMQTDPARC")
                                + " já existe e não pode ser duplicado!"));
            }
            // Counts the installment rows saved under this negotiation code, searching code 0 when
            // the code is null.
            int numeroParcelas = contaParcelasNegociacao(vo.asBigDecimalOrZero("CODTIPVENDA"));

            // Only updates must match: with TIMQTDPARC = 3 and two ParcelaPagamento rows the
            // update fails with TIM_E00188, while an insert passes whatever the row count.
            if ((timQtdParc.intValue() != numeroParcelas) && (!INSERT.equals(oper))) {
                EntityMetadata meta = new EntityMetadata("TipoNegociacao");
                throw (MGEModelException) SKError.registry(TSLevel.ERROR,
                        "TIM_E00188",
                        new MGEModelException("Valor informado para o Campo "
                                + meta.getFieldLabel("TIMQTDPARC")
                                + " deve ser igual a quantidade de parcelas "
                                + "cadastradas na aba Parcelas."));
            }

        } else if ((timQtdParc != null) && (timQtdParc.intValue() <= 0)) {
            // Reached for a non-null count whose integer part is 0 or below, such as 0, -2 or 0.9.
            EntityMetadata meta = new EntityMetadata("TipoNegociacao");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR,
                    "TIM_E01142",
                    new MGEModelException("Valor Campo "
                            + meta.getFieldLabel("TIMQTDPARC")
                            + " não pode ser menor ou igual a 0."));
        }

    }

    private int contaParcelasNegociacao(BigDecimal codTipVnda) throws Exception {

        FinderWrapper finderParcelas = new FinderWrapper(
                "ParcelaPagamento", " CODTIPVENDA = ? ", new Object[] { codTipVnda });

        EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        // Loads every matching row as a value object just to take the size of the collection.
        return dwfFacade.findByDynamicFinderAsVO(finderParcelas).size();
    }
}
