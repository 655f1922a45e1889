/*
 * Tests the data side of the engine against banks built with TestData: sections read as bytes and
 * streams, PNG images with a swapped palette, glyph sets whose fields are stored as columns, UTF-8
 * string tables, bitmap and native fonts, and a tile map with sprites. The helpers build inputs
 * whose colours are all distinct, so each pixel shows which source pixel was drawn. The tile map
 * test computes the expected colour of each screen pixel from the map and sprite lists and
 * compares it with the screen after each camera move.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.*;

/** The data engine, text and the tile map: banks, images, glyph sets, strings, fonts, sprites on the map. */
public class DataTest {
	/**
	 * Twelve palette colours whose red channel, i * 20, differs for each index, so a drawn pixel
	 * identifies its source row and column.
	 */
	static final int[] COLORS = new int[12];
	static {
		for (int i = 0; i < 12; i++)
			COLORS[i] = (i * 20) << 16 | (255 - i * 20) << 8 | (i * 7 + 1);
	}

	/** A glyph set section over the image in section imageSection, with the columns of the fields. */
	static byte[] glyphSet(int imageSection, int mask, int count, byte[] columns) throws IOException {
		// Section layout: image section number, a zero byte, the length of the rest, then mask,
		// count and the field columns.
		TestData set = new TestData();
		set.writeChar(imageSection);
		set.writeByte(0);
		// The four extra bytes are the two-byte mask and the two-byte count written before the
		// columns.
		set.writeShort(columns.length + 4);
		set.writeChar(mask);
		set.writeChar(count);
		set.write(columns);
		return set.bytes();
	}

	/**
	 * White marks untouched pixels, so tests compare against 0xffffff.
	 */
	static Image blank(int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		return image;
	}

	/**
	 * Six distinct colours of the 3 x 2 glyph image: row p / 3, column p % 3.
	 */
	static final int[][] PIECE = {{0x102030, 0x405060, 0x708090}, {0xa0b0c0, 0xd0e0f0, 0x123456}};

	/** A glyph over a 3 x 2 image of the PIECE colours drawn at run time, flipped by the MIDP transforms. */
	static Glyph glyph(int x, int y, int regionX, int regionY, int width, int height) {
		Image image = Image.createImage(3, 2);
		Graphics g = image.getGraphics();
		for (int p = 0; p < 6; p++) {
			g.setColor(PIECE[p / 3][p % 3]);
			g.fillRect(p % 3, p / 3, 1, 1);
		}
		Glyph glyph = new Glyph(image);
		glyph.setParams(new short[] {(short) x, (short) y, (short) regionX, (short) regionY, (short) width, (short) height, 0, 0, 0, 0});
		glyph.images = new Image[3];
		// images[flags - 1] is what Glyph.draw uses. Flag 1 is an up-and-down flip
		// (TRANS_MIRROR_ROT180), 2 a left-right mirror (TRANS_MIRROR) and 3 both (TRANS_ROT180).
		int[] transforms = {Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180};
		for (int i = 0; i < 3; i++)
			glyph.images[i] = Image.createImage(image, 0, 0, 3, 2, transforms[i]);
		return glyph;
	}

	/**
	 * The public fields in setParams order, without the private region position.
	 */
	static short[] fields(Glyph glyph) {
		return new short[] {glyph.x, glyph.y, glyph.width, glyph.height, glyph.charCode, glyph.altY, glyph.advance, glyph.metric};
	}

