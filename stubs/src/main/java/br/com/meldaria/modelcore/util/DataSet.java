// Stand-in for the ERP host's screen data set (not the real product): named only as a parameter and return type.
package br.com.meldaria.modelcore.util;

public class DataSet {
}
