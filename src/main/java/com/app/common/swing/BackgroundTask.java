package com.app.common.swing;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask
{
	private Object result;

	private ThreadHolder holder;

	/*
	 * Inner type holding a reference to the worker thread. The reference is
	 * cleared once the thread has finished or the task has been cancelled.
	 */
	private static class ThreadHolder
	{
		private Thread thread;

		ThreadHolder(Thread thread)
		{
			this.thread = thread;
		}

		synchronized Thread getThread()
		{
			return this.thread;
		}

		synchronized void clearThread()
		{
			this.thread = null;
		}
	}

	protected synchronized Object getResult()
	{
		return result;
	}

	private synchronized void setResult(Object result)
	{
		this.result = result;
	}

	/**
	 * Implements asynchronous operation, returns the result of the probably
	 * time-consuming operation
	 * 
	 * @return the result of the operation, available afterwards through
	 *         getResult()
	 */
	public abstract Object compute();

	/**
	 * Called on the EDT after the operation thread has returned successfully.
	 */
	public void onComplete()
	{
		// default implementation is no-op
	};

	/**
	 * Stops any ongoing operation.
	 */
	public void cancel()
	{
		Thread currentThread = holder.getThread();
		if (currentThread != null)
		{
			currentThread.interrupt();
		}
		holder.clearThread();
	}

	/**
	 * Wait for thread completion, returns value returned by compute(). Returns
	 * null if interrupted abnormally.
	 */
	public Object waitForResult()
	{
		while (true)
		{
			Thread currentThread = holder.getThread();
			if (currentThread == null)
			{
				return getResult();
			}
			try
			{
				currentThread.join();
			}
			catch (InterruptedException ex)
			{
				// the current thread must be interrupted, not the background
				// thread!
				// reset interrupted state in current thread, return null
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public BackgroundTask()
	{
		final Runnable completion = new Runnable()
		{
			public void run()
			{
				onComplete();
			}
		};

		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					setResult(BackgroundTask.this.compute());
				}
				finally
				{
					holder.clearThread(); // thread has finished executing
				}
				SwingUtilities.invokeLater(completion);
			}
		};
		Thread thread = new Thread(runnable);
		holder = new ThreadHolder(thread);
	}

	public Thread getThread()
	{
		return holder.getThread();
	}

	public void start()
	{
		Thread currentThread = holder.getThread();
		if (currentThread != null)
		{
			currentThread.start();
		}
	}

}
