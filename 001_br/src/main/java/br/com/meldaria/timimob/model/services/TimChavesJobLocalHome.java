package br.com.meldaria.timimob.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Interface para Home de Local implementar o JOB para automatizar processo de chaves.
 */
public interface TimChavesJobLocalHome extends EJBLocalHome
{

    /**
     * Both names are declared in one statement. COMP_NAME is the component-environment lookup and
     * JNDI_NAME is the bare local binding.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/TimChavesJobLocal",
            JNDI_NAME = "TimChavesJobLocal";

    public TimChavesJobLocal create() throws CreateException;

}
