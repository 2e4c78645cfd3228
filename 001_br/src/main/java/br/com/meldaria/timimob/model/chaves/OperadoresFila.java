package br.com.meldaria.timimob.model.chaves;

/**
 * Three-way selector with no data on the constants, so only the name and ordinal tell them apart.
 */
public enum OperadoresFila {
    PROXIMOS, 
    ANTERIORES,
    TODOS
}
