/*
 * Defers runnables until the state machine reaches the protocol state each one is tagged with,
 * then hands them to the state machine's background thread. executeEvent runs a task at once if
 * the current state matches. Otherwise it re-checks under the write lock and parks the task in a
 * per-state list, which stateChanged drains after a transition. An optional timer task removes a
 * still-pending task after a timeout and reports an EventTimeoutException to the callback. Timeout
 * and execution race on one AtomicBoolean per task, so only the side that flips it first acts.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPProtocolState.State;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple class that sits between normal execution and the state machine's background thread.
 *
 * It keeps a lock on all outstanding tasks that still have to be executed. If the state machine
 * changes to the tasks' state, they are put onto the state machine's background thread.
 */
public class XMPPEventQueue {

	static final Logger LOG = Logger.getLogger("XMPPEventQueue");

	private final XMPPStateMachine stateMachine;

	/**
	 * When true, scheduling, task start, task duration and timeouts are logged at INFO.
	 */
	private final boolean debug;

	private final ReadWriteLock readWriteLock;

	/**
	 * One Timer thread serves all timeouts of this queue. After shutdown cancels it,
	 * Timer.schedule throws IllegalStateException, so the timeout overload of executeEvent can no
	 * longer be used.
	 */
	private final Timer timer;

	/**
	 * Holds one list per State, all created in the constructor, so events.get never returns null
	 * for a State value.
	 */
	private final EnumMap<State, List<EventRunnable>> events;

	public XMPPEventQueue(XMPPStateMachine stateMachine, boolean debug) {
		this.stateMachine = stateMachine;
		this.debug = debug;
		this.readWriteLock = new ReentrantReadWriteLock();
		this.timer = new Timer("XMPP event task queue");
		this.events = new EnumMap<State, List<EventRunnable>>(State.class);

		for (State state : State.values()) {
			events.put(state, new ArrayList<EventRunnable>());
		}
	}

	public void executeEvent(State state, Runnable event) {
		executeEvent(new EventRunnable(state, event));
	}

	/**
	 * The timer starts before the task is queued or run, so a very short timeout can fire before
	 * execution. A negative timeoutMillis makes Timer.schedule throw IllegalArgumentException
	 * before anything is queued.
	 */
	public void executeEvent(State state, Runnable event, int timeoutMillis, Callback<?, Throwable> callback) {
		EventRunnable eventRunnable = new EventRunnable(state, event);
		TimerTask timeoutTask = new TimeoutTask(state, eventRunnable, callback);
		// Stored so the task can cancel its own timeout once it runs in the right state.
		eventRunnable.timeoutTask = timeoutTask;
		timer.schedule(timeoutTask, timeoutMillis);
		executeEvent(eventRunnable);
	}

	private void executeEvent(EventRunnable eventRunnable) {
		// Fast path without locking. The check is repeated under the write lock because the state
		// may change between the two reads, and a task added after stateChanged has drained its
		// list would otherwise wait for the next transition to that state.
		if (stateMachine.getState().getState() == eventRunnable.getState()) {
			logStartTask(eventRunnable);
			stateMachine.executeOnBackgroundThread(eventRunnable);
		} else {
			if (debug) {
        		LOG.info("Enqueuing task for state " + eventRunnable.getState() + " (current state: " + stateMachine.getState().getState() + ")");
        	}
			readWriteLock.writeLock().lock();
			try {
				if (stateMachine.getState().getState() == eventRunnable.getState()) {
					logStartTask(eventRunnable);
					stateMachine.executeOnBackgroundThread(eventRunnable);
				} else {
					// Parked until stateChanged runs while the machine is in this task's state.
					events.get(eventRunnable.getState()).add(eventRunnable);
				}
			} finally {
				readWriteLock.writeLock().unlock();
			}
		}
	}

	private void logStartTask(EventRunnable eventRunnable) {
		if (debug) {
			LOG.info("Starting task in state " + eventRunnable.getState());
		}
	}

