/*
 * Runs a named thread and tracks its status, with a per-thread ThreadLocal slot for the current
 * Task.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

public class Task {

	private static ThreadLocal<Task> currentTask = new ThreadLocal<Task>();
	private Thread thread;
	private String name;
	private TaskStatus status;
	
	public static Task getCurrent() {
		return currentTask.get(); 
	}

	public Task(String name) {
		this.name = name;
		status = TaskStatus.PARADA;
	}
	
	public void makeCurrent() {
		currentTask.set(this);
	}

	/**
	 * Must be called before start, which starts the thread built here.
	 */
	public void setRun(Runnable run) {
		thread = new Thread(run, name);
	}

	public TaskStatus getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public void start() {
		status = TaskStatus.EXECUTANDO;
		thread.start();
	}
	
	/**
	 * Only changes the status and does not touch the thread.
	 */
	public void stop() {
		status = TaskStatus.CANCELADA;
	}

}
