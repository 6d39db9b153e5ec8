/*
 * Holds one database row as NUL-terminated column strings plus a trailing block of extra bytes,
 * built either from text input or read back from binary. When encoding, the text constructor is
 * followed by parseExtra calls, then finish, then an optional getLongMemo that swaps an oversized
 * extra block for an 8-byte pointer, then writeRecord. When decoding, the stream constructor reads
 * the raw bytes, getLongMemoOffsetAndLength and setLongMemo restore a moved block, parseMap strips
 * the map trailer, and getExtras turns the rest back into text lines. Extra bytes may end in a
 * four-byte trailer of two zero bytes, an X and a Y.
 */
package pzdb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PZDBRecord
{
	private final File directory;
	private String[] columns;
	/**
	 * Text gathered by parseExtra; finish converts it into extra and then sets it to null.
	 */
	private StringBuffer extraData;
	byte[] extra = null;
	/**
	 * A value of -1 means no map trailer; mapX equal to 0xFE marks an embedded image whose number
	 * is mapY.
	 */
	private int mapX = -1, mapY = -1;
	/**
	 * Set when the record would exceed 255 bytes, so its extra block has to be stored elsewhere
	 * and replaced by an 8-byte pointer.
	 */
	boolean makeLongMemo;
	
	public PZDBRecord(File directory, String[] columns)
	{
		this.columns = columns;
		this.directory = directory;
		this.extraData = new StringBuffer();
	}
	
	/**
	 * Reads primaryColumnCount NUL-terminated columns, turning each byte into one ISO-8859-1 char,
	 * and keeps whatever remains of recordLength as extra; running out of length before the last
	 * column ends throws.
	 */
	public PZDBRecord(DataInputStream dis, int recordLength, int primaryColumnCount) throws IOException
	{
		this.directory = null;
		this.columns = new String[primaryColumnCount];
		StringBuffer currentColumn = new StringBuffer();
		int currentColumnNumber = 0;
		
		while (currentColumnNumber < primaryColumnCount)
		{
			if (recordLength == 0)
				throw new IOException("Too few columns in record");
			
			byte currentByte = dis.readByte();
			recordLength--;
			if (currentByte == 0)
			{
				columns[currentColumnNumber++] = currentColumn.toString();
				currentColumn.setLength(0);
			}
			else
			{
				currentColumn.append((char)(currentByte & 0xFF));
			}
		}
		
		this.extra = new byte[recordLength];
		dis.readFully(extra);
	}
	
	/**
	 * Each T= line and each memo line is appended with a leading newline, which finish removes
	 * once at the front.
	 */
	public void parseExtra(String extra, PZDBOutputStream out, boolean convertMaps) throws IOException
	{
		if (extra.startsWith("F="))
		{
			extraData.append(loadMemo(extra.substring(2)));
		}
		else if (extra.startsWith("T="))
		{
			extraData.append("\n" + extra.substring(2));
		}
		else if (extra.startsWith("I=") || extra.startsWith("P="))
		{
			out.addImageRecord(directory, extra.substring(2), extra.startsWith("P="));
			// Images are numbered by the output's count after the add, and the limit is 255
			// because mapY is stored in one byte.
			mapX = 0xFE;
			mapY = out.getImageRecordCount();
			if (mapY > 255)
				throw new IOException("Too many images embedded");
		}
		else if (extra.startsWith("C="))
		{
			if (!convertMaps) throw new IOException("No map present for coordinates: " + extra);
			
			Matcher m = Pattern.compile("C=([0-9]+),([0-9]+)").matcher(extra);
			if (!m.matches()) throw new RuntimeException(extra);
			
			mapX = Integer.parseInt(m.group(1));
			mapY = Integer.parseInt(m.group(2));
			// X stops at 253, so a coordinate is never read back as the 0xFE image marker.
			if ((mapX < 0) || (mapX > 253)) throw new IOException("X coordinate out of range: " + extra);
			if ((mapY < 0) || (mapY > 255)) throw new IOException("Y coordinate out of range: " + extra);
		}
		else
		{
			throw new IOException("Unknown Extra field: " + extra);
		}
	}
	
	private String loadMemo(String memoFileName) throws IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(new File(directory, memoFileName)));
		StringBuffer buf = new StringBuffer();
		String line;
		
		while ((line = br.readLine()) != null)
		{
			buf.append('\n');
			buf.append(line);
		}

		br.close();
		
		// The limit matches the signed short that getLongMemo writes for the memo length.
		if (buf.length() > 32767)
			throw new IOException("Memo too long: " + memoFileName);
		
		return buf.toString();
	}

	/**
	 * Each entry holds the longest column length plus one for the NUL, read as an unsigned byte;
	 * for example "abc" raises an entry of 2 to 4 but leaves an entry of 4 unchanged.
	 */
	public void updateMaxLengths(byte[] maxLengths)
	{
		for (int c = 0; c < maxLengths.length; c++)
		{
			if (this.columns[c].length() > 255) throw new RuntimeException();
			if ((maxLengths[c] & 0xFF) <= this.columns[c].length())
			{
				maxLengths[c] = (byte)(this.columns[c].length() + 1);
			}
		}
	}
	
	public boolean finish() throws IOException
	{
		// Drops the newline that parseExtra put before the first piece, so "T=a" followed by "T=b"
		// gives "a\nb".
		if (extraData.length() > 0) extraData.delete(0, 1);
		if (mapX != -1) extraData.append("\0\0" + ((char) mapX) + ((char) mapY));
		
		this.extra = extraData.toString().getBytes("ISO-8859-1");
		extraData = null;
		
		int totalLength = 0;
		for (int c = 0; c < columns.length; c++)
		{
			totalLength += columns[c].length() + 1;
		}
		
		// For example, columns totalling 100 bytes plus 200 extra bytes make 300, so the extra is
		// moved out and the record shrinks to 108.
		if (totalLength + extra.length > 255)
			makeLongMemo = true;
		
		// True means the record is still too long even with the 8-byte pointer.
		return getRecordLength() > 255;
	}
	
	public int getRecordLength()
	{
		int totalLength = 0;
		for (int c = 0; c < columns.length; c++)
		{
			totalLength += columns[c].length() + 1;
		}
		if (makeLongMemo)
			totalLength += 8;
		else
			totalLength += extra.length;
		return totalLength;
	}
	
	/**
	 * Replaces extra with the pointer (two zero bytes, the int pos and the short length) and
	 * returns the old bytes for the caller to store at pos. It must run before writeRecord, which
	 * rejects a record that is still flagged.
	 */
	public byte[] getLongMemo(int pos) throws IOException
	{
		if (!makeLongMemo) return null;
		
		byte[] extra = this.extra;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.write(new byte[2]);
		dos.writeInt(pos);
		dos.writeShort(extra.length);
		dos.close();
		this.extra = baos.toByteArray();
		makeLongMemo = false;
		
		return extra;
	}
	
	public void writeRecord(PZDBOutputStream out) throws IOException
	{
		if (this.makeLongMemo) throw new RuntimeException();
		out.write(getRecordLength());
		for (int c = 0; c < columns.length; c++)
		{
			out.write(columns[c].getBytes("ISO-8859-1"));
			out.write(0);
		}
		out.write(extra);
	}
	
	/**
	 * Drops the last expectedColumns.length columns. In a data record they are prepended to the
	 * extra text as "name: value" lines, and in the header they must match expectedColumns exactly.
	 */
	public void shiftColumns(String[] expectedColumns, boolean isHeader) throws IOException
	{
		if (isHeader)
		{
			for (int c = 0; c < expectedColumns.length; c++)
			{
				int columnIndex = c + this.columns.length - expectedColumns.length;
				if (!columns[columnIndex].equals(expectedColumns[c]))
					throw new RuntimeException();
			}
		}
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int c = 0; c < expectedColumns.length; c++)
			{
				// With 5 columns and 2 expected names, indices 3 and 4 are the ones checked or
				// moved.
				int columnIndex = c + this.columns.length - expectedColumns.length;
				baos.write((expectedColumns[c] + ": " + columns[columnIndex] + "\n").getBytes("ISO-8859-1"));
			}
			baos.write(extra);
			this.extra = baos.toByteArray();
		}
		
		String[] newColumns = new String[this.columns.length - expectedColumns.length];
		System.arraycopy(columns, 0, newColumns, 0, newColumns.length);
		this.columns = newColumns;
		
		// Prepending lines can push the record past 255 bytes, so the pointer form is requested
		// again.
		if (getRecordLength() > 255)
			this.makeLongMemo = true;
	}

	public int[] getLongMemoOffsetAndLength() throws IOException
	{
		// Only an 8-byte block starting with two zero bytes counts as a pointer; anything else
		// returns null.
		if ((extra.length != 8) || (extra[0] != 0) || (extra[1] != 0)) return null;
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(extra));
		dis.readShort();
		int offset = dis.readInt();
		int length = dis.readShort();
		if (dis.read() != -1) throw new IOException();
		dis.close();
		return new int[] { offset, length };
	}
	
	public void setLongMemo(byte[] buffer)
	{
		// Restores the moved bytes but keeps the flag set, so getRecordLength still counts the
		// 8-byte pointer.
		this.extra = buffer;
		this.makeLongMemo = true;
	}
	
	public String[] getColumns()
	{
		return columns;
	}
	
	public int parseMap()
	{
		int len = extra.length;
		// Returns 0 when there is no trailer, the image number when mapX is 0xFE, and -1 for
		// coordinates.
		if ((len < 4) || (extra[len-4] != 0) || (extra[len-3] != 0)) return 0;
		mapX = extra[len-2] & 0xFF;
		mapY = extra[len-1] & 0xFF;
		
		byte[] newExtra = new byte[len - 4];
		System.arraycopy(extra, 0, newExtra, 0, len - 4);
		extra = newExtra;
		
		return (mapX == 0xFE)? mapY : -1;
	}
	
	public List<String> getExtras(boolean[] isColor, String imagePrefix)
	{
		List<String> lines = new ArrayList<String>();
		
		if (mapX == 0xFE)
		{
			// Image numbers start at 1, so isColor is indexed by mapY minus one.
			lines.add((isColor[mapY-1]? "P=" : "I=") + imagePrefix + mapY + ".png");
		}
		else if (mapX != -1)
		{
			lines.add("C=" + mapX + "," + mapY);
		}

		// The -1 limit keeps trailing empty strings, so a block ending in a newline yields a final
		// empty T= entry.
		for (String t : new String(extra, StandardCharsets.ISO_8859_1).split("\n", -1))
		{
			lines.add("T=" + t);
		}
		
		return lines;
	}
	
	public String toString()
	{
		StringBuffer text = new StringBuffer();
		text.append(PZDBEncoder.makeErrorString(columns));
		text.append("::");
		// extra is null only between the text constructor and finish; in that case the pending
		// text and map are shown instead.
		if (extra != null)
		{
			text.append(new String(extra, StandardCharsets.ISO_8859_1));
		}
		else
		{
			text.append(extraData);
			if (mapX != -1) text.append("::" + mapX + "," + mapY);
		}
		return text.toString();
	}
}
