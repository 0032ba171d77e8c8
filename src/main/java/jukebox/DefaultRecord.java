package jukebox;

/**
 * The record stored on first use.
 */
public interface DefaultRecord
{
	/**
	 * Byte 0 holds the setting, 0 by default.
	 */
	public static final byte[] defaultData = { 0 };
}
