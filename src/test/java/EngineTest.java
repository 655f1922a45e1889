/*
 * Tests the engine running inside the emulator: startup of GameMIDlet, the update, scene and draw
 * loop, pause on hide and resume, exit, the settings record -9, record stores split across
 * records, key and touch input, the soft key bar, screen centring and clipping, URL opening and
 * the static helpers. Emulator.Engine is built on the running GameMIDlet and starts one when there
 * is none, so tests share the emulator and its record stores. Most loop checks poll with
 * Emulator.waitFor, because painting happens on the engine's own thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.*;

/** The running engine: start, loop, pause and exit, settings, keys, touch, screen adapter, URL, utilities. */
public class EngineTest {
	@Test
	public void startShowsTheMapAndTheLeftSoftKeyTogglesAndSavesSound() throws Exception {
		// Waits for the GameMIDlet map: 0x308030 is the colour of tile 1 in its tile image.
		GameEngine game = (GameEngine) Display.getDisplay(Emulator.start()).getCurrent();
		Image screen = Emulator.screen(game);
		Emulator.waitFor(() -> Emulator.pixel(screen, 8, 100) == 0x308030);
		boolean sound = game.soundOn;
		// A tap on the left soft key. GameMIDlet's update toggles soundOn on key bit 27 and saves
		// the settings, so byte 0 of record -9 must flip.
		game.pointerPressed(10, 300);
		game.pointerReleased(10, 300);
		Emulator.waitFor(() -> {
			byte[] settings = GameEngine.loadRecordStore(-9);
			return game.soundOn != sound && settings != null && settings[0] == (sound ? 0 : 1);
		});
	}

