/*
 * Round-trips text through java.util.zip.Deflater and Decompressor.inflateToString, which must
 * give back the exact original UTF-8 string.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import org.junit.Test;

public class DecompressorTest {

    /** The map download and the game log inflate what the server deflated. */
    @Test
    public void inflatesWhatDeflaterDeflated() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each entry is six characters with a digit from 0 to 6, so the input is 3,000 bytes of
        // repetitive text.
        for (int i = 0; i < 500; i++) {
            text.append("tile").append(i % 7).append(',');
        }
        Deflater deflater = new Deflater();
        deflater.setInput(text.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Each pass copies only the byte count deflate returns, which is at most 256.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        assertEquals(text.toString(), Decompressor.inflateToString(out.toByteArray()));
    }
}
