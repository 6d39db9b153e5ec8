/*
 * Holds its own copy of one record's bytes and writes them as an eight-byte header entry plus the
 * raw data.
 */
package daldelin;

import java.io.DataOutputStream;
import java.io.IOException;

public class PDBRecord {

	private byte [] record;
	private int offset;
	
	public PDBRecord(byte[] bytes) {
		this(bytes,0,bytes.length);
	}
	
	public PDBRecord(byte[] bytes, int offset, int length) {
		record=new byte[length];
		System.arraycopy(bytes,offset,record,0,length);
	}
	
	/**
	 * Returns where the next record would start, so records can be laid out back to back;
	 * writeHeader writes the offset stored here.
	 */
	public int setOffset(int offset) {
		this.offset=offset;
		return offset+record.length;
	}
	
	public void writeHeader(DataOutputStream out) throws IOException {
		out.writeInt(offset);
		out.writeInt(0);
	}
	public void writeData(DataOutputStream out) throws IOException {
		out.write(record);
	}

	public byte[] getData()
	{
		return record;
	}
}
