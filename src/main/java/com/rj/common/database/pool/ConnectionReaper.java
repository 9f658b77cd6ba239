package com.rj.common.database.pool;

/**

   A thread which calls reapIdle() every interval milliseconds 
*/
class ConnectionReaper extends Thread
	{

	private ConnectionPool2 pool;
	private long interval;
	private boolean stopped;

	public ConnectionReaper(ConnectionPool2 pool, int interval)
		{
		this.pool = pool;
		this.interval = interval;
		stopped = false;

		setName("ConnectionReaper");
		}

	/**
	 * On its own this takes effect only after the current sleep; interrupt() ends the thread at
	 * once.
	 */
	public void shutdown()
		{
		stopped = true;
		}

	@Override
	public void run()
		{
		// Set up a timed loop which calls reapIdle 
		while (!stopped)
			{
			try
				{
				// The first reap runs immediately, before any sleep.
				pool.reapIdle();
				sleep(interval);
				}
			catch (InterruptedException ex)
				{
				// Return if we are interrupted 
				return;
				}
			}
		}
	}
