import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A glyph of a font or a piece of a sprite set: a region of an image.
 */
public class Glyph {
	// Image the region lies in
	private Image image;
	// Flipped variants of the image, by flags - 1
	public Image[] images;
	// Drawing offset; for a font glyph, the char code steps until setGlyphs
	public short x, y;
	// Region size
	public short width, height;
	// Char code of a font glyph; its horizontal drawing offset until setGlyphs
	public short charCode;
	// Vertical drawing offset of a font glyph until setGlyphs
	public short altY;
	// Horizontal advance
	public short advance;
	// Font metric: line height, baseline or missing character advance
	public short metric;
	// Region position in the image
	private short regionX, regionY;

	// Creates a glyph over a region of the image
	public Glyph(Image image) {
		this.image = image;
	}

	// Sets the ten values in the order of the glyph set data
	public void setParams(short[] params) {
		x = params[0];
		y = params[1];
		regionX = params[2];
		regionY = params[3];
		width = params[4];
		height = params[5];
		charCode = params[6];
		altY = params[7];
		advance = params[8];
		metric = params[9];
	}

	// Returns the horizontal drawing offset for the flip flags
	public int frameOffsetX(int flags) {
		return (flags & 0x2) != 0 ? -(x + width) : x;
	}

	// Returns the vertical drawing offset for the flip flags
	public int frameOffsetY(int flags) {
		return (flags & 0x1) != 0 ? -(y + height) : y;
	}

	// Draws the region, flipped by the flags, at the given position
	public void draw(Graphics g, int posX, int posY, int flags) {
		Image img = flags == 0 ? image : images[flags - 1];
		int srcX = (flags & 0x2) != 0 ? img.getWidth() - regionX - width : regionX;
		int srcY = (flags & 0x1) != 0 ? img.getHeight() - regionY - height : regionY;
		GameEngine.drawImageRegion(img, srcX, srcY, width, height, g, posX + frameOffsetX(flags), posY + frameOffsetY(flags));
	}
}
