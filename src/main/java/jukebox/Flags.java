package jukebox;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and loop thread. controlOrder is a stack of control ids: the top control is drawn
 * straight to the screen every frame, and the lower ones go into an offscreen buffer only when a
 * redraw is requested or the canvas was just shown.
 */
public final class Flags extends Canvas implements Runnable
{
	// input state
	public static long heldKeys = 0;
	/**
	 * Key state is a bit set. keyToMask maps each key code to one mask, so several keys can be
	 * held at once.
	 */
	public static long repeatKeys = 0;
	/**
	 * Pointer state is 0 for none, 1 pressed, 2 dragged and 3 released. The last event's value
	 * stays until clearPointer.
	 */
	public static long pointerState = 0;
	public static int pointerX = 0;
	public static int pointerY = 0;

	// control stack
	public static Keys[] controls = null;
	public static int[] controlOrder = null;
	public static int stackDepth = 0;

	public static Keys[] drawList = null;
	public static int drawCount = 0;

	public static Keys currentControl = null;

	public static Image buffer = null;
	public static Graphics bufferGraphics = null;
	public static boolean needsRedraw;
	protected int bufferWidth;
	protected int bufferHeight;

	// transitions
	public static Keys[] transitionTargets;
	public static int[][] transitionState;
	public static int[] transitionData;
	public static int transitionType;

	// state
	public static Flags instance;
	public static boolean paused;
	public static boolean shown;
	public static boolean running;
	public static boolean ready;
	public static boolean active;

	// sound
	public static boolean soundEnabled = false;
	protected static Player[] players;
	protected static int playerCount;
	protected static int maxPlayers;
	public static int pendingLink = -1;
	public static short pendingAction = -1;

	public static boolean transitioning;
	public static Thread thread = null; // main thread
	public static boolean launching = false;

	// persistent storage
	public static byte[] recordData;
	public static byte setting;
	public static int[] commandData;

	// frame timing
	public static long frameStart;
	public static long frameDelay;

	/**
	 * Constructs main canvas.
	 */
	public Flags ()
	{
		instance = this;
		ready = false;
		// The offscreen buffer starts at 128 by 160; DisplayHelper makes it follow the canvas size.
		bufferWidth = 128;
		bufferHeight = 160;
	}

	/**
	 * Key Pressed Event.
	 */
	public final void keyPressed (int k)
	{
		// Presses are dropped while a transition runs, but releases are not, so a key held across
		// a transition still gets cleared.
		if (transitioning)
			return;

		heldKeys |= keyToMask(k);
	}

	/**
	 * Key Repeated Event.
	 */
	public final void keyRepeated (int k)
	{
		if (transitioning)
			return;

		repeatKeys |= keyToMask(k);
	}

	/**
	 * Key Released Event.
	 */
	public final void keyReleased (int k)
	{
		long mask = ~keyToMask(k);
		heldKeys &= mask;
		repeatKeys &= mask;
	}

	/**
	 * Releases Keys.
	 */
	public static void releaseKeys (long flags)
	{
		long mask = ~flags;
		heldKeys &= mask;
		repeatKeys &= mask;
	}

	/**
	 * Converts Given Key Code To Mask.
	 */
	private static long keyToMask (int k)
	{
		for (int i = 0; i < Bits.keyCodes.length; i++)
			if (k == Bits.keyCodes[i])
				return Bits.bitMasks[i];
		// Unknown key codes map to 0 and change no bit.
		return 0;
	}

