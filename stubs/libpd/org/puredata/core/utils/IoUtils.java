/*
 * Stand-in for libpd's IoUtils (libpd can't be had here): copies a resource stream to a file.
 */
package org.puredata.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Writes the stream to a file of that name in the directory, closes the stream and returns the
     * file.
     */
    public static File extractResource(InputStream in, String filename, File directory) throws IOException {
        File file = new File(directory, filename);
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
