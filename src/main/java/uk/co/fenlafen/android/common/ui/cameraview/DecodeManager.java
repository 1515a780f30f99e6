package uk.co.fenlafen.android.common.ui.cameraview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A generic message queue to handle the decoding.
 * 
 * <p>
 * The mDecodeTaskWorkQueue holds tasks that are available for reuse.
 * <p>
 * The mDecodeThreadPool is the thread pool on which the tasks are run.
 * <p>
 * The class also handles the message-passing when a a task completes.
 */
public class DecodeManager<T extends TaskWorker> {
	/**
	 * The number of available cores, used to set the size of the thread pool
	 */
	static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

	/**
	 * Interface to inform when a task completes some stage. This can be used to
	 * provide intermediate results before the task workers complete.
	 */
	public interface TaskProgressListener {
		/** Callback to signal a event has occurred. */
		public void decodeStateChange(DecodeTask task, DecodeState state);
	}

	/** Interface to inform when a task completes. */
	public interface CompletedDecodeTaskListener<T extends TaskWorker> {
		/** Callback for when a decode task completes. */
		public void decodeTaskCompleted(DecodeTask<T> task);
	}

	/**
	 * A queue of recycled tasks. Tasks are taken from this queue and handed to
	 * the mDecodeThreadPool ThreadPoolExecutor
	 */
	private final Queue<DecodeTask<T>> mDecodeTaskWorkQueue;

	/**
	 * Every task made and still referenced, running or recycled, so cancelAll() reaches the
	 * running ones. Weak, so a task the pool discarded isn't kept.
	 */
	private final Set<DecodeTask<T>> mDecodeTasks = Collections.synchronizedSet(Collections
			.newSetFromMap(new WeakHashMap<DecodeTask<T>, Boolean>()));

	/**
	 * Both pool sizes are NUMBER_OF_CORES and the hand-off queue holds nothing. When every thread
	 * is busy, execute() discards the new task without an error. That task is never recycled, and
	 * startDecode still returns its worker.
	 */
	private final ThreadPoolExecutor mDecodeThreadPool;
	private CompletedDecodeTaskListener<T> mCompletedTaskListener;
	private Handler mHandler;

	private final TaskWorkerFactory<T> mTaskWorkerFactory;

	/**
	 * These values travel as Message.what. fromInt returns null for an unknown code. Values must
	 * stay unique, or the map keeps only the last state with a given value.
	 */
	enum DecodeState {
		STARTED(1), COMPLETE(2);

		private final int value;

		private static final Map<Integer, DecodeState> intToStateMap = new HashMap<Integer, DecodeState>();

		static {
			for (DecodeState type : DecodeState.values()) {
				intToStateMap.put(type.value, type);
			}
		}

		private DecodeState(int i) {
			value = i;
		}

		public int getValue() {
			return value;
		}

		public static DecodeState fromInt(int i) {
			return intToStateMap.get(i);
		}
	}

	/**
	 * 
	 * This value is true once you have a single completed successful decode.
	 * This means that all your other completed decodes should be ignored. We
	 * set this on the UI thread, in the handler so it doesn't need to be
	 * volatile since all these decodes run in the same thread in the handler.
	 */
	private boolean mIgnoreCompleted = false;
	
	/**
	 * This is true when the user's CompletedDecodeTaskListener wishes the decode manager
	 * to ignore any completed task except the first successful one.
	 */
	boolean mStopOnSuccess = false;

	/**
	 * You have to provide your own TaskWorkerFactory for the decoder to work
	 * with
	 * @param taskWorkerFactory
	 */
	public DecodeManager(TaskWorkerFactory<T> taskWorkerFactory) {
		mTaskWorkerFactory = taskWorkerFactory;
		
		// Instantiates the queue of Runnables as a SynchronousQueue
		BlockingQueue<Runnable> decodeWorkQueue = new SynchronousQueue<Runnable>();

		mDecodeTaskWorkQueue = new LinkedBlockingQueue<DecodeTask<T>>();

		RejectedExecutionHandler policy = new ThreadPoolExecutor.DiscardPolicy();

		// Instantiates the ThreadPoolExecutor that starts and controls
		// multiple thread executions.
		mDecodeThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES,
				NUMBER_OF_CORES, 1000, TimeUnit.MILLISECONDS,
				decodeWorkQueue,
				policy);
		
		// Bound to the main looper, so both listeners are called on the UI thread.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				// Gets the task and the decoding state that was passed to
				// handleState().
				DecodeTask<T> decodeTask = (DecodeTask<T>) inputMessage.obj;

				// If there isn't a state to report back about the task
				// then pass on to the superclass, otherwise handle the state
				// change
				DecodeState decodeState = DecodeState.fromInt(inputMessage.what);

