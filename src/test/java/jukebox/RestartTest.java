package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class RestartTest extends Emulator
{
	/**
	 * Jobs 4 and 5: a setting chosen in the options is stored in record byte 0; the full-version
	 * link asks the device to open MIDLET-FULLVERSION-URL, then the MIDlet restarts on the menu,
	 * runs, and has the setting read back. A link to a property the JAD lacks before it changes nothing.
	 * Then job 6: finish.
	 */
	@Test
	public void settingSurvivesTheLinkRestart () throws Exception
	{
		File jad = File.createTempFile("nocategory", ".jad");
		String text = new String(Files.readAllBytes(new File(JAD).toPath()), "UTF-8");
		// Copies the JAD without its Nokia-MIDlet-Category line, so the MIDlet runs from a
		// descriptor that lacks that property.
		Files.write(jad.toPath(), text.replaceAll("Nokia-MIDlet-Category.*", "").getBytes("UTF-8"));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is captured with autoflush so the URL request printed during the link
		// can be checked at the end.
		System.setOut(new PrintStream(log, true));
		start(jad.getPath());

		press(FIRE);
		awaitTop(1);
		press(4);
		awaitTop(2);
		press(2);
		// The choice reaches the record asynchronously, so the test waits for record byte 0 rather
		// than asserting at once.
		await("setting 2", () -> Flags.readRecordByte(0) == 2);
		press(11);
		awaitTop(1);

		Flags.instance.handleCommand(2, new int[] { 2, 2, 0 });
		Thread.sleep(200);
		press(6);
		await("restart", () -> cMIDlet.isRestarted());
		awaitTop(1);
		// The restarted MIDlet reads the stored setting back, so it still holds 2.
		assertEquals(2, Flags.setting);
		press(5);
		awaitTop(3);
		press(FIRE);
		awaitTop(1);

		// job 6: finish keeps its placeholder's parameters and ends the MIDlet
		press(0);
		await("finish", () -> Flags.instance == null);
		assertEquals(42, Flags.getCommandData());
		assertTrue(log.toString().contains("MIDlet requests that the device handle the following URL: http://127.0.0.1:8080/full"));
	}
}
