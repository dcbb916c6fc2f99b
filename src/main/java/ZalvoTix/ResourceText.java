/*
 * Returns one line of a text resource: a first read counts its bytes, a second reads them into an
 * array of exactly that size, which is decoded with the platform charset and split at CRLF. Any
 * failure, including an out-of-range line, yields null.
 */
package ZalvoTix;

import java.io.DataInputStream;

public final class ResourceText
{
	public static String readResourceLine(String file, int lineNumber)
	{
		final byte[] CHR_LINEBREAK = {'\r','\n'};
		String line = null;
		String linebreak = new String(CHR_LINEBREAK);		
		int pings = 0; int progress = 0;
		DataInputStream in = null; byte[] data = new byte[1024];
		
		//Open file and check size
		try 
		{
			in = new DataInputStream("".getClass().getResourceAsStream("/"+file));
			while ((pings = in.read(data)) > 0) { progress += pings; }
			in.close();
		} 
		catch (Exception e)	{ }
			
		//Open file and read lines		
		in = new DataInputStream("".getClass().getResourceAsStream("/"+file));

		//Load data to string
		byte[] buffer; System.gc();
		try
		{
			pings = 0;
			buffer = new byte[progress]; //Size from the first pass
			progress = 0;
			
			//Read
			do
			{
				pings = in.read(buffer,progress,buffer.length-progress);
				progress += pings;
			}
			while ((pings != -1) && (progress < buffer.length));
			
			String text = new String(buffer); //Convert to string
			in.close();

			//Split
			String[] lines = splitBy(text,linebreak);
			// lineNumber is 1-based; 0 or a number past the last line throws and is caught.
			if (lines != null) { line = lines[lineNumber-1]; }
		}
		catch (Exception e) { }
						
		System.gc();
		return line;
	}

	public static String[] splitBy(String text, String separator)
	{
		// Starting last at minus the separator length makes the first piece begin at index 0:
		// "a\r\nb" gives "a" and "b", "a\r\n" adds a final "", and "" gives one empty string.
		String[] parts = null; int last = -separator.length();
		while (true)
		{
			int next = text.indexOf(separator,last+1);
			if (next == -1) { break; }
			
			parts = appendItem(parts,text.substring(last+separator.length(),next));
			last = next;			
		}
	
		if (last < text.length())
		{ parts = appendItem(parts,text.substring(last+separator.length())); }
		return parts;
	}

	public static String[] appendItem(String[] parts, String item)
	{
		// Copies the whole array on each append.
		if (parts == null) { parts = new String[1]; parts[0] = item; }
		else
		{
			String[] array = new String[parts.length+1];
			System.arraycopy(parts,0,array,0,parts.length);
			array[array.length-1] = item;
			parts = array;
		}
		
		return parts;
	}
}
