package bratenia.ccma.app.fileio.convert.reader.nmrpipe;

import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.SpectrumReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Reads a 1D NMRPipe FID: a 2048-byte header of 512 floats in the writer's byte order
 * (FDFLTORDER = 2.345 tells it) with FDDIMCOUNT 1 and FDF2FTFLAG 0, then FDSIZE real and, unless
 * FDQUADFLAG says real data, FDSIZE imaginary floats. Sweep width FDF2SW, observe frequency
 * FDF2OBS, carrier FDF2CAR (ppm), nucleus FDF2LABEL, temperature FDTEMPERATURE.
 */
public final class NmrPipeFidReader extends ReaderBase
{
    /**
     * Indices into the 512-float header; the byte offset is 4 times the index, e.g. SIZE at byte
     * 396.
     */
    static final int SIZE = 99;
    static final int SW = 100;
    static final int ORIG = 101;
    static final int QUADFLAG = 106;
    static final int OBS = 119;
    private static final int CAR = 66;
    private static final int FTFLAG = 220;
    private static final int TEMPERATURE = 157;

    public static boolean canRead(Path path)
    {
        ByteBuffer header = header(path);
        // FTFLAG 0 marks time-domain data; NmrPipeFt2Reader takes the files with 1.
        return header != null && header.getFloat(4 * FTFLAG) == 0;
    }

    public static SpectrumReader read(Path path)
    {
        return attempt(path, () -> new NmrPipeFidReader(path));
    }

    private NmrPipeFidReader(Path path) throws IOException
    {
        // read fills this reader's frequency, sweep width and description before setFid.
        double[][] data = read(this, path);
        ByteBuffer header = header(path);
        setFid(data[0], data[1], header.getFloat(4 * CAR), 0, 0, 0, null);
    }

    /** The header of a 1D NMRPipe file in its byte order; null when the file is none. */
    static ByteBuffer header(Path path)
    {
        byte[] head = head(path, 2048);
        // Big-endian is tried first. The order wins in which byte 8 reads close to 2.345 and byte
        // 36, the dimension count, reads 1.
        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN })
        {
            ByteBuffer b = ByteBuffer.wrap(head).order(order);
            // A file shorter than 2048 bytes fails both orders.
            if (head.length == 2048 && Math.abs(b.getFloat(8) - 2.345f) < 1e-4 && b.getFloat(36) == 1)
                return b;
        }
        return null;
    }

    /** Reads the header values and the real and imaginary parts (null when real data). */
    static double[][] read(ReaderBase reader, Path path) throws IOException
    {
        ByteBuffer header = header(path);
        ByteBuffer buffer = bytes(path, header.order());
        int size = (int) header.getFloat(4 * SIZE);
        // QUADFLAG 0 means complex; otherwise only real points are read and imag is null.
        boolean complex = header.getFloat(4 * QUADFLAG) == 0;
        double[] real = numbers(buffer, 2048, size, 'f');
        // The imaginary block follows the real one, 4 * size bytes further on.
        double[] imag = complex ? numbers(buffer, 2048 + 4 * size, size, 'f') : null;
        double temperature = header.getFloat(4 * TEMPERATURE);
        String label = new String(header.array(), 64, 8, StandardCharsets.US_ASCII).replace("\0", "").trim();
        reader.setHeader(header.getFloat(4 * OBS), header.getFloat(4 * SW), (complex ? 2 : 1) * size);
        // A temperature of 0 or below is taken as unknown.
        reader.describe(label, "", temperature > 0 ? temperature : Double.NaN);
        return new double[][] { real, imag };
    }
}
