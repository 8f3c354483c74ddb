package com.calvitix.networkclient.external.thread;

/**
 * A named queue for Dispatch: index is the next ticket to hand out, currentExecuteIndex the ticket
 * whose turn it is, and running tells whether a job of this queue is executing. Dispatch also uses
 * the queue itself as the lock it waits on.
 */
public class DispatchQueue {
	private String name;
	/**
	 * Both counters start at 0, so the first ticket handed out is the one whose turn it is.
	 */
	private int index = 0;
	private int currentExecuteIndex = 0;
	/**
	 * These fields are plain, with no locking of their own.
	 */
	private boolean running;

	public DispatchQueue(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getCurrentExecuteIndex() {
		return currentExecuteIndex;
	}

	public void setCurrentExecuteIndex(int currentExecuteIndex) {
		this.currentExecuteIndex = currentExecuteIndex;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
