// Stand-in for the scheduler's action context (not the real product): where a scheduled action reports.
package org.cuckoo.core;

import java.io.PrintStream;

public class ScheduledActionContext {
	private final PrintStream out;

	public ScheduledActionContext(PrintStream out) {
		this.out = out;
	}

	public void info(String message) {
		out.println("[info] " + message);
	}

	public void log(String message) {
		out.println("[log] " + message);
	}
}
