/*
 * Reads an entire InputStream into a String, decoding it with the platform default charset through
 * InputStreamReader.
 */
package app.invites;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StreamUtils
{
    public static String readStream(InputStream stream) throws IOException
    {
        // A null stream is reported as an IOException, so callers handle a single exception type.
        if (stream == null)
            throw new IOException("Input stream must not be null");

        // The caller keeps ownership of the stream; this method does not close it.
        Reader reader = new BufferedReader(new InputStreamReader(stream));
        char[] buffer = new char[1024];

        StringBuilder sb = new StringBuilder();
        int read;

        // Each read returns up to 1024 chars; for example, 2500 chars may arrive as 1024, 1024 and
        // 452 before -1 ends the loop, and an empty stream gives an empty string.
        do {
            read = reader.read(buffer);

            if (read != -1) {
                sb.append(buffer, 0, read);

            } else {
                break;
            }
        } while (true);

        return sb.toString();
    }
}