	@Test
	public void loopRunsUpdateSceneAndDrawFrameOnceShown() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		Emulator.Scene scene = new Emulator.Scene();
		engine.scene = scene;
		// An engine not yet shown must not run its loop.
		Thread.sleep(100);
		assertEquals(0, engine.updates);
		Display.getDisplay(engine.midlet).setCurrent(engine);
		Emulator.waitFor(() -> engine.updates > 3 && scene.runs > 3 && engine.frames > 3);
		// The measured frame time must lie within the target and maximum frame times.
		assertTrue(engine.frameMs >= engine.targetFrameMs && engine.frameMs <= engine.maxFrameMs);
	}

	@Test
	public void hiddenGamePausesAndMutesThenResumesLateAndAKeyRestoresSound() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		Emulator.Scene scene = new Emulator.Scene();
		engine.scene = scene;
		engine.soundOn = true;
		Display display = Display.getDisplay(engine.midlet);
		display.setCurrent(engine);
		Emulator.waitFor(() -> engine.frames > 0);
		// Showing another screen must pause the scene once and mute the sound.
		display.setCurrent(new Form("away"));
		Emulator.waitFor(() -> scene.pauses == 1);
		assertFalse(engine.soundOn);
		long shown = System.currentTimeMillis();
		display.setCurrent(engine);
		Emulator.waitFor(() -> scene.resumes == 1);
		// The resume comes at least 700 ms after the game is shown again, and the sound stays off
		// until a key is pressed.
		assertTrue(System.currentTimeMillis() - shown >= 700);
		int frames = engine.frames;
		Emulator.waitFor(() -> engine.frames > frames);
		assertFalse(engine.soundOn);
		engine.keyPressed('5');
		assertTrue(engine.soundOn);
		assertFalse(engine.paused);
	}

	@Test
	public void exitDestroysTheSceneAndTheMIDlet() throws Exception {
		MIDlet midlet = Emulator.start();
		Emulator.Engine engine = new Emulator.Engine();
		Emulator.Scene scene = new Emulator.Scene();
		engine.scene = scene;
		// State 3 is exit: the scene is destroyed once and the MIDlet's context is gone.
		engine.setState(3);
		assertEquals(1, scene.destroys);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void settingsRoundTripWithDefaultsWhenAbsentOrWrongSize() throws Exception {
		// Clears record -9 so that the defaults apply.
		GameEngine.saveRecordStore(-9, null);
		Emulator.Engine first = new Emulator.Engine();
		first.persistSettings(false);
		assertTrue(first.soundOn);
		// Default settings are sound on, written as three bytes of -1.
		assertArrayEquals(new byte[] {-1, -1, -1}, GameEngine.loadRecordStore(-9));
		first.soundOn = false;
		first.persistSettings(true);
		Emulator.Engine second = new Emulator.Engine();
		second.persistSettings(false);
		assertFalse(second.soundOn);
		second.soundOn = true;
		// A second load on the same engine keeps the value set in memory, so settings are read
		// once per engine.
		second.persistSettings(false);
		assertTrue("loaded once", second.soundOn);
		// A two-byte record is the wrong size and falls back to the defaults.
		GameEngine.saveRecordStore(-9, new byte[] {0, 0});
		Emulator.Engine third = new Emulator.Engine();
		third.persistSettings(false);
		assertTrue(third.soundOn);
	}

	@Test
	public void largeStoreIsSplitIntoRecordsAndJoined() throws Exception {
		Emulator.midlet();
		// 786432 * 2 + 5 bytes make records of 786432, 786432 and 5 bytes. The i / 786432 term
		// changes the pattern between chunks, so a join in the wrong order fails.
		byte[] data = new byte[786432 * 2 + 5];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 + i / 786432);
		assertTrue(GameEngine.saveRecordStore(12, data));
		RecordStore store = RecordStore.openRecordStore("12", false);
		assertEquals(3, store.getNumRecords());
		store.closeRecordStore();
		assertArrayEquals(data, GameEngine.loadRecordStore(12));
		// A store that was never saved reads as null.
		assertNull(GameEngine.loadRecordStore(13));
	}

	@Test
	public void keyOfOneFrameShowsForThatFrameOnlyAndMinus5CountsAs5() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		// Pressed and released before a commit: the commit still reports the key for one frame.
		engine.keyPressed('5');
		engine.keyReleased('5');
		engine.commitKeys();
		int five = engine.newKeys;
		assertTrue(engine.isKeyHeld((byte) 8));
		engine.commitKeys();
		assertEquals(0, engine.newKeys);
		assertFalse(engine.isKeyHeld((byte) 8));
		// Key code -5 yields the same new-key bits as '5' and stays held until it is released or
		// reset.
		engine.keyPressed(-5);
		engine.commitKeys();
		assertEquals(five, engine.newKeys);
		engine.commitKeys();
		assertEquals(0, engine.newKeys);
		assertTrue("still down", engine.isKeyHeld((byte) 8));
		// resetKeys clears held keys, and the following commit does not bring them back.
		engine.resetKeys();
		assertFalse(engine.isKeyHeld((byte) 8));
		engine.commitKeys();
		assertFalse(engine.isKeyHeld((byte) 8));
	}

	@Test
	public void touchOnASoftKeyPressesItsKeyAndADragOutReleasesIt() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		// The bar spans y 295..319, so (10, 300) is the left soft key (bit 27) and (235, 319) the
		// right (bit 29).
		engine.pointerPressed(10, 300);
		engine.commitKeys();
		assertTrue(engine.isKeyHeld((byte) 27));
		assertFalse(engine.isKeyHeld((byte) 29));
		// Dragging to y 290, above the bar, releases the key.
		engine.pointerDragged(10, 290);
		engine.commitKeys();
		assertFalse(engine.isKeyHeld((byte) 27));
		engine.pointerPressed(235, 319);
		engine.commitKeys();
		assertTrue(engine.isKeyHeld((byte) 29));
		engine.pointerReleased(235, 319);
		engine.commitKeys();
		assertFalse(engine.isKeyHeld((byte) 29));
	}

	@Test
	public void softKeyBarIsDrawnWithBevelsLabelsAndPressedState() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		engine.setSoftLabels("Menu", "Back");
		Display.getDisplay(engine.midlet).setCurrent(engine);
		Image screen = Emulator.screen(engine);
		// Unpressed bevels: white top edge at row 295, black bottom edge at row 319, 0xc0c0c0
		// face.
		Emulator.waitFor(() -> Emulator.pixel(screen, 0, 295) == 0xffffff && Emulator.pixel(screen, 60, 319) == 0);
		assertEquals(0xc0c0c0, Emulator.pixel(screen, 4, 300));
		// The label area of the left key must hold more than ten black pixels once the text is
		// drawn.
		int[] label = new int[116 * 21];
		Emulator.waitFor(() -> {
			screen.getRGB(label, 0, 116, 2, 297, 116, 21);
			int dark = 0;
			for (int rgb : label)
				dark += (rgb & 0xffffff) == 0 ? 1 : 0;
			return dark > 10;
		});
		engine.pointerPressed(10, 300);
		// Pressing inverts the left key's bevels to 0x808080 on top and 0xe0e0e0 below, while the
		// right key's bottom edge stays black.
		Emulator.waitFor(() -> Emulator.pixel(screen, 0, 295) == 0x808080 && Emulator.pixel(screen, 60, 319) == 0xe0e0e0);
		assertEquals(0, Emulator.pixel(screen, 180, 319));
	}

	@Test
	public void smallerScreenIsCentredWithBlackMarginsAndClipped() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		Display.getDisplay(engine.midlet).setCurrent(engine);
		Image screen = Emulator.screen(engine);
		Emulator.waitFor(() -> Emulator.pixel(screen, 5, 5) == 0xffffff);
		// A 200 x 255 game on 240 x 320 leaves (240 - 200) / 2 = 20 pixels at each side and,
		// within the 295 rows above the bar, (295 - 255) / 2 = 20 on top.
		engine.setScreenSize(200, 255);
		Emulator.waitFor(() -> Emulator.pixel(screen, 5, 5) == 0);
		// Just outside each edge: top at y 19, left at x 19, right at x 220, bottom at y 275.
		int[][] black = {{100, 19}, {19, 100}, {220, 100}, {100, 275}};
		for (int[] p : black)
			assertEquals(0, Emulator.pixel(screen, p[0], p[1]));
		assertEquals(0xffffff, Emulator.pixel(screen, 20, 20));
		assertEquals(0xffffff, Emulator.pixel(screen, 219, 274));
		// drawFrame receives Graphics translated by the left margin.
		assertEquals(20, engine.translateX);
		Graphics g = Image.createImage(240, 320).getGraphics();
		// The clip is limited to the game area in game coordinates: x -10 becomes 0, width 300
		// becomes 200, and height becomes 255 - 5 = 250.
		engine.setClipAdjusted(g, -10, 5, 300, 300);
		assertArrayEquals(new int[] {0, 5, 200, 250}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}

	@Test
	public void openUrlHandsTheUrlToThePlatform() throws Exception {
		Vector shown = new Vector();
		// Captures the emulator's messages to see the URL reach the platform.
		Message.addListener((level, title, text, e) -> shown.add(title + text));
		Emulator.Engine engine = new Emulator.Engine();
		assertTrue(engine.openUrl("http://localhost/help"));
		Emulator.waitFor(() -> shown.toString().contains("http://localhost/help"));
	}

	@Test
	public void utilities() {
		int[] values = {5, -3, 9, 0, 5, 12, -7};
		// Sorts ascending and keeps the duplicate 5s.
		GameEngine.combSort(values, values.length);
		assertArrayEquals(new int[] {-7, -3, 0, 5, 5, 9, 12}, values);
		// With 4 as the second argument: 9 is found at index 4, 4 gives 2 (the slot between 3 and
		// 5), and 10 gives 5, past the end.
		assertEquals(4, GameEngine.searchSorted(new int[] {1, 3, 5, 7, 9}, 4, 9));
		assertEquals(2, GameEngine.searchSorted(new int[] {1, 3, 5, 7, 9}, 4, 4));
		assertEquals(5, GameEngine.searchSorted(new int[] {1, 3, 5, 7, 9}, 4, 10));
		// Rectangles are x, y, width, height. A one-pixel overlap at (9, 9) counts, while touching
		// at x 10 or y 10 does not.
		assertTrue(GameEngine.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
		assertFalse(GameEngine.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(GameEngine.rectsOverlap(0, 0, 10, 10, 0, 10, 5, 5));
		assertEquals(42, GameEngine.parseIntOr("42", 7));
		// Text that does not parse yields the default.
		assertEquals(7, GameEngine.parseIntOr("4x", 7));
	}
}