	/**
	 * Submits every task parked for the current state, in insertion order, and removes it from the
	 * list. Tasks for other states stay queued.
	 */
	public void stateChanged() {
		readWriteLock.readLock().lock();
		try {
			Iterator<EventRunnable> tasksIterator = events.get(stateMachine.getState().getState()).iterator();
			while (tasksIterator.hasNext()) {
				EventRunnable eventRunnable = tasksIterator.next();
				logStartTask(eventRunnable);
				stateMachine.executeOnBackgroundThread(eventRunnable);
				tasksIterator.remove();
			}
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	/**
	 * Counts only tasks still waiting; tasks that were dispatched or timed out are no longer in
	 * the list.
	 */
	public int getEventCount(State state) {
		return events.get(state).size();
	}

	/**
	 * Only the timer is stopped: queued tasks stay in their lists, and pending timeouts no longer
	 * fire.
	 */
	public void shutdown() {
		timer.cancel();
	}

	public static class EventTimeoutException extends Exception {

	}

	private class TimeoutTask extends TimerTask {

		private final State state;
		private final EventRunnable eventTask;
		private final Callback<?, Throwable> callback;

		public TimeoutTask(State state, EventRunnable eventTask, Callback<?, Throwable> callback) {
			this.state = state;
			this.eventTask = eventTask;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Claims the task. If EventRunnable.run already set processed, the timeout does
			// nothing.
			if (eventTask.processed.compareAndSet(false, true)) {
				if (XMPPEventQueue.this.debug) {
					LOG.info("Task timed out, did not reach state " + eventTask.getState() + " (current state: " + XMPPEventQueue.this.stateMachine.getState() + ")");
				}
				readWriteLock.writeLock().lock();
				try {
					// Takes the task out of its state's list so a later stateChanged cannot start
					// it after the caller was told it timed out.
					if (!events.get(state).remove(eventTask)) {
						LOG.severe("Internal error: could not remove task from queue on timeout");
					}
				} finally {
					readWriteLock.writeLock().unlock();
				}
				// The callback hears of the timeout on the timer thread, after the lock is
				// released.
				callback.onError(new EventTimeoutException());
			} else {
				LOG.info("Task was already processed; skipping time out");
			}
		}
	}

	/**
	 * Pairs a task with the state it needs. run re-checks the state because a transition can
	 * happen between dispatch and execution; in that case the task goes back through executeEvent.
	 */
	class EventRunnable implements Runnable {

		final XMPPProtocolState.State state;
		final Runnable runnable;
		final AtomicBoolean processed = new AtomicBoolean();

		/**
		 * Stays null for tasks queued without a timeout.
		 */
		TimerTask timeoutTask;

		public EventRunnable(State state, Runnable runnable) {
			this.runnable = runnable;
			this.state = state;
		}

		public State getState() {
			return state;
		}

		@Override
		public void run() {
			if (stateMachine.getState().getState() != state) {
				// Got executed in a different state than the one expected -- this could happen when
				// the state was switched on another thread -> restart
				executeEvent(this);
			} else {
				// Cancelled before processed is claimed. If the timer is already running the
				// timeout, the compareAndSet below decides which side proceeds.
				if (timeoutTask != null) {
					timeoutTask.cancel();
				}
				if (processed.compareAndSet(false, true)) {
					try {
						long start = System.currentTimeMillis();
						runnable.run();
						if (debug) {
							LOG.info("Task finished after " + (System.currentTimeMillis() - start) + "ms");
						}
					} catch (IllegalStateException e) {
						// This could happen when the state was switched on another thread
						if (stateMachine.getState().getState() != state) {
							// Resets processed so the re-queued task can pass the claim again once
							// it runs in its state.
							boolean unset = processed.compareAndSet(true, false);
							if (!unset) {
								LOG.log(Level.SEVERE, "Illegal processed state");
							}
							executeEvent(this);
							// We're not marking this as processed yet
						} else {
							LOG.log(Level.SEVERE, "Error executing runnable. State was correct. ", e);
							// The timeout is already cancelled, so the callback hears of the failure here.
							if (timeoutTask != null) {
								((TimeoutTask) timeoutTask).callback.onError(e);
							}
						}
					} catch (RuntimeException | Error e) {
						// Other failures are logged, reported to analytics and rethrown on the
						// background thread. processed stays true, so the task is not retried.
						LOG.log(Level.SEVERE, "Error executing runnable", e);
						AnalyticsTrackerInstance.trackException(e);
						throw e;
					}
				} else {
					LOG.info("Task was already processed; skipping execution");
				}
			}
		}
	}

}
