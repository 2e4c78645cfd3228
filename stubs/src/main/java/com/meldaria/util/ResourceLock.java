// Stand-in for the ERP host's com.meldaria.util.ResourceLock: only the members TimImob calls.
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/** Named locks held inside this JVM: one holder per name at a time. */
public class ResourceLock {

	private static final Map<String, LockHandle> LOCKS = new HashMap<String, LockHandle>();

	public static final class LockHandle {
		private final String name;

		private LockHandle(String name) {
			this.name = name;
		}
	}

	/**
	 * Takes the lock with this name. If another holder has it, waits for it when wait is true,
	 * or returns null at once when wait is false.
	 */
	public static LockHandle getLock(String name, boolean wait) throws InterruptedException {
		synchronized (LOCKS) {
			while (LOCKS.containsKey(name)) {
				if (!wait) {
					return null;
				}
				LOCKS.wait();
			}
			LockHandle handle = new LockHandle(name);
			LOCKS.put(name, handle);
			return handle;
		}
	}

	/** Gives the lock back; a null handle (lock not taken) is ignored. */
	public static void release(LockHandle handle) {
		if (handle == null) {
			return;
		}
		synchronized (LOCKS) {
			if (LOCKS.get(handle.name) == handle) {
				LOCKS.remove(handle.name);
				LOCKS.notifyAll();
			}
		}
	}
}
