/*
 * Stream helpers for buffered copying with byte counts, reading a whole stream into memory and
 * null-tolerant writes, plus the separator and newline strings. copy, copyAsInt and readAllBytes
 * all pass through copyWithBuffer. None of them closes the streams the caller supplies.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.StringBuilderWriter;

public class StreamUtils {
    public static final char separatorChar = File.separatorChar;
    /**
     * Assigned exactly once, by the static block at the end of the class.
     */
    public static final String newline;

    public static int copyAsInt(InputStream inputStream, OutputStream outputStream) throws IOException {
        long result = copy(inputStream, outputStream);
        // Counts above Integer.MAX_VALUE come back as -1, although every byte has still been
        // copied.
        return result > Integer.MAX_VALUE ? -1 : (int)result;
    }

    public static long copyWithBufferSize(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        return copyWithBuffer(inputStream, outputStream, new byte[bufferSize]);
    }

    public static long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyWithBufferSize(inputStream, outputStream, 4096);
    }

    /**
     * Reads until read returns -1, writing each chunk and adding up the lengths; an empty stream
     * returns 0. The buffer must be non-empty, because reading into a zero-length array returns 0,
     * not -1.
     */
    public static long copyWithBuffer(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
        long count = 0L;

        int read;
        while (-1 != (read = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, read);
            count += read;
        }

        return count;
    }

    /**
     * Gathers the whole stream in memory. On failure it closes the output, attaches any close
     * error as suppressed and rethrows the original throwable.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] bytes;
        try {
            copyAsInt(inputStream, output);
            bytes = output.toByteArray();
        } catch (Throwable e) {
            try {
                output.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }

        output.close();
        return bytes;
    }

    public static void writeBytes(byte[] array, OutputStream out) throws IOException {
        // A null array writes nothing.
        if (array != null) {
            out.write(array);
        }
    }

    // The line separator as written by PrintWriter.println()
    static {
        try {
            // println writes the system line separator, so capturing it into a string gives the
            // platform newline.
            try (StringBuilderWriter writer = new StringBuilderWriter(4); PrintWriter printWriter = new PrintWriter(writer)) {
                printWriter.println();
                newline = writer.toString();
            }
        } catch (Throwable e) {
            // The original throwable escapes unchecked, so class initialisation fails with it.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception passes through undeclared.
        // The method never returns; its RuntimeException return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
