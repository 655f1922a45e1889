/*
 * Tests the animation engine on a hand-built layer of two animations over three frames. engine()
 * is the shared fixture for every test: a bank whose sections 1 and 2 both hold that layer,
 * loadAnimLayer(1) called twice and three animation slots reserved. The tests check the moves that
 * advanceAnim reports, repeats and looping with frame priority, what compactLayers keeps, and the
 * pieces and rectangles a frame lists, draws and bounds under flip flags.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The animation engine: layers, advancing, and the pieces of the frame shown. */
public class AnimationTest {
	/**
	 * A layer of two animations over three frames. Animation 0 repeats twice: durations 10, 20, 30,
	 * offsets (0, 0), (4, -2) interpolated, (10, 6). Animation 1 loops: durations 10, 10, 20,
	 * x offsets 4, 6, 8 with the last interpolated, the middle frame of priority 3.
	 */
	static byte[] layer() throws Exception {
		TestData layer = new TestData();
		layer.writeByte(0);
		layer.writeChar(2);
		layer.u(3).u(3).s(2).s(-1);
		// One word per frame, animation 0's three frames first and then animation 1's.
		int[] frameBits = {0, 1 << 8 | 1, 2, 0, 3 << 6, 1 << 8 | 1};
		for (int bits : frameBits)
			layer.u(bits);
		// Frame indices: both animations step through frames 0, 1 and 2 of the frame section
		// written below.
		layer.u(0).u(1).u(2).u(0).u(1).u(2);
		// The x offsets, animation 0 then animation 1, as in the doc comment; the next line holds
		// the y offsets in the same order.
		layer.s(0).s(4).s(10).s(4).s(6).s(8);
		layer.s(0).s(-2).s(6).s(0).s(0).s(0);
		// Frames: glyph 0; glyph 0 at (5, 1) mirrored and glyph 1 at (-3, 2) upside down; glyph 1 flipped both ways
		layer.writeChar(3);
		// Piece counts per frame, 1 + 2 + 1 = 4, so each piece column below holds four values.
		layer.u(1).u(2).u(1);
		// Two bits of flip flags per piece, the first piece in the top bits: 0, 2, 1, 3, where bit
		// 1 mirrors across x and bit 0 flips up and down, as in Glyph.frameOffsetX and
		// frameOffsetY.
		layer.u(0 << 6 | 2 << 4 | 1 << 2 | 3);
		layer.u(0).u(0).u(1).u(1);
		layer.s(0).s(5).s(-3).s(0);
		layer.s(0).s(1).s(2).s(0);
		// One rectangle in frame 0: (-1, -3), 4 x 5, type 7
		layer.u(1).u(0).u(0);
		layer.s(-1).s(-3).u(4).u(5).u(7);
		layer.writeChar(3);
		layer.u(10).u(20).u(30);
		return layer.bytes();
	}

