package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One start; each test begins and ends on the menu.
 */
public class MenuTest extends Emulator
{
	@BeforeClass
	public static void toMenu () throws Exception
	{
		start(JAD);
		press(FIRE);
		awaitTop(1);
	}

	/**
	 * Job 2: a key pushes the dialog over the menu, which is then drawn from the offscreen buffer
	 * of the canvas's size; a tap on the dialog pops both and pushes the menu again. Job 8: the
	 * dialog's text is wrapped to its width.
	 */
	@Test
	public void dialogOpensByKeyAndClosesByTap () throws Exception
	{
		press(5);
		awaitTop(3);
		// The menu sits under the dialog.
		assertEquals(2, Flags.stackDepth);
		assertEquals(220, Flags.buffer.getHeight());

		Image screen = paint();
		// Line pitch is the font's line height plus 2.
		int line = Script.lineHeight + 2;
		// menu items left of the dialog; the dialog's text on three lines, none past its wrap width
		assertTrue(count(screen, 0, 70, 20, 80, 0xFFFFFF) > 0);
		// The dialog at (20, 60) places its text at +8, so lines start at x 28 and y 68.
		for (int i = 0; i < 3; i++)
			assertTrue(count(screen, 28, 68 + i * line, 120, line, 0xFFFF00) > 0);
		// Wrapped to 120 from x 28, text ends by 148, so columns 149-155 of the dialog stay free
		// of yellow.
		assertEquals(0, count(screen, 149, 60, 7, 100, 0xFFFF00));

		// Inside the dialog's bounds of x 20-155 and y 60-159.
		Flags.instance.pointerPressed(80, 100);
		Flags.instance.pointerReleased(80, 100);
		awaitTop(1);
		assertEquals(1, Flags.stackDepth);
	}

	/**
	 * Job 7: '*' simulates key 5, which opens the dialog; fire closes it.
	 */
	@Test
	public void starSimulatesKeyFive () throws Exception
	{
		// Index 10 is *.
		press(10);
		awaitTop(3);
		press(FIRE);
		awaitTop(1);
	}

	/**
	 * Job 3: one key turns sound on and off; the MIDI and the WAV get their players, one open at
	 * a time.
	 */
	@Test
	public void soundTogglesAndPlaysMidiThenWav () throws Exception
	{
		press(1);
		await("sound on", () -> Flags.soundEnabled);
		press(2);
		await("MIDI player", () -> Flags.players[0] != null);
		assertTrue(Flags.players[0].getClass().getName().endsWith("MidiAudioPlayer"));
		press(3);
		await("WAV player", () -> Flags.players[1] != null);
		assertTrue(Flags.players[1].getClass().getName().endsWith("SampledAudioPlayer"));
		// Opening the WAV player closes the MIDI one.
		assertNull(Flags.players[0]);
		press(1);
		await("sound off", () -> !Flags.soundEnabled);
	}

	/**
	 * Job 8: the title in the yellow variant centred on its anchor, the items in the white one
	 * over eight lines; job 13: values of an app property, a record byte and a variable.
	 */
	@Test
	public void textsAndValues () throws Exception
	{
		Image screen = paint();
		int line = Script.lineHeight + 2;
		// "MENU" is centred on 88, so yellow appears on both sides and nowhere beyond 64 or 112.
		assertTrue(count(screen, 64, 4, 24, line, 0xFFFF00) > 0);
		assertTrue(count(screen, 88, 4, 24, line, 0xFFFF00) > 0);
		assertEquals(0, count(screen, 0, 4, 64, line, 0xFFFF00) + count(screen, 112, 4, 64, line, 0xFFFF00));
		// The eighth item line.
		assertTrue(count(screen, 8, 24 + 7 * line, 150, line, 0xFFFFFF) > 0);

		// Script's state is read only while the loop is paused.
		pause();
		assertEquals("1.0.0", Script.getText(17));
		// Record byte 0 starts as 0, from DefaultRecord.
		assertEquals("0", Script.getText(16));
		Script.setValue(18, 7);
		assertEquals(7, Script.getValue(18));
		assertEquals("7", Script.getText(18));
		Flags.instance.showNotify();
	}

	/**
	 * Job 11: the stage slides its first child out and its second in, then fades between them;
	 * both end where they began.
	 */
	@Test
	public void slideAndFade () throws Exception
	{
		// The stage is the menu's fourth child, and its first child is the red panel.
		Keys first = Flags.controls[1].children[3].children[0];
		int[] position = new int[2];

		press(7);
		await("slide", () -> {
			first.storePosition(position, 0);
			// Below -30 shows the slide is under way.
			return position[0] < -30;
		});
		await("slide end", () -> !Flags.transitioning);
		first.storePosition(position, 0);
		assertEquals(0, position[0]);

		press(8);
		await("fade", () -> first.alpha < 128);
		await("fade end", () -> !Flags.transitioning);
		assertEquals(255, first.alpha);
	}

	/**
	 * Job 12: while the canvas is hidden the loop stands still; shown again, it goes on.
	 */
	@Test
	public void hiddenCanvasPausesTheLoop () throws Exception
	{
		pause();
		long frame = Flags.frameStart;
		// frameStart must not change while the canvas is hidden.
		Thread.sleep(200);
		assertEquals(frame, Flags.frameStart);
		Flags.instance.showNotify();
		await("resume", () -> Flags.frameStart != frame);
	}
}
