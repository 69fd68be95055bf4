/*
 * Reads an input stream to its end into a String, 4096 characters at a time, decoding with the
 * platform default charset.
 */
package app.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class StreamUtils {
    public static String readStream(InputStream inStream) throws IOException {
        StringWriter stringWriter = new StringWriter();
        Reader reader = new InputStreamReader(inStream);
        char[] buffer = new char[4096];
        while (true) {
            int read = reader.read(buffer);
            if (-1 != read) {
                stringWriter.write(buffer, 0, read);
            } else {
                // The stream is not closed here, so the caller keeps ownership of it.
                return stringWriter.toString();
            }
        }
    }
}
