/*
 * Reads a named property from an object as a Comparable, for property-based sorting.
 */
package br.com.meldaria.timimob.model.utils;

public interface PropertyAcessor<T> {
	public Comparable<Object> get(T obj, String campo);
}
