import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The active game canvas: game loop, real-time rendering, input and the data engine.
 */
public abstract class GameEngine extends GameCanvas implements Runnable {
	// MIDlet of this game
	public MIDlet midlet;
	// The game scene
	public GameScene scene;
	// Movement, in pixels, computed by the last call to advanceAnim
	public int frameDx, frameDy;
	// Last frame time, in milliseconds
	private long lastFrameTime;
	// Random number generator seed
	private static long randomSeed;

	// Profile settings ########################################################
	public boolean soundOn;
	private boolean settingsLoaded, vibrateOn, flashOn;

	// Data engine #############################################################
	// Index of the currently loaded data bank
	private int bankIndex = -1;
	// Sizes of the sections in the data bank
	private int[] bankSizes;
	// Data bank file
	private byte[] bankData;
	// Data bank section flags
	public byte[] bankFlags;
	// Order in which the flipped image variants are built
	private static final byte[] flipOrder = { 1, 3, 2, 0 };
	// Offset of the palette data found by seekChunk
	private int chunkOffset;
	// Data bank sizes cache
	private Hashtable bankSizeCache = new Hashtable();
	// Data bank raw data cache
	private Hashtable bankDataCache = new Hashtable();
	// Data bank flags cache
	private Hashtable bankFlagsCache = new Hashtable();
	// Strings data
	private byte[] stringBytes;
	// String offsets in the strings data
	private short[] stringOffsets;
	// Font styles
	private byte[] fontStyles;
	// Game font
	public Glyph[] glyphs;
	// Cached buffer for strings conversion
	private char[] charBuf;

	// Text rendering ##########################################################
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	// Font style
	public int fontStyle = 1;

	// Background rendering #####################################################
	// Internal buffer graphics
	private Graphics bufferGraphics;
	// Background buffer width
	private int viewWidth;
	// Background buffer height
	private int viewHeight;
	// Background scrolling position
	private int scrollX, scrollY;
	// The whole background has to be redrawn on the next repaint
	private boolean dirty;

	// Sprite rendering ########################################################
	// Number of sprites to draw
	private int spriteCount;
	// Sprites to draw
	private Glyph[] sprites;
	// Sprite x positions
	private short[] spriteX;
	// Sprite y positions
	private short[] spriteY;
	// Sprite frames
	private byte[] spriteFrames;
	// Drawing order keys: position << 16 | sprite index
	private int[] sortKeys;
	// Maximum extent of the rendered sprites, either horizontally or vertically
	private int maxExtent;
	// Need to re-sort the drawing order
	private boolean sortNeeded;
	// Sprites are sorted vertically instead of horizontally
	private boolean sortByY;
	// Visible sprites
	private int[] visibleIdx;

	// Background tiles ########################################################
	// Tile set image and positions
	private Image tileImage;
	private int[] tileXs, tileYs;
	// Tile map
	private short[] tileMap;
	// Tile size
	public int tileWidth, tileHeight;
	// Tile map size
	public int mapCols, mapRows;
	// Skips redrawing the buffer
	private boolean frozen;

	// Camera rendering ########################################################
	private int lastScrollX, lastScrollY;
	private Image bufferImage;
	// Loaded animation layers; the high bit marks the ones kept by compactLayers
	private short[] loadedLayers;
	// Layer animation data
	// Per animation: first frame << 16 | repeats << 10 | frame count
	private int[][] animWords;
	// Per frame: priority << 6 | duration index
	private byte[][] pieceBits;
	// Per frame: frame id << 22 | 10 bit x and y offsets | interpolation flags
	private int[][] frameWords;
	// Per frame id: index of its first rectangle
	private char[][] rectStarts;
	// Layer animation pieces data
	// Per frame id: first piece << 16 | rectangle count << 8 | piece count
	private int[][] frameIdWords;
	// Per piece: glyph index << 22 | 10 bit x and y offsets | flip flags
	private int[][] pieceWords;
	// Per rectangle: x << 21 | y << 10 | width
	private int[][] rectWords;
	// Per rectangle: height << 6 | type
	private char[][] rectHeights;
	// Frame durations, by duration index
	private char[][] durations;
	private DataInputStream animStream;
	// Animation states, 8 values per animation
	private short[] animState;
	// Layer of the animation last selected by selectFrame
	private int curLayer;

	// Soft keys #############################################################
	// Command keys
	private Command leftCommand = new Command(" ", Command.ITEM, 1);
	private Command rightCommand = new Command(" ", Command.ITEM, 1);

	// Low-level input state ...................................................
	// Key conversion map
	private static final byte[] keyMap;
	static {
		keyMap = new byte[32];
		keyMap[1] = KEY_NUM2;
		keyMap[2] = KEY_NUM4;
		keyMap[3] = KEY_POUND;
		keyMap[5] = KEY_NUM6;
		keyMap[6] = KEY_NUM8;
		keyMap[8] = KEY_NUM5;
		keyMap[10] = KEY_STAR;
		keyMap[15] = -11;
		int j = 10;
		while (--j >= 0)
			keyMap[16 + j] = (byte) (KEY_NUM0 + j);
		keyMap[27] = -127;
		keyMap[29] = -126;
		keyMap[30] = -1;
		keyMap[31] = -2;
	}
	// Key remapping
	private boolean keyRemap = true;
	// Current state of the keys
	private volatile int keyState;
	// Keys pressed during the last frame
	public volatile int newKeys;
	// Keys pressed since the last call to commitKeys
	private volatile int pendingNewKeys;
	// Keys currently down
	private volatile int pressedKeys;
	// Keys to be released when everything has been consumed
	private volatile int pendingRelease;
	// Pulsed count of the last frame for the 2 softkeys
	private volatile byte[] pulseCounts = new byte[2];
	// Pulsed count of this frame for the 2 softkeys
	private volatile byte[] pulseCountsNext = new byte[2];

	// Soft keys .......................................................
	// True if the soft keys labels have changed
	private boolean labelsChanged;
	private String leftLabel;
	public String rightLabel;
	// saved sound state on leaving the game
	public boolean savedSoundOn;
	// Game engine is paused or waiting for game focus
	public boolean paused;
	// Paused resuming is allowed
	private boolean resumeOk;
	// Soft label bar height
	private int softBarHeight;
	// Touch regions of the soft keys: key, x, y, width, height
	private int[] softRegions;
	// Last drawn touch keys down states
	private volatile int lastKeys;
	// Current touch keys down states
	private volatile int curKeys;

	// Timing ...........................................................
	// Last measured frame time in milliseconds
	public int frameMs = 10;
	// Target 100Hz frame rate
	public int targetFrameMs = 10;
	// Upper bound, in milliseconds, of the measured frame time
	public int maxFrameMs = 100;
	// Skip the timing rate correction
	private boolean skipTiming;

	// Run-time screen size adapter ............................................
	// Game screen size
	private int screenW, screenH;
	// Game screen offsets
	private int offsetX, offsetY;
	// Full repaint will be performed on the next repaint
	public volatile boolean fullRepaint;
	// Repaint was request from another thread
	private volatile boolean repaintRequested;

	// Game thread #############################################################
	// Game main loop thread
	private Thread thread;
	// Main loop is running
	private volatile boolean running;
	// The game is destroyed
	private volatile boolean destroyed;
	// Pause checker and timer
	private volatile long pauseStart;
	// Pending game state transition
	private volatile int pendingState = -1;
	private int currentState = 2;
	// A key press has resumed the paused game
	private volatile boolean exitPending;
	// Main loop is in a scene callback
	public volatile boolean inCallback;

	// Abstract game loop methods ##############################################
	// Render the game to the screen
	public abstract void drawFrame(Graphics g);
	// Update the game state
	public abstract void update();

	// Utility methods #########################################################
	public static int parseIntOr(String string, int def) {
		try {
			return Integer.parseInt(string);
		} catch (Exception e) {
			return def;
		}
	}

	public static void combSort(int[] arr, int arrSize) {
		int gap = arrSize;
		arrSize--;
		boolean swapped;
		do {
			if (gap != 1)
				gap = gap * 197 >> 8;
			swapped = false;
			int i = arrSize - gap;
			int k = arrSize;
			for (; i >= 0; --i, --k) {
				if (arr[i] > arr[k]) {
					int temp = arr[i];
					arr[i] = arr[k];
					arr[k] = temp;
					swapped = true;
				}
			}
		} while (swapped || gap > 1);
	}

	public static int nextRandom() {
		if (randomSeed == 0)
			randomSeed = System.currentTimeMillis();
		randomSeed = (randomSeed * 25214903917L + 11) & 0xffffffffffffL;
		return (int) (randomSeed >>> 16);
	}

	public static boolean rectsOverlap(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH) {
		return aX < bX + bW && bX < aX + aW && aY < bY + bH && bY < aY + aH;
	}

	// Record stores ...........................................
	public static byte[] loadRecordStore(int id) {
		RecordStore rs = null;
		byte[] storeData;
		try {
			rs = RecordStore.openRecordStore(String.valueOf(id), false);
			int recordCount = rs.getNumRecords();
			int storeLength = 0;
			int recordNo = 1;
			while (recordNo <= recordCount)
				storeLength += rs.getRecordSize(recordNo++);
			storeData = new byte[storeLength];
			int dataPos = 0;
			recordNo = 1;
			while (recordNo <= recordCount) {
				dataPos += rs.getRecord(recordNo++, storeData, dataPos);
			}
		} catch (Throwable e) {
			storeData = null;
		}
		if (rs != null)
			try {
				rs.closeRecordStore();
			} catch (Throwable e) {
			}
		return storeData;
	}

