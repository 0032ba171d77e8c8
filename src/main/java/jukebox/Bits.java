package jukebox;

import javax.microedition.lcdui.Canvas;

/**
 * Key table: keyCodes[i] is the device's code of key i and bitMasks[i] its bit in the key state.
 * Conditions and simulated keys name a key by its index: 0-9, *, #, up, down, left, right, fire,
 * left soft, right soft.
 */
public interface Bits
{
	/**
	 * Index i pairs keyCodes[i] with bitMasks[i], so both tables keep the same order and length.
	 * Conditions and simulated keys name keys by these indexes.
	 */
	public static final int[] keyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -1, -2, -3, -4, -5, -6, -7 };

	/**
	 * One bit per index keeps the whole key state in one long, which leaves room for up to 64
	 * keys.
	 */
	public static final long[] bitMasks = { 1L << 0, 1L << 1, 1L << 2, 1L << 3, 1L << 4, 1L << 5, 1L << 6, 1L << 7, 1L << 8, 1L << 9, 1L << 10, 1L << 11, 1L << 12, 1L << 13, 1L << 14, 1L << 15, 1L << 16, 1L << 17, 1L << 18 };
}
