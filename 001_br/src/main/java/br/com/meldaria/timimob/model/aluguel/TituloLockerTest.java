/*
 * Stress check for TituloLocker: two threads share one Runnable and loop forever locking key ONE,
 * sometimes nesting a second lock on the same key. The volatile flag executando records that a
 * block is running, so any overlap shows up as an error. Refused locks are caught, printed to
 * stderr and retried after a pause.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;

import java.math.BigDecimal;
import java.util.Random;

public class TituloLockerTest implements Runnable
{
  public static void main(String[] args)
  {
    final TituloLockerTest tester=new TituloLockerTest();
    Thread threadA=new Thread(tester,"THREAD-A");
    Thread threadB=new Thread(tester,"THREAD-B");
    threadA.setDaemon(false);
    threadB.setDaemon(false);
    threadA.start();
    threadB.start();
  }

  private static Random random=new Random();
  /**
   * Set on entry and cleared on exit. Finding it already set, or cleared during the sleep, means
   * two blocks overlapped.
   */
  private static volatile boolean executando;

  @Override
  public void run()
  {
    try
    {
      while (true)
      {
        TituloLocker locker=new TituloLocker();
        System.out.println(Thread.currentThread().getName()+" try execute");
        try
        {

          locker.execute(BigDecimal.ONE, new TituloLocker.LockedBlock()
          {
            @Override
            public void execute() throws Exception
            {
              System.out.println(Thread.currentThread().getName()+" start execute");
              if (!executando)
              {
                executando=true;
                // nextInt(5)+1 yields 1 to 5, and only 2 and 4 are even, so the nested lock runs
                // in two of five rounds.
                if ((random.nextInt(5)+1)%2==0)
                {
                  TituloLocker locker=new TituloLocker();
                  // The same thread asks for the same key, so the reentrant lock is granted and
                  // the count goes to 2.
                  locker.execute(BigDecimal.ONE, new TituloLocker.LockedBlock()
                  {
                    @Override
                    public void execute() throws Exception
                    {
                      System.out.println(Thread.currentThread().getName()+" start execute 2");
                      Thread.sleep((random.nextInt(5)+1)*1000);
                      System.out.println(Thread.currentThread().getName()+" end execute 2");
                    }
                  });
                }
                Thread.sleep((random.nextInt(5)+1)*1000);
                if (executando)
                {
                  executando=false;
                  System.out.println(Thread.currentThread().getName()+" end execute");
                }
                else
                {
                  throw (MGEModelException)SKError.registry(TSLevel.ERROR,"TIM_E00190",new MGEModelException(Thread.currentThread().getName()+" estava executando em parlelo."));
                }
              }
              else
              {
                throw (MGEModelException)SKError.registry(TSLevel.ERROR,"TIM_E00189",new MGEModelException(Thread.currentThread().getName()+" tentou executar em parlelo."));
              }
            }
          });

          Thread.sleep((random.nextInt(5)+1)*1000);
        }
        catch (Throwable e)
        {
          System.err.println(Thread.currentThread().getName()+" "+ExceptionNavigator.getLastNotEmptyMessage(e));
          // Pausing after a refusal gives the other thread time to finish before the retry.
          Thread.sleep((random.nextInt(5)+1)*1000);
        }
      }
    }
    catch (Throwable e)
    {
      // Reached when the pause in the inner catch throws, for instance on interrupt, and the loop
      // then ends.
      e.printStackTrace();
    }
  }
}
