package br.com.meldaria.timimob.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Interface para Local implementar o JOB para automatizar processo de chaves.
 */
public interface TimChavesJobLocal extends EJBLocalObject
{

    /**
     * Returns the schedule configuration text. onSchedule performs one pass of the job.
     */
    public String getScheduleConfig() throws Exception;

    public void onSchedule() throws Exception;

}
