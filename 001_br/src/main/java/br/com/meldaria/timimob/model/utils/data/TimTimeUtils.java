/*
 * Date helpers over Timestamp and Calendar. An instance wraps one Timestamp and reads or shifts it
 * in place, while static functions truncate, shift, compare and measure dates and return new
 * Timestamps. All work goes through Calendar.getInstance, so fields are read in the default time
 * zone. The instance methods set and add mutate the Timestamp given to the constructor, visible to
 * any other holder of it, whereas the static set and add leave their argument unchanged.
 */
package br.com.meldaria.timimob.model.utils.data;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimTimeUtils {

    /**
     * The Timestamp given to the constructor, held by reference and changed in place by set and
     * add.
     */
    private Timestamp ts;

    public TimTimeUtils(Timestamp ts) {
        this.ts = ts;
    }

    public int get(int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        return c.get(field);
    }

    public BigDecimal getAsBigDecimal(int field) {
        return BigDecimal.valueOf(get(field));
    }

    /**
     * Returns this so calls chain, e.g. new TimTimeUtils(ts).set(Calendar.DAY_OF_MONTH,
     * 1).add(Calendar.MONTH, 1).
     */
    public TimTimeUtils set(int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        c.set(field, value);
        ts.setTime(c.getTimeInMillis());
        return this;
    }

    public TimTimeUtils add(int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        c.add(field, value);
        ts.setTime(c.getTimeInMillis());
        return this;
    }

    public Timestamp getTimestamp() {
        return ts;
    }

    /**
     * Changes and returns the Calendar passed in, not a copy.
     */
    public static Calendar truncDay(Calendar cal) {
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        // HOUR is the 12-hour field; Calendar takes the hour from the field set most recently, so
        // the final HOUR_OF_DAY of 0 yields midnight for morning and afternoon input alike.
        cal.set(Calendar.HOUR, 0);
        cal.clear(Calendar.AM_PM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal;
    }

    public static Timestamp truncDay(Timestamp ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts.getTime());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        cal.clear(Calendar.AM_PM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Same time clearing as truncDay, then moves to day 1 of the month.
     */
    public static Timestamp truncMonth(Timestamp ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts.getTime());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        cal.clear(Calendar.AM_PM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Same time clearing, then moves to January 1 of the year.
     */
    public static Timestamp truncYear(Timestamp ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts.getTime());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        cal.clear(Calendar.AM_PM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, 0);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Calendar.add clamps the day to the target month: Jan 31 plus one month gives Feb 28 or 29.
     */
    public static Timestamp addMonths(Timestamp timestamp, int numMonths) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp.getTime());
        cal.add(Calendar.MONTH, numMonths);
        return new Timestamp(cal.getTimeInMillis());
    }

    public static Timestamp addDays(Timestamp timestamp, int numDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp.getTime());
        cal.add(Calendar.DAY_OF_MONTH, numDays);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Counts only year and month, t1 minus t2, and the +1 on both sides cancels: t1 Mar 1, t2 Feb
     * 28 gives 1.
     */
    public static int getDifferenceInMonths(Timestamp t1, Timestamp t2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(t1.getTime());
        c2.setTimeInMillis(t2.getTime());
        int d1 = c1.get(Calendar.YEAR) * 12;
        d1 += c1.get(Calendar.MONTH) + 1;
        int d2 = c2.get(Calendar.YEAR) * 12;
        d2 += c2.get(Calendar.MONTH) + 1;
        return d1 - d2;
    }

    public static int getDifferenceInDays(Timestamp t1, Timestamp t2) {
    	return TimeUtils.getDifference(t1, t2, false);
    }

    /**
     * Retorna a diferença de dias entre duas datas, considerando meses com 30 dias
     */
    public static int getDifferenceInDays360(Timestamp tInicial, Timestamp tFinal) {

    	// Swaps arguments so cal1 is the earlier date and restores the sign at the end, so
    	// reversing the arguments only flips the sign.
    	boolean negate = tInicial.getTime() > tFinal.getTime();
    	Calendar cal1 = new GregorianCalendar();
    	cal1.setTimeInMillis(!negate ? tInicial.getTime() : tFinal.getTime());

    	Calendar cal2 = new GregorianCalendar();
    	cal2.setTimeInMillis(!negate ? tFinal.getTime() : tInicial.getTime());

    	int diaInicial = cal1.get(Calendar.DAY_OF_MONTH);
    	int mesInicial = cal1.get(Calendar.MONTH);
        int anoInicial = cal1.get(Calendar.YEAR);

        int diaFinal = cal2.get(Calendar.DAY_OF_MONTH);
        int mesFinal = cal2.get(Calendar.MONTH);
        int anoFinal = cal2.get(Calendar.YEAR);

        int qtdDias = 0;
        // A start on day 31 counts as 30, and only then is an end on day 31 cut to 30: Jan 31 to
        // Mar 31 uses days 30 and 30.
        if (diaInicial > 30) {
            diaInicial = 30;
            if (diaFinal > 30)
                diaFinal = 30;
        }
        // Borrows a 30-day month when the end day is smaller: Jan 20 to Mar 10 becomes day 40 of
        // month 1 (February).
        if (diaFinal < diaInicial) {
        	diaFinal += 30;
            mesFinal--;
        }

        // Borrows a year when the end month falls before the start month: Dec 15 to Jan 15 becomes
        // month 12 of the previous year.
        if (mesFinal < mesInicial) {
            mesFinal += 12;
            anoFinal--;
        }

        // Continuing Jan 20 to Mar 10: (40 + 1 - 20) + (1 - 0) * 30 + 0 = 51, then 50 after the
        // decrement below; Dec 15 to Jan 15 gives 30.
        qtdDias = (diaFinal + 1 - diaInicial) + (mesFinal - mesInicial) * 30 + (anoFinal - anoInicial) * 360;
        qtdDias--; //meses tem 30 dias, invés de 30 e 1
        if (negate)
        	qtdDias *= -1;
        return qtdDias;

    }


    public static int getMonthOfYear(Timestamp tempo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(tempo);
        return calendar.get(Calendar.MONTH) + 1; // MONTH vai de 0 a 11
    }

    /**
     * getActualMaximum depends on the year, so February gives 28 or 29.
     */
    public static int getLastDayOfMonth(Timestamp tempo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(tempo);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static Timestamp set(Timestamp ts, int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        c.set(field, value);
        return new Timestamp(c.getTimeInMillis());
    }

    public static Timestamp add(Timestamp ts, int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        c.add(field, value);
        return new Timestamp(c.getTimeInMillis());
    }

    public static int get(Timestamp ts, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        return c.get(field);
    }

    public static BigDecimal getAsBigDecimal(Timestamp ts, int field) {
        return BigDecimal.valueOf(get(ts,field));
    }

    public static Timestamp getMonthEnd(Timestamp ts) {
    	return new Timestamp(TimeUtils.getMonthEnd(ts.getTime()));
    }

    public static Timestamp getNowDate(){
    	return TimeUtils.clearTime(TimeUtils.getNow());
    }

    /**
     * Nulls are ignored: one null returns the other, both null returns null, and equal instants
     * return ts1.
     */
    public static Timestamp min(Timestamp ts1, Timestamp ts2){
    	if((ts1 == null) && (ts2 == null)) return null;
    	if((ts1 == null) && (ts2 != null)) return ts2;
    	if((ts1 != null) && (ts2 == null)) return ts1;
    	return ((ts1.after(ts2)) ? ts2 : ts1);
    }

    /**
     * On equal instants ts1.after(ts2) is false, so ts2 is returned.
     */
    public static Timestamp max(Timestamp ts1, Timestamp ts2){
    	if((ts1 == null) && (ts2 == null)) return null;
    	if((ts1 == null) && (ts2 != null)) return ts2;
    	if((ts1 != null) && (ts2 == null)) return ts1;
    	return ((ts1.after(ts2)) ? ts1 : ts2);
    }

}
