/*
 * Runs a block while holding a per-key ReentrantLock and releases it in a finally. Both static
 * maps are shared by all instances and are changed only inside the monitor on lockers. Another
 * thread asking for a held key fails at once instead of waiting.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TituloLocker
{
  /**
   * TreeMap compares BigDecimal keys with compareTo, so 1 and 1.00 share one lock.
   */
  private static final Map<BigDecimal,Lock> lockers=new TreeMap<BigDecimal,Lock>();
  /**
   * Counts nested holds per key, and the entry is dropped when the count falls to zero.
   */
  private static final Map<BigDecimal,Integer> lockerCount=new TreeMap<BigDecimal,Integer>();

  private void tryLockTitulo(BigDecimal nufin) throws Exception
  {
    synchronized (lockers)
    {
      Lock lockerFin=lockers.get(nufin);
      // tryLock succeeds again for the thread that already holds the lock, so nested calls on one
      // thread pass and only other threads are refused.
      if (lockerFin!=null && (!lockerFin.tryLock()))
      {
        throw (MGEModelException)SKError.registry(TSLevel.ERROR,"TIM_E01583",new MGEModelException(String.format("O título %s está bloqueado por outro processo em andamento.",nufin)));
      }
      if (lockerFin==null)
      {
        lockerFin=new ReentrantLock();
        lockerFin.lock();
        lockers.put(nufin,lockerFin);
      }
      Integer count=lockerCount.get(nufin);
      if (count==null)
      {
        count=new Integer(0);
      }
      count=new Integer(count.intValue()+1);
      lockerCount.put(nufin,count);
    }
  }

  private void unlockTitulo(BigDecimal nufin) throws Exception
  {
    synchronized (lockers)
    {
      Lock lockerFin=lockers.get(nufin);
      if (lockerFin==null)
      {
        throw (ConcurrentModificationException)SKError.registry(TSLevel.ERROR,"TIM_E01584",new ConcurrentModificationException(String.format("Título %s teve mais desbloqueios que bloqueio para processo de repasse.",nufin)));
      }
      lockerFin.unlock();
      Integer count=lockerCount.get(nufin);
      count=new Integer(count.intValue()-1);
      // Example: two nested holds give a count of 2. The first unlock stores 1, and the second
      // reaches 0 and removes both entries.
      if (count.intValue()<=0)
      {
        lockers.remove(nufin);
        lockerCount.remove(nufin);
      }
      else
      {
        lockerCount.put(nufin,count);
      }
      if (count.intValue()<0)
      {
        throw (ConcurrentModificationException)SKError.registry(TSLevel.ERROR,"TIM_E01584",new ConcurrentModificationException(String.format("Título %s teve mais desbloqueios que bloqueio para processo de repasse.",nufin)));
      }
    }
  }

  /**
   * The block runs outside the monitor, so other keys stay available while it works.
   */
  public void execute(BigDecimal nuFin, LockedBlock lockedBlock) throws Exception
  {
    this.tryLockTitulo(nuFin);
    try
    {
      lockedBlock.execute();
    }
    finally
    {
      this.unlockTitulo(nuFin);
    }
  }

  public interface LockedBlock
  {
    public void execute() throws Exception;
  }
}