	/**
	 * Pointer Pressed Event.
	 */
	public final void pointerPressed (int x, int y)
	{
		pointerState = 1;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Pointer Released Event.
	 */
	public final void pointerReleased (int x, int y)
	{
		pointerState = 3;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Pointer Dragged Event.
	 */
	public final void pointerDragged (int x, int y)
	{
		pointerState = 2;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Returns Whether State Matches Pointer State.
	 */
	public static boolean hasPointerState (int state)
	{
		return state == pointerState;
	}

	/**
	 * Clears Pointer State.
	 */
	public static void clearPointer ()
	{
		pointerState = 0;
	}

	/**
	 * Clears All Input State.
	 */
	private static void clearAllKeys ()
	{
		Flags.heldKeys = 0;
		Flags.repeatKeys = 0;
		clearPointer();
	}

	/**
	 * Size Changed Event.
	 */
	public final void sizeChanged (int w, int h)
	{
		DisplayHelper.onResize(w, h);
	}

	/**
	 * Main Canvas Hidden Event.
	 */
	public final void hideNotify ()
	{
		// After a restart the old canvas may be hidden once its successor is shown; only the
		// current canvas pauses the loop.
		if (this != instance)
			return;

		DisplayHelper.setActive(this, false);
		synchronized (this)
		{
			// Set under the same lock that showNotify and both wait loops use.
			paused = true;
		}
	}

	/**
	 * Main Canvas Shown Event.
	 */
	public final void showNotify ()
	{
		DisplayHelper.setActive(this, true);
		synchronized (this)
		{
			shown = true;
			paused = false;

			try
			{
				// Wakes both waitWhilePaused and the paused branch of run.
				this.notifyAll();
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Loops while paused.
	 */
	public final void waitWhilePaused ()
	{
		synchronized (this)
		{
			// Re-checked after each wake. If wait fails, a short sleep keeps this from spinning.
			while (paused)
			{
				try
				{
					this.wait();
				}
				catch (Throwable e)
				{
					try
					{
						Thread.sleep(5);
					}
					catch (Throwable ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Paints State.
	 */
	public final void paint (Graphics g)
	{
		// Until start-up has finished, or after the loop has stopped, the screen is only cleared
		// to black.
		if (!ready || !running)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}

		if (controls == null || controlOrder == null || controls[controlOrder[stackDepth - 1]] == null)
			return;

		// draw screens
		if (Flags.needsRedraw || shown)
		{
			// shown forces one full redraw of the lower layers after showNotify. run clears it
			// after the first frame.
			Flags.needsRedraw = false;

			try
			{
				// The buffer is needed only once a second layer exists, and it is kept for later
				// frames.
				if (stackDepth > 1 && Flags.buffer == null)
				{
					Flags.buffer = Image.createImage(bufferWidth, bufferHeight);
					Flags.bufferGraphics = Flags.buffer.getGraphics();
				}

				// Every layer except the top renders into the buffer, bottom first, so upper
				// layers cover lower ones.
				for (int k = 0; k < stackDepth - 1; k++)
				{
					controls[controlOrder[k]].runPhase(32, Flags.bufferGraphics);
				}
			}
			catch (Throwable e)
			{
			}
		}

		try
		{
			if (stackDepth > 1 && Flags.buffer != null)
				g.drawImage(Flags.buffer, 0, 0, 0);
		}
		catch (Throwable e)
		{
		}

		// step transition
		if (Flags.transitioning)
			stepTransition();

		// run drawable controls
		try
		{
			// The transition above advances once per painted frame. The drawables that pushControl
			// collected for the top control run next. A failure skips the remaining drawables but
			// not the top layer.
			for (int i = 0; i < Flags.drawCount; i++)
			{
				Flags.currentControl = Flags.drawList[i];
				Flags.currentControl.runPhase(16, null);
			}
		}
		catch (Throwable e)
		{
		}
		Flags.currentControl = null;

		// draw top layer
		try
		{
			// The top layer is drawn straight to the screen on every frame.
			controls[controlOrder[stackDepth - 1]].runPhase(32, g);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Runs main thread.
	 */
	public final void run ()
	{
		try
		{
			// Order matters: the record must be read before loadSetting, Resources must exist
			// before initPlayers sizes its table, and components must be loaded before the first
			// command pushes a control.
			syncRecordStore(false);
			loadSetting();
			Resources.init();
			initPlayers();

			loadComponents();

			// Pushes the start control. A v[2] of 0 first empties the stack, which is still empty
			// here. loadControl replaces the requested id 0 with the start id from the resource.
			handleCommand(1, new int[] { 0, 0, 0, 0 });
			// Reached only if every step above succeeded. Otherwise the loop still runs, but paint
			// keeps showing black.
			ready = true;
		}
		catch (Throwable e)
		{
		}

		frameStart = System.currentTimeMillis();

		while (running)
		{
			if (!paused)
			{
				if (Flags.pendingAction != -1)
				{
					try
					{
						Script.activate(Flags.pendingAction);
					}
					catch (Throwable e)
					{
					}

					Flags.pendingAction = -1;
				}

				// Script gets the milliseconds since the previous frame started.
				Script.advance((int) (System.currentTimeMillis() - frameStart));

				frameStart = System.currentTimeMillis();

				repaint();
				serviceRepaints();

				shown = false;

				Flags.frameDelay = System.currentTimeMillis() - Flags.frameStart;
				// The target frame is 55 ms. For example, 20 ms of work gives a 35 ms sleep, while
				// 50 ms or 60 ms of work both end at the 10 ms floor.
				Flags.frameDelay = 55 - Flags.frameDelay;

				if (Flags.frameDelay < 10 || Flags.frameDelay > 55)
					Flags.frameDelay = 10;

				try
				{
					Thread.sleep(Flags.frameDelay);
				}
				catch (Throwable e)
				{
				}

				// Links are opened here on the loop thread, after the frame. Opening one may stop
				// the loop.
				if (pendingLink != -1)
				{
					openAppLink(pendingLink);
					pendingLink = -1;
				}
			}
			else
			{
				synchronized (this)
				{
					// Checked again under the lock so that a showNotify arriving between the outer
					// check and wait is not missed.
					if (paused)
					{
						try
						{
							wait();
						}
						catch (Exception e)
						{
						}

						// The frame clock restarts so that paused time is not passed to
						// Script.advance.
						frameStart = System.currentTimeMillis();
					}
				}
			}
		}

		// Static state is cleared before the app is destroyed.
		Flags.thread = null;
		Flags.shutdown();
		cMIDlet.midlet.destroyApp(true);
	}

	/**
	 * Starts main thread.
	 */
	public final void start ()
	{
		// Only one loop thread runs at a time.
		if (Flags.thread != null && Flags.thread.isAlive())
			return;

		Flags.paused = false;
		// Must be set before the thread starts, or run exits at once.
		Flags.running = true;
		Flags.thread = new Thread(this);
		Flags.thread.start();
		Display.getDisplay(cMIDlet.midlet).setCurrent(this);

		setFullScreenMode(true);

		DisplayHelper.bind(this);
	}

	/**
	 * Loads components.
	 */
	private static void loadComponents ()
	{
		DataInputStream d = new DataInputStream(Flags.class.getResourceAsStream("/components"));
		Script.load(d);

		try
		{
			d.close();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Loads specified control.
	 * 
	 * <p>Pre-loaded controls need not be re-loaded.  On first
	 * load, the initial control ID is read from the resource.</p>
	 * 
	 * @param id Control ID
	 * @return Loaded control's ID.
	 */
	private static int loadControl (int id)
	{
		// Once controls exist, an out-of-range id comes back unchanged and nothing is loaded.
		if (Flags.controls != null)
			if (id < 0 || id >= Flags.controls.length)
				return id;

		// Resource layout: one count byte, three header bytes, then for each control an int length
		// followed by that many bytes. Every call rereads the resource from the start.
		byte[] header = new byte[3];
		byte count = 0;

		InputStream is = Flags.class.getResourceAsStream("/controls");
		DataInputStream d = new DataInputStream(is);

		try
		{
			count = d.readByte(); // number of controls
		}
		catch (Throwable e)
		{
		}

		if (Flags.controls == null)
		{
			Flags.controls = new Keys[count];
			Flags.controlOrder = new int[count];
			// drawList has a fixed capacity of 1024 entries.
			Flags.drawList = new Keys[1024];

			try
			{
				d.readFully(header);
			}
			catch (Throwable e)
			{
			}

			// On first load the requested id is ignored. The start id comes from one of the first
			// two header bytes.
			if (cMIDlet.isRestarted())
				id = header[0];
			else
				id = header[1];
		}
		else
		{
			try
			{
				d.skip(3);
			}
			catch (Throwable e)
			{
			}
		}

		// Skips the records before the wanted one. For example, id 2 skips two length-prefixed
		// records.
		for (int i = 0; i < id; i++)
		{
			try
			{
				int l = d.readInt();
				d.skip(l);
			}
			catch (Throwable e)
			{
			}
		}

		try
		{
			// The wanted record's own length is read and discarded. read parses from this point.
			d.readInt();
		}
		catch (Throwable e)
		{
		}
		Flags.controls[id] = new Keys(null);
		Flags.controls[id].read(1, d);

		try
		{
			is.close();
		}
		catch (Throwable e)
		{
		}

		return id;
	}

	/**
	 * Pushes Control onto stack.
	 */
	private void pushControl (int id)
	{
		if (Flags.controls == null || Flags.controls[id] == null)
			id = loadControl(id);

		// The id is stored at the current depth before the depth grows, so the new control becomes
		// the top.
		Flags.controlOrder[Flags.stackDepth++] = id;
		Flags.controls[id].runPhase(2, null);

		// The draw list is rebuilt for the new top control only.
		Flags.drawCount = 0;
		Keys ctl = Flags.controls[id];
		// from holds the index of the child just finished, or -1 to descend. Children are visited
		// last to first, and each control is added after all of its children.
		int from = -1;

		// walk the control tree, collecting drawable controls
		while (true)
		{
			if (from == 0 || ctl.children == null)
			{
				if (ctl.isDrawable())
					Flags.drawList[Flags.drawCount++] = ctl;

				Keys p = ctl.parent;

				if (p == null)
					break;

				int index = from;

				for (int k = 0; k < p.children.length; k++)
				{
					if (p.children[k] == ctl)
					{
						index = k;
						break;
					}
				}

				ctl = p;
				from = index;
			}
			else
			{
				if (from < 0)
				{
					ctl = ctl.children[ctl.children.length - 1];
				}
				else
				{
					ctl = ctl.children[--from];
				}

				from = -1;
			}
		}
	}

	/**
	 * Removes Controls From Stack.
	 * 
	 * <p>Stops the main loop when the stack runs empty before count controls are popped.</p>
	 */
	private static void popControls (int count)
	{
		do
		{
			if (count-- <= 0)
				return;

			// Popped controls get phase 64, top first. A count of 0 pops nothing.
			Flags.controls[Flags.controlOrder[--Flags.stackDepth]].runPhase(64, null);
		}
		// A used-up count returns at the next pass; an empty stack with controls left to pop
		// ends the loop.
		while (Flags.stackDepth > 0 || count <= 0);

		running = false;
	}

	/**
	 * Handles Command.
	 */
	public final void handleCommand (int action, int[] v)
	{
		int param = v[1];

		switch (action)
		{
		case 1:
			// Input and Script state are reset before the stack changes.
			clearAllKeys();
			Script.reset();

			switch (v[2])
			{
			case 0:
				popControls(Flags.stackDepth);
				break;
			case 2:
				// Pops param + 1 layers, then re-pushes the lowest one popped, whose id is still
				// in controlOrder. For example, stack A,B,C with param 1 pops C and B, then pushes
				// B again.
				popControls(param + 1);
				param = Flags.controlOrder[Flags.stackDepth];
				break;
			default:
				break;
			}

			pushControl(param);
			needsRedraw = true;
			return;
		case 2:
			requestAppLink(param);
			return;
		case 3:
			Flags.soundEnabled = (param != 0);
			return;
		case 4:
			// The player starts under the same lock as the pause handling.
			synchronized (this)
			{
				startPlayer(param);
			}
			return;
		case 5:
			applySetting(param);
			return;
		case 8:
			running = false;
			return;
		case 0:
			// Keeps the script parameters for getCommandData, then stops the loop.
			commandData = Script.getParams(param);
			cMIDlet.cancelRestart();
			running = false;
			return;
		case 9:
			// Simulates a key press through its mask. The key stays held until it is released.
			Flags.heldKeys |= Bits.bitMasks[param];
			break;
		default:
			break;
		}
	}

	/**
	 * Configures a transition for use but does not activate.
	 * 
	 * @param slot State slot, 0 or 1
	 * @param from From-control
	 * @param to To-control
	 */
	public static void setTransition (int slot, Keys from, Keys to, int duration, int flags)
	{
		if (Flags.transitioning)
			return;

		if (slot < 0 || slot > 1)
			return;

		if (Flags.transitionTargets == null)
			Flags.transitionTargets = new Keys[3];

		Flags.transitionTargets[0] = from;
		Flags.transitionTargets[1] = to;

		if (Flags.transitionState == null)
			Flags.transitionState = new int[3][];

		if (Flags.transitionState[slot] == null)
			Flags.transitionState[slot] = new int[6];

		// Slot layout: from's saved position in 0–1, to's in 2–3, then duration and flags.
		int[] data = Flags.transitionState[slot];
		from.savePosition(data, 0);
		to.savePosition(data, 2);
		data[4] = duration;
		data[5] = flags;
	}

	/**
	 * Starts transition configured using {@link #setTransition()}.
	 * 
	 * @param type Transition type
	 */
	public static boolean startTransition (int type)
	{
		// make sure there is something to do
		if (Flags.transitioning)
			return false;
		if (Flags.transitionTargets == null || Flags.transitionTargets[0] == null || Flags.transitionTargets[1] == null || Flags.transitionTargets[0] == Flags.transitionTargets[1])
			return false;

		// compute differences
		if (Flags.transitionState[2] == null)
			Flags.transitionState[2] = new int[6];

		// Slot 2 is slot 1 minus slot 0, element by element, so both slots must have been set.
		for (int i = 0; i < Flags.transitionState[2].length; i++)
			Flags.transitionState[2][i] = Flags.transitionState[1][i] - Flags.transitionState[0][i];

		// initialize data
		Flags.transitionType = type;

		if (Flags.transitionData == null)
			Flags.transitionData = new int[10];
		else
		{
			Flags.transitionData[4] = 0;
			Flags.transitionData[5] = 0;
		}

		// transitionData layout: 0 is the step count and 1 the total steps. 2–3 hold the per-step
		// x/y delta and 4–5 the current offset, both in 16.16 fixed point. 6–9 hold the stored
		// positions of from and to.
		Flags.transitionTargets[0].storePosition(Flags.transitionData, 6);
		Flags.transitionTargets[1].storePosition(Flags.transitionData, 8);

		// Kind 1 slides over 18 steps and kind 2 fades over 9. Any other kind clears everything
		// and returns false.
		switch (Flags.transitionType)
		{
		case 1:
			Flags.transitionData[1] = 18;

			int[] end = Flags.transitionState[1];
			int[] delta = Flags.transitionState[2];
			int xdiff = end[2] - end[0];
			int ydiff = end[3] - end[1];

			// For example, an x difference of 90 gives (90 << 16) / 18, which is 5 pixels per
			// step.
			Flags.transitionData[2] = (xdiff << 16) / Flags.transitionData[1];
			Flags.transitionData[3] = (ydiff << 16) / Flags.transitionData[1];
			// Shift binds looser than minus, so the whole difference is shifted.
			Flags.transitionData[4] = -delta[0] - delta[4] << 16;
			Flags.transitionData[5] = -delta[1] - delta[5] << 16;
			break;
		case 2:
			Flags.transitionData[1] = 9;
			break;
		default:
			clearTransition();
			return false;
		}

		Flags.transitioning = true;
		// The first step happens immediately, and paint runs the rest.
		stepTransition();
		return true;
	}

	/**
	 * Steps transition forward.
	 */
	private static void stepTransition ()
	{
		Flags.transitionData[0]++; // t

		switch (Flags.transitionType)
		{
		case 1:
			Flags.transitionData[4] -= Flags.transitionData[2];
			Flags.transitionData[5] -= Flags.transitionData[3];

			int xp = Flags.transitionData[4] >> 16;
			int yp = Flags.transitionData[5] >> 16;

			Flags.transitionTargets[0].setPosition(Flags.transitionData[6] + xp, Flags.transitionData[7] + yp);
			Flags.transitionTargets[1].setPosition(Flags.transitionData[8] + xp, Flags.transitionData[9] + yp);
			break;
		case 2:
			// For example, at step 3 of 9 the target gets alpha 85 and the source 170.
			int transp = (255 * Flags.transitionData[0]) / Flags.transitionData[1];
			Flags.transitionTargets[0].alpha = 255 - transp;
			Flags.transitionTargets[1].alpha = transp;
			break;
		}

		// On the last step both controls return to their stored positions at full alpha, and all
		// transition state is dropped.
		if (Flags.transitionData[0] >= Flags.transitionData[1])
		{
			Flags.transitioning = false;

			Flags.transitionTargets[0].setPosition(Flags.transitionData[6], Flags.transitionData[7]);
			Flags.transitionTargets[0].alpha = 255;
			Flags.transitionTargets[1].setPosition(Flags.transitionData[8], Flags.transitionData[9]);
			Flags.transitionTargets[1].alpha = 255;
			clearTransition();
		}
	}

	/**
	 * Resets transition data.
	 */
	private static void clearTransition ()
	{
		Flags.transitionTargets = null;
		Flags.transitionData = null;
		transitionState = null;
	}

	/**
	 * Initializes audio players.
	 */
	private static void initPlayers ()
	{
		maxPlayers = 1;
		playerCount = 0;
		players = new Player[Resources.getSize(0)];
	}

	/**
	 * Creates audio player.
	 * 
	 * @param id Player ID
	 */
	private static void createPlayer (int id)
	{
		closePlayer(id);

		int index = 0;

		// Closes players from index 0 upward while the open count is at the limit set in
		// initPlayers.
		while (index < players.length && playerCount >= maxPlayers)
			closePlayer(index++);

		try
		{
			InputStream b = Resources.getData(0, id);
			byte[] header = new byte[4];
			// The stream is rewound before the header read and again before it goes to the player,
			// so the player reads from byte 0.
			b.reset();
			b.read(header, 0, header.length);

			String type = "audio/";

			// MThd
			if (header[0] == 0x4D && header[1] == 0x54 && header[2] == 0x68 && header[3] == 0x64)
			{
				type += "midi";
			}

			// RIFF
			else if (header[0] == 0x52 && header[1] == 0x49 && header[2] == 0x46 && header[3] == 0x46)
			{
				type += "x-wav";
			}

			// unknown type
			else
				type = null;

			b.reset();
			players[id] = Manager.createPlayer(b, type);
			playerCount++;
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Closes player.
	 * 
	 * @param id Player ID
	 */
	private static void closePlayer (int id)
	{
		if (players == null)
			initPlayers();

		try
		{
			if (players[id] != null)
			{
				players[id].close();
				players[id] = null;
				playerCount--;
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Starts player.
	 * 
	 * <p>A player will not be started if sound is disabled or the
	 * player ID is out of bounds.</p>
	 * 
	 * @param id Player ID
	 */
	private static void startPlayer (int id)
	{
		if (!soundEnabled)
			return;

		if (players == null)
			initPlayers();
		else
		{
			if (id < 0 || id >= players.length)
				return;
		}

		if (players[id] == null)
			createPlayer(id);

		try
		{
			players[id].start();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Queues app link.
	 * 
	 * <p>The link is opened later during the app's main loop.</p>
	 */
	private static void requestAppLink (int id)
	{
		Flags.pendingLink = id;
	}

	/**
	 * Opens app link.
	 * 
	 * <p>Looks up the linked application property and hands it
	 * to a platform request.</p>
	 * 
	 * @param id Linked platform request ID
	 */
	private static void openAppLink (int id)
	{
		if (launching)
			return; // already waiting for link to open

		launching = true;

		try
		{
			// choose target
			String url = cMIDlet.midlet.getAppProperty(Props.names[id]);

			if (url == null)
			{
				launching = false;
				return; // no target
			}

			// platform request
			try
			{
				cMIDlet.midlet.platformRequest(url);
			}
			catch (Throwable e)
			{
			}

			cMIDlet.restart();
			running = false;
		}
		catch (Throwable e)
		{
		}

		// no longer waiting for link to open
		launching = false;
	}

	/**
	 * Saves or Loads data from Record Store.
	 */
	private static boolean syncRecordStore (boolean store)
	{
		boolean success = false;

		try
		{
			// One store holds a single record, id 1. It is seeded with the default data on first
			// use.
			RecordStore db = RecordStore.openRecordStore("j2", true);

			if (db.getNumRecords() < 1)
				db.addRecord(DefaultRecord.defaultData, 0, DefaultRecord.defaultData.length);

			// Loading replaces recordData. Storing writes only when there is data to write.
			if (!store)
				recordData = db.getRecord(1);
			else if (recordData != null)
				db.setRecord(1, recordData, 0, recordData.length);

			db.closeRecordStore();
			success = true;
		}
		catch (Throwable e)
		{
		}

		return success;
	}

	/**
	 * Reads Byte From Record.
	 */
	public static byte readRecordByte (int index)
	{
		// Out-of-range reads return 0, the same as a stored zero.
		if (recordData == null || index < 0 || index >= recordData.length)
			return 0;

		return recordData[index];
	}

	/**
	 * Writes Byte To Record.
	 */
	private static void writeRecordByte (int index, byte val)
	{
		if (recordData == null || index < 0 || index >= recordData.length)
			return;

		recordData[index] = val;
	}

	/**
	 * Changes Setting.
	 * 
	 * <p>This method saves record data.</p>
	 * 
	 * @param index Setting value
	 */
	private static void applySetting (int index)
	{
		byte newSetting = (byte) Resources.lookupSetting(index);

		// The store is written only when the value changes. Byte 0 of the record holds the
		// setting.
		if (newSetting != setting)
		{
			setting = newSetting;

			writeRecordByte(0, setting);
			syncRecordStore(true);
		}
	}

	/**
	 * Loads Setting.
	 */
	private static byte loadSetting ()
	{
		setting = (byte) Resources.lookupSetting(readRecordByte(0));
		return setting;
	}

	/**
	 * Gets Action Command Parameter.
	 */
	public static int getCommandData ()
	{
		// Returns -1 until a type 0 command has stored parameters.
		if (commandData == null)
			return -1;

		return commandData[2];
	}

	/**
	 * Cleans up resources.
	 */
	private static void shutdown ()
	{
		// Leaves the statics empty so a later start rebuilds everything.
		Flags.ready = false;
		Flags.instance = null;
		Flags.controls = null;
		Flags.controlOrder = null;
		Flags.stackDepth = 0;
		Flags.bufferGraphics = null;
		Flags.buffer = null;
		Flags.drawList = null;

		Resources.release();
		Script.release();
	}
}
