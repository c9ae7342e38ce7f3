package unnamed;

import android.content.ContentValues;
import android.location.Location;

import com.norbetix.idid.Plot;
import com.norbetix.idid.iDidService;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Manages idid task threads.
 */
public class TaskManager {
    
	private static TaskManager instance = null;
	
	private iDidService service = null;

	private List<PlotTask> threads = null;
	
	private List<PlotTask> retries = null;
	
	/**
	 * Creates a new instance of a task manager.
	 * 
	 * @param service The running service performing the tasks.
	 */
	public TaskManager(iDidService service) {
		this.threads = new ArrayList<PlotTask>();
		this.retries = new ArrayList<PlotTask>();
		this.service = service;
		instance = this;
	}
	
	/**
	 * Retrieves a singleton instance of the one task manager.
	 * 
	 * @return A singleton instance of the one task manager currently running.
	 */
	public static TaskManager getInstance() {
		return instance;
	}
	
	/**
	 * Submits and starts a new task for the given plots.
	 * 
	 * @param plots A list of associated plots to be called.
	 * @param location The location to include with the request.
	 * @param parameters A collection of values to be included in the request.
	 */
	public void submit(List<Plot> plots, Location location, ContentValues parameters) {
		PlotTask task = new PlotTask(service, plots, location, parameters);
		// The threads list's monitor guards both lists; onTaskFinished and onTaskUpdated lock the
		// same object.
		synchronized (threads) {
			threads.add(task);
		}
		// The task is listed before it starts, so the list already holds it even if it finishes at
		// once.
		task.start();
	}
	
	/**
	 * Handles the event when a task completes.
	 * 
	 * @param task The thread which finished.
	 */
	protected void onTaskFinished(PlotTask task) {
		synchronized (threads) {
			threads.remove(task);
			retries.remove(task);
			// Every completion restarts all queued retries at once, each as a new PlotTask built
			// from the queued one.
			restartRetries();
		}
	}
	
	/**
	 * Handles the event when a task updates its status.
	 * 
	 * @param task The thread which updated.
	 */
	protected void onTaskUpdated(PlotTask task) {
		synchronized (threads) {
			// A task past its retry limit leaves both lists for good; otherwise it is queued once,
			// duplicates ignored, until some task finishes.
			if (task.hasExceededRetries()) {
				retries.remove(task);
				threads.remove(task);
			} else {
				if (!retries.contains(task)) {
					retries.add(task);
				}
			}
		}
	}
	
	/**
	 * Stops the manager and joins all of its currently running threads.
	 */
	public void shutdown() {
		// Repeat until no task, including one restarted meanwhile, remains.
		boolean remaining;
		do {
			joinAll(threads);
			joinAll(retries);
			synchronized (threads) {
				remaining = !threads.isEmpty() || !retries.isEmpty();
			}
		} while (remaining);
		// From here getInstance returns null until a new manager is constructed.
		instance = null;
	}
	
	/**
	 * Joins each task of the given list, removing it under the lock that guards both lists. The
	 * list is copied under that lock, since each task is removed from it as it is joined.
	 */
	private void joinAll(List<PlotTask> list) {
		List<PlotTask> copy;
		synchronized (threads) {
			copy = new ArrayList<PlotTask>(list);
		}
		for (PlotTask t: copy) {
			try {
				t.join();
			} catch (InterruptedException e) {
			} catch (ConcurrentModificationException e) {
			} finally {
				synchronized (threads) {
					list.remove(t);
				}
			}
		}
	}
	
	/**
	 * Processes the re-creation of failed-but-can-succeed threads.
	 */
	private void restartRetries() {
		// Runs under the threads lock; each queued task is swapped in threads for its restart,
		// then the queue is emptied.
		for (PlotTask t: retries) {
			PlotTask restart = new PlotTask(t);
			restart.start();
			threads.remove(t);
			threads.add(restart);
		}
		retries.clear();
	}
	
}