				// A message whose what isn't a DecodeState value goes to the default Handler
				// handling.
				if (decodeState == null) {
					super.handleMessage(inputMessage);
				} else if (decodeTask != null) {

					TaskProgressListener listener = decodeTask
							.getTaskProgressListener();

					// Read before the progress listener runs, so a cancelAll() or startDecode()
					// made inside that listener can't change whether this completion is delivered.
					boolean ignoreThisCompleted = mIgnoreCompleted;
					
					if (listener != null) {
						listener.decodeStateChange(decodeTask, decodeState);
					}

					if (decodeState.equals(DecodeState.COMPLETE)) {
						if (mCompletedTaskListener != null) {
							if (!ignoreThisCompleted) {
								// Set before the callback, so a startDecode() called from inside
								// decodeTaskCompleted clears it again. With mStopOnSuccess, the
								// first successful completion blocks all later ones until the next
								// startDecode().
								mIgnoreCompleted = mStopOnSuccess && decodeTask.wasSuccessful();
								mCompletedTaskListener.decodeTaskCompleted(decodeTask);
							}
						}
						// Recycled even when the completion is ignored or there is no listener, so
						// every COMPLETE returns its task to the pool.
						recycleTask(decodeTask);
					}
				}
			}
		};
	}

	/**
	 * Use this to set a listener that will be informed whenever a task
	 * completes, if it wasn't cancelled in the meantime.
	 * @param completedTaskListener
	 */
	public void setCompletedTaskListener(
			CompletedDecodeTaskListener<T> completedTaskListener) {
		mCompletedTaskListener = completedTaskListener;
	}

	/**
	 * Handles a decode task's progress and completion
	 * 
	 * @param decodeTask
	 *            The decode task whose state changes are being reported
	 * @param state
	 *            The current state for the task
	 */
	void handleState(DecodeTask<T> decodeTask, DecodeState state) {

		/*
		 * Creates a message for the Handler with the state and the task object
		 * and sends it to the Handler.
		 */
		mHandler.obtainMessage(state.getValue(), decodeTask).sendToTarget();
	}

	public T startDecode(byte[] frameBuffer, int previewWidth,
			int previewHeight, TaskProgressListener resultListener) {

		// Re-enables delivery of completions after cancelAll() or a success with mStopOnSuccess.
		// This includes tasks started earlier that are still running.
		mIgnoreCompleted = false;
		/*
		 * Gets a task from the pool of tasks, returning null if the pool is
		 * empty
		 */
		DecodeTask<T> decodeTask = mDecodeTaskWorkQueue.poll();

		// If the queue was empty, create a new task instead.
		if (null == decodeTask) {
			decodeTask = new DecodeTask<T>(this, mTaskWorkerFactory.newWorker());
			mDecodeTasks.add(decodeTask);
		}

		// Initializes the task
		decodeTask.initializeDecodeTask(resultListener, frameBuffer,
				previewWidth, previewHeight);

		// Runs the task

		mDecodeThreadPool.execute(decodeTask);
		
		// Recycled tasks keep their worker, so a later startDecode() can return this same worker
		// object again.
		return decodeTask.getTaskWorker();
	}

	/**
	 * Cancels running decoding task(s) and ignores all completed calls from now
	 * on
	 */
	public void cancelAll() {
		/*
		 * Iterates over all the tasks, attempting to interrupt each running one.
		 */
		mIgnoreCompleted = true; // avoid any spurious messages as the thread
									// exits

		/*
		 * Creates an array holding the contents of the mDecodeTasks set
		 */
		DecodeTask<T>[] taskArray = mDecodeTasks.toArray(new DecodeTask[0]);

		// Stores the array length in order to iterate over the array
		int taskArraylen = taskArray.length;

		/*
		 * Locks on this manager to ensure that other processes aren't
		 * mutating Runnables, while iterating over the array of Runnables
		 */
		synchronized (this) {

			// Iterates over the array of tasks
			for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {

				// Gets the task's current thread
				Thread thread = taskArray[taskArrayIndex].mCurrentThread;

				// and then interrupts if it isn't null (ie, it was really
				// still for processing)
				if (null != thread) {
					thread.interrupt();
				}
			}
		}
	}

	/**
	 * Recycles tasks by calling their internal recycle() method and then
	 * putting them back into the task queue.
	 * 
	 * @param decodeTask
	 *            The task to be recycled it can be reused
	 */
	void recycleTask(DecodeTask<T> decodeTask) {
		decodeTask.recycle();
		// The queue is unbounded, so offer always succeeds. The pool grows to the largest number
		// of tasks that were out at once.
		mDecodeTaskWorkQueue.offer(decodeTask);
	}
}
