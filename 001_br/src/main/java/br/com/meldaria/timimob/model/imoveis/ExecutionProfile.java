/*
 * When enabled, prints the milliseconds elapsed since construction or since the previous trace,
 * tagged with the profile name and a point label, then restarts the clock.
 */
package br.com.meldaria.timimob.model.imoveis;

public class ExecutionProfile {

	private long lastTime;
	private boolean enabled;
	private String name;

	public ExecutionProfile(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
		this.lastTime = System.currentTimeMillis();
	}

	public void trace(String point) {
		if (enabled) {
			String trace = String.format("name: %s time: %s point: %s", name,
					(System.currentTimeMillis() - lastTime), point);

			lastTime = System.currentTimeMillis();

			System.out.println(trace);
		}
	}

}
