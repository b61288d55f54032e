/*
 * Appends text to a named file through a buffered writer that openFile creates; write, newLine and
 * fileClose all use that writer.
 */
package talvizo.spatialkeywordspark;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TestResult{

	String fileName;
	File f;
	FileWriter fstream;
	BufferedWriter out;
	
	public TestResult(String fileName)
	{
		this.fileName = fileName;
	}
	public void openFile() throws IOException
	{
		f = new File(fileName);
		fstream = new FileWriter(f, true);
		out = new BufferedWriter(fstream);
	}
	public void write(String string)throws IOException
	{
		out.write(string);
		// Each write is flushed, but newLine is not, so a line break stays buffered until the next
		// write or fileClose.
		out.flush();		
	}
	
	public void  newLine() throws IOException
	{
		out.newLine();
	}
	
	public void fileClose() throws IOException
	{
		out.close();
		fstream.close();
	}
}