	static Emulator.Engine engine() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		engine.loadBank(TestData.bank(false, new byte[1], layer(), layer()));
		engine.loadAnimLayer(1);
		engine.loadAnimLayer(1);
		engine.reserveAnim(3);
		return engine;
	}

	/**
	 * Checks one step on slot 0: the running flag, the move (frameDx, frameDy) that this step
	 * alone produced, and animLength afterwards.
	 */
	static void assertStep(GameEngine engine, int step, boolean running, int dx, int dy, int length) {
		assertEquals(running, engine.advanceAnim(0, step));
		assertArrayEquals(new int[] {dx, dy}, new int[] {engine.frameDx, engine.frameDy});
		assertEquals(length, engine.animLength(0));
	}

	@Test
	public void animationMovesThroughItsFramesInterpolatesRepeatsAndStops() throws Exception {
		Emulator.Engine engine = engine();
		engine.setAnimFrame(0, 1, 0);
		// Trace: at 15 the animation is 5 into frame 1, going from (4, -2) to (10, 6) over 20, so
		// x = 4 + 6 * 5 / 20 = 5 and y = -2 + 8 * 5 / 20 = 0, a move of (5, 0). At 60 the first
		// run ends at (10, 6), a further (5, 6), and the length wraps to 0. The 1000 step plays
		// the second run, (10, 6), and stops at 60. A stopped animation moves (0, 0).
		assertStep(engine, 5, true, 0, 0, 5);
		assertStep(engine, 10, true, 5, 0, 15);
		assertStep(engine, 45, true, 5, 6, 0);
		assertStep(engine, 1000, false, 10, 6, 60);
		assertStep(engine, 5, false, 0, 0, 60);
	}

	@Test
	public void loopingAnimationShowsThePassedFrameOfHighestPriorityAndInterpolatesAcrossTheWrap() throws Exception {
		Emulator.Engine engine = engine();
		engine.setAnimFrame(1, 1, 1);
		short[] pieces = new short[8];
		// At 30 the current frame is frame 2, which has one piece, yet two are listed: the middle
		// frame of priority 3 was passed in this step and is the one shown. The next step wraps
		// into frame 0 without passing it and lists frame 0's single piece. A looping animation
		// still reports true after 1000.
		assertTrue(engine.advanceAnim(1, 30));
		assertEquals(10, engine.frameDx);
		assertEquals(2, engine.fillSpriteData(pieces, 1, 0));
		assertTrue(engine.advanceAnim(1, 15));
		assertEquals(2, engine.frameDx);
		assertEquals(1, engine.fillSpriteData(pieces, 1, 0));
		assertTrue(engine.advanceAnim(1, 1000));
	}

	@Test
	public void compactLayersKeepsOnlyTheMarkedLayersAndTheirRunningAnimations() throws Exception {
		Emulator.Engine engine = engine();
		engine.loadAnimLayer(2);
		engine.setAnimFrame(0, 2, 0);
		// The next step, to 25, lands 15 into frame 1: x = 4 + 6 * 15 / 20 = 8 with the fraction
		// dropped, y = -2 + 8 * 15 / 20 = 4, a move of (3, 4). This shows that slot 0 kept its
		// time through compactLayers.
		assertStep(engine, 15, true, 5, 0, 15);
		engine.setLayerFlag(2, true);
		engine.compactLayers();
		assertStep(engine, 10, true, 3, 4, 25);
		// Layer 1 was not marked, so after compaction it can no longer be addressed. After layer 2
		// is unmarked in turn, the next compaction drops it as well.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> engine.setAnimFrame(0, 1, 0));
		engine.loadAnimLayer(1);
		engine.setAnimFrame(0, 1, 0);
		engine.setLayerFlag(2, false);
		engine.compactLayers();
		assertThrows(NullPointerException.class, () -> engine.setAnimFrame(0, 2, 0));
	}

	@Test
	public void frameShownIsDrawnBoundedAndListedWithFlipFlags() throws Exception {
		Glyph[] glyphs = {DataTest.glyph(-1, -1, 0, 0, 3, 2), DataTest.glyph(0, 0, 1, 0, 2, 2)};
		Emulator.Engine engine = engine();
		engine.setAnimFrame(1, 1, 1);
		engine.advanceAnim(1, 30);
		int[][] expected = {{93, 46, 6, 6}, {101, 46, 6, 6}};
		// Four shorts per piece: glyph, x, y and flags. The flags are the piece's own flags XOR
		// the frame flip, so 2 and 1 at flip 0 become 0 and 3 at flip 2.
		short[][] listed = {{0, -5, 1, 2, 1, -3, -2, 1}, {0, 5, 1, 0, 1, 3, -2, 3}};
		// Runs flip 0 and flip 2 (mirrored); expected and listed are indexed by flip / 2.
		for (int flip = 0; flip <= 2; flip += 2) {
			int[] bounds = new int[4];
			engine.computeBounds(glyphs, 1, 100, 50, flip, bounds);
			assertArrayEquals(expected[flip / 2], bounds);
			short[] pieces = new short[8];
			assertEquals(2, engine.fillSpriteData(pieces, 1, flip));
			assertArrayEquals(listed[flip / 2], pieces);
			Image drawn = DataTest.blank(120, 60), fromList = DataTest.blank(120, 60);
			engine.drawPieces(drawn.getGraphics(), glyphs, 1, 100, 50, flip);
			// Each listed piece is redrawn through Glyph.draw from the same origin. Equal pixels
			// show that the list holds everything drawPieces uses.
			for (int i = 0; i < 8; i += 4)
				glyphs[pieces[i]].draw(fromList.getGraphics(), 100 + pieces[i + 1], 50 + pieces[i + 2], pieces[i + 3]);
			int[] a = Emulator.rgb(drawn);
			assertArrayEquals(a, Emulator.rgb(fromList));
			// The bounds must be the box around the non-white pixels, with width and height taken
			// from the exclusive maxima.
			int minX = 120, minY = 60, maxX = 0, maxY = 0;
			for (int i = 0; i < a.length; i++)
				if ((a[i] & 0xffffff) != 0xffffff) {
					minX = Math.min(minX, i % 120);
					minY = Math.min(minY, i / 120);
					maxX = Math.max(maxX, i % 120 + 1);
					maxY = Math.max(maxY, i / 120 + 1);
				}
			assertArrayEquals(bounds, new int[] {minX, minY, maxX - minX, maxY - minY});
		}
		engine.setAnimFrame(2, 1, 0);
		short[] rects = new short[5];
		assertEquals(1, engine.fillPieceData(rects, 2, 0));
		assertArrayEquals(new short[] {-1, -3, 4, 5, 7}, rects);
		// Flip 3 flips the rectangle about both axes, as Glyph.frameOffsetX and frameOffsetY do: x
		// = -(-1 + 4) = -3 and y = -(-3 + 5) = -2, with size and type kept.
		engine.fillPieceData(rects, 2, 3);
		assertArrayEquals(new short[] {-3, -2, 4, 5, 7}, rects);
	}
}
