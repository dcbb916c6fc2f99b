/*
 * Loads images and whole resources, and edits the PLTE palette chunk of PNG bytes, rewriting its
 * CRC-32 so the data still decodes. Both palette methods build the static crcTable on first use,
 * leave their checksum in the static crc for crcBytes to read, and return an edited copy of src.
 */
package ZalvoTix;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class PngUtil
{
	/**
	 * Any failure, such as a missing resource, yields null.
	 */
	public static Image loadImage(String resource)
	{
		Image returnValue = null;
		try { returnValue = Image.createImage(resource); } catch (Exception e) { }
		
		return returnValue;
	}
	
	public static byte[] readResourceBytes(String name)
	{
		DataInputStream in = null;
		byte[] newStuff = null; byte[] target = new byte[1024]; int progress = 0; newStuff = new byte[0];
		try
		{
			in = new DataInputStream("".getClass().getResourceAsStream(name));
			while ((progress = in.read(target)) > 0)
			{
				//Copy to new stream
				byte[] currentStuff = new byte[newStuff.length+progress];
				// Grows the result by each read's count: 2500 bytes read as 1024, 1024 and 452
				// give arrays of 1024, 2048 and 2500.
				System.arraycopy(newStuff,0,currentStuff,0,newStuff.length);
				System.arraycopy(target,0,currentStuff,newStuff.length,progress);
				
				newStuff = null; newStuff = currentStuff;
			}
			in.close();
		}
		catch (Exception e) { }
		
		return newStuff;
	}
		
	/**
	 * Builds the standard reflected CRC-32 table that PNG chunk checksums use; it also resets crc.
	 */
	private static int[] buildCrcTable()
	{
		crc = 0; crcTable = new int[256];
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0) { c = 0xedb88320 ^ (c >>> 1); }
				else { c = c >>> 1; }
			}
			
			crcTable[n] = c;
		}
		
		return crcTable;
	}
	
	private static long getCrcValue()
	{
		// Unsigned view of the checksum, so crc -1 reads as 0xFFFFFFFF.
		return crc & 0xffffffffL ;
	}
	
	private static byte[] crcBytes()
	{
		long value = getCrcValue();
		byte[] data = new byte[4];
		data[0] = (byte)((value >> 24) & 0xffL) ;
		data[1] = (byte)((value >> 16) & 0xffL) ;
		data[2] = (byte)((value >> 8) & 0xffL) ;
		data[3] = (byte)(value & 0xffL) ;
		
		return data;
	}
	
	/****************************************************************************/
	
	public static byte[] patchPaletteChunk(byte[] src, byte[] palette, int pos)
	{
		byte[] data = new byte[src.length]; //Actual size
		int len = 0; int start = 0;
		
		//Build CRC
		if (crcTable == null) { crcTable = buildCrcTable(); }
		
		//Read
		System.arraycopy(src,0,data,0,data.length);
		for (int progress = 12; progress < data.length; progress++)
		{
			if ((data[progress+0] == 'P') && (data[progress+1] == 'L') && 
					(data[progress+2] == 'T') && (data[progress+3] == 'E'))
			{ 
				// Only the low two bytes of the big-endian length are read: a 16-entry palette
				// gives 48, then 52 once the type is added.
				len = ((data[progress-1] & 0xff) + ((data[progress-2] & 0xff) * 256)); 
				// Entry pos is written at start+4+pos*3, so pos 2 starts at start+10.
				start = progress;
				len += 4; //Chunk type plus data
				break;
			}
		}	
		
		//Write
		System.arraycopy(palette,0,data,start+4+(pos*3),palette.length);
		
		//Rewrite CRC
		crc = 0;
		int value = ~crc;
		// After the loop, start points at the four CRC bytes that follow the chunk data.
		while (--len >= 0)
		{ value = crcTable[(value ^ data[start++]) & 0xff] ^ (value >>> 8); }
		crc = ~value;
		
		//Write CRC
		data[start++] = (byte)((crc >> 24) & 0xff);
		data[start++] = (byte)((crc >> 16) & 0xff);
		data[start++] = (byte)((crc >>  8) & 0xff);
		data[start] = (byte)((crc >>  0) & 0xff);
		System.gc();

		return data;
	}	
	
	/****************************************************************************/
	
	static int crc = 0; static int[] crcTable = null; 
	static byte[] pltTag = {'P','L','T','E'};

	/**
	 * Here pos is a byte offset to the palette data, not an entry index, and the CRC goes right
	 * after entries*3 bytes.
	 */
	public static byte[] tintPalette(byte[] src, int r, int g, int b, int pos, int entries)
	{
		byte[] data = new byte[src.length]; //Actual size
		int progress = 0;
		
		//Build CRC
		if (crcTable == null) { crcTable = buildCrcTable(); }
		
		//Read
		System.arraycopy(src,0,data,0,data.length);
		
		//Color
		int crcPos = pos+(entries*3);
		for (progress = pos; progress < pos+(entries*3); progress+=3)
		{
			// Bytes 0-127 gain the amount and 128-255 lose it: with r 10, 100 becomes 110 and 200
			// becomes 190.
			data[progress+0] += (data[progress+0] < 0)?-r:r;
			data[progress+1] += (data[progress+1] < 0)?-g:g;
			data[progress+2] += (data[progress+2] < 0)?-b:b;
		}
		
		//Rewrite CRC
		crc = 0xffffffff ^ 0;
		for (int k = 0, len = pltTag.length; --len >= 0;)
		{ crc = crcTable[(crc ^ pltTag[k++]) & 0xff] ^ (crc >>> 8); }
		crc = ~crc;		
		
		// Undoes the inversion just applied, so the CRC runs across tag and data as one
		// computation.
		crc = 0xffffffff ^ crc;
		progress = pos;
		for (int len = entries*3; --len >= 0;)
		{ crc = crcTable[(crc ^ data[progress++]) & 0xff] ^ (crc >>> 8); }
		crc = ~crc;
		
		//Write CRC
		byte[] crcData = crcBytes();
		data[crcPos+0] = crcData[0];
		data[crcPos+1] = crcData[1];
		data[crcPos+2] = crcData[2];
		data[crcPos+3] = crcData[3];		
		
		System.gc();
		try { Thread.sleep(50); } catch (Exception ex)	{ }
		return data;
	}
}
