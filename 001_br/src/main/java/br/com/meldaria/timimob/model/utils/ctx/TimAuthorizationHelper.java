/*
 * Checks whether the current user may access a resource under a given code by passing the user ID
 * to the authorization manager.
 */
package br.com.meldaria.timimob.model.utils.ctx;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

public class TimAuthorizationHelper {

    private MGEAuthorizationManager manager;

    /**
     * Captured once when the helper is created, so every later check uses that user's ID.
     */
    private AuthenticationInfo info = AuthenticationInfo.getCurrent();

    EntityFacade	dwf;

    public TimAuthorizationHelper() throws Exception {
        manager = new MGEAuthorizationManager();
        dwf = EntityFacadeFactoryW.newEntityFacade();
    }

    public boolean possuiAcesso(String resourceID, String sigla) throws Exception {
        return manager.possuiAcesso(resourceID, sigla, info.getUserID());
    }
}
