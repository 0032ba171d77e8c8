package jukebox;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the main canvas and its loop, and starts it again after a link restart.
 */
public final class cMIDlet extends MIDlet
{
	public static cMIDlet midlet;

	private static boolean restartRequested;
	private static boolean restarted;

	public cMIDlet ()
	{
		midlet = this;
	}

	protected void startApp ()
	{
		// Resuming after pauseApp finds the loop still running.
		if (Flags.thread == null || !Flags.thread.isAlive())
			new Flags().start();
	}

	protected void pauseApp ()
	{
	}

	protected void destroyApp (boolean unconditional)
	{
		// The loop calls this once it has ended; a requested restart starts a new canvas instead.
		if (restartRequested && !Flags.running)
		{
			restartRequested = false;
			// restarted stays true from here on, so isRestarted is true for every later start.
			restarted = true;
			new Flags().start();
			return;
		}

		// Clearing running before notifyDestroyed lets the loop end.
		Flags.running = false;
		notifyDestroyed();
	}

	/**
	 * Asks for a restart once the loop ends.
	 */
	public static void restart ()
	{
		restartRequested = true;
	}

	/**
	 * Withdraws a requested restart, so the app exits when the loop ends.
	 */
	public static void cancelRestart ()
	{
		restartRequested = false;
	}

	/**
	 * True once the app has been restarted.
	 */
	public static boolean isRestarted ()
	{
		return restarted;
	}
}
