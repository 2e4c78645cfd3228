/*
 * String helpers: a null-tolerant contains, a default for blank values, and phone formatting
 * chosen by digit count.
 */
package br.com.meldaria.timimob.model.utils;

import com.meldaria.util.StringUtils;

public class StringUtilsImob {

    public static boolean safeContains(String strList, String strSingleValue) throws Exception {
        // Either argument being null gives false rather than an exception.
        if (strList == null || strSingleValue == null) {
            return false;
        }
        return strList.contains(strSingleValue);
    }

    public static String nullValue(String value, String valueForNull) {
        return getValue(value, valueForNull);
    }

    public static String getValue(String value, String padrao) {
        // A value that StringUtils.getEmptyAsNull turns into null is replaced by padrao.
        if (StringUtils.getEmptyAsNull(value) == null) {
            return padrao;
        }
        return value;
    }

    /**
     * j is a length, not an end index: substr("12345", 1, 3) gives "234".
     */
    private static String substr(String str, int i, int j) {
        return str.substring(i, i + j);
    }

    public static String formatarTelefone(String telefone) {
        if (telefone == null) {
            return telefone;
        }
        // Non-digits are stripped first, so "(11) 98765-4321" becomes the 11 digits "11987654321".
        String telf = telefone.replaceAll("\\D+", "");
        // Digit counts below 8 or above 14 come back as bare digits with no formatting.
        if (telf.length() < 8 || telf.length() > 14) {
            return telf;
        }
        // Each digit count picks one layout, and for 11 and 12 digits a leading 0 picks a
        // three-digit area code. For example, "11987654321" becomes "(11) 9 8765-4321",
        // "01187654321" becomes "(011) 8765-4321" and "12345678" becomes "1234-5678".
        if (telf.length() == 14) {
            telf = "+" + substr(telf, 0, 2) + " (" + substr(telf, 2, 3) + ") " + substr(telf, 5, 1) + " " + substr(telf, 6, 4) + "-" + substr(telf, 10, 4);
        } else if (telf.length() == 13 && substr(telf, 2, 1).equals("0")) {
            telf = "+" + substr(telf, 0, 2) + " (" + substr(telf, 2, 3) + ") " + " " + substr(telf, 5, 4) + "-" + substr(telf, 9, 4);
        } else if (telf.length() == 13) {
            telf = "+" + substr(telf, 0, 2) + " (" + substr(telf, 2, 2) + ") " + substr(telf, 4, 1) + " " + substr(telf, 5, 4) + "-" + substr(telf, 9, 4);
        } else if (telf.length() == 12 && "0".equals(substr(telf, 0, 1))) {
            telf = "(" + substr(telf, 0, 3) + ") " + substr(telf, 3, 1) + " " + substr(telf, 4, 4) + "-" + substr(telf, 8, 4);
        } else if (telf.length() == 12) {
            telf = "+" + substr(telf, 0, 2) + " (" + substr(telf, 2, 2) + ") " + substr(telf, 4, 4) + "-" + substr(telf, 8, 4);
        } else if (telf.length() == 11 && "0".equals(substr(telf, 0, 1))) {
            telf = "(" + substr(telf, 0, 3) + ") " + substr(telf, 3, 4) + "-" + substr(telf, 7, 4);
        } else if (telf.length() == 11) {
            telf = "(" + substr(telf, 0, 2) + ") " + substr(telf, 2, 1) + " " + substr(telf, 3, 4) + "-" + substr(telf, 7, 4);
        } else if (telf.length() == 10) {
            telf = "(" + substr(telf, 0, 2) + ") " + " " + substr(telf, 2, 4) + "-" + substr(telf, 6, 4);
        } else if (telf.length() == 9) {
            telf = substr(telf, 0, 1) + " " + substr(telf, 1, 4) + "-" + substr(telf, 5, 4);
        } else if (telf.length() == 8) {
            telf = substr(telf, 0, 4) + "-" + substr(telf, 4, 4);
        }
        return telf;
    }

}
