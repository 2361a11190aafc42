/*
 * Reads a stream fully into memory, and writes a byte array to a file.
 */
package cn.galvevio.youxi.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * Closes the input stream in every case, including when a read fails, so the caller must not
     * use it afterwards.
     */
    public static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static void writeFile(byte[] data, String dir, String name) throws IOException {
        // Creates any missing parent directories; an existing file of that name is overwritten.
        new File(dir).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
