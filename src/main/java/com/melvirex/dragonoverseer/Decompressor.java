/*
 * Inflates zlib-wrapped deflate data into bytes or into UTF-8 text. inflateToString calls inflate,
 * which runs a single Inflater to completion in 1 KB steps and frees it in a finally block.
 */
package com.melvirex.dragonoverseer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Decompressor {

	/**
	 * Inflates the given deflated data
	 * @param deflatedData The deflated data
	 * @return The inflated data
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public static byte[] inflate(byte[] deflatedData) throws IOException, DataFormatException
	{
	    Inflater inflater = new Inflater();
	    try {
	    inflater.setInput(deflatedData);

	    // Sized to the input length as a first guess; it grows as needed.
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(deflatedData.length);

	    byte[] buffer = new byte[1024];

	    while (!inflater.finished()) {
	        int bytesRead = inflater.inflate(buffer);
	        // A step with no output that still wants input or a dictionary means the data ended
	        // early; throwing here ends what would otherwise be an endless loop. Empty input fails
	        // this way.
	        if (bytesRead == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
	            throw new DataFormatException("Incomplete deflated data");
	        }
	        outputStream.write(buffer, 0, bytesRead);
	    }
	    outputStream.close();
	    
	    return outputStream.toByteArray();
	    } finally {
	        // Releases the native inflater state even when an exception is thrown.
	        inflater.end();
	    }
	}
	
	public static String inflateToString(byte[] deflatedData) throws IOException, DataFormatException
	{
	    return new String(inflate(deflatedData), Charset.forName("UTF-8"));
	}
	
}
