package br.com.meldaria.timimob.model.utils.data;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LocacaoTimeUtils {

    /**
     * Adds days on a 30-day commercial month. Example: day 25 plus 10 gives 35, so one month
     * forward and day 5.
     */
    public static Timestamp somarDiaComercial(Timestamp dataIni, int qtdDias) throws MGEModelException {
        int qtdMeses = (TimeUtils.getDayOfMonth(dataIni) + qtdDias) / 30;
        int diasrestantes = (TimeUtils.getDayOfMonth(dataIni) + qtdDias) % 30;

        // A zero remainder means day 30 of the month before: day 20 plus 40 gives 60, so one month
        // forward and day 30, not two months and day 0.
        if (diasrestantes == 0) {
            qtdMeses--;
            diasrestantes = 30;
            Timestamp dataMes = TimTimeUtils.addMonths(dataIni, qtdMeses);
            // February has no day 30, so the result moves to the 1st of the next month.
            if (TimTimeUtils.getMonthOfYear(dataMes) == 2) { //dia 30 de Fevereiro
                dataMes = TimTimeUtils.addMonths(dataMes, 1);
                return defineDiaMes(dataMes, 1);
            } else {
                return defineDiaMes(dataMes, diasrestantes);
            }
        } else {
            //nao existe dia 29 de fevereiro de anos nao bissextos
            Timestamp dataMes = TimTimeUtils.addMonths(dataIni, qtdMeses);
            // Day 29 of February moves to the 1st of March when the year is not divisible by 4.
            if (diasrestantes == 29 && TimTimeUtils.getMonthOfYear(dataMes) == 2 && TimTimeUtils.get(dataMes, Calendar.YEAR) % 4 != 0) {
                dataMes = TimTimeUtils.addMonths(dataMes, 1);
                return defineDiaMes(dataMes, 1);
            } else {
                return defineDiaMes(dataMes, diasrestantes);
            }
        }
    }

    public static Timestamp defineDiaMes(Timestamp timestamp, int dia) throws MGEModelException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp.getTime());
        return new Timestamp(defineDiaMes(cal, dia).getTimeInMillis());
    }

    /**
     * 
     * Define o dia do mes, mantendo o valor da primeira hora, ou seja habilitando e zerando o AM_PM
     * 
     * Se o mes não possuir o dia que esta sendo tentado, lança a exceção
     */
    public static Calendar defineDiaMes(Calendar cal, int dia) throws MGEModelException {
        // The copy keeps the original month and year for the message, because setting the day can
        // roll cal into another month. The given calendar itself is changed and returned.
        Calendar calClone = (Calendar) cal.clone();
        cal.set(Calendar.DAY_OF_MONTH, dia);
        cal.set(Calendar.HOUR_OF_DAY, 0); // Muda para 12:00 AM
        cal.clear(Calendar.AM_PM); // Limpa para deixar no formato de hora

        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // A day past the month's length rolls the lenient calendar forward, so a changed day means
        // the requested day does not exist.
        if (cal.get(Calendar.DAY_OF_MONTH) != dia) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01234", new MGEModelException("Dia (" + dia + ") não existe para o mês ("
                    + (calClone.get(Calendar.MONTH) + 1) + "/" + calClone.get(Calendar.YEAR) + ")."));
        }
        return cal;
    }

    /**
     * Returns the month difference between the two dates specified.
     */
    public static Integer differenceInMonths(Date endingDate, Date beginningDate) {
        // A missing date gives 0 instead of failing.
        if ((beginningDate == null) || (endingDate == null)) {
            return 0;
        }

        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(beginningDate);

        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(endingDate);
        return differenceInMonths(cal2, cal1);
    }

    /**
     * Returns the month difference between the two dates specified.
     */

    private static Integer differenceInMonths(Calendar endingDate, Calendar beginningDate) {
        if ((beginningDate == null) || (endingDate == null)) {
            return 0;
        }

        // Counts calendar months only and ignores days: Jan 31 to Feb 1 gives 1.
        int m1 = beginningDate.get(Calendar.YEAR) * 12 + beginningDate.get(Calendar.MONTH);
        int m2 = endingDate.get(Calendar.YEAR) * 12 + endingDate.get(Calendar.MONTH);
        return m2 - m1;
    }

}
