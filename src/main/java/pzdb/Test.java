/*
 * Checks that encoding is stable across a round trip. Every .csv file in a directory is encoded to
 * a database, decoded back to CSV, and encoded again, and the two database files must match byte
 * for byte. Output goes into a sibling folder named after the CSV with .dir added.
 */
package pzdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class Test
{
	public static void main(String[] args) throws IOException
	{
		// Uses the current directory when no argument is given.
		testDirectory(new File(args.length > 0 ? args[0] : "."));
	}
	
	public static void testDirectory(File directory) throws IOException
	{
		File[] files = directory.listFiles();
		if (files == null) throw new IOException("Not a directory: " + directory);
		for (File f : files)
		{
			if (f.isDirectory() || !f.getName().endsWith(".csv")) continue;
			
			System.out.println("Testing " + f.getName());
			testFile(f);
		}
	}
	
	public static void testFile(File inputCsv) throws IOException
	{
		// One date is passed to both encodes, so any output derived from it is identical in both
		// files.
		Date date = new Date();
		PZDBEncoder pzdb = new PZDBEncoder(inputCsv);
		File newDir = new File(inputCsv.getAbsolutePath() + ".dir");
		newDir.mkdir();
		File pdbFile = new File(newDir, "TestDatabase.pdb");
		pzdb.encode("Test Database", pdbFile, date);
		File csvFile = new File(newDir, "roundtrip.csv");
		new PZDBDecoder(pdbFile).decode(csvFile);
		pzdb = new PZDBEncoder(csvFile);
		File pdbFile2 = new File(newDir, "TestDatabase2.pdb");
		pzdb.encode("Test Database", pdbFile2, date);
		FileInputStream fis1 = new FileInputStream(pdbFile);
		FileInputStream fis2 = new FileInputStream(pdbFile2);
		
		int b1, b2;
		// Stops when both files reach their end together. Any difference, including one file
		// ending first, dumps both databases next to them and throws with the first file's path.
		do
		{
			b1 = fis1.read();
			b2 = fis2.read();
			if (b1 != b2)
			{
				fis1.close();
				fis2.close();
				new PZDBDecoder(pdbFile).dump(new File(pdbFile.getAbsolutePath() + ".dmp"));
				new PZDBDecoder(pdbFile2).dump(new File(pdbFile2.getAbsolutePath() + ".dmp"));
				throw new IOException(pdbFile.getAbsolutePath());
			}
		}
		while (b1 != -1);
		
		fis1.close();
		fis2.close();
	}
}
