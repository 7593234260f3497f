package bratenia.ccma.app.fileio.convert.reader.nmrpipe;

import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.SpectrumReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * Reads a 1D NMRPipe spectrum (FDF2FTFLAG 1, e.g. an .ft2 or .ft1 file): the header as for a FID
 * and FDSIZE real points; the last point lies at FDF2ORIG Hz, the points FDF2SW / FDSIZE Hz apart.
 */
public final class NmrPipeFt2Reader extends ReaderBase
{
    public static boolean canRead(Path path)
    {
        ByteBuffer header = NmrPipeFidReader.header(path);
        // 220 is FDF2FTFLAG, the same field as NmrPipeFidReader's FTFLAG.
        return header != null && header.getFloat(4 * 220) == 1;
    }

    public static SpectrumReader read(Path path)
    {
        return attempt(path, () -> new NmrPipeFt2Reader(path));
    }

    private NmrPipeFt2Reader(Path path) throws IOException
    {
        // read sets frequency and sweepWidth, which the next lines use.
        double[] real = NmrPipeFidReader.read(this, path)[0];
        ByteBuffer header = NmrPipeFidReader.header(path);
        int n = real.length;
        double last = header.getFloat(4 * NmrPipeFidReader.ORIG) / frequency;
        // The first point lies n - 1 steps of SW / n Hz above the last, converted to ppm.
        setSpectrum(real, last + sweepWidth / frequency * (n - 1) / n, last);
    }
}