	public static boolean saveRecordStore(int id, byte[] storeData) {
		String storeName = String.valueOf(id);
		RecordStore rs = null;
		boolean ok = true;
		try {
			String[] recordStores = RecordStore.listRecordStores();
			if (recordStores != null)
				for (int i = 0; i < recordStores.length; i++)
					if (storeName.equals(recordStores[i])) {
						RecordStore.deleteRecordStore(storeName);
						break;
					}
			if (storeData != null) {
				rs = RecordStore.openRecordStore(storeName, true);
				int recordCount = (storeData.length + 786432 - 1) / 786432;
				int dataPos = 0;
				int recordNo = 1;
				while (recordNo <= recordCount) {
					int recordLen = storeData.length - dataPos;
					if (recordLen > 786432)
						recordLen = 786432;
					rs.addRecord(storeData, dataPos, recordLen);
					dataPos += recordLen;
					recordNo++;
				}
			}
		} catch (Throwable e) {
			ok = false;
		}
		if (rs != null)
			try {
				rs.closeRecordStore();
			} catch (Throwable e) {
			}
		return ok;
	}

	// Reads or writes the game settings
	public final synchronized void persistSettings(boolean save) {
		if (save || !settingsLoaded)
			if (save) {
				byte[] storeData = new byte[3];
				storeData[0] = (byte) (soundOn ? 1 : 0);
				storeData[1] = (byte) (vibrateOn ? 1 : 0);
				storeData[2] = (byte) (flashOn ? 1 : 0);
				saveRecordStore(-9, storeData);
			} else {
				settingsLoaded = true;
				byte[] data = loadRecordStore(-9);
				if (data == null || data.length != 3) {
					data = new byte[3];
					data[0] = -1;
					data[1] = -1;
					data[2] = -1;
					saveRecordStore(-9, data);
				}
				soundOn = data[0] != 0;
				vibrateOn = data[1] != 0;
				flashOn = data[2] != 0;
			}
	}

	// Data engine methods #####################################################
	// Loads a glyph set: a font or a set of sprite pieces
	public final Glyph[] loadGlyphs(int idx) {
		return loadGlyphSet(idx, null);
	}

