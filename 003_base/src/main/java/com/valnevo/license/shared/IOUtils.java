package com.valnevo.license.shared;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    private IOUtils() {

    }

    /**
     * Reads the stream to its end in the platform's default charset; the stream stays open.
     */
    public static String loadToString(InputStream inputStream) throws IOException {

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            content.write(buffer, 0, read);
        }
        return content.toString();
    }

    /**
     * Closes a stream or reader, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {

        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
