/*
 * Loads a table of script nodes, grouped by type, from a binary stream and then runs them. The
 * node kinds are bitmap-font and sprite text, conditions (variables, record bytes, timers, keys,
 * pointer), frame, blink and offset animations, actions, and triggers that test conditions. load
 * fills the static nodes table that every lookup reads, and it replaces nodes whose references do
 * not resolve with null. Each tick, advance steps animations, then watcher timers, then evaluates
 * the triggers that markReachable marked as used. Text calls share static font state set by
 * prepare, and most lookups share the static current node set by select.
 */
package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Script {

	// Script types.
	private static final int TYPE_TEXT         = 0;
	private static final int TYPE_CONDITION    = 1;
	private static final int TYPE_ANIM         = 2;
	private static final int TYPE_ACTION       = 3;
	private static final int TYPE_TRIGGER      = 4;
	private static final int TYPE_PLACEHOLDER  = 5;
	private static final int TYPE_DRAWABLE     = 6;

	// Text attributes.
	protected static final int TEXT_TYPE_DRAWABLE = 1;

	// Animation attributes.
	protected static final int ANIM_TYPE_META_ANIMATION       = 0;

	// Trigger attributes.
	protected static final int TRIGGER_DATA_CONDITION_INDEX   = 0;
	/**
	 * Operator codes stored in a trigger: compareInt accepts 0 to 5 as <, <=, ==, !=, >=, >, and
	 * compareBool accepts only 2 (equal) and 3 (not equal); other codes give false.
	 */
	protected static final int TRIGGER_DATA_OPERATOR_INDEX    = 1;

	// Condition data.
	protected static final int CONDITION_TYPE_VARIABLE     = 4;

	// Drawable data.
	protected static final int DRAWABLE_DATA_DRAWABLE_INDEX = 0;

	/** All nodes, grouped by type. */
	public static Script[][] nodes;

	/** All condition nodes counting elapsed time. */
	protected static Script[] watchers;
	/**
	 * Count of filled entries in watchers; load zeroes it, and loadEntry appends each condition
	 * whose params[0] is 3.
	 */
	protected static int watcherCount = 0;

	/** All variables. */
	protected static int[] variables;

	/** All used trigger in an execution order. */
	protected static short[] orderIndex;
	/** All used trigger count. */
	protected static short orderCount;

	/**
	 * Next free index in variables; loadEntry rewrites each variable condition's params[1] to the
	 * slot it takes, and load sizes variables from this count.
	 */
	protected static int slotCount = 0;
	/** Currently selected node. */
	protected static Script current;

	/**
	 * After measureText, [0] holds the widest line and [1] the total height in pixels.
	 */
	public static int[] textMetrics;
	/**
	 * Width of each line measured by measureText, up to 32 lines; drawText aligns lines with it,
	 * and drawWrapped uses entry 0 as its running width.
	 */
	public static int[] lineWidths;

	// Node members.
	protected int type;
	/**
	 * Indices into the same type's group: action children are activated in turn, and trigger
	 * children are combined with AND.
	 */
	protected short[] children;

	/**
	 * Raw ints read from the stream; params[0] usually selects the node's subtype, and loadEntry
	 * rewrites some entries (the variable slot, fixed-point animation values).
	 */
	protected int[] params;
	/**
	 * Triggers only: [0] marks the trigger as used in the evaluation order, and [1] keeps its last
	 * result.
	 */
	protected boolean[] flags;
	/**
	 * Runtime data: the accumulated time for timer conditions, or the frame, blink and two offset
	 * tracks for animations.
	 */
	protected int[] state;
	/**
	 * Strings for actions and triggers, a Sprite for drawable text, or one Image per palette for
	 * bitmap text.
	 */
	protected Object[] values;

	/**
	 * Text node and font picked by the last successful prepare; measureText and drawText read them
	 * together with the spacing fields below.
	 */
	static Script selected;
	static FontData textData;

	static int charSpacing;
	static int lineSpacing;
	static int lineHeight;

	private Script(int type) {
		this.type = type;
	}

	/**
	 * Returns true when the slot is null, and also when the lookup throws, such as for an index
	 * out of range or a group not yet loaded.
	 */
	private static boolean isEmpty(int type, int index) {
		try {
			if(nodes[type][index] == null) {
				return true;
			}
		}
		catch (Throwable e) {
			return true;
		}

		return false;
	}

	/**
	 * Sets current and returns false only if the lookup throws; a slot cleared by load still
	 * returns true and leaves current null.
	 */
	private static boolean select(int type, int index) {
		try {
			current = nodes[type][index];
		} catch (Throwable e) {
			return false;
		}

		return true;
	}

	/**
	 * Reads seven groups, each as a type byte, a short count and that many entries, then drops
	 * nodes whose references do not resolve. Any read error ends loading silently and keeps what
	 * was built so far. variables is allocated only if still null, so its size and values carry
	 * over from an earlier load.
	 */
	public static void load(DataInputStream stream) {
		slotCount = 0;
		watcherCount = 0;

		nodes = new Script[7][];

		try {
			for(int i = 0; i < nodes.length; ++i) {
				int type = stream.readByte();

				// The group slot is chosen by the type byte read from the stream, so groups may
				// arrive in any order.
				nodes[type] = new Script[stream.readShort()];
				for(int j = 0; j < nodes[type].length; ++j) {
					nodes[type][j] = new Script(type);
					nodes[type][j].loadEntry(stream, j);
				}
			}

			// Remove incomplete nodes.
			for(int i = 0; i < nodes.length; ++i) {
				// Groups are checked in type order, so conditions are pruned before isResolved
				// tests triggers for them.
				for(int j = 0; j < nodes[i].length; ++j) {
					if(!nodes[i][j].isResolved()) {
						nodes[i][j] = null;
					}
				}
			}
		} catch (Throwable e) {
		}

		if(variables == null) {
			variables = new int[slotCount];
		}
	}

	/**
	 * Leaves variables untouched, so their values survive a following load.
	 */
	public static void release() {
		nodes = null;
		watchers = null;
		current = null;
		selected = null;
		textData = null;
	}

	/**
	 * Zeroes every timer condition. With orderCount at 0, markReachable then clears the used and
	 * fulfilled flags of every trigger and drops orderIndex.
	 */
	public static void reset() {
		clearWatchers();

		// Remove all used trigger.
		orderCount = 0;

		markReachable(null);
	}

	/**
	 * Watcher times are advanced before triggers are evaluated, so timer conditions see this
	 * tick's time.
	 */
	public static void advance(int time) {
		updateAnimations(time);
		advanceWatchers(time);

		refreshOrder();
	}

	/* Implementation details. */

	private void loadEntry(DataInputStream stream, int id) {
		try {
			// Entry layout: a children flag byte, a param count byte and that many ints. When the
			// flag is set, params[0] shorts of child indices follow, and some types end with a
			// length-prefixed string.
			byte hasChildren = stream.readByte();

			params = new int[stream.readByte()];
			for(int i = 0; i < params.length; ++i) {
				params[i] = stream.readInt();
			}

			if(hasChildren != 0) {
				// For nodes with children, params[0] gives the child count.
				children = new short[params[0]];
				for(int i = 0; i < children.length; ++i) {
					children[i] = stream.readShort();
				}
			}

			switch(type) {
			case TYPE_TEXT: {
				if(params[0] == TEXT_TYPE_DRAWABLE) {
					values = new Object[1];
					break;
				}

				// Bitmap text: values[0] is the font image in its own colors, and each further
				// entry is the same image recolored; params[4] gives the image count and params[5]
				// the colors per palette.
				values = new Object[params[4]];

				// The font resource shares its index with the text node.
				FontData fontData = (FontData) Resources.get(3, id);

				values[0] = Codec.createPalettedImage(
						fontData.data, 0, fontData.data.length, null);

				int[] colormap = new int[params[5]];
				// Palette data starts at params[6 + params[5]]; with params[5] = 3 and params[4] =
				// 3, values[1] uses params[9..11] and values[2] uses params[12..14].
				int index = 5 + params[5] + 1;

				for(int i = 1; i < values.length; ++i) {
					for(int j = 0; j < colormap.length; ++j) {
						colormap[j] = params[index++];
					}

					values[i] = Codec.createPalettedImage(
							fontData.data, 0, fontData.data.length, colormap);
				}
				break;
			}

			case TYPE_CONDITION: {
				switch(params[0]) {
				case 3:
					// Sized for every condition in the group, which bounds how many watchers can
					// be added.
					if(watchers == null) {
						watchers = new Script[nodes[type].length];
					}

					watchers[watcherCount++] = this;
					state = new int[1];
					break;

				case CONDITION_TYPE_VARIABLE:
					// params[1] is replaced by the slot index into variables.
					params[1] = slotCount++;
					break;
				}
				break;
			}

			case TYPE_ANIM: {
				// Adjust fixed point numbers.
				params[7]  *= 256;
				params[8]  *= 256;
				params[13] *= 256;
				params[14] *= 256;

				// Prepare state.
				state = new int[15];
				// State layout: 0 to 2 hold frame timing, 3 and 14 blinking, 4 to 8 the first
				// offset track (sign, position, velocity, limit flag, output) and 9 to 13 the
				// second.
				state[6] = params[7];

				// With no starting velocity, the sign follows params[8], the value stepTrack adds
				// to the velocity.
				if(state[6] == 0) {
					state[4] = Codec.signum(params[8]);
				}
				else {
					state[4] = Codec.signum(params[7]);
				}

				state[11] = params[13];

				if(state[11] == 0) {
					state[9] = Codec.signum(params[14]);
				}
				else {
					state[9] = Codec.signum(params[13]);
				}
				break;
			}

			case TYPE_ACTION: {
				if(hasChildren != 0) {
					break;
				}

				// A leaf action carries a name string; a composite action only lists children.
				values = new Object[1];

				byte[] name = new byte[stream.readShort()];
				stream.readFully(name);

				values[0] = new String(name);
				break;
			}

			case TYPE_TRIGGER: {
				// Both flags are allocated for every trigger, so markReachable and refreshOrder
				// can read them on composites too.
				flags = new boolean[2];

				if(hasChildren != 0) {
					break;
				}

				values = new Object[1];

				// A leaf trigger stores its expected value as text, which evaluate compares.
				byte[] label = new byte[stream.readShort()];
				stream.readFully(label);

				values[0] = new String(label);
				break;
			}
			}
		} catch(Throwable e) {
		}
	}

	/**
	 * Bitmap text, conditions, animations, actions, placeholders and drawables always resolve;
	 * drawable text needs its sprite, and a trigger needs its condition.
	 */
	private boolean isResolved() {
		switch(type) {
		case TYPE_TEXT: {
			if(params[0] == TEXT_TYPE_DRAWABLE) {
				Sprite drawable = getDrawable(params[1]);

				values[0] = drawable;

				if(drawable == null) {
					return false;
				}

				for(int i = 0; i < drawable.frameCount; ++i) {
					drawable.apply(i, 0, -1, -1);
				}

				return true;
			}
			break;
		}

		// Triggers that point to a missing or pruned condition are removed.
		case TYPE_TRIGGER: {
			// A trigger needs an existing condition.
			if(isEmpty(TYPE_CONDITION, params[TRIGGER_DATA_CONDITION_INDEX])) {
				return false;
			}
			break;
		}

		default:
			return true;
		}

		return true;
	}

	/**
	 * Drawable text needs only its sprite; bitmap text also loads the font and copies its spacing
	 * and line height into the static fields.
	 */
	private static boolean prepare(int textIndex) {
		selected = nodes[TYPE_TEXT][textIndex];
		if(selected == null) {
			return false;
		}

		if(selected.params[0] == TEXT_TYPE_DRAWABLE) {
			if(selected.values[0] == null) {
				return false;
			}

			return true;
		}

		textData = (FontData) Resources.get(3, textIndex);

		if(textData == null) {
			return false;
		}

		charSpacing = selected.params[2];
		lineSpacing = selected.params[3];

		lineHeight = textData.lineHeight;
		return true;
	}

	/**
	 * Returns the widest line in pixels and fills textMetrics and lineWidths; it returns 0 for
	 * drawable text and -1 when prepare fails.
	 */
	protected static int measureText(int id, byte[] text, int index, int count) {
		if(selected.params[0] == TEXT_TYPE_DRAWABLE) {
			return 0;
		}

		if(textMetrics == null) {
			textMetrics = new int[2];
		}

		if(lineWidths == null) {
			lineWidths = new int[32];
		}

		if(!prepare(id)) {
			return -1;
		}

		int line = 0;

		textMetrics[0] = 0;
		lineWidths[0] = 0;

		for(int i = index; i < index + count; ++i) {
			int b = text[i] & 0xFF;
			int[] glyph = textData.glyphs[b];

			// 124 ('|') breaks the line; lineWidths holds 32 lines, so later breaks are ignored.
			if(b == 124 && line < 31) {
				// Each glyph adds its width plus charSpacing, so the spacing after a line's last
				// glyph is taken back here and again at the end.
				lineWidths[line] -= charSpacing;

				if(lineWidths[line] > textMetrics[0]) {
					textMetrics[0] = lineWidths[line];
				}

				++line;
				lineWidths[line] = 0;
				continue;
			}

			// Bytes 0 and 1 take no width.
			if(b == 1 || b == 0) {
				continue;
			}

			// A space also gives back one charSpacing, so when its glyph exists it adds only the
			// glyph width.
			if(b == 32) {
				lineWidths[line] -= charSpacing;
			}

			if(glyph != null) {
				lineWidths[line] += glyph[2] + charSpacing;
			}
		}

		lineWidths[line] -= charSpacing;
		if(lineWidths[line] > textMetrics[0]) {
			textMetrics[0] = lineWidths[line];
		}

		// For 2 lines, lineHeight 10 and lineSpacing 2, the height is 2 * 10 + 1 * 2 = 22. For
		// width, two glyphs of width 5 with charSpacing 1 give 6 + 6 - 1 = 11.
		textMetrics[1] = (line + 1) * lineHeight + line * lineSpacing;

		return textMetrics[0];
	}

	/**
	 * Inserts '|' breaks at spaces so that lines fit width, ends the copy with a 0 byte and hands
	 * it to drawText; drawable text is measured and drawn by its sprite instead.
	 */
	static void drawWrapped(
			Graphics graphics, int id, int index, byte[] text,
			int textOffset, int textLength, int x, int y, int width, int anchor) {
		if(!prepare(id)) {
			return;
		}

		if(selected.params[0] == TEXT_TYPE_DRAWABLE) {
			Sprite drawable = (Sprite) selected.values[0];
			drawable.setFrame(index);

			Sprite.begin(graphics);
			drawable.draw(text, drawable.measure(text, width), x, y, 0, 0xFF, anchor);
			return;
		}

		if(textLength == 0) {
			return;
		}

		int newLength = 0;
		int lineBegin = textOffset;

		int tokenWidth = 0;

		int lastSpace = textOffset;

		// Each break replaces a space with '|', so the copy needs at most textLength + 1 bytes
		// including the 0 terminator.
		byte[] newText = new byte[textLength * 2];

		if(lineWidths == null) {
			lineWidths = new int[32];
		}

		lineWidths[0] = 0;

		int i;
		for(i = textOffset; i < textOffset + textLength; ++i) {
			int b = text[i] & 0xFF;
			int[] glyph = textData.glyphs[b];

			// An existing '|' starts a new line; it stays in the text and is copied with the next
			// chunk.
			if(b == 124) {
				lineWidths[0] = 0;
				tokenWidth = 0;
				continue;
			}

			if(b == 1
					|| b == 0
					|| glyph == null) {
				continue;
			}

			// tokenWidth holds the width of the word since the last space; after a break it
			// becomes the width of the new line.
			if(b == 32) {
				lastSpace = i;
				lineWidths[0] -= charSpacing;
				tokenWidth = 0;
			}
			else {
				tokenWidth += (glyph[2] + charSpacing);
			}

			// Breaks only at a space after the line start, so a single word wider than width stays
			// on one line.
			if(lineWidths[0] + glyph[2] > width & lastSpace > lineBegin) {
				System.arraycopy(text, lineBegin, newText, newLength, lastSpace - lineBegin);

				newLength += (lastSpace - lineBegin);
				// Skips the space and moves lastSpace onto lineBegin, so the same space cannot
				// cause a second break.
				lineBegin = lastSpace++ + 1;

				newText[newLength++] = 124;
				lineWidths[0] = tokenWidth;
				continue;
			}

			lineWidths[0] += (glyph[2] + charSpacing);
		}

		if(i > lineBegin) {
			System.arraycopy(text, lineBegin, newText, newLength, i - lineBegin);
			newLength += (i - lineBegin);
		}

		newText[newLength++] = 0;

		drawText(graphics, id, index, newText, 0, newLength, x, y, anchor);
	}

	/**
	 * Draws bitmap text as glyph regions from the palette image at index, honoring '|' breaks and
	 * the anchor; drawable text goes to its sprite, with index as the frame. The clip read on
	 * entry is set back at the end.
	 */
	public static void drawText(
			Graphics graphics, int id, int index, byte[] text,
			int textOffset, int textLength, int x, int y, int anchor) {
		if(isEmpty(TYPE_TEXT, id) || text.length <= 0) {
			return;
		}

		if(!prepare(id)) {
			return;
		}

		if(selected.params[0] == TEXT_TYPE_DRAWABLE) {
			Sprite drawable = (Sprite) selected.values[0];
			drawable.setFrame(index);

			drawable.draw(graphics, text, x, y, anchor);
			return;
		}

		// index picks a palette: 0 is the font's own colors, and higher values are the recolored
		// images built by loadEntry.
		Image image = (Image) selected.values[index];
		if(image == null) {
			return;
		}

		int[] clip = new int[] {
				graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};

		try {
			// Fills lineWidths and textMetrics, which the alignment below reads.
			measureText(id, text, textOffset, textLength);

			int line = 0;
			int begin = x;

			boolean newLine = true;

			// BOTTOM moves the block up by its full height and VCENTER by half; with height 22,
			// VCENTER starts 11 pixels higher.
			if((anchor & Graphics.BOTTOM) != 0) {
				y -= (textMetrics[1]);
			}
			else if((anchor & Graphics.VCENTER) != 0) {
				y -= (textMetrics[1] >> 1);
			}

			int sx = x;

			for(int i = textOffset; i < textOffset + textLength; ++i) {
				int b = text[i] & 0xFF;
				int[] glyph = textData.glyphs[b];

				// Each line starts at x and shifts left by its whole width for RIGHT, or by half
				// for HCENTER.
				if(newLine) {
					sx = begin;

					if((anchor & Graphics.RIGHT) != 0) {
						sx -= lineWidths[line];
					}
					else if((anchor & Graphics.HCENTER) != 0) {
						sx -= (lineWidths[line] >> 1);
					}

					newLine = false;
				}

				if(b == 124 && line < 31) {
					y += (lineHeight + lineSpacing);

					++line;
					newLine = true;
					continue;
				}

				if(b == 32) {
					sx -= charSpacing;
				}

				// Bytes 130 and 131 draw 2 pixels lower; y is restored after the glyph.
				if(b == 130)
					y += 2;
				if(b == 131)
					y += 2;

				if(glyph != null) {
					int cx = graphics.getClipX();
					int cy = graphics.getClipY();
					int cw = graphics.getClipWidth();
					int ch = graphics.getClipHeight();

					// Only glyphs lying fully inside the clip are drawn; the others still advance
					// sx.
					if(cx <= sx
							&& cy <= y
							&& cx + cw >= sx + glyph[2]
							&& cy + ch >= y + lineHeight) {
						try {
							graphics.drawRegion(
									image,
									glyph[0],
									glyph[1],
									glyph[2],
									lineHeight,
									0,
									sx,
									y,
									0);
						} catch (Throwable ex) {
						}
					}

					sx += (glyph[2] + charSpacing);
				}
				if(b == 130)
					y -= 2;
				if(b == 131)
					y -= 2;
			}
		}
		catch (Exception e) {
		}

		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Returns false for pointer conditions (params[0] 6), so markReachable does not mark a
	 * scenario root that tests the pointer.
	 */
	private static boolean canRun(int id) {
		if(!select(TYPE_CONDITION, id)) {
			return false;
		}

		switch(current.params[0]) {
		case 6:
			return false;
		}

		return true;
	}

	/**
	 * Tests condition id with operator index against expected; for key and pointer conditions,
	 * index instead selects the key set or pointer state.
	 */
	private static boolean evaluate(int id, int index, String expected) {
		if(!select(TYPE_CONDITION, id)) {
			return false;
		}

		switch(current.params[0]) {
		case 1: {
			return compareInt(valueOf(current), index, expected);
		}

		case 2: {
			switch(current.params[1]) {
			case 0:
				return compareBool(Flags.soundEnabled, index, expected);
			case 2:
				return compareBool(Settings.enabled, index, expected);
			case 3:
				return compareBool(Flags.active, index, expected);
			default:
				return false;
			}
		}

		// Timer conditions compare the time accumulated by advanceWatchers since the last reset.
		case 3: {
			return compareInt(current.state[0], index, expected);
		}

		case 5: {
			long mask = Bits.bitMasks[current.params[1]];
			long bits;

			// index 0 tests held keys and any other value tests repeated keys; a match releases
			// the mask, so the key is consumed.
			if(index == 0) {
				bits = Flags.heldKeys;
			}
			else {
				bits = Flags.repeatKeys;
			}

			boolean match = (bits & mask) != 0L;
			if(match) {
				Flags.releaseKeys(mask);
			}

			return match;
		}

		case 6: {
			// A pointer event inside the current control matches once, and then the pointer is
			// cleared.
			if(Flags.hasPointerState(index + 1) && Flags.currentControl.contains(Flags.pointerX, Flags.pointerY)) {
				Flags.clearPointer();
				return true;
			}
			break;
		}
		}

		return false;
	}

	private static boolean compareBool(boolean actual, int op, String expected) {
		boolean match = false;
		// Only "true" in any letter case counts as true: "TRUE" gives true, "yes" gives false.
		boolean bool = (expected.toLowerCase().compareTo("true") == 0);

		switch(op) {
		case 2:
			match = (actual == bool);
			break;

		case 3:
			match = (actual != bool);
			break;
		}

		return match;
	}

	private static boolean compareInt(int actual, int op, String expected) {
		// Text that does not parse becomes 0, so "abc" with operator 2 matches an actual value of
		// 0.
		int operand = Codec.parseIntOrZero(expected);
		boolean match = false;

		switch(op) {
		case 0:
			match = (actual < operand);
			break;

		case 1:
			match = (actual <= operand);
			break;

		case 2:
			match = (actual == operand);
			break;

		case 3:
			match = (actual != operand);
			break;

		case 4:
			match = (actual >= operand);
			break;

		case 5:
			match = (actual > operand);
			break;
		}

		return match;
	}

	public static int getValue(int id) {
		if(select(TYPE_CONDITION, id)) {
			return valueOf(current);
		}

		return 0;
	}

	/**
	 * Only record-byte (1) and variable (4) conditions have a value; other types and null give 0.
	 */
	private static int valueOf(Script condition) {
		if(condition == null) {
			return 0;
		}

		switch(condition.params[0]) {
		case 1: {
			return Flags.readRecordByte(condition.params[1]);
		}
		case CONDITION_TYPE_VARIABLE: {
			return variables[condition.params[1]];
		}
		}

		return 0;
	}

	public static void setValue(int id, int value) {
		if(select(TYPE_CONDITION, id)) {
			switch(current.params[0]) {
			case CONDITION_TYPE_VARIABLE: {
				variables[current.params[1]] = value;
				break;
			}
			}
		}
	}

	/**
	 * Falls back to "?" for missing nodes, unsupported types or a thrown exception; type 0 reads
	 * the application property named by Props.names.
	 */
	public static String getText(int id) {
		String text = "?";

		if(select(TYPE_CONDITION, id)) {
			try {
				switch(current.params[0]) {
				case 0: {
					return cMIDlet.midlet.getAppProperty(Props.names[current.params[1]]);
				}

				case 1: {
					text = Flags.readRecordByte(current.params[1]) + "";
					break;
				}

				case CONDITION_TYPE_VARIABLE: {
					text = variables[current.params[1]] + "";
					break;
				}

				}
			} catch(Throwable e) {
			}
		}
		return text;
	}

	/* Trigger timers. */

	/** Resets all watcher counters. */
	private static void clearWatchers() {
		if(watchers == null) {
			return;
		}

		for(int i = 0; i < watcherCount; ++i) {
			watchers[i].state[0] = 0;
		}
	}

	/**
	 * Advances all watcher counters.
	 *
	 * @param time the elapsed time.
	 */
	private static void advanceWatchers(int time) {
		if(watchers == null) {
			return;
		}

		for(int i = 0; i < watcherCount; ++i) {
			watchers[i].state[0] += time;
		}
	}

	/* Animations. */

	/**
	 * Resets the animation state.
	 *
	 * @param id the animation index.
	 * @param lastFrame the last frame index.
	 */
	public static void restartAnim(int id, int lastFrame) {
		// Meta animations keep their frame state. The blink timer restarts only when blinking is
		// on, and the visibility flag state[14] is left as it is.
		if(select(TYPE_ANIM, id)) {
			if(current.params[0] != ANIM_TYPE_META_ANIMATION) {
				current.state[1] = 0;
				current.state[2] = lastFrame;

				current.state[0] = 0;
			}

			if(current.params[2] != 0) {
				current.state[3] = 0;
			}
		}
	}

	/**
	 * Returns the current frame of the given animation.
	 *
	 * @param id the animation index.
	 *
	 * @return the animation frame.
	 */
	public static int getFrame(int id) {
		try {
			return nodes[TYPE_ANIM][id].state[1];
		} catch (Throwable e) {
		}

		return 0;
	}

	/**
	 * Translates the graphics by the offsets of the given animation.
	 *
	 * @param graphics the graphic context.
	 * @param id the animation index.
	 * @param add if the values should be positive or negative.
	 */
	public static void translateSprite(Graphics graphics, int id, boolean add) {
		if(select(TYPE_ANIM, id)) {
			// The offsets are the clamped outputs of the two tracks.
			int sx = current.state[8];
			int sy = current.state[13];

			if(!add) {
				sx = -sx;
				sy = -sy;
			}

			graphics.translate(sx, sy);
		}
	}

	/**
	 * Checks if an object should be visible due the blinking animation.
	 *
	 * @param id the animation index.
	 */
	public static boolean isVisible(int id) {
		if(!select(TYPE_ANIM, id) || current.params[2] == 0) {
			return true;
		}

		// state[14] toggles once per blink period; 0 means hidden.
		if(current.state[14] != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Advances all animations.
	 *
	 * @param time the elapsed time.
	 */
	private static void updateAnimations(int time) {
		// Returns early when the animation group is missing or empty.
		if(!select(TYPE_ANIM, 0)) {
			return;
		}

		Script[] nodes = Script.nodes[TYPE_ANIM];

		for(int i = 0; i < nodes.length; ++i) {
			int[] param = nodes[i].params;
			int[] state = nodes[i].state;

			// Frame animation: param[1] is the frame duration and state[2] the last frame; a last
			// frame of 0 keeps frame 0.
			if(param[0] != ANIM_TYPE_META_ANIMATION && state[2] > 0) {
				// Time is added only on ticks that do not advance the frame: with duration 100 and
				// ticks of 40, the timer reads 40, 80, 120, and the fourth tick moves to the next
				// frame and clears it. After state[2], the frame wraps to 0.
				if(state[0] >= param[1]) {
					++state[1];

					if(state[1] <= state[2]) {
						state[0] = 0;
					}
					else if(state[1] > state[2]) {
						state[0] = state[1] = 0;
					}
				}
				else {
					state[0] += time;
				}
			}

			if(param[2] != 0) {
				state[3] += time;

				// Keeps the remainder so blinking stays on period: with period 500, a timer of 520
				// becomes 20 and visibility flips.
				if(state[3] >= param[3]) {
					state[3] %= param[3];
					if(state[14] == 0)
						state[14] = 1;
					else
						state[14] = 0;
				}
			}

			// param[4] and param[10] switch the two offset tracks on.
			if(param[4] != 0) {
				stepTrack(param, 4, state, 4);
			}

			if(param[10] != 0) {
				stepTrack(param, 10, state, 9);
			}
		}
	}

	/** Steps one offset track and reverses it when it reaches its limits. */
	private static void stepTrack(int[] param, int paramOffset, int[] state, int stateOffset) {
		// For paramOffset 4 this reads start param[5], end param[6], period param[8] (added to the
		// velocity each step) and the linear flag param[9]; param[7] is only the starting velocity
		// used by loadEntry.
		int start = param[++paramOffset];
		int end = param[++paramOffset];
		++paramOffset;
		int period = param[++paramOffset];
		int linear = param[++paramOffset];

		// State slots in order are sign, position, velocity, limit flag and output; positions and
		// velocities carry 8 fractional bits.
		int sign = stateOffset++;
		int position = stateOffset++;
		int velocity = stateOffset++;
		int overflow = stateOffset++;
		int out = stateOffset;

		state[position] += state[velocity];

		if(period != 0) {
			if(linear != 0
					&& state[sign] < 0) {
				period = -period;
			}

			state[velocity] += period;
			// Adding half of period means the position grows by the old velocity plus half of this
			// step's change.
			state[position] += period / 2;
		}

		state[overflow] = 1;
		// The output is the whole-pixel position clamped to start..end: with position 1300 (1300 /
		// 256 = 5) and end 4, the output becomes 4 and the limit flag is set.
		state[out] = state[position] / 256;
		if(state[out] < start) {
			state[out] = start;
		}
		else if(state[out] > end) {
			state[out] = end;
		}
		else {
			state[overflow] = 0;
		}

		// Hitting a limit flips the sign; non-linear tracks also reverse their velocity, while
		// linear tracks reverse only through the sign applied to period.
		if(state[overflow] != 0) {
			state[sign] = -state[sign];
			if(linear == 0) {
				state[velocity] = -state[velocity];
			}
		}
	}

	/* Triggers & actions. */

	public static void activate(int id) {
		if(!select(TYPE_ACTION, id)) {
			return;
		}

		// Composite actions activate each child action in order and do nothing themselves.
		short[] children = current.children;

		if(children != null) {
			for(int i = 0; i < children.length; ++i) {
				activate(children[i]);
			}

			return;
		}

		int type = current.params[0];
		int data = current.params[1];

		// While a control runs its scenarios, type 1 actions are queued in pendingAction (first
		// only) and the control may take others.
		if(Flags.currentControl != null) {
			if(type == 1) {
				if(Flags.pendingAction == -1) {
					Flags.pendingAction = (short) id;
				}

				return;
			}

			if(Flags.currentControl.handleAction(type, data)) {
				return;
			}
		}

		// Otherwise the global handler receives the type and the full params array.
		Flags.instance.handleCommand(type, current.params);
		return;
	}

	/** Resets the used triggers if none are counted and marks those of the given scenarios. */
	public static void markReachable(int[][] scenarios) {
		Script[] nodes = Script.nodes[TYPE_TRIGGER];

		// Flags reset only when no triggers are counted; refreshOrder rebuilds orderIndex since it
		// is nulled here, so triggers marked after an evaluation are ordered too. Triggers removed
		// by load are null.
		orderIndex = null;
		if(orderCount == 0) {
			for(short i = 0; i < nodes.length; ++i) {
				if(nodes[i] != null) {
					nodes[i].flags[0] = false; // used
					nodes[i].flags[1] = false; // fulfilled
				}
			}
		}

		if(scenarios == null) {
			return;
		}

		for(short i = 0; i < scenarios.length; ++i) {
			// The first entry of each scenario is the index of its root trigger.
			Script trigger = nodes[scenarios[i][0]];

			// Check if it is necessary to evaluate all trigger in script.
			if(canRun(trigger.params[TRIGGER_DATA_CONDITION_INDEX]) && !trigger.flags[0]) {
				trigger.flags[0] = true; // used
				orderCount++;

				// Direct children of a marked root are marked as well, even when their own
				// conditions cannot run; deeper levels are not walked.
				short[] children = trigger.children;
				if(children != null) {
					for(short j = 0; j < children.length; ++j) {
						Script used = nodes[children[j]];
						if(!used.flags[0]) {
							used.flags[0] = true;
							orderCount++;
						}
					}
				}
			}
		}
	}

	/* Triggers. */

	/**
	 * Prepares the evaluation order and evaluates all used triggers.
	 */
	private static void refreshOrder() {
		if(isEmpty(TYPE_TRIGGER, 0)) {
			return;
		}

		Script[] nodes = Script.nodes[TYPE_TRIGGER];

		// orderCount must equal the number of used triggers. Leaves fill from the front in index
		// order and composites from the back, so every leaf is evaluated before any composite:
		// leaves 0 and 3 with composites 2 and 5 give [0, 3, 5, 2].
		if(orderIndex == null) {
			short low = 0;
			short high = (short) (orderCount - 1);

			orderIndex = new short[orderCount];

			for(short i = 0; i < nodes.length; ++i) {
				Script trigger = nodes[i];

				if(trigger != null && trigger.flags[0]) {
					if(trigger.children == null) {
						orderIndex[low++] = i;
					}
					else {
						orderIndex[high--] = i;
					}
				}
			}
		}

		for(short i = 0; i < orderCount; ++i) {
			evaluateNode(orderIndex[i], false);
		}
	}

	/** Evaluates a single trigger. */
	public static boolean evaluateNode(int id, boolean child) {
		if(!select(TYPE_TRIGGER, id)) {
			return false;
		}

		// A used child keeps the result stored at its last evaluation, which for leaves comes from
		// this pass.
		if(child && current.flags[0]) {
			return current.flags[1];
		}

		boolean fulfilled = false;

		// Nested evaluations change the current node.
		Script trigger = current;

		if(trigger.children == null) {
			fulfilled = evaluate(
					trigger.params[TRIGGER_DATA_CONDITION_INDEX],
					trigger.params[TRIGGER_DATA_OPERATOR_INDEX],
					(String) trigger.values[0]);
		}
		else if(trigger.children.length > 0) {
			// Children are joined with AND, and evaluation stops at the first false child; an
			// empty child list gives false.
			fulfilled = true;

			for(short i = 0; i < trigger.children.length; ++i) {
				fulfilled = fulfilled && evaluateNode(trigger.children[i], true);
			}
		}

		trigger.flags[1] = fulfilled;
		return fulfilled;
	}

	/**
	 * Returns the parameter array of a placeholder node.
	 *
	 * @param id the placeholder index.
	 */
	public static int[] getParams(int id) {
		try {
			// Returns null when the placeholder is missing or out of range.
			return nodes[TYPE_PLACEHOLDER][id].params;
		} catch (Throwable e) {
		}

		return null;
	}

	public static Sprite getDrawable(int id) {
		if(!select(TYPE_DRAWABLE, id)) {
			return null;
		}

		// Resource group 4 is indexed by the drawable node's params[0], not by the node's own
		// index.
		return (Sprite) Resources.get(
				4, current.params[DRAWABLE_DATA_DRAWABLE_INDEX]);
	}
}
