package com.dalretec.msso.io;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class IoUtils {

    /**
     * Reads the stream to its end and closes it.
     *
     * @throws IOException when the stream holds more than maxBytes
     */
    public static byte[] slurpStream(InputStream stream, int maxBytes) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = stream.read(buf); n >= 0; n = stream.read(buf)) {
                if (out.size() + n > maxBytes)
                    throw new IOException("stream is longer than " + maxBytes + " bytes");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * Base64 of the string's bytes in the given charset, on one line.
     */
    public static String base64(String s, Charset charset) {
        return Base64.encodeToString(s.getBytes(charset), Base64.NO_WRAP);
    }
}
