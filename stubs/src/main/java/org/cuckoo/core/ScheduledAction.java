// Stand-in for the scheduler's action interface (not the real product): what the host's scheduler runs on time.
package org.cuckoo.core;

public interface ScheduledAction {
	void onTime(ScheduledActionContext ctx);
}