	public final Glyph[] loadGlyphSet(int idx, byte[] swapData) {
		try {
			DataInputStream dis = openStream(idx);
			char imageIdx = dis.readChar();
			dis.readByte();
			byte[] glyphsData = new byte[dis.readShort() - 4];
			char maskBits = dis.readChar();
			char glyphCount = dis.readChar();
			dis.readFully(glyphsData);
			boolean[] layerMasks = new boolean[16];
			for (int bit = 0; bit < 16; bit++)
				layerMasks[bit] = (maskBits >> bit & 0x1) == 0;
			int maskPos = 5;
			int arrIdx = 0;
			int[] bitFieldsOffsets = new int[10];
			for (int group = 0; group < 3; group++) {
				int bitFieldLen = (group == 0 ? 2 : 4);
				for (int bitFieldIdx = 0; bitFieldIdx < bitFieldLen; bitFieldIdx++)
					bitFieldsOffsets[arrIdx++] = (layerMasks[group] ? (layerMasks[maskPos++] ? 2 : 1) : 0);
			}
			byte[] imageFile = bankData;
			int imageOffset = bankOffset(imageIdx);
			int imageLen = bankSizes[imageIdx];
			swapBytes(imageFile, imageOffset, swapData);
			int layersCount = (layerMasks[3] ? 2 : 0) + (layerMasks[4] ? 1 : 0);
			// Trailing 8 byte palette chunks of the flipped variants
			int imageLen2 = imageLen - ((layersCount == 2 ? 1 : layersCount) << 3);
			Image nativeImg = Image.createImage(imageFile, imageOffset, imageLen2);
			Image[] images = new Image[3];
			for (int imgPos = 0; imgPos < 3; imgPos++)
				images[imgPos] = nativeImg;
			if (layersCount > 0) {
				DataInputStream imageStream = new DataInputStream(new ByteArrayInputStream(imageFile, imageOffset, imageLen));
				imageStream.skip(16L);
				int imageWidth = imageStream.readInt();
				int imageHeight = imageStream.readInt();
				imageStream.skip(9L);
				int dataPos = imageOffset + 37 + imageStream.readInt();
				dataPos += 12;
				// Skip the following chunk when its type starts with 't'
				if (imageFile[dataPos] == 't')
					dataPos += 13;
				int pixelPos = dataPos + 6;
				byte flag = 0;
				int colOffset = 0;
				byte[] rowData = new byte[imageWidth];
				byte[] colData = new byte[8];
				for (int step = 0; step < 4; step++) {
					byte val;
					if ((val = flipOrder[step]) <= layersCount && (val & layersCount) != 0 || val == 0) {
						// Mirror the rows horizontally
						if ((flag & 0x2) != (val & 0x2)) {
							for (int row = 0; row < imageHeight; row++) {
								int srcPos = findRowOffset(imageFile, pixelPos, row, imageWidth);
								int dstPos = srcPos + imageWidth - 1;
								int halfWidth = imageWidth >>> 1;
								int byteIdx = 0;
								while (byteIdx < halfWidth) {
									byte tmp = imageFile[srcPos];
									imageFile[srcPos] = imageFile[dstPos];
									imageFile[dstPos] = tmp;
									byteIdx++;
									srcPos++;
									dstPos--;
								}
							}
						}
						// Swap the rows vertically
						if ((flag & 0x1) != (val & 0x1)) {
							int halfHeight = imageHeight >>> 1;
							for (int row = 0; row < halfHeight; row++) {
								int topPos = findRowOffset(imageFile, pixelPos, row, imageWidth);
								int bottomPos = findRowOffset(imageFile, pixelPos, imageHeight - 1 - row, imageWidth);
								System.arraycopy(imageFile, topPos, rowData, 0, imageWidth);
								System.arraycopy(imageFile, bottomPos, imageFile, topPos, imageWidth);
								System.arraycopy(rowData, 0, imageFile, bottomPos, imageWidth);
							}
						}
						if (val == 0)
							break;
						if (colOffset == 0)
							System.arraycopy(imageFile, imageOffset + imageLen2 - 20, colData, 0, 8);
						System.arraycopy(imageFile, imageOffset + imageLen2 + colOffset, imageFile, imageOffset + imageLen2 - 20, 8);
						images[val - 1] = Image.createImage(imageFile, imageOffset, imageLen2);
						flag = val;
						colOffset += 8;
					}
				}
				System.arraycopy(colData, 0, imageFile, imageOffset + imageLen2 - 20, 8);
			}
			swapBytes(imageFile, imageOffset, swapData);
			short[] glyphXs = new short[10];
			Glyph[] glyphSet = new Glyph[glyphCount];
			for (int glyphIdx = 0; glyphIdx < glyphCount; glyphIdx++) {
				glyphSet[glyphIdx] = new Glyph(nativeImg);
				glyphSet[glyphIdx].images = images;
				int fieldPos = 0;
				for (int glyphXP = 0; glyphXP < glyphXs.length; glyphXP++) {
					int value = 0;
					int bitFieldLenMinus1;
					if ((bitFieldLenMinus1 = bitFieldsOffsets[glyphXP] - 1) >= 0) {
						int valuePos = fieldPos + (glyphIdx << bitFieldLenMinus1);
						if (bitFieldLenMinus1 == 0) {
							value = glyphsData[valuePos];
							if (glyphXP > 1 && glyphXP != 6 && glyphXP != 7)
								value &= 0xff;
						} else {
							value = (glyphsData[valuePos] & 0xff) << 8 | glyphsData[valuePos + 1] & 0xff;
						}
						fieldPos = valuePos + (glyphCount - glyphIdx << bitFieldLenMinus1);
					}
					glyphXs[glyphXP] = (short) value;
				}
				glyphSet[glyphIdx].setParams(glyphXs);
			}
			return glyphSet;
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the position of a pixel row in the stored image data
	private static int findRowOffset(byte[] data, int dataPos, int row, int rowWidth) {
		int rowOffset = row * (rowWidth + 1);
		int blockLen = 0;
		do {
			rowOffset -= blockLen;
			dataPos += blockLen + 5;
			blockLen = ((data[dataPos - 3] & 0xFF) << 8) + (data[dataPos - 4] & 0xFF);
		} while (rowOffset >= blockLen);

		return dataPos + (rowOffset + 1);
	}

	// Loads an image from a bank
	public final Image loadImage(int idx) {
		return loadImageWith(idx, null);
	}

	public final Image loadImageWith(int idx, byte[] swapData) {
		selectBank(idx);
		int imageIdx = idx & 0x3ff;
		int imageOffset = bankOffset(imageIdx);
		swapBytes(bankData, imageOffset, swapData);
		Image image = Image.createImage(bankData, imageOffset, bankSizes[imageIdx]);
		swapBytes(bankData, imageOffset, swapData);
		return image;
	}

	// Swaps the palette bytes of an image with the given bytes
	private void swapBytes(byte[] data, int offset, byte[] swapData) {
		if (swapData != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			try {
				seekChunk(dis);
				int swapPos = offset + chunkOffset;
				int i = 0;
				while (i < swapData.length) {
					byte swap = data[swapPos];
					data[swapPos++] = swapData[i];
					swapData[i++] = swap;
				}
			} catch (IOException e) {
			}
		}
	}

	// Finds the PLTE chunk of a PNG and leaves chunkOffset at its data.
	// Returns the chunk length, or -1 if the image ends first.
	private int seekChunk(DataInputStream dis) throws IOException {
		dis.skip(8L);
		chunkOffset = 8;
		int len;
		int type;
		for (;;) {
			len = dis.readInt();
			type = dis.readInt();
			chunkOffset += 8;
			if (1347179589 == type)
				break;
			if (1229278788 == type) {
				len = -1;
				break;
			}
			dis.skip(len + 4);
			chunkOffset += len + 4;
		}
		return len;
	}

	// Copies a section of a bank
	public final byte[] loadBytes(int idx) {
		selectBank(idx);
		int imageIdx = idx & 0x3ff;
		byte[] data = new byte[bankSizes[imageIdx]];
		System.arraycopy(bankData, bankOffset(imageIdx), data, 0, data.length);
		return data;
	}

	// Opens a stream on a section of a bank
	public final DataInputStream openStream(int bankIdx) {
		selectBank(bankIdx);
		int offset = bankIdx & 0x3ff;
		return new DataInputStream(new ByteArrayInputStream(bankData, bankOffset(offset), bankSizes[offset]));
	}

	// Calculates a section offset in the data bank
	private int bankOffset(int sectionIdx) {
		int bankOffset = 0;
		while (--sectionIdx >= 0)
			bankOffset += bankSizes[sectionIdx];
		return bankOffset;
	}

	// Loads a data bank
	private void selectBank(int idx) {
		int newBankIdx = idx >> 10;
		if (newBankIdx == 0 || newBankIdx == bankIndex)
			return;
		if (newBankIdx > 0) {
			Integer index = new Integer(newBankIdx);
			if (bankSizeCache.containsKey(index)) {
				bankSizes = (int[]) bankSizeCache.get(index);
				bankData = (byte[]) bankDataCache.get(index);
				bankFlags = (byte[]) bankFlagsCache.get(index);
			} else {
				try {
					DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(String.valueOf(newBankIdx)));
					loadBank(dis);
					dis.close();
				} catch (Exception e) {
				}
				bankSizeCache.put(index, bankSizes);
				bankDataCache.put(index, bankData);
				bankFlagsCache.put(index, bankFlags);
			}
		} else
			loadBank(null);
		bankIndex = newBankIdx;
	}

	// Loads a data bank from a stream
	public final boolean loadBank(DataInputStream dis) {
		bankSizes = null;
		bankFlags = null;
		bankData = null;
		if (dis == null) {
			bankIndex = -1;
			return false;
		}
		bankIndex = 0;
		try {
			int offsetLen = 1 + (dis.read() & 0x1) << 1;
			char bankSize = dis.readChar();
			byte[] sizeBytes = new byte[offsetLen * bankSize];
			dis.readFully(sizeBytes);
			bankSizes = new int[bankSize];
			int sizeIdx = 0;
			int i = 0;
			while (i < bankSize) {
				int j = offsetLen - 1;
				while (j >= 0)
					bankSizes[i] |= (0xFF & sizeBytes[sizeIdx++]) << (j-- << 3);
				i++;
			}
			bankFlags = new byte[bankSize];
			dis.readFully(bankFlags);
			bankData = new byte[dis.readInt()];
			dis.readFully(bankData);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Strings data methods ####################################################
	// Retrieves a game string
	public final String getString(int stringIdx) {
		short offset = stringOffsets[stringIdx];
		try {
			return new String(stringBytes, offset, stringOffsets[stringIdx + 1] - offset, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	// Loads the game strings from a bank section, or frees them for -1
	public final void loadStrings(int bankIdx) {
		if (bankIdx == -1) {
			stringBytes = null;
			stringOffsets = null;
			return;
		}
		try {
			DataInputStream dis = openStream(bankIdx);
			stringOffsets = new short[dis.readShort() + 1];
			stringBytes = new byte[bankSizes[bankIdx & 0x3ff] - (stringOffsets.length << 1)];
			short offset = 0;
			int stringIdx = 0;
			while (stringIdx < stringOffsets.length - 1) {
				stringOffsets[stringIdx] = offset;
				short stringLen = dis.readShort();
				if (stringLen > 0)
					dis.readFully(stringBytes, offset, stringLen);
				offset += stringLen;
				++stringIdx;
			}
			stringOffsets[stringIdx] = offset;
		} catch (Exception e) {
		}
	}

	// Glyph fonts rendering... ###################################################
	// Sets the glyph font, decoding its character codes on first use
	public final void setGlyphs(Glyph[] fontGlyphs) {
		glyphs = fontGlyphs;
		if (glyphs != null && fontGlyphs[3].metric == 255) {
			fontGlyphs[3].metric = 0;
			short horizontalPen = 0;
			int glyphIdx = 0;
			while (glyphIdx < fontGlyphs.length) {
				Glyph tmp = fontGlyphs[glyphIdx];
				horizontalPen += (tmp.x << 8) + (tmp.y & 0xff);
				tmp.x = tmp.charCode;
				tmp.y = tmp.altY;
				tmp.charCode = horizontalPen;
				++glyphIdx;
			}
		}
	}

	// Sets the current font style
	public final void setFontStyle(int style) {
		glyphs = null;
		if (fontStyles == null) {
			fontStyles = new byte[] { 8, 0, 16, 9, 1, 17 };
		}
		byte fontStyle = fontStyles[style];
		int faceFlags = fontStyle & 0x60;
		int styleFlags = fontStyle & 0x7;
		int sizeFlags = fontStyle & 0x18;
		font = Font.getFont(faceFlags, styleFlags, sizeFlags);
		this.fontStyle = style;
	}

	// Ensures the character buffer has enough capacity
	private void ensureCharBuf(int capacity) {
		if (charBuf == null || charBuf.length < capacity)
			charBuf = new char[capacity];
	}

	// Returns the rendering width of a string with the current font
	public final int textWidth(String string) {
		return textWidth(string, 0, string.length());
	}

	// Returns the rendering width of a part of a string with the current font
	public final int textWidth(String string, int offset, int len) {
		ensureCharBuf(len);
		int charBufIdx = 0;
		while (charBufIdx < len) {
			charBuf[charBufIdx] = string.charAt(charBufIdx + offset);
			charBufIdx++;
		}
		return textWidth(charBuf, 0, len);
	}

	// Returns the rendering width of a character using the current font
	public final int textWidth(char ch) {
		ensureCharBuf(1);
		charBuf[0] = ch;
		return textWidth(charBuf, 0, 1);
	}

	// Returns the rendering width of characters with the current font
	public final int textWidth(char[] arr, int offset, int len) {
		if (glyphs != null) {
			Glyph glyph;
			int xAdvance = 0;
			int charIdx = offset;
			int len2 = offset + len;
			while (charIdx < len2) {
				xAdvance += (((glyph = findGlyph(arr[charIdx++])) != null) ? glyph.advance : glyphs[2].metric);
			}
			return xAdvance;
		}
		if (len == 0)
			return 0;
		return font.charsWidth(arr, offset, len);
	}

	// Finds the glyph of a character in the font
	private Glyph findGlyph(char ch) {
		int iter, leftIdx = 0, rightIdx = glyphs.length - 1;
		char glyphChar;
		while (leftIdx <= rightIdx) {
			if ((glyphChar = (char) glyphs[iter = leftIdx + rightIdx >> 1].charCode) < ch)
				leftIdx = iter + 1;
			else {
				if (glyphChar <= ch)
					return glyphs[iter];
				rightIdx = iter - 1;
			}
		}
		return null;
	}

	// Returns the position of the baseline of the current font
	public final int baseline() {
		if (glyphs != null)
			return glyphs[1].metric;
		return font.getBaselinePosition();
	}

	// Returns the total line height of the current font
	public final int lineHeight() {
		if (glyphs != null)
			return glyphs[0].metric;
		return font.getHeight();
	}

	// Draws a string with the current font
	public final void drawText(Graphics g, String string, int x, int y, int anchor) {
		drawText(g, string, 0, string.length(), x, y, anchor);
	}

	// Draws a subset of a string with the current font
	public final void drawText(Graphics g, String string, int offset, int len, int x, int y, int anchor) {
		ensureCharBuf(len);
		int charBufIdx = 0;
		while (charBufIdx < len) {
			charBuf[charBufIdx] = string.charAt(charBufIdx + offset);
			charBufIdx++;
		}
		drawText(g, charBuf, 0, len, x, y, anchor);
	}

	public final void drawText(Graphics g, char[] arr, int offset, int len, int x, int y, int anchor) {
		if ((anchor & Graphics.BASELINE) != 0)
			y -= baseline();
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight();
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
			x -= textWidth(arr, offset, len) >> (anchor & 1);
		if (glyphs != null) {
			Glyph glyph;
			int charIdx = offset, len2 = len + offset;
			while (charIdx < len2) {
				if ((glyph = findGlyph(arr[charIdx++])) != null) {
					glyph.draw(g, x, y, 0);
					x += glyph.advance;
				} else
					x += glyphs[2].metric;
			}
		} else if (len != 0) {
			if (g.getFont() != font)
				g.setFont(font);
			g.drawChars(arr, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawImageRegion(Image image, int regionX, int regionY, int regionWidth, int regionHeight, Graphics g, int gX, int gY) {
		g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, Sprite.TRANS_NONE, gX, gY, Graphics.TOP | Graphics.LEFT);
	}

	// Sprite rendering ########################################################
	// Starts rendering sprites
	public final void beginSprites(int maxSpritesCount) {
		spriteCount = 0;
		sprites = null;
		spriteX = null;
		spriteY = null;
		spriteFrames = null;
		sortKeys = null;
		maxExtent = 0;
		sortNeeded = true;
		visibleIdx = null;
		dirty = true;
		if (maxSpritesCount > 0) {
			sortByY = (mapRows * tileHeight) > (mapCols * tileWidth);
			sprites = new Glyph[maxSpritesCount];
			spriteX = new short[maxSpritesCount];
			spriteY = new short[maxSpritesCount];
			spriteFrames = new byte[maxSpritesCount];
			sortKeys = new int[maxSpritesCount];
			visibleIdx = new int[maxSpritesCount];
		}
	}

	// Adds a sprite to the background
	public final void addSprite(Glyph glyph, int posX, int posY, int frame) {
		sprites[spriteCount] = glyph;
		spriteX[spriteCount] = (short) posX;
		spriteY[spriteCount] = (short) posY;
		spriteFrames[spriteCount] = (byte) frame;
		sortKeys[spriteCount] = (sortByY ? spriteTop(spriteCount) : spriteLeft(spriteCount)) << 16 | spriteCount;
		maxExtent = Math.max(maxExtent, sortByY ? sprites[spriteCount].height : sprites[spriteCount].width);
		spriteCount++;
	}

	private int spriteLeft(int idx) {
		return spriteX[idx] + sprites[idx].frameOffsetX(spriteFrames[idx]);
	}

	private int spriteTop(int idx) {
		return spriteY[idx] + sprites[idx].frameOffsetY(spriteFrames[idx]);
	}

	// Binary search for a key in a sorted array.
	// Returns the index of the key or, if not found, the first element
	// with a greater key.
	public static int searchSorted(int[] data, int rightIdx, int key) {
		int iter, leftIdx = 0;
		int value;
		while (leftIdx <= rightIdx) {
			if ((value = data[iter = leftIdx + rightIdx >> 1]) < key)
				leftIdx = iter + 1;
			else {
				if (value <= key)
					return iter;
				rightIdx = iter - 1;
			}
		}
		return rightIdx + 1;
	}

	// Draws the sprites overlapping a block of the buffer
	private void drawSprites(int worldX, int worldY, int renderingX, int renderingY, int width, int height) {
		if (sortNeeded) {
			combSort(sortKeys, spriteCount);
			sortNeeded = false;
		}
		int maxKey = sortByY ? (worldY + height) : (worldX + width);
		int idx = 0;
		int keyIdx = searchSorted(sortKeys, spriteCount - 1, (sortByY ? worldY : worldX) - maxExtent << 16);
		while (keyIdx < spriteCount && sortKeys[keyIdx] >> 16 < maxKey) {
			int spriteIdx = sortKeys[keyIdx] & 0xffff;
			if (rectsOverlap(spriteLeft(spriteIdx), spriteTop(spriteIdx), sprites[spriteIdx].width, sprites[spriteIdx].height, worldX, worldY, width, height))
				visibleIdx[idx++] = spriteIdx;
			++keyIdx;
		}
		int xOffset = worldX - renderingX;
		int yOffset = worldY - renderingY;
		combSort(visibleIdx, idx);
		int tmpClipX = bufferGraphics.getClipX(), tmpClipY = bufferGraphics.getClipY(), tmpClipWidth = bufferGraphics.getClipWidth(), tmpClipHeight = bufferGraphics.getClipHeight();
		bufferGraphics.setClip(renderingX, renderingY, width, height);
		for (int i = 0; i < idx; i++) {
			int spriteIdx = visibleIdx[i];
			sprites[spriteIdx].draw(bufferGraphics, spriteX[spriteIdx] - xOffset, spriteY[spriteIdx] - yOffset, spriteFrames[spriteIdx]);
		}
		bufferGraphics.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
	}

	// Background tiling ...... ##############################################
	private void allocTileMap(int tileCols, int tileRows, Image image, int tileWidth, int tileHeight) {
		scrollX = scrollY = 0;
		mapCols = tileCols;
		mapRows = tileRows;
		tileMap = new short[tileRows * tileCols];
		tileXs = null;
		setTileImage(image, tileWidth, tileHeight);
	}

	// Computes the tile positions in the tile set image.
	// Clears the map and returns true if the new set has fewer tiles.
	private boolean computeTiles(Image image, int width, int height) {
		tileWidth = width;
		tileHeight = height;
		int imageWidth = image.getWidth(), imageHeight = image.getHeight();
		int tilesCount = tileXs == null ? 0 : tileXs.length;
		int newTilesCount = (imageWidth / tileWidth) * (imageHeight / tileHeight);
		if (tilesCount > newTilesCount)
			fillTiles(0, 0, mapCols, mapRows, 0);
		int pixelRight = imageWidth - tileWidth;
		int pixelBottom = imageHeight - tileHeight;
		tileImage = image;
		tileXs = new int[newTilesCount];
		tileYs = new int[newTilesCount];
		int j, i = 0;
		j = 0;
		while (j <= pixelBottom) {
			int i2 = 0;
			while (i2 <= pixelRight) {
				tileXs[i] = i2;
				tileYs[i] = j;
				i++;
				i2 += tileWidth;
			}
			j += tileHeight;
		}
		if (tilesCount > newTilesCount)
			return true;
		return false;
	}

	private boolean handleSize(int newWidth, int newHeight) {
		viewWidth = Math.max(0, newWidth);
		viewHeight = Math.max(0, newHeight);
		if (newWidth < 0 || newHeight < 0) {
			tileImage = null;
			tileXs = null;
			tileYs = null;
			tileMap = null;
			return true;
		}
		return false;
	}

	// Sets the world render camera focus
	public final void setCameraOffset(int focusX, int focusY) {
		scrollX = -focusX;
		scrollY = -focusY;
	}

	// Redraws a block of the buffer: tiles, then sprites
	private void drawTileBlock(int blockX, int blockY, int renderX, int renderY, int blockWidth, int blockHeight) {
		if (!frozen) {
			drawMapBlock(blockX, blockY, renderX, renderY, blockWidth, blockHeight);
			drawSprites(blockX, blockY, renderX, renderY, blockWidth, blockHeight);
		}
	}

	// Draws the tiles of a world block at the given buffer coordinates
	private void drawMapBlock(int blockX, int blockY, int renderX, int renderY, int blockWidth, int blockHeight) {
		int offsetX = blockX % tileWidth;
		int offsetY = blockY % tileHeight;
		int originRenderX = renderX;
		int tileIdx, originTileIdx;
		tileIdx = originTileIdx = blockX / tileWidth + blockY / tileHeight * mapCols;
		int remainingHeight = blockHeight;
		int partialWidth;
		if (offsetX != 0) {
			if ((partialWidth = tileWidth - offsetX) > blockWidth)
				partialWidth = blockWidth;
		} else
			partialWidth = 0;
		if (offsetY != 0) {
			int currentWidth = blockWidth;
			int partialHeight;
			if ((partialHeight = tileHeight - offsetY) > blockHeight)
				partialHeight = blockHeight;
			if (offsetX != 0) {
				int currentTileIdx;
				if ((currentTileIdx = tileMap[tileIdx]) > 0) {
					currentTileIdx--;
					bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx] + offsetX, tileYs[currentTileIdx] + offsetY, partialWidth, partialHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
				}
				tileIdx++;
				currentWidth -= partialWidth;
				renderX += partialWidth;
			}
			while (currentWidth >= tileWidth) {
				int currentTileIdx;
				if ((currentTileIdx = tileMap[tileIdx]) > 0) {
					currentTileIdx--;
					bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx], tileYs[currentTileIdx] + offsetY, tileWidth, partialHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
				}
				tileIdx++;
				currentWidth -= tileWidth;
				renderX += tileWidth;
			}
			int currentTileIdx;
			if (currentWidth > 0 && (currentTileIdx = tileMap[tileIdx]) > 0) {
				currentTileIdx--;
				bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx], tileYs[currentTileIdx] + offsetY, currentWidth, partialHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
			}
			remainingHeight -= partialHeight;
			tileIdx = originTileIdx += mapCols;
			renderX = originRenderX;
			renderY += partialHeight;
		}
		while (remainingHeight >= tileHeight) {
			int currentWidth = blockWidth;
			if (offsetX != 0) {
				int currentTileIdx;
				if ((currentTileIdx = tileMap[tileIdx]) > 0) {
					currentTileIdx--;
					bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx] + offsetX, tileYs[currentTileIdx], partialWidth, tileHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
				}
				tileIdx++;
				currentWidth -= partialWidth;
				renderX += partialWidth;
			}
			while (currentWidth >= tileWidth) {
				int currentTileIdx;
				if ((currentTileIdx = tileMap[tileIdx]) > 0) {
					currentTileIdx--;
					bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx], tileYs[currentTileIdx], tileWidth, tileHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
				}
				tileIdx++;
				currentWidth -= tileWidth;
				renderX += tileWidth;
			}
			int currentTileIdx;
			if (currentWidth > 0 && (currentTileIdx = tileMap[tileIdx]) > 0) {
				currentTileIdx--;
				bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx], tileYs[currentTileIdx], currentWidth, tileHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
			}
			remainingHeight -= tileHeight;
			tileIdx = originTileIdx += mapCols;
			renderX = originRenderX;
			renderY += tileHeight;
		}
		if (remainingHeight > 0) {
			int currentWidth = blockWidth;
			if (offsetX != 0) {
				int currentTileIdx;
				if ((currentTileIdx = tileMap[tileIdx]) > 0) {
					currentTileIdx--;
					bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx] + offsetX, tileYs[currentTileIdx], partialWidth, remainingHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
				}
				tileIdx++;
				currentWidth -= partialWidth;
				renderX += partialWidth;
			}
			while (currentWidth >= tileWidth) {
				int currentTileIdx;
				if ((currentTileIdx = tileMap[tileIdx]) > 0) {
					currentTileIdx--;
					bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx], tileYs[currentTileIdx], tileWidth, remainingHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
				}
				tileIdx++;
				currentWidth -= tileWidth;
				renderX += tileWidth;
			}
			int currentTileIdx;
			if (currentWidth > 0 && (currentTileIdx = tileMap[tileIdx]) > 0) {
				currentTileIdx--;
				bufferGraphics.drawRegion(tileImage, tileXs[currentTileIdx], tileYs[currentTileIdx], currentWidth, remainingHeight, Sprite.TRANS_NONE, renderX, renderY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// Creates an empty tile map using the given tile set image
	public final void createTileMap(int tileCols, int tileRows, Image image, int tileWidth, int tileHeight) {
		allocTileMap(tileCols, tileRows, image, tileWidth, tileHeight);
		lastScrollX = 0;
		lastScrollY = 0;
	}

	// Sets the tile set image of the tile map
	public final void setTileImage(Image image, int tileWidth, int tileHeight) {
		computeTiles(image, tileWidth, tileHeight);
		dirty = true;
	}

	// Fills a rectangle of the tile map with a tile
	public final void fillTiles(int tileX, int tileY, int tileWidth, int tileHeight, int tileIdx) {
		int currentTileIdx = tileY * mapCols + tileX;
		int tileXEnd = tileX + tileWidth, tileYEnd = tileY + tileHeight;
		int originTileIdx = currentTileIdx;
		int originX = tileX;
		while (tileY < tileYEnd) {
			while (tileX < tileXEnd) {
				tileMap[currentTileIdx] = (short) tileIdx;
				dirty = true;
				tileX++;
				currentTileIdx++;
			}
			tileX = originX;
			tileY++;
			currentTileIdx = (originTileIdx += mapCols);
		}
	}

	// Sets the size of the background buffer; nothing is drawn if it is empty
	public final void setViewport(int viewportX, int viewportY) {
		bufferGraphics = null;
		bufferImage = null;
		handleSize(viewportX, viewportY);
		if (viewportX > 0 && viewportY > 0) {
			bufferImage = Image.createImage(viewportX, viewportY);
			bufferGraphics = bufferImage.getGraphics();
			dirty = true;
		}
	}

	// Changes a tile map element
	public final void setTile(int tileCol, int tileRow, int tile) {
		tileMap[tileRow * mapCols + tileCol] = (short) tile;
		dirty = true;
	}

	// Draws the tile map background, keeping the camera inside the map
	public final void drawMap(Graphics g) {
		if (bufferImage == null)
			return;
		int xTrans = scrollX < 0 ? scrollX : ((scrollX + viewWidth - mapCols * tileWidth) < 0 ? 0 : (scrollX + viewWidth - mapCols * tileWidth));
		int yTrans = scrollY < 0 ? scrollY : ((scrollY + viewHeight - mapRows * tileHeight) < 0 ? 0 : (scrollY + viewHeight - mapRows * tileHeight));
		if (xTrans != 0 || yTrans != 0) {
			scrollX -= xTrans;
			scrollY -= yTrans;
			g.translate(-xTrans, -yTrans);
		}
		repaintScrolled();
		drawWrapped(g);
		if (xTrans != 0 || yTrans != 0) {
			scrollX += xTrans;
			scrollY += yTrans;
			g.translate(xTrans, yTrans);
		}
	}

	// Draws the wrapped-around buffer to the screen
	private void drawWrapped(Graphics g) {
		int renderTileX = scrollX % viewWidth;
		int renderTileY = scrollY % viewHeight;
		if (renderTileX == 0) {
			if (renderTileY == 0) {
				drawImageRegion(bufferImage, 0, 0, viewWidth, viewHeight, g, 0, 0);
				return;
			}
			int topHeight = viewHeight - renderTileY;
			drawImageRegion(bufferImage, 0, renderTileY, viewWidth, topHeight, g, 0, 0);
			drawImageRegion(bufferImage, 0, 0, viewWidth, renderTileY, g, 0, topHeight);
			return;
		}
		if (renderTileY == 0) {
			int leftWidth = viewWidth - renderTileX;
			drawImageRegion(bufferImage, renderTileX, 0, leftWidth, viewHeight, g, 0, 0);
			drawImageRegion(bufferImage, 0, 0, renderTileX, viewHeight, g, leftWidth, 0);
			return;
		}
		int topHeight = viewHeight - renderTileY;
		int leftWidth = viewWidth - renderTileX;
		drawImageRegion(bufferImage, renderTileX, renderTileY, leftWidth, topHeight, g, 0, 0);
		drawImageRegion(bufferImage, 0, renderTileY, renderTileX, topHeight, g, leftWidth, 0);
		drawImageRegion(bufferImage, renderTileX, 0, leftWidth, renderTileY, g, 0, topHeight);
		drawImageRegion(bufferImage, 0, 0, renderTileX, renderTileY, g, leftWidth, topHeight);
	}

	// Redraws only what scrolled into view, or everything when dirty
	private void repaintScrolled() {
		if (dirty) {
			dirty = false;
			lastScrollX = scrollX - viewWidth;
			lastScrollY = scrollY - viewHeight;
		}
		if (lastScrollX != scrollX || lastScrollY != scrollY) {
			int updateTileX = scrollX;
			int updateWidth = Math.min(viewWidth, Math.abs(lastScrollX - scrollX));
			if (lastScrollX < scrollX)
				updateTileX += viewWidth - updateWidth;
			lastScrollX = scrollX;
			int updateTileY = scrollY;
			int updateHeight = Math.min(viewHeight, Math.abs(lastScrollY - scrollY));
			if (lastScrollY < scrollY)
				updateTileY += viewHeight - updateHeight;
			lastScrollY = scrollY;
			if (updateWidth == viewWidth && updateHeight == viewHeight)
				repaintRegion(scrollX, scrollY, updateWidth, updateHeight);
			else {
				if (updateWidth > 0)
					repaintRegion(updateTileX, scrollY, updateWidth, viewHeight);
				if (updateHeight > 0)
					repaintRegion(scrollX, updateTileY, viewWidth, updateHeight);
			}
		}
	}

	// Repaints a world region into the wrapped-around buffer
	private void repaintRegion(int updateScrollX, int updateScrollY, int updateWidth, int updateHeight) {
		int updateTileX = updateScrollX % viewWidth;
		int updateTileY = updateScrollY % viewHeight;
		int extraW = updateTileX + updateWidth - viewWidth;
		int extraH = updateTileY + updateHeight - viewHeight;
		if (extraW <= 0) {
			if (extraH <= 0)
				drawTileBlock(updateScrollX, updateScrollY, updateTileX, updateTileY, updateWidth, updateHeight);
			else {
				int nonExtraH = updateHeight - extraH;
				drawTileBlock(updateScrollX, updateScrollY, updateTileX, updateTileY, updateWidth, nonExtraH);
				drawTileBlock(updateScrollX, updateScrollY + nonExtraH, updateTileX, 0, updateWidth, extraH);
			}
		} else {
			int nonExtraW = updateWidth - extraW;
			if (extraH <= 0) {
				drawTileBlock(updateScrollX, updateScrollY, updateTileX, updateTileY, nonExtraW, updateHeight);
				drawTileBlock(updateScrollX + nonExtraW, updateScrollY, 0, updateTileY, extraW, updateHeight);
			} else {
				int nonExtraH = updateHeight - extraH;
				drawTileBlock(updateScrollX, updateScrollY, updateTileX, updateTileY, nonExtraW, nonExtraH);
				drawTileBlock(updateScrollX, updateScrollY + nonExtraH, updateTileX, 0, nonExtraW, extraH);
				drawTileBlock(updateScrollX + nonExtraW, updateScrollY + nonExtraH, 0, 0, extraW, extraH);
				drawTileBlock(updateScrollX + nonExtraW, updateScrollY, 0, updateTileY, extraW, nonExtraH);
			}
		}
	}

	// Piece sets animation engine #############################################
	// Loads an animation layer from a bank section, unless already loaded
	public final void loadAnimLayer(int idx) {
		if (loadedLayers != null) {
			for (int i = 0; i < loadedLayers.length; i++)
				if (idx == (loadedLayers[i] & 0x7fff))
					return;
		}
		loadedLayers = appendShort(loadedLayers, (short) idx);
		int layer = loadedLayers.length - 1;
		try {
			animStream = openStream(idx);
			animStream.read();
			int value = animStream.readChar();
			animWords = appendIntRow(animWords, value);
			int[] anims = animWords[layer];
			int frameTotal = readRunLengths(anims);
			for (int i = 0; i < value; i++)
				anims[i] |= (0x3f & readVarSigned()) << 10;
			pieceBits = appendByteRow(pieceBits, frameTotal);
			byte[] frameBytes = pieceBits[layer];
			frameWords = appendIntRow(frameWords, frameTotal);
			int[] frames = frameWords[layer];
			for (int i = 0; i < frameTotal; i++) {
				value = readVarUnsigned();
				frameBytes[i] = (byte) value;
				frames[i] = value >> 8;
			}
			readPackedBits(frames);
			char frameIdCount = animStream.readChar();
			rectStarts = appendCharRow(rectStarts, frameIdCount);
			frameIdWords = appendIntRow(frameIdWords, frameIdCount);
			int pieceTotal = readRunLengths(frameIdWords[layer]);
			pieceWords = appendIntRow(pieceWords, pieceTotal);
			int[] pieces = pieceWords[layer];
			// Flip flags are packed 2 bits each
			int bitsLeft = 0;
			for (int i = 0; i < pieceTotal; i++) {
				if (bitsLeft == 0) {
					value = readVarUnsigned();
					bitsLeft = 8;
				}
				bitsLeft -= 2;
				pieces[i] = 3 & value >> bitsLeft;
			}
			readPackedBits(pieces);
			int rectTotal = 0;
			for (int i = 0; i < frameIdCount; i++) {
				int rectCount = readVarUnsigned();
				frameIdWords[layer][i] |= rectCount << 8;
				rectStarts[layer][i] = (char) rectTotal;
				rectTotal += rectCount;
			}
			rectWords = appendIntRow(rectWords, rectTotal);
			rectHeights = appendCharRow(rectHeights, rectTotal);
			int[] rects = rectWords[layer];
			char[] rectSizes = rectHeights[layer];
			int i = 0;
			while (i < rectTotal)
				rects[i++] = readVarSigned() << 21;
			i = 0;
			while (i < rectTotal)
				rects[i++] |= readVarSigned() << 21 >>> 11;
			i = 0;
			while (i < rectTotal)
				rects[i++] |= readVarUnsigned();
			i = 0;
			while (i < rectTotal)
				rectSizes[i++] = (char) (readVarUnsigned() << 6);
			i = 0;
			while (i < rectTotal)
				rectSizes[i++] |= readVarUnsigned();
			char durationCount = animStream.readChar();
			durations = appendCharRow(durations, durationCount);
			for (i = 0; i < durationCount; i++)
				durations[layer][i] = (char) readVarUnsigned();
		} catch (Exception e) {
		}
		animStream = null;
	}

	// Reads run lengths, storing each as start << 16 | length.
	// Returns the sum of all lengths.
	private int readRunLengths(int[] runs) throws Exception {
		int prefixedSum = 0;
		int i = 0;
		while (i < runs.length) {
			int v = readVarUnsigned();
			runs[i++] = prefixedSum << 16 | v;
			prefixedSum += v;
		}
		return prefixedSum;
	}

	// Reads an index and two signed 10 bit offsets into each word
	private void readPackedBits(int[] outWords) throws Exception {
		int len = outWords.length, i = 0;
		while (i < len)
			outWords[i++] |= readVarUnsigned() << 22;
		i = 0;
		while (i < len)
			outWords[i++] |= readVarSigned() << 22 >>> 10;
		i = 0;
		while (i < len)
			outWords[i++] |= readVarSigned() << 22 >>> 20;
	}

	// Reads a variable length unsigned value from the stream
	private int readVarUnsigned() throws Exception {
		int varLen;
		return (varLen = animStream.read()) == 255 ? animStream.readChar() : varLen;
	}

	// Reads a variable length signed value from the stream
	private int readVarSigned() throws Exception {
		byte varLenSigned;
		return (varLenSigned = animStream.readByte()) == -128 ? animStream.readShort() : varLenSigned;
	}

	// Returns a copy of a short array with a value appended
	private static short[] appendShort(short[] arr, short val) {
		if (arr == null)
			arr = new short[0];
		short[] newShortArr = new short[arr.length + 1];
		System.arraycopy(arr, 0, newShortArr, 0, arr.length);
		newShortArr[arr.length] = val;
		return newShortArr;
	}

	// Adds an element with the given size to an array of int arrays.
	private static int[][] appendIntRow(int[][] arr, int sz) {
		if (arr == null)
			arr = new int[0][];
		int[][] newBig2DIntArr = new int[arr.length + 1][];
		System.arraycopy(arr, 0, newBig2DIntArr, 0, arr.length);
		newBig2DIntArr[arr.length] = new int[sz];
		return newBig2DIntArr;
	}

	// Adds an element with the given size to an array of byte arrays.
	private static byte[][] appendByteRow(byte[][] arr, int sz) {
		if (arr == null)
			arr = new byte[0][];
		byte[][] newByteArr = new byte[arr.length + 1][];
		System.arraycopy(arr, 0, newByteArr, 0, arr.length);
		newByteArr[arr.length] = new byte[sz];
		return newByteArr;
	}

	// Adds an element with the given size to an array of char arrays.
	private static char[][] appendCharRow(char[][] arr, int sz) {
		if (arr == null)
			arr = new char[0][];
		char[][] newBigCharArr = new char[arr.length + 1][];
		System.arraycopy(arr, 0, newBigCharArr, 0, arr.length);
		newBigCharArr[arr.length] = new char[sz];
		return newBigCharArr;
	}

	// Grows a short array to at least the given size
	private static short[] ensureShortCapacity(short[] arr, int sz) {
		if (arr == null)
			arr = new short[0];
		if (sz > arr.length) {
			short[] newShortArr = new short[sz];
			System.arraycopy(arr, 0, newShortArr, 0, arr.length);
			arr = newShortArr;
		}
		return arr;
	}

	// Marks a loaded layer to be kept, or not, by compactLayers
	public final void setLayerFlag(int layer, boolean isEnabled) {
		int i = 0;
		while (layer != (loadedLayers[i] & 0x7fff))
			i++;
		if (isEnabled)
			loadedLayers[i] |= 0x8000;
		else
			loadedLayers[i] &= 0x7fff;
	}

	// Copies the elements of the source selected by the index to the target
	private static void copyByIndex(Object[] source, char[] index, Object[] target) {
		int indexLen = index.length;
		for (int i = 0; i < indexLen; i++)
			target[i] = source[index[i]];
	}

	// Unloads all layers that were not marked by setLayerFlag
	public final void compactLayers() {
		int keptLayers = 0;
		if (loadedLayers != null) {
			int i = 0;
			while (i < loadedLayers.length) {
				if (loadedLayers[i] < 0)
					keptLayers++;
				i++;
			}
		}
		if (keptLayers > 0) {
			char[] index = new char[keptLayers];
			short[] arr = loadedLayers;
			loadedLayers = new short[keptLayers];
			int j = 0;
			int i = 0;
			while (i < arr.length) {
				if (arr[i] < 0) {
					index[j] = (char) i;
					loadedLayers[j++] = arr[i];
				}
				i++;
			}
			copyByIndex(animWords, index, animWords = new int[keptLayers][]);
			copyByIndex(pieceBits, index, pieceBits = new byte[keptLayers][]);
			copyByIndex(frameWords, index, frameWords = new int[keptLayers][]);
			copyByIndex(rectStarts, index, rectStarts = new char[keptLayers][]);
			copyByIndex(frameIdWords, index, frameIdWords = new int[keptLayers][]);
			copyByIndex(pieceWords, index, pieceWords = new int[keptLayers][]);
			copyByIndex(rectWords, index, rectWords = new int[keptLayers][]);
			copyByIndex(rectHeights, index, rectHeights = new char[keptLayers][]);
			copyByIndex(durations, index, durations = new char[keptLayers][]);
			// Running animations follow their layers to the kept indexes
			if (animState != null)
				for (i = 0; i < animState.length; i += 8)
					for (j = 0; j < keptLayers; j++)
						if (index[j] == animState[i])
							animState[i] = (short) j;
		} else {
			loadedLayers = null;
			animWords = null;
			pieceBits = null;
			frameWords = null;
			rectStarts = null;
			frameIdWords = null;
			pieceWords = null;
			rectWords = null;
			rectHeights = null;
			durations = null;
			animState = null;
		}
	}

	// Reserves the state of the given number of animations
	public final void reserveAnim(int count) {
		animState = ensureShortCapacity(animState, count * 8);
	}

	// Starts an animation of a loaded layer
	public final void setAnimFrame(int animIdx, int layer, int layerPieceIdx) {
		int layerIndex = 0;
		while (layer != (loadedLayers[layerIndex] & 0x7fff))
			layerIndex++;
		animState = ensureShortCapacity(animState, (animIdx * 8) + 8);
		animState[(animIdx * 8) + 0] = (short) layerIndex;
		animState[(animIdx * 8) + 1] = (short) layerPieceIdx;
		animState[(animIdx * 8) + 2] = 0;
		animState[(animIdx * 8) + 3] = (short) ((animWords[layerIndex][layerPieceIdx] << 16) >> 26);
		animState[(animIdx * 8) + 4] = 0;
		animState[(animIdx * 8) + 5] = 0;
		animState[(animIdx * 8) + 6] = 0;
		animState[(animIdx * 8) + 7] = 0;
	}

	// Returns the time elapsed in the current loop of an animation
	public final int animLength(int animIdx) {
		int layerIndex = animState[(animIdx * 8) + 0];
		int animVectorPos = animWords[layerIndex][animState[(animIdx * 8) + 1]] >>> 16;
		int animPos = animState[(animIdx * 8) + 2];
		int length = animState[(animIdx * 8) + 4];
		while (--animPos >= 0) {
			length += durations[layerIndex][pieceBits[layerIndex][animVectorPos + animPos] & 63];
		}
		return length;
	}

	// Advances an animation, setting frameDx and frameDy.
	// Returns true while the animation is running.
	public final boolean advanceAnim(int animIdx, int step) {
		int repeatsLeft = animState[(animIdx * 8) + 3];
		if (repeatsLeft == 0) {
			frameDx = 0;
			frameDy = 0;
			return false;
		}
		int layerIndex = animState[(animIdx * 8) + 0];
		int animPos = animState[(animIdx * 8) + 2];
		int pixelsLeft = step + (animState[(animIdx * 8) + 4] & 0xffff);
		int animDx = animState[(animIdx * 8) + 5];
		int animDy = animState[(animIdx * 8) + 6];
		int animVectorPos = animWords[layerIndex][animState[(animIdx * 8) + 1]] >>> 16;
		int totalLens = animWords[layerIndex][animState[(animIdx * 8) + 1]] & 0x3ff;
		int range = animPos;
		int maxRange;
		int currLen;
		if (animPos == animState[(animIdx * 8) + 7])
			maxRange = 0;
		else
			maxRange = pieceBits[layerIndex][animVectorPos + range] >> 6 & 3;
		int currRange;
		while (pixelsLeft >= (currLen = durations[layerIndex][pieceBits[layerIndex][animVectorPos + animPos] & 63])) {
			pixelsLeft -= currLen;
			if (++animPos == totalLens) {
				if (repeatsLeft > 0)
					if (--repeatsLeft == 0) {
						animPos--;
						pixelsLeft = currLen;
						break;
					}
				animPos = 0;
				int animVectorXY = frameWords[layerIndex][animVectorPos + (totalLens - 1)];
				animDx -= (animVectorXY << 10) >> 22;
				animDy -= (animVectorXY << 20) >> 22;
			}
			if ((currRange = pieceBits[layerIndex][animVectorPos + animPos] >> 6 & 3) >= maxRange) {
				maxRange = currRange;
				range = animPos;
			}
		}
		int currentDx, currentDy, animVectorXY = frameWords[layerIndex][animVectorPos + animPos];
		currentDx = (animVectorXY << 10) >> 22;
		currentDy = (animVectorXY << 20) >> 22;
		if ((animVectorXY & 0x3) > 0 && repeatsLeft != 0 && (animPos + 1 != totalLens || repeatsLeft != 1)) {
			int nextDx = 0, nextDy = 0;
			int nextRange = animPos + 1;
			if (animPos + 1 == totalLens) {
				animVectorXY = frameWords[layerIndex][animVectorPos + animPos];
				nextDx = (animVectorXY << 10) >> 22;
				nextDy = (animVectorXY << 20) >> 22;
				nextRange = 0;
			}
			animVectorXY = frameWords[layerIndex][animVectorPos + nextRange];
			nextDx += (animVectorXY << 10) >> 22;
			nextDy += (animVectorXY << 20) >> 22;
			int interpolate = (pixelsLeft << 12) / currLen;
			currentDx += ((nextDx - currentDx) * interpolate) >> 12;
			currentDy += ((nextDy - currentDy) * interpolate) >> 12;
		}
		frameDx = currentDx - animDx;
		frameDy = currentDy - animDy;
		animState[(animIdx * 8) + 2] = (short) animPos;
		animState[(animIdx * 8) + 3] = (short) repeatsLeft;
		animState[(animIdx * 8) + 4] = (short) pixelsLeft;
		animState[(animIdx * 8) + 5] = (short) currentDx;
		animState[(animIdx * 8) + 6] = (short) currentDy;
		animState[(animIdx * 8) + 7] = (short) range;
		if (repeatsLeft != 0)
			return true;
		return false;
	}

	// Calculates the screen rectangle occupied by the current frame of an animation
	public final void computeBounds(Glyph[] spriteSet, int animIdx, int x, int y, int flip, int[] dst) {
		int frameId = selectFrame(animIdx);
		int charHeader = frameIdWords[curLayer][frameId];
		int charIdx = charHeader >>> 16;
		int[] words = pieceWords[curLayer];
		int charIdxLen = charIdx + (charHeader & 0xff);
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		while (charIdx < charIdxLen) {
			int charWord = words[charIdx++];
			int pieceFlags = charWord & 0x3 ^ flip;
			Glyph glyph = spriteSet[charWord >>> 22];
			int pieceX = glyph.x + (charWord << 10 >> 22);
			if ((pieceFlags & 0x2) != 0)
				pieceX = -(pieceX + glyph.width);
			int pieceY = glyph.y + (charWord << 20 >> 22);
			if ((pieceFlags & 0x1) != 0)
				pieceY = -(pieceY + glyph.height);
			minX = Math.min(minX, pieceX);
			minY = Math.min(minY, pieceY);
			maxX = Math.max(maxX, pieceX + glyph.width);
			maxY = Math.max(maxY, pieceY + glyph.height);
		}
		dst[0] = x + minX;
		dst[1] = y + minY;
		dst[2] = maxX - minX;
		dst[3] = maxY - minY;
	}

	// Fills an array with the pieces of the current frame: index, x, y, flags
	public final int fillSpriteData(short[] dst, int animIdx, int flipX) {
		int frameId = selectFrame(animIdx);
		int charBegin = frameIdWords[curLayer][frameId] >>> 16;
		int[] words = pieceWords[curLayer];
		int charCount = frameIdWords[curLayer][frameId] & 0xff;
		int i = charBegin;
		int k = charBegin + charCount;
		int dstIdx = 0;
		while (i < k && dstIdx + 3 < dst.length) {
			int charWord = words[i++];
			dst[dstIdx++] = (short) (charWord >>> 22);
			int pieceFlags = (charWord & 0x3) ^ flipX;
			dst[dstIdx++] = (short) ((((pieceFlags & 0x2) == 0) ? 1 : -1) * (charWord << 10 >> 22));
			dst[dstIdx++] = (short) ((((pieceFlags & 0x1) == 0) ? 1 : -1) * (charWord << 20 >> 22));
			dst[dstIdx++] = (short) pieceFlags;
		}
		return charCount;
	}

	// Draws the current frame of an animation
	public final void drawPieces(Graphics g, Glyph[] spriteSet, int animIdx, int drawingX, int drawingY, int flipX) {
		int frameId = selectFrame(animIdx);
		int charBegin = frameIdWords[curLayer][frameId] >>> 16;
		int[] words = pieceWords[curLayer];
		int j = charBegin + (frameIdWords[curLayer][frameId] & 0xff);
		int i = charBegin;
		while (i < j) {
			int charWord = words[i++];
			int pieceXOffset = charWord << 10 >> 22;
			int pieceYOffset = charWord << 20 >> 22;
			Glyph glyph = spriteSet[charWord >>> 22];
			glyph.x += pieceXOffset;
			glyph.y += pieceYOffset;
			glyph.draw(g, drawingX, drawingY, charWord & 0x3 ^ flipX);
			glyph.x -= pieceXOffset;
			glyph.y -= pieceYOffset;
		}
	}

	// Fills an array with the rectangles of the current frame: x, y, width, height, type
	public final int fillPieceData(short[] dst, int animIdx, int flipX) {
		int frameId = selectFrame(animIdx);
		int j = rectStarts[curLayer][frameId];
		int rectCount = (frameIdWords[curLayer][frameId] >> 8) & 0xff;
		int k = j + rectCount;
		int dstIdx = 0;
		while (j < k && dstIdx + 4 < dst.length) {
			int rectWord = rectWords[curLayer][j];
			int rectX = rectWord >> 21;
			int rectY = rectWord << 11 >> 21;
			int rectWidth = rectWord & 0x3ff;
			rectWord = rectHeights[curLayer][j++];
			int rectHeight = rectWord >> 6;
			int rectType = rectWord & 0x3f;
			if ((flipX & 0x2) != 0)
				rectX = -(rectX + rectWidth);
			if ((flipX & 0x1) != 0)
				rectY = -(rectY + rectHeight);
			dst[dstIdx++] = (short) rectX;
			dst[dstIdx++] = (short) rectY;
			dst[dstIdx++] = (short) rectWidth;
			dst[dstIdx++] = (short) rectHeight;
			dst[dstIdx++] = (short) rectType;
		}
		return rectCount;
	}

	// Selects the layer of an animation and returns its current frame id
	private int selectFrame(int animIdx) {
		curLayer = animState[(animIdx * 8) + 0];
		short pieceSet = animState[(animIdx * 8) + 1];
		int coord = (animWords[curLayer][pieceSet] >>> 16) + animState[(animIdx * 8) + 7];
		return frameWords[curLayer][coord] >>> 22;
	}

	// Returns true if the given key is down
	public final boolean isKeyHeld(byte key) {
		if ((keyState & (1 << key)) != 0)
			return true;
		return false;
	}

	// Releases all pressed keys
	public final synchronized void resetKeys() {
		pendingNewKeys = 0;
		pressedKeys = 0;
		pendingRelease |= keyState;
		newKeys = 0;
		keyState = 0;
		pulseCountsNext[0] = 0;
		pulseCountsNext[1] = 0;
		pulseCounts[0] = 0;
		pulseCounts[1] = 0;
	}

	// Updates the keyboard state from the input events
	public final synchronized void commitKeys() {
		newKeys = pendingNewKeys;
		pendingNewKeys = 0;
		pendingRelease &= pressedKeys;
		pressedKeys &= ~pendingRelease;
		keyState = newKeys | pressedKeys;
		int arrIdx = 0;
		while (arrIdx < 2) {
			pulseCounts[arrIdx] = pulseCountsNext[arrIdx];
			pulseCountsNext[arrIdx] = 0;
			arrIdx++;
		}
		pendingRelease = 0;
	}

	// Updates the held and pulsed state on a key event
	private void setKeyState(int keyData, boolean isPressed) {
		if (keyData != 0)
			synchronized (this) {
				for (int mapIdx = 1; mapIdx < keyMap.length; mapIdx++)
					if (keyMap[mapIdx] == keyData || keyMap[mapIdx] == KEY_NUM5 && -5 == keyData) {
						int keyMask = 1 << mapIdx;
						if (isPressed) {
							pendingNewKeys |= keyMask;
							pressedKeys |= keyMask;
							pendingRelease &= ~keyMask;
							if (mapIdx == 30)
								pulseCountsNext[0]++;
							if (mapIdx == 31)
								pulseCountsNext[1]++;
						} else
							pendingRelease |= keyMask;
					}
			}
	}

	// Handles a game key press
	public void keyPressed(int keyCode) {
		if (paused && resumeOk) {
			paused = false;
			soundOn = savedSoundOn;
			exitPending = true;
		}
		int keyData = mapKeyCode(keyCode);
		setKeyState(keyData, true);
		super.keyPressed(keyData);
	}

	// Handles a game key release
	public void keyReleased(int keyCode) {
		int keyData = mapKeyCode(keyCode);
		setKeyState(keyData, false);
		super.keyReleased(keyData);
	}

	// Handles a repeated game key
	public void keyRepeated(int keyCode) {
		super.keyRepeated(mapKeyCode(keyCode));
	}

	// Maps a device key code to the canonical keypad value
	private int mapKeyCode(int keyCode) {
		if (keyRemap) {
			short keycodeLenAndValue;
			String keycodeLine = "";
			int j = 0;
			while (j < keycodeLine.length()) {
				keycodeLenAndValue = (short) keycodeLine.charAt(j);
				int k = 1;
				while (k < keycodeLenAndValue) {
					if (keyCode == (short) keycodeLine.charAt(j + k)) {
						if (k == 1)
							return (short) keycodeLine.charAt(j + 2);
						return (short) keycodeLine.charAt(j + 1);
					}
					k++;
				}
				j += keycodeLenAndValue;
			}
			return keyCode;
		}
		return keyCode;
	}

	public final void setSoftLabels(String left, String right) {
		if (leftCommand.getLabel().equals(left) && rightCommand.getLabel().equals(right))
			return;
		labelsChanged = true;
		leftLabel = left;
		rightLabel = right;
	}

	public void pointerPressed(int x, int y) {
		handlePointer(x, y, true);
	}

	public void pointerReleased(int x, int y) {
		handlePointer(x, y, false);
	}

	public void pointerDragged(int x, int y) {
		handlePointer(x, y, true);
	}

	private void layoutSoftKeys() {
		softBarHeight = 25;
		addSoftRegion((byte) 27, 0, 295, 240 / 2, softBarHeight);
		addSoftRegion((byte) 29, 240 / 2, 295, 240 / 2, softBarHeight);
	}

	private void addSoftRegion(byte key, int x, int y, int width, int height) {
		int oldLength = 0;
		if (softRegions == null)
			softRegions = new int[5];
		else {
			int[] old = softRegions;
			oldLength = softRegions.length;
			softRegions = new int[oldLength + 5];
			System.arraycopy(old, 0, softRegions, 0, oldLength);
		}
		softRegions[oldLength + 0] = key;
		softRegions[oldLength + 1] = x;
		softRegions[oldLength + 2] = y;
		softRegions[oldLength + 3] = width;
		softRegions[oldLength + 4] = height;
	}

	// Turns touches of the soft key regions into key events
	private void handlePointer(int px, int py, boolean isPressed) {
		synchronized (this) {
			int rem = 0;
			int add = 0;
			if (isPressed) {
				if (softRegions != null) {
					int i = 31;
					while (i >= 0) {
						int mask = 1 << i;
						if ((mask & curKeys) != 0) {
							boolean isInside = false;
							int j = 0;
							while (j < softRegions.length) {
								if (softRegions[j + 0] == i && px >= softRegions[j + 1] && py >= softRegions[j + 2] && px < softRegions[j + 1] + softRegions[j + 3] && py < softRegions[j + 2] + softRegions[j + 4]) {
									isInside = true;
									break;
								}
								j += 5;
							}
							if (!isInside)
								rem |= mask;
						}
						i--;
					}
					int j = 0;
					while (j < softRegions.length) {
						int key = softRegions[j + 0];
						int mask = 1 << key;
						if ((mask & curKeys) == 0) {
							if (px >= softRegions[j + 1] && py >= softRegions[j + 2] && px < softRegions[j + 1] + softRegions[j + 3] && py < softRegions[j + 2] + softRegions[j + 4]) {
								curKeys |= mask;
								add |= mask;
							}
						}
						j += 5;
					}
				}
			} else
				rem = curKeys;
			curKeys &= ~rem;
			int i = 31;
			while (i >= 0) {
				int mask = 1 << i;
				if ((mask & rem) != 0)
					setKeyState(keyMap[i], false);
				if ((mask & add) != 0)
					setKeyState(keyMap[i], true);
				i--;
			}
		}
	}

	// Repaints the soft key bar when needed
	private void drawSoftKeys(Graphics g) {
		int changedKeys;
		synchronized (this) {
			changedKeys = lastKeys ^ curKeys;
			lastKeys = curKeys;
		}
		if (fullRepaint || labelsChanged || changedKeys != 0) {
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.translate(-translateX, -translateY);
			g.setStrokeStyle(Graphics.SOLID);
			if (fullRepaint || labelsChanged || (changedKeys & 0x28000000) != 0) {
				g.setClip(0, 295, 240, softBarHeight);
				drawSoftKey(g, 0, 295, 240 / 2, softBarHeight, leftLabel, (lastKeys & (1 << 27)) != 0);
				drawSoftKey(g, 240 / 2, 295, 240 / 2, softBarHeight, rightLabel, (lastKeys & (1 << 29)) != 0);
			}
			g.translate(translateX, translateY);
		}
	}

	private void drawSoftKey(Graphics g, int x, int y, int width, int height, String label, boolean pressed) {
		drawBevel(g, x, y, width, height, pressed);
		g.setColor(12632256);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		if (label != null && label.length() > 0) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(x + 2, y + 2, width - 4, height - 4);
			g.setColor(0);
			int style = fontStyle;
			Glyph[] fontGlyphs = glyphs;
			setFontStyle(4);
			drawText(g, label, x + ((width - textWidth(label)) >> 1), y + ((height - lineHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			setFontStyle(style);
			setGlyphs(fontGlyphs);
		}
	}

	private static void drawBevel(Graphics g, int x, int y, int width, int height, boolean pressed) {
		int bottom = y + height - 1, right = x + width - 1;
		if (pressed)
			g.setColor(0);
		else
			g.setColor(14737632);
		g.drawLine(x + 1, y + 1, right - 2, y + 1);
		g.drawLine(x + 1, y + 2, x + 1, bottom - 2);
		if (pressed)
			g.setColor(16777215);
		else
			g.setColor(8421504);
		g.drawLine(x + 1, bottom - 1, right - 1, bottom - 1);
		g.drawLine(right - 1, y + 1, right - 1, bottom - 2);
		if (pressed)
			g.setColor(8421504);
		else
			g.setColor(16777215);
		g.drawLine(x, y, right - 1, y);
		g.drawLine(x, y + 1, x, bottom - 1);
		if (pressed)
			g.setColor(14737632);
		else
			g.setColor(0);
		g.drawLine(x, bottom, right, bottom);
		g.drawLine(right, y, right, bottom - 1);
	}

	// Run-time screen size adapter ############################################
	// Paints a rendering frame on the screen
	private void paintFrame(Graphics g) {
		if (g == null) {
			repaintRequested = true;
			return;
		}
		boolean needsCentering = !(240 == screenW && 295 == screenH);
		if (needsCentering) {
			if (fullRepaint) {
				int marginHeight = (295 - screenH + 1) >>> 1;
				g.setColor(-16777216);
				if (marginHeight > 0) {
					if (offsetY > 0)
						g.fillRect(0, 0, 240, offsetY);
					g.fillRect(0, 295 - marginHeight, 240, marginHeight);
				}
				int marginWidth = (240 - screenW + 1) >>> 1;
				if (marginWidth > 0) {
					if (offsetX > 0)
						g.fillRect(0, offsetY, offsetX, screenH);
					g.fillRect(240 - marginWidth, offsetY, marginWidth, screenH);
				}
			}
			g.translate(offsetX, offsetY);
		}
		clipToScreen(g);
		drawFrame(g); // Draw the frame of the game
		drawSoftKeys(g);
	}

	// Sets the game screen size, centered on the display
	public final void setScreenSize(int width, int height) {
		repaintRequested = true;
		if (width <= 0)
			width = 240;
		if (height <= 0)
			height = 295;
		screenW = width;
		screenH = height;
		if ((offsetX = 240 - screenW) < 0)
			offsetX++;
		if ((offsetY = 295 - screenH) < 0)
			offsetY++;
		offsetX >>= 1;
		offsetY >>= 1;
	}

	// Sets the clip to the current on-screen region
	public final void clipToScreen(Graphics g) {
		g.setClip(0, 0, screenW, screenH);
	}

	// Sets the clip rect, limited to the game screen when it is centered
	public final void setClipAdjusted(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
		if ((offsetX | offsetY) != 0) {
			int d;
			if (clipX < 0) {
				clipWidth += clipX;
				clipX = 0;
			}
			if ((d = clipX + clipWidth - screenW) > 0)
				clipWidth -= d;
			if (clipY < 0) {
				clipHeight += clipY;
				clipY = 0;
			}
			if ((d = clipY + clipHeight - screenH) > 0)
				clipHeight -= d;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Requests a full screen repaint
	public final void requestRepaint() {
		repaintRequested = true;
	}

	// MIDlet lifecycle ########################################################
	// Handles an application state change
	public void onAppState(int state) {
		if (state == 3) {
			if (scene != null)
				scene.destroy();
			destroyed = true;
			midlet.notifyDestroyed();
		}
		if (state == 0 || state == 1 || state == 2) {
			repaintRequested = true;
			skipTiming = true;
			resetKeys();
		}
	}

	// Pauses the game when the canvas is hidden
	public final void hideNotify() {
		setState(1);
	}

	// Resumes the game and starts the game thread
	public final void showNotify() {
		setState(2);
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	// Queues an application state change: 1 pauses, 2 resumes, 3 exits
	public final synchronized void setState(int appState) {
		if (appState == 3) {
			onAppState(appState);
			return;
		}
		if (running && (appState == 1 || appState == 2)) {
			if (appState == 1) {
				resumeOk = false;
				if (!paused) {
					paused = true;
					savedSoundOn = soundOn;
					soundOn = false;
				}
			}
			synchronized (thread) {
				pendingState = appState;
				pauseStart = System.currentTimeMillis();
			}
		}
	}

	// Runs any pending state transition
	private void runStateLoop() {
		while (pendingState != -1) {
			if (currentState != 1) {
				if (scene != null) {
					inCallback = true;
					scene.pause(-1);
					inCallback = false;
				}
				onAppState(1);
				currentState = 1;
			}
			synchronized (thread) {
				if (pendingState == 1)
					pendingState = -1;
			}
			while (pendingState == 2 && isShown()) {
				if ((int) (System.currentTimeMillis() - pauseStart) < 750) {
					try {
						Thread.sleep(250);
						Thread.yield();
					} catch (Exception e) {
					}
					continue;
				}
				synchronized (thread) {
					if (pendingState != 2)
						continue;
					pendingState = -1;
				}
				if (scene != null)
					scene.resume();
				onAppState(2);
				currentState = 2;
				resumeOk = true;
			}
		}
		if (exitPending) {
			exitPending = false;
			onAppState(5);
		}
	}

	// Asks the platform to open a URL, exiting the game when required
	public final boolean openUrl(String url) {
		if (scene != null)
			scene.resume();
		try {
			if (midlet.platformRequest(url))
				setState(3);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// Runs the game loop
	public final void run() {
		running = true;
		onAppState(0);
		while (!destroyed) {
			runStateLoop();
			if (isShown()) {
				long time = System.currentTimeMillis();
				int frameTime;
				if (skipTiming) {
					skipTiming = false;
					frameMs = targetFrameMs;
				} else {
					frameTime = (int) (time - lastFrameTime);
					if (frameTime > maxFrameMs || frameTime < 0)
						frameTime = maxFrameMs;
					frameMs = frameTime;
					if (frameMs < targetFrameMs) {
						frameTime = targetFrameMs - frameMs;
						if (frameTime < 10)
							frameTime = 10;
						frameMs = targetFrameMs;
						try {
							Thread.sleep(frameTime);
						} catch (Exception e) {
						}
					}
				}
				lastFrameTime = time;
				update();
				if (scene != null)
					scene.run();
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
				if (destroyed)
					return;
				if (isShown()) {
					fullRepaint = repaintRequested;
					repaintRequested = false;
					paintFrame(getGraphics());
					flushGraphics();
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				skipTiming = true;
			}
			Thread.yield();
		}
	}

	public GameEngine(MIDlet midlet) {
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		setScreenSize(240, 295);
		layoutSoftKeys();
	}
}
