package jukebox;

/**
 * Indices into names are the ids that openAppLink receives through pendingLink.
 */
public interface Props
{
	/**
	 * Registered application properties.
	 */
	public static final String[] names = { "MIDlet-Version", "MIDLET-FULLVERSION-URL", "Nokia-MIDlet-Category" };
}
