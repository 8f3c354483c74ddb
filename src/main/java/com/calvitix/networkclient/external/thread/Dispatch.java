/*
 * Runs callbacks in three ways: in ticket order on a DispatchQueue, after a delay through a fresh
 * Handler, or through one shared Handler. dispatchAsync and dispatchSync each take a ticket from
 * the queue's index and start a new thread. That thread waits on the queue's monitor until nothing
 * is running and the queue's current-execute index equals its ticket, then runs the callback and
 * advances the index. dispatchSync also blocks its caller until that job ends.
 */
package com.calvitix.networkclient.external.thread;

import java.util.concurrent.CountDownLatch;

public class Dispatch {

	public interface Executor {
		public void execute();
	}

	/**
	 * Built with the no-argument Handler constructor when the class loads, so it posts to the
	 * Looper of the thread that first touches Dispatch.
	 */
	private static GDHandler mainHandler = new GDHandler();
	
	public static void dispatchAsync(final DispatchQueue queue, final Dispatch.Executor executor) {
		// The ticket is read and bumped under the queue's lock, so each job draws its own.
		final int currentIndex;
		synchronized (queue) {
			currentIndex = queue.getIndex();
			queue.setIndex(queue.getIndex() + 1);
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (queue) {
					// notifyAll wakes every waiter, but only the thread whose ticket equals the
					// current index may go on, so each thread re-checks after waking. Interrupts
					// are swallowed, so the thread keeps waiting.
					while(queue.isRunning() || queue.getCurrentExecuteIndex() != currentIndex) {
						try {
							queue.wait();
						} catch (InterruptedException e) { }
					}
					queue.setRunning(true);
				}
				// Runs outside the lock so other threads can queue meanwhile; the index advances
				// even if it throws.
				try {
					executor.execute();
				} finally {
					synchronized (queue) {
						queue.setRunning(false);
						queue.setCurrentExecuteIndex(queue.getCurrentExecuteIndex() + 1);
						queue.notifyAll();
					}
				}
			}
		});
		
		thread.start();
	}
	
	public static void dispatchSync(final DispatchQueue queue, final Dispatch.Executor executor) {
		final CountDownLatch latch = new CountDownLatch(1);
		final int currentIndex;
		synchronized (queue) {
			currentIndex = queue.getIndex();
			queue.setIndex(queue.getIndex() + 1);
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (queue) {
					while(queue.isRunning() || queue.getCurrentExecuteIndex() != currentIndex) {
						try {
							queue.wait();
						} catch (InterruptedException e) { }
					}
					queue.setRunning(true);
				}
				try {
					executor.execute();
				} finally {
					synchronized (queue) {
						queue.setRunning(false);
						queue.setCurrentExecuteIndex(queue.getCurrentExecuteIndex() + 1);
						queue.notifyAll();
					}
					// Counted down only after the index has advanced, so the next queued job may
					// already be starting when dispatchSync returns.
					latch.countDown();
				}
			}
		});
		thread.start();
		try {
			// If the caller is interrupted here, the trace is printed and the method returns while
			// the job may still be running.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void dispatchDelay(int seconds, final Dispatch.Executor executor) {
		// The delay is in milliseconds, so 3 seconds becomes 3000.
		GDHandler handler = new GDHandler();
		
		handler.postDelayed( new Runnable() {

			@Override
			public void run() {
				executor.execute();
			}
		}, seconds * 1000);
	}
	
	public static void dispatchMainQueue(final Dispatch.Executor executor) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				executor.execute();
			}
		});
	}
}
