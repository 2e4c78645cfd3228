// Stand-in for the ERP host's com.meldaria.util.FinalWrapper: only the members TimImob calls.
package com.meldaria.util;

public class FinalWrapper<T> {

	private T wrapperReference;

	public FinalWrapper() {
	}

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T wrapperReference) {
		this.wrapperReference = wrapperReference;
	}
}
