import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/** Writes the engine's input: banks, palette PNGs with flipped variants, var-length values. */
public class TestData extends DataOutputStream {
	TestData() {
		super(new ByteArrayOutputStream());
	}

	byte[] bytes() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	/** A var-length unsigned value: a byte, or 255 then a char. */
	TestData u(int value) throws IOException {
		if (value < 255)
			writeByte(value);
		else {
			writeByte(255);
			writeChar(value);
		}
		return this;
	}

	/** A var-length signed value: a byte, or -128 then a short. */
	TestData s(int value) throws IOException {
		if (value > -128 && value < 128)
			writeByte(value);
		else {
			writeByte(-128);
			writeShort(value);
		}
		return this;
	}

	/** A bank of sections, with 4-byte sizes when wide. */
	static DataInputStream bank(boolean wide, byte[]... sections) throws IOException {
		TestData bank = new TestData();
		bank.writeByte(wide ? 1 : 0);
		bank.writeChar(sections.length);
		int length = 0;
		for (byte[] section : sections) {
			if (wide)
				bank.writeInt(section.length);
			else
				bank.writeShort(section.length);
			length += section.length;
		}
		bank.write(new byte[sections.length]);
		bank.writeInt(length);
		for (byte[] section : sections)
			bank.write(section);
		return new DataInputStream(new ByteArrayInputStream(bank.bytes()));
	}

	/** The PLTE data of a palette and its CRC, as loadImageWith swaps them in. */
	static byte[] palette(int[] rgb) throws IOException {
		TestData data = new TestData();
		for (int color : rgb)
			data.write(new byte[] {(byte) (color >> 16), (byte) (color >> 8), (byte) color});
		CRC32 crc = new CRC32();
		crc.update("PLTE".getBytes());
		crc.update(data.bytes());
		data.writeInt((int) crc.getValue());
		return data.bytes();
	}

	/**
	 * An 8-bit palette PNG of rows of indices, one stored block a row, with a 1-byte tRNS
	 * when trns, and the records of the flipped variants of flips (1: upside down, 2: mirrored, 3: both).
	 */
	static byte[] png(byte[][] rows, int[] rgb, boolean trns, int flips) throws IOException {
		TestData png = new TestData();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		TestData header = new TestData();
		header.writeInt(rows[0].length);
		header.writeInt(rows.length);
		header.write(new byte[] {8, 3, 0, 0, 0});
		png.chunk("IHDR", header.bytes());
		byte[] plte = palette(rgb);
		png.chunk("PLTE", java.util.Arrays.copyOf(plte, plte.length - 4));
		if (trns)
			png.chunk("tRNS", new byte[] {0});
		png.chunk("IDAT", idat(rows, 0));
		png.chunk("IEND", new byte[0]);
		for (int flip : new int[] {1, 3, 2})
			if (flips == 3 || flip == flips) {
				byte[] data = idat(rows, flip);
				png.write(data, data.length - 4, 4);
				png.writeInt(crc("IDAT", data));
			}
		return png.bytes();
	}

	private void chunk(String type, byte[] data) throws IOException {
		writeInt(data.length);
		writeBytes(type);
		write(data);
		writeInt(crc(type, data));
	}

	private static int crc(String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		return (int) crc.getValue();
	}

	/** The zlib stream of the rows, flipped upside down (flip bit 0) and mirrored (bit 1). */
	private static byte[] idat(byte[][] rows, int flip) throws IOException {
		TestData zlib = new TestData();
		zlib.write(new byte[] {0x78, 1});
		Adler32 adler = new Adler32();
		int width = rows[0].length;
		for (int r = 0; r < rows.length; r++) {
			byte[] row = new byte[width + 1];
			for (int c = 0; c < width; c++)
				row[c + 1] = rows[(flip & 1) != 0 ? rows.length - 1 - r : r][(flip & 2) != 0 ? width - 1 - c : c];
			zlib.write(new byte[] {(byte) (r == rows.length - 1 ? 1 : 0), (byte) (width + 1), 0, (byte) ~(width + 1), (byte) 0xff});
			zlib.write(row);
			adler.update(row);
		}
		zlib.writeInt((int) adler.getValue());
		return zlib.bytes();
	}
}