	@Test
	public void bankSectionsFromAStreamAndFromResourceBanks() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		// Section 1 of a stream bank is read back whole, and openStream reads section 0
		// big-endian: bytes 1, 2 give 0x0102.
		assertTrue(engine.loadBank(TestData.bank(false, new byte[] {1, 2, 3}, new byte[] {4, 5})));
		assertArrayEquals(new byte[] {4, 5}, engine.loadBytes(1));
		assertEquals(0x0102, engine.openStream(0).readShort());
		// A bank built with the first argument true also answers section numbers 1024 and 1025.
		// After the third load, section 1024 gives other content.
		assertTrue(engine.loadBank(TestData.bank(true, new byte[] {1, 2, 3}, new byte[] {6})));
		assertArrayEquals(new byte[] {6}, engine.loadBytes(1));
		assertEquals("bank", new String(engine.loadBytes(1025)));
		assertEquals('o', engine.openStream(1024).read());
		engine.loadBank(TestData.bank(false, new byte[] {7}));
		assertArrayEquals(new byte[] {7}, engine.loadBytes(0));
		assertEquals("one", new String(engine.loadBytes(1024)));
	}

	@Test
	public void imageDecodesAndASwappedPaletteLeavesTheBankAsItWas() throws Exception {
		Emulator.Engine engine = new Emulator.Engine();
		// A two-pixel PNG with palette entries red and green.
		byte[] png = TestData.png(new byte[][] {{0, 1}}, new int[] {0xff0000, 0x00ff00}, false, 0);
		engine.loadBank(TestData.bank(false, png));
		Image image = engine.loadImage(0);
		assertEquals(0xff0000, Emulator.pixel(image, 0, 0));
		assertEquals(0x00ff00, Emulator.pixel(image, 1, 0));
		byte[] swap = TestData.palette(new int[] {0x0000ff, 0x00ff00});
		// The copy and the bank bytes checked below show that loadImageWith alters neither the
		// given palette nor the stored PNG.
		byte[] given = swap.clone();
		assertEquals(0x0000ff, Emulator.pixel(engine.loadImageWith(0, swap), 0, 0));
		assertArrayEquals(png, engine.loadBytes(0));
		assertArrayEquals(given, swap);
	}

	@Test
	public void glyphSetDecodesSignedAndUnsignedColumnsAndDrawsEveryFlippedVariant() throws Exception {
		// Palette indices 0 to 11 in a 4 x 3 image, so COLORS[rows[r][c]] is the expected colour
		// of each source pixel.
		byte[][] rows = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}};
		TestData columns = new TestData();
		// Ten columns with two values each, one value per glyph. The x column (-3, 4) reads as
		// signed bytes, altY (-300, 300) and metric (1000, -2) as shorts. The byte 200 in the
		// advance column comes back as 200, not -56, so that column reads unsigned.
		columns.write(new byte[] {-3, 4, 2, -1, 0, 2, 1, 0, 2, 2, 2, 1, -5, 7});
		columns.writeShort(-300);
		columns.writeShort(300);
		columns.write(new byte[] {(byte) 200, 3});
		columns.writeShort(1000);
		columns.writeShort(-2);
		Emulator.Engine engine = new Emulator.Engine();
		for (int flips = 1; flips <= 3; flips++) {
			// Bits 0 to 2, 12 and 14 are always cleared. Bit 3 is also cleared when flips has bit
			// 2, and bit 4 when it has bit 1: flips 1 clears bit 4, 2 clears bit 3 and 3 clears
			// both.
			int mask = 0xffff & ~(7 | 1 << 12 | 1 << 14 | ((flips & 2) != 0 ? 1 << 3 : 0) | ((flips & 1) != 0 ? 1 << 4 : 0));
			engine.loadBank(TestData.bank(false, TestData.png(rows, COLORS, flips == 1, flips), glyphSet(0, mask, 2, columns.bytes())));
			Glyph[] glyphs = engine.loadGlyphs(1);
			assertEquals(2, glyphs.length);
			assertArrayEquals(new short[] {-3, 2, 2, 2, -5, -300, 200, 1000}, fields(glyphs[0]));
			assertArrayEquals(new short[] {4, -1, 2, 1, 7, 300, 3, -2}, fields(glyphs[1]));
			// Only flag 0 and the variants for this round are drawn: flags equal to flips, or
			// every flag when flips is 3.
			for (int flags = 0; flags < 4; flags++)
				if (flags == 0 || flips == 3 || flags == flips) {
					Image target = blank(16, 16);
					glyphs[0].draw(target.getGraphics(), 8, 8, flags);
					int left = 8 + glyphs[0].frameOffsetX(flags), top = 8 + glyphs[0].frameOffsetY(flags);
					for (int r = 0; r < 2; r++)
						for (int c = 0; c < 2; c++)
							assertEquals("flags " + flags, COLORS[rows[1 + ((flags & 1) != 0 ? 1 - r : r)][(flags & 2) != 0 ? 1 - c : c]], Emulator.pixel(target, left + c, top + r));
				}
		}
		// With only bits 0 and 1 cleared, the first four fields still decode and charCode, altY,
		// advance and metric come back 0.
		engine.loadBank(TestData.bank(false, TestData.png(rows, COLORS, false, 0), glyphSet(0, 0xffff & ~3, 2, columns.bytes())));
		assertArrayEquals(new short[] {4, -1, 2, 1, 0, 0, 0, 0}, fields(engine.loadGlyphs(1)[1]));
	}

	@Test
	public void stringsDecodeAsUtf8AndAreFreed() throws Exception {
		// Includes multi-byte UTF-8 and an empty string.
		String[] strings = {"Grüße", "", "日本 ok"};
		TestData section = new TestData();
		section.writeShort(strings.length);
		for (String string : strings) {
			// Each length is a count of UTF-8 bytes, not chars: "Grüße" is 7 bytes for 5 chars.
			section.writeShort(string.getBytes("UTF-8").length);
			section.write(string.getBytes("UTF-8"));
		}
		Emulator.Engine engine = new Emulator.Engine();
		engine.loadBank(TestData.bank(false, new byte[3], section.bytes()));
		engine.loadStrings(1);
		for (int i = 0; i < strings.length; i++)
			assertEquals(strings[i], engine.getString(i));
		// Freeing with -1 drops the table, so a later lookup throws.
		engine.loadStrings(-1);
		assertThrows(NullPointerException.class, () -> engine.getString(0));
	}

	/** Top left red pixel of an image. */
	static int[] firstRed(Image image) {
		// Scans row by row, so the first hit is the topmost, then the leftmost, red pixel; returns
		// null when there is none.
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (Emulator.pixel(image, x, y) == 0xff0000)
					return new int[] {x, y};
		return null;
	}

	@Test
	public void bitmapAndNativeFontsMeasureAndDrawWithAnchors() throws Exception {
		// ' ', 'A', 'B', 'C': char code steps, region, draw offset, advance, metric
		byte[] columns = {0, 0, 0, 0, 32, 33, 1, 1, 0, 0, 2, 4, 0, 0, 0, 0, 1, 2, 2, 2, 1, 4, 4, 4, 0, 1, 0, 0, 0, 2, 0, 0, 3, 3, 4, 2, 6, 5, 4, (byte) 255};
		// Image columns 0 and 1 are red, 2 and 3 green, 4 and 5 blue; palette index 0 is white.
		byte[] png = TestData.png(new byte[][] {{1, 1, 2, 2, 3, 3}, {1, 1, 2, 2, 3, 3}, {1, 1, 2, 2, 3, 3}, {1, 1, 2, 2, 3, 3}}, new int[] {0xffffff, 0xff0000, 0x00ff00, 0x0000ff}, false, 0);
		Emulator.Engine engine = new Emulator.Engine();
		engine.loadBank(TestData.bank(false, png, glyphSet(0, 0xffff & ~7, 4, columns)));
		Glyph[] font = engine.loadGlyphs(1);
		engine.setGlyphs(font);
		// The second call on the same array must leave the measurements below unchanged.
		engine.setGlyphs(font);
		// The y column steps char codes 32, 32 + 33 = 65, 66, 67, for space, A, B and C. Width: A
		// advances 3 and B 4, and '?' has no glyph, so it takes the missing-character advance of
		// 4, giving 11.
		assertEquals(3 + 4 + 4, engine.textWidth("AB?"));
		assertEquals(5, engine.baseline());
		assertEquals(6, engine.lineHeight());
		// A is drawn at offset (1, 2), with advance 3, baseline 5 and line height 6. Left/top
		// gives (20 + 1, 20 + 2). Centre/baseline gives (20 - 3 / 2 + 1, 20 - 5 + 2) = (20, 17).
		// Right/bottom gives (20 - 3 + 1, 20 - 6 + 2) = (18, 16).
		int[][] anchors = {{Graphics.LEFT | Graphics.TOP, 21, 22}, {Graphics.HCENTER | Graphics.BASELINE, 20, 17}, {Graphics.RIGHT | Graphics.BOTTOM, 18, 16}};
		for (int[] anchor : anchors) {
			Image target = blank(40, 40);
			engine.drawText(target.getGraphics(), "A", 20, 20, anchor[0]);
			assertArrayEquals(new int[] {anchor[1], anchor[2]}, firstRed(target));
		}
		// Style 1 switches to the platform font, whose own metrics the engine must then report.
		engine.setFontStyle(1);
		Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		assertEquals(font1.stringWidth("Abc"), engine.textWidth("Abc"));
		assertEquals(font1.getBaselinePosition(), engine.baseline());
		assertEquals(font1.getHeight(), engine.lineHeight());
		Image top = blank(60, 40), baseline = blank(60, 40);
		engine.drawText(top.getGraphics(), "Abc", 50, 5, Graphics.RIGHT | Graphics.TOP);
		// Drawing right/top at x 50 must match drawing left/baseline at 50 minus the width, one
		// baseline lower.
		engine.drawText(baseline.getGraphics(), "Abc", 50 - font1.stringWidth("Abc"), 5 + engine.baseline(), Graphics.LEFT | Graphics.BASELINE);
		assertArrayEquals(Emulator.rgb(top), Emulator.rgb(baseline));
	}

	@Test
	public void tileMapWithSpritesDrawsTheRightPixelsAfterScrollsWrapsAndAtTheEdges() throws Exception {
		// Four 8 x 6 tiles in a 16 x 12 image; tile t sits at (t % 2 * 8, t / 2 * 6), and map
		// value t + 1 shows it.
		int[] tileColors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
		Image tiles = Image.createImage(16, 12);
		Graphics g = tiles.getGraphics();
		for (int t = 0; t < 4; t++) {
			g.setColor(tileColors[t]);
			g.fillRect(t % 2 * 8, t / 2 * 6, 8, 6);
		}
		Glyph glyph = glyph(-1, -1, 0, 0, 3, 2);
		// x, y and flags per sprite. The last one overlaps the third, and the model lets later
		// sprites win, so addSprite order must be draw order.
		int[][] sprites = {{10, 10, 0}, {21, 7, 3}, {40, 20, 1}, {71, 40, 2}, {41, 21, 2}};
		Emulator.Engine engine = new Emulator.Engine();
		engine.setViewport(20, 14);
		engine.createTileMap(10, 8, tiles, 8, 6);
		engine.fillTiles(0, 0, 10, 8, 1);
		int[] map = new int[80];
		for (int cell = 0; cell < 80; cell++)
			engine.setTile(cell % 10, cell / 10, map[cell] = (cell % 10 + cell / 10 * 2) % 4 + 1);
		engine.beginSprites(sprites.length);
		for (int[] sprite : sprites)
			engine.addSprite(glyph, sprite[0], sprite[1], sprite[2]);
		int[][] cameras = {{0, 0}, {3, 5}, {13, 2}, {30, 20}, {29, 19}, {55, 30}, {65, 36}, {100, 100}, {-5, -5}, {45, 33}, {47, 3}};
		for (int[] camera : cameras) {
			// At the last camera, columns 4 to 6 of rows 0 and 1 are refilled after earlier draws,
			// and the model is updated to match, so the change must show in the next draw.
			if (camera[0] == 47) {
				engine.fillTiles(4, 0, 3, 2, 3);
				for (int cell = 0; cell < 20; cell++)
					map[cell] = cell % 10 >= 4 && cell % 10 < 7 ? 3 : map[cell];
			}
			engine.setCameraOffset(-camera[0], -camera[1]);
			Image screen = blank(20, 14);
			engine.drawMap(screen.getGraphics());
			// The map is 80 x 48 pixels and the view 20 x 14, so the view is clamped to x 0..60
			// and y 0..34.
			int viewX = Math.max(0, Math.min(60, camera[0])), viewY = Math.max(0, Math.min(34, camera[1]));
			for (int y = 0; y < 14; y++)
				for (int x = 0; x < 20; x++) {
					int worldX = camera[0] + x, worldY = camera[1] + y;
					// World pixels outside the clamped view stay white. At camera (100, 100) the
					// view is (60, 34), so the whole screen is white; at (-5, -5) the first five
					// rows and columns are.
					if (worldX < viewX || worldX >= viewX + 20 || worldY < viewY || worldY >= viewY + 14) {
						assertEquals(0xffffff, Emulator.pixel(screen, x, y));
						continue;
					}
					int color = tileColors[map[worldY / 6 * 10 + worldX / 8] - 1];
					for (int[] sprite : sprites) {
						// Sprite-relative column and row within the 3 x 2 glyph, after the flip
						// offset. Flag 2 gives frameOffsetX = -(-1 + 3) = -2.
						int c = worldX - sprite[0] - glyph.frameOffsetX(sprite[2]), r = worldY - sprite[1] - glyph.frameOffsetY(sprite[2]);
						if (c >= 0 && c < 3 && r >= 0 && r < 2)
							color = PIECE[(sprite[2] & 1) != 0 ? 1 - r : r][(sprite[2] & 2) != 0 ? 2 - c : c];
					}
					assertEquals("camera " + camera[0] + "," + camera[1] + " at " + x + "," + y, color, Emulator.pixel(screen, x, y));
				}
		}
		// With sprites cleared and a one-row tile image of tiles 1 and 2, only the tile just set
		// at column 6, row 1 is expected to show. Under the last camera (47, 3), screen x 1 is
		// world x 48 there and is green, while screen x 0 and 9, in columns 5 and 7, stay white.
		engine.beginSprites(0);
		engine.setTileImage(Image.createImage(tiles, 0, 0, 16, 6, Sprite.TRANS_NONE), 8, 6);
		engine.setViewport(20, 14);
		engine.setTile(6, 1, 2);
		Image screen = blank(20, 14);
		engine.drawMap(screen.getGraphics());
		assertEquals(tileColors[1], Emulator.pixel(screen, 1, 3));
		assertEquals(0xffffff, Emulator.pixel(screen, 0, 3));
		assertEquals(0xffffff, Emulator.pixel(screen, 9, 3));
	}
}
