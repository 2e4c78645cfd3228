/*
 * Keeps a nesting counter in a JapeSession property under the given key. unlock adds one, lock
 * subtracts one but not below zero, and isLocked holds at zero. For example, unlock, unlock, lock
 * leaves 1, which is unlocked.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.core.JapeSession;

public class UnlockStack {

	private String unlocKey;
	
	public UnlockStack(String unlockKey) {
		unlocKey = unlockKey;
	}
	
	public boolean isLocked() {
		return (Integer) JapeSession.getProperty(unlocKey, 0) == 0;
	}

	public void unlock() {
		int stack = (Integer) JapeSession.getProperty(unlocKey, 0);
		stack++;
		JapeSession.putProperty(unlocKey, stack);
	}

	public void lock() {
		int stack = (Integer) JapeSession.getProperty(unlocKey, 0);
		if (stack > 0)
			stack--;
		JapeSession.putProperty(unlocKey, stack);
	}
	
}
