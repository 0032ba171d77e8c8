package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A control: one node of a screen's tree, read from a /controls record. Kind 1 is a group, 2 a
 * text, 3 a sprite, 4 a gradient box. Scenarios pair a trigger with the action it starts.
 */
public final class Keys
{
	public Keys parent;
	/**
	 * Null when the control has no children.
	 */
	public Keys[] children;
	/**
	 * 255 is opaque; used when drawing sprites.
	 */
	public int alpha = 255;

	private int kind;
	private int x;
	private int y;
	private int width;
	private int height;
	private int anim;
	/**
	 * Per scenario {trigger, action}, or null when none.
	 */
	private int[][] scenarios;

	// text (kind 2) and sprite (kind 3)
	private int node;
	private int variant;
	private int anchor;
	private int wrap;
	private int condition;
	private byte[] text;

	// box (kind 4)
	private int color1;
	private int color2;
	private int direction;

	public Keys (Keys parent)
	{
		this.parent = parent;
	}

	/**
	 * Reads x, y, width, height and the animation node (shorts), the scenarios (a count byte,
	 * then trigger and action shorts), the kind's own data, then the children (a count byte, then
	 * per child its kind byte and record).
	 */
	public void read (int kind, DataInputStream d)
	{
		this.kind = kind;

		// A failed read is swallowed. The fields read so far stay set, the rest keep their
		// defaults, and no exception reaches the caller.
		try
		{
			x = d.readShort();
			y = d.readShort();
			width = d.readShort();
			height = d.readShort();
			anim = d.readShort();

			// The count is a signed byte: 128 or more reads as negative and counts as no
			// scenarios.
			int count = d.readByte();

			if (count > 0)
			{
				scenarios = new int[count][];

				for (int i = 0; i < count; i++)
					scenarios[i] = new int[] { d.readShort(), d.readShort() };
			}

			// Kind 1 (group) and unknown kinds carry no data of their own.
			switch (kind)
			{
			case 2:
				node = d.readShort();
				variant = d.readByte();
				anchor = d.readByte();
				wrap = d.readShort();
				condition = d.readShort();
				text = new byte[d.readShort()];
				d.readFully(text);
				break;
			case 3:
				node = d.readShort();
				anchor = d.readByte();
				break;
			case 4:
				color1 = d.readInt();
				color2 = d.readInt();
				direction = d.readByte();
				break;
			}

			count = d.readByte();

			if (count > 0)
			{
				children = new Keys[count];

				for (int i = 0; i < count; i++)
				{
					children[i] = new Keys(this);
					// Each child reads its whole subtree before the next child's kind byte, so
					// records must nest in this order.
					children[i].read(d.readByte(), d);
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Phase 2 (pushed) marks the scenario triggers and restarts the animations of the whole tree,
	 * 16 (each frame) starts the actions whose triggers hold, 32 paints, 64 (popped) does nothing.
	 */
	public void runPhase (int phase, Graphics g)
	{
		switch (phase)
		{
		case 2:
			if (scenarios != null)
				Script.markReachable(scenarios);

			// A sprite passes its last frame index, 3 for a 4-frame strip. Other kinds pass 0.
			Script.restartAnim(anim, kind == 3 ? Script.getDrawable(node).frameCount - 1 : 0);
			break;
		case 16:
			// Returns before the children loop, so this phase runs only this control's own
			// scenarios.
			for (int i = 0; i < scenarios.length; i++)
				if (Script.evaluateNode(scenarios[i][0], true))
					Script.activate(scenarios[i][1]);
			return;
		// An invisible control hides its whole subtree, because it returns before the children are
		// painted.
		case 32:
			if (!Script.isVisible(anim))
				return;

			// The translation is undone after the children, in reverse order, so each child draws
			// relative to its parent. Keep the two halves paired.
			g.translate(x, y);
			Script.translateSprite(g, anim, true);
			paint(g);
			break;
		default:
			return;
		}

		for (int i = 0; children != null && i < children.length; i++)
			children[i].runPhase(phase, g);

		if (phase == 32)
		{
			Script.translateSprite(g, anim, false);
			g.translate(-x, -y);
		}
	}

	/**
	 * Draws the control's own content at the translated origin.
	 */
	private void paint (Graphics g)
	{
		switch (kind)
		{
		case 2:
			// Condition -1 means no value. Otherwise every % is replaced with the text of that
			// condition.
			String s = new String(text);

			if (condition != -1)
				s = Codec.replaceAll(s, "%", Script.getText(condition), true);

			// Wrap 0 draws a single line. Any other value is the width to wrap to.
			byte[] b = s.getBytes();

			if (wrap == 0)
				Script.drawText(g, node, variant, b, 0, b.length, 0, 0, anchor);
			else
				Script.drawWrapped(g, node, variant, b, 0, b.length, 0, 0, wrap, anchor);
			break;
		case 3:
			Codec.drawImageAligned(g, Script.getDrawable(node).apply(Script.getFrame(anim), 0, -1, -1), 0, 0, anchor, 0, alpha);
			break;
		case 4:
			Codec.fillGradient(g, 0, 0, width, height, color1, color2, direction);
			break;
		}
	}

	/**
	 * Controls with scenarios run every frame.
	 */
	public boolean isDrawable ()
	{
		return scenarios != null;
	}

	/**
	 * Takes transition actions (type 6): data 1 slides, 2 fades from the first child to the
	 * second. Other actions are left to Flags.
	 */
	public boolean handleAction (int type, int data)
	{
		if (type != 6)
			return false;

		// Needs at least two children. Slots 0 and 1 both get the same pair of children.
		Flags.setTransition(0, children[0], children[1], 0, 0);
		Flags.setTransition(1, children[0], children[1], 0, 0);
		Flags.startTransition(data);
		return true;
	}

	/**
	 * Whether the point lies in the control's absolute bounds.
	 */
	public boolean contains (int px, int py)
	{
		// Right and bottom edges are exclusive. A box at x 20 with width 136 holds x 20 to 155.
		int[] p = new int[2];
		savePosition(p, 0);
		return px >= p[0] && py >= p[1] && px < p[0] + width && py < p[1] + height;
	}

	/**
	 * Stores the absolute position.
	 */
	public void savePosition (int[] data, int offset)
	{
		data[offset] = 0;
		data[offset + 1] = 0;

		// Adds this control's offset and every ancestor's. A child at (0, 0) inside a group at
		// (20, 170) under a root at (0, 0) gives (20, 170).
		for (Keys k = this; k != null; k = k.parent)
		{
			data[offset] += k.x;
			data[offset + 1] += k.y;
		}
	}

	/**
	 * Stores the own position, relative to the parent.
	 */
	public void storePosition (int[] data, int offset)
	{
		data[offset] = x;
		data[offset + 1] = y;
	}

	public void setPosition (int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
