package jukebox;

/**
 * Setting state shown to conditions.
 */
public final class Settings
{
	/**
	 * True when the resources offer more than one setting.
	 */
	public static boolean enabled;
}
