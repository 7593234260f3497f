package bratenia.utils.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over another stream. It decodes nothing: every byte passes through unchanged.
 */
public class EncodedInputStream extends InputStream
{
    private final InputStream in;

    public EncodedInputStream(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int read() throws IOException
    {
        return in.read();
    }

    /**
     * Forwarded so that block reads stay block reads; the InputStream default would call read()
     * once per byte.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        return in.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
