/*
 * Static BigDecimal helpers: shared constants, null-tolerant comparisons, null defaulting, and
 * division, rounding and currency formatting that delegate to BigDecimalUtil. The comparisons
 * build on two cores, maior and igual. menor swaps its arguments into maior, and each -Igual
 * variant ORs a strict check with igual. Comparisons return false when either side is null, while
 * the -Zero checks need a non-null value.
 */
package br.com.meldaria.timimob.model.utils;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class NumberUtil {
    /**
     * Constante do numero zero.
     */
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Constante do numero um.
     */
    public static final BigDecimal ONE = BigDecimal.ONE;

    /**
     * Constante do numero dez.
     */
    public static final BigDecimal TEN = BigDecimal.TEN;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * BigDecimal.valueOf uses the double's shortest string form, so 0.1 is passed as 0.1 rather
     * than its binary expansion; the formatting itself is done by BigDecimalUtil.
     */
    public static String formatCurrency(double value, int scale) {
        return BigDecimalUtil.formatCurrency(BigDecimal.valueOf(value), scale);
    }

    /**
     * Calcula a potencia a partir de um numero.
     *
     * @param base     Base.
     * @param exponent Potencia.
     * @return Numero em potencia.
     */
    public static BigDecimal power(final BigDecimal base,
                                   final BigDecimal exponent) {
        // Computed in double arithmetic and converted with new BigDecimal(double), so the result
        // is the exact binary value of that double; base 2 with exponent 10 gives 1024.
        return new BigDecimal(Math.pow(base.doubleValue(),
                exponent.doubleValue()));
    }

    public static boolean maior(final BigDecimal left,
                                final BigDecimal right) {
        return maior(left, right, null);
    }

    public static boolean maior(BigDecimal left,
                                BigDecimal right, final Integer scale 
    )
    {
            // Null on either side yields false, so maior(null, x) and menor(x, null) are both
            // false.
            if(left == null || right == null){
                return false;
            }
            // With a scale, both sides are rounded by BigDecimalUtil.getRounded before comparing;
            // without one, the full values are compared.
            if (scale != null) {
                left = BigDecimalUtil.getRounded(left, scale);
            }
            if (scale != null) {
                right = BigDecimalUtil.getRounded(right, scale);
            }
            
            // compareTo ignores scale, so neither 2.0 nor 2.00 is greater than the other.
            return left.compareTo(right) > 0;
    }

    public static boolean maiorIgual(final BigDecimal left,
                                     final BigDecimal right)
    {
        return maiorIgual(left, right, null);
    }

    public static boolean maiorIgual(final BigDecimal left,
                                     final BigDecimal right, final BigDecimal permitDif)
    {
        // The strict part uses no scale, and only the equality part applies permitDif as an
        // absolute tolerance: left 9.99, right 10, permitDif 0.01 gives true through igual.
        return maior(left, right) || igual(left, right, permitDif);
    }

    public static boolean menor(BigDecimal left, BigDecimal right)
    {
        return menor(left, right, null);
    }

    public static boolean menor(BigDecimal left, BigDecimal right, Integer scale)
    {
        // The arguments are swapped into maior, so null handling and scale rounding match it.
        return maior(right, left, scale);
    }

    public static boolean menorIgual(final BigDecimal left,
                                     final BigDecimal right)
    {
        return menorIgual(left, right, null);
    }

    public static boolean menorIgual(final BigDecimal left,
                                     final BigDecimal right, BigDecimal permitDif)
    {
        return (menor(left, right) || igual(left, right, permitDif));
    }

    public static boolean igualZero(final BigDecimal left)
    {
        return igual(left, BigDecimal.ZERO, null);
    }

    public static boolean igual(BigDecimal left, BigDecimal right)
    {
        return igual(left, right, null);
    }

    public static boolean igual(BigDecimal left, BigDecimal right, BigDecimal limitDif)
    {
        if (left == null || right == null)
        {
            return false;
        }

        // With limitDif, the absolute difference must not exceed it: 10.004 against 10.00 with
        // 0.005 gives 0.004 <= 0.005, so true.
        if (limitDif != null)
        {
            return left.subtract(right).abs().compareTo(limitDif) <= 0;
        }
        else
        {
            // Compares by value and ignores scale.
            return (left.compareTo(right) == 0);
        }
    }

    public static boolean maiorQueZero(BigDecimal value)
    {
        // The value must be non-null, because BigDecimal.compareTo(null) throws
        // NullPointerException.
        return BigDecimal.ZERO.compareTo(value) < 0;
    }

    public static boolean menorQueZero(BigDecimal value)
    {
        return BigDecimal.ZERO.compareTo(value) > 0;
    }

    public static boolean maiorIgualZero(BigDecimal value)
    {
        return BigDecimal.ZERO.compareTo(value) <= 0;
    }

    public static boolean menorIgualZero(BigDecimal value)
    {
        return BigDecimal.ZERO.compareTo(value) >= 0;
    }



    public static BigDecimal getValueOrZero(BigDecimal value)
    {
        return (value != null) ? value : BigDecimal.ZERO;
    }

    public static BigDecimal getValue(BigDecimal value, BigDecimal valueIsNull)
    {
        return (value != null) ? value : valueIsNull;
    }


    public static BigDecimal divide(BigDecimal numerador, BigDecimal denominador)
    {
        // Delegates with 64 as the third argument and applies no rounding here, unlike
        // divideAndRound.
        return BigDecimalUtil.divide(numerador, denominador, 64);
    }

    public static BigDecimal divideAndRound(BigDecimal numerador, BigDecimal denominador)
    {
        return divideAndRound(numerador, denominador, 2);
    }

    public static BigDecimal divideAndRound(BigDecimal numerador, BigDecimal denominador, int scale)
    {
        // Divides as divide does, then rounds to scale with getRounded (scale 2 in the
        // two-argument overload).
        return BigDecimalUtil.getRounded(BigDecimalUtil.divide(numerador, denominador, 64), scale);
    }


    public static BigDecimal round(BigDecimal value)
    {
        return round(value, 2);
    }

    public static BigDecimal round(BigDecimal value, int scale)
    {
        return BigDecimalUtil.getRounded(value, scale);
    }
}
