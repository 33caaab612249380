package com.seldetor.instameter2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class can be used to compress strings with GZIP. It can also be used to decompress GZIP.
 */
public class GZIPCompression {

    /**
     * Constructor. You should never need to create an instance for this class.
     */
    public GZIPCompression() {
    }

    /**
     * Compress data (as a String) with GZIP. The result will be returned as a byte[].
     *
     * @param str the data as a String
     * @return The compressed data as a byte[]
     */
    public static byte[] compress(String str) throws IOException {
        // Null or empty input gives null rather than an empty GZIP stream, so callers must handle
        // a null result.
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes("UTF-8"));
        gzip.flush();
        // Closing writes the GZIP trailer; reading the buffer before close would return a
        // truncated stream.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Decompress data (as a byte[]). The result will be returned as a String.
     *
     * @param bytes The compressed data as a byte[]
     * @return The decompressed data as a String
     */
    public static String decompress(byte[] bytes) throws IOException {
        StringBuilder output = new StringBuilder();
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        System.out.println("decompress");
        // Input without the two-byte GZIP header is treated as plain UTF-8 text and returned
        // as-is.
        if (isCompressed(bytes)) {
            GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(bytes));
            BufferedReader reader = new BufferedReader(new InputStreamReader(gzis, "UTF-8"));

            char[] chunk = new char[1024];
            int read;
            System.out.println("decompress start");
            // Read in chunks rather than lines, so line terminators come back as they were.
            while ((read = reader.read(chunk)) != -1) {
                output.append(chunk, 0, read);
                System.out.println(new String(chunk, 0, read));
            }
            System.out.println("decompress end");
        } else {
            System.out.println("not compressed");
            output.append(new String(bytes, "UTF-8"));

        }

        return output.toString();
    }

    /**
     * Check if the data is compressed or not
     *
     * @param data the data as a byte[]
     * @return true if the data is compressed, false if it is not compressed.
     */
    public static boolean isCompressed(byte[] data) {
        // Checks the two header bytes in little-endian order, 0x1f then 0x8b. A one-byte array
        // throws ArrayIndexOutOfBoundsException.
        return (data[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (data[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

}
