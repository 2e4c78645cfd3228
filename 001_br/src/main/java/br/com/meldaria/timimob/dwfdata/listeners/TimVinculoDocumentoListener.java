/*
 * Guards document-link records once VDOPROCESSADO is "S", refusing updates and deletions with a
 * registered model exception. Inserts and updates also go through a LogCadastroMgm helper built
 * fresh for each event. Each helper is told which VDO columns hold the inclusion and alteration
 * date and user.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TimVinculoDocumentoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        getLog(event).inserting();
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // The log helper is called before the processed check, so it is invoked even for an update
        // that is then rejected.
        getLog(event).updating();
        final ModifingFields modFields = event.getModifingFields();
        // Uses the value from before this update, so a link already processed stays locked even if
        // the update would clear the flag. An update that first sets the flag to "S" passes.
        if ("S".equals(modFields.getOldValue("VDOPROCESSADO"))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01530",
                    new MGEModelException("Não é permitido alterar o vínculo de documentos após seu processamento"));
        }
        event.getModifingFields().setReavaliate(true);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Deletion has no old/new pair, so the stored property value decides.
        if ("S".equals(event.getEntityProperty("VDOPROCESSADO"))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01531",
                    new MGEModelException("Não é permitido remover o vínculo de documentos após seu processamento"));
        }
    }

    private LogCadastroMgm getLog(PersistenceEvent event) {
        LogCadastroMgm logMgm = new LogCadastroMgm(event);
        logMgm.setFieldDhInclusao("VDODHINC");
        logMgm.setFieldDhAlteracao("VDODHALT");
        logMgm.setFieldUsuInclusao("VDOUSUINC");
        logMgm.setFieldUsuAlteracao("VDOUSUALT");
        return logMgm;
    }
}
