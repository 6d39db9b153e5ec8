package daldelin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Palm OS PDB database: a 78-byte header, an 8-byte entry per record, then the records' data.
 * All values are big-endian; dates are seconds since 1904-01-01 00:00.
 */
public class PDBFile {

	private static final int HEADER_SIZE = 78;
	private static final long SECONDS_1904_TO_1970 = 2082844800L;

	private String name;
	private byte[] typeAndCreator;
	private short version;
	private Date created, modified, backup;
	private final List<PDBRecord> records = new ArrayList<PDBRecord>();

	public PDBFile(String name, byte[] typeAndCreator, short version, Date created, Date modified, Date backup) {
		this.name = name;
		this.typeAndCreator = typeAndCreator;
		this.version = version;
		this.created = created;
		this.modified = modified;
		this.backup = backup;
	}

	public PDBFile(File f) throws IOException {
		byte[] bytes = Files.readAllBytes(f.toPath());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// Name and attributes, then after the version the dates, modification number, appInfo
		// and sortInfo are not needed for reading.
		in.skipBytes(34);
		version = in.readShort();
		in.skipBytes(24);
		typeAndCreator = new byte[8];
		in.readFully(typeAndCreator);
		in.skipBytes(8);
		int count = in.readUnsignedShort();
		int[] offsets = new int[count + 1];
		for (int i = 0; i < count; i++) {
			offsets[i] = in.readInt();
			in.readInt();
		}
		offsets[count] = bytes.length;
		for (int i = 0; i < count; i++) {
			records.add(new PDBRecord(bytes, offsets[i], offsets[i + 1] - offsets[i]));
		}
	}

	private static int fromDate(Date d) {
		return (int) (d.getTime() / 1000 + SECONDS_1904_TO_1970);
	}

	public void addRecord(byte[] data) {
		records.add(new PDBRecord(data));
	}

	/**
	 * Splits data, in order, into records of at most chunkSize bytes.
	 */
	public void addRecords(byte[] data, int chunkSize) {
		for (int off = 0; off < data.length; off += chunkSize) {
			records.add(new PDBRecord(data, off, Math.min(chunkSize, data.length - off)));
		}
	}

	public void generate(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		// The name is NUL-terminated within its 32 bytes, so at most 31 bytes of it are kept.
		byte[] nameBytes = name.getBytes("ISO-8859-1");
		byte[] field = new byte[32];
		System.arraycopy(nameBytes, 0, field, 0, Math.min(nameBytes.length, 31));
		out.write(field);
		out.writeShort(0);
		out.writeShort(version);
		out.writeInt(fromDate(created));
		out.writeInt(fromDate(modified));
		out.writeInt(fromDate(backup));
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.write(typeAndCreator, 0, 8);
		out.writeInt(0);
		out.writeInt(0);
		out.writeShort(records.size());
		int offset = HEADER_SIZE + 8 * records.size();
		for (PDBRecord r : records) {
			offset = r.setOffset(offset);
		}
		for (PDBRecord r : records) {
			r.writeHeader(out);
		}
		for (PDBRecord r : records) {
			r.writeData(out);
		}
		out.flush();
	}

	public short getVersion() {
		return version;
	}

	public String getTypeAndCreator() throws IOException {
		return new String(typeAndCreator, "ISO-8859-1");
	}

	public int getRecordCount() {
		return records.size();
	}

	public PDBRecord getRecord(int i) {
		return records.get(i);
	}
}
