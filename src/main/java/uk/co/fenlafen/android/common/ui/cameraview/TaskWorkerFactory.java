package uk.co.fenlafen.android.common.ui.cameraview;

/**
 * Makes the workers for the DecodeManager's tasks, one per new task.
 */
public interface TaskWorkerFactory<T extends TaskWorker> {
	/** @return a new worker */
	public T newWorker();
}
