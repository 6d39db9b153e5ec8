/*
 * Keeps the row state shared by bitmap formats: the byte row, the pixel cursor offset and the row
 * width in pixels. resetRow sets this state up for encoding, and setRow sets it up for decoding.
 */
package daldelin.bitmap;

public abstract class AbstractBitmapFormat implements BitmapFormat {

	protected byte[] row;
	private final byte version;
	protected final byte depth;
	protected int offset;
	protected int rowwidth;

	protected AbstractBitmapFormat(byte version, byte depth) {
		this.version = version;
		this.depth = depth;
	}

	public byte getVersion() {
		return version;
	}

	public byte getBitDepth() {
		return depth;
	}

	public short getBitmapFlags() {
		return 0x0000;
	}

	/**
	 * Fails unless exactly rowwidth pixels were added since the last reset.
	 */
	public byte[] getRow() {
		if (rowwidth != offset)
			throw new IllegalStateException();
		return row;
	}

	public void resetRow(short width) {
		row = new byte[getRowBytes(width)];
		offset = 0;
		rowwidth = width;
	}

	public void setRow(byte[] row, short width) {
		this.row = row;
		rowwidth = width;
		offset = 0;
	}
}
