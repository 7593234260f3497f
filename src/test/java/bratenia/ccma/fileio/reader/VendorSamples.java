package bratenia.ccma.fileio.reader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Small vendor files written the way their formats lay them out: 600 MHz, 1H.
 */
final class VendorSamples
{
    /**
     * Complex points per sample; every format below writes N real and N imaginary values.
     */
    static final int N = 256;

    private VendorSamples()
    {
    }

    /** A decaying complex signal nu Hz from the carrier, sampled at sw Hz, scaled to integers. */
    static double[][] fid(double sw, double nu)
    {
        // Row 0 holds the real parts and row 1 the imaginary parts.
        double[][] f = new double[2][N];
        for (int k = 0; k < N; k++)
        {
            // At sw 1000 Hz one point is 1 ms, so the last point is at 0.255 s, where the 0.1 s
            // decay has brought the amplitude to about 0.078 of its start.
            double t = k / sw;
            // Math.rint gives exact integers, so the (int) casts for the Bruker file lose nothing.
            f[0][k] = Math.rint(1e6 * Math.cos(2 * Math.PI * nu * t) * Math.exp(-t / 0.1));
            f[1][k] = Math.rint(1e6 * Math.sin(2 * Math.PI * nu * t) * Math.exp(-t / 0.1));
        }
        return f;
    }

    static ByteBuffer buffer(int size, ByteOrder order)
    {
        return ByteBuffer.allocate(size).order(order);
    }

    static Path write(Path file, Object content) throws IOException
    {
        Files.createDirectories(file.getParent());
        // array() is the whole backing array whatever the position, so each buffer must be
        // allocated at exactly the file's size. Text goes out at one byte per character.
        return Files.write(file, content instanceof ByteBuffer ? ((ByteBuffer) content).array()
                : content.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A Bruker experiment folder: acqus, fid (carrier 4.7 ppm, sw 1000 Hz) and pdata/1 procs and 1r. */
    static Path bruker(Path dir, double nu) throws IOException
    {
        // TD counts real and imaginary values, 512 here. O1 2820 Hz at BF1 600 MHz puts the
        // carrier at 4.7 ppm.
        write(dir.resolve("acqus"), "##TITLE= Parameter file\n##JCAMPDX= 5.0\n##$SW_h= 1000\n##$SFO1= 600\n##$BF1= 600\n"
                + "##$O1= 2820\n##$TD= " + 2 * N + "\n##$BYTORDA= 0\n##$DTYPA= 0\n##$NUC1= <1H>\n##$SOLVENT= <D2O>\n##$TE= 298\n##END=\n");
        // 8 bytes per complex point: two 4-byte ints, real then imaginary.
        ByteBuffer b = buffer(8 * N, ByteOrder.LITTLE_ENDIAN);
        double[][] f = fid(1000, nu);
        for (int k = 0; k < N; k++)
            b.putInt((int) f[0][k]).putInt((int) f[1][k]);
        // SW_p 6000 Hz at SF 600 MHz spans 10 ppm.
        write(dir.resolve("pdata/1/procs"), "##$SI= " + N + "\n##$SF= 600\n##$OFFSET= 10\n##$SW_p= 6000\n##$NC_proc= 1\n##$BYTORDP= 0\n");
        ByteBuffer r = buffer(4 * N, ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < N; k++)
            r.putInt(3 * k);
        write(dir.resolve("pdata/1/1r"), r);
        return write(dir.resolve("fid"), b);
    }

    /** An Agilent .fid folder: procpar (lb inactive) and a float FID. */
    static Path agilent(Path dir) throws IOException
    {
        String attr = " 1 1 1e9 0 0 2 1 11 1 64\n";
        write(dir.resolve("procpar"), "sw" + attr + "1 1000\n0\nsfrq" + attr + "1 600\n0\ntn 2 2 8 0 0 2 1 11 1 64\n1 \"H1\"\n0\n"
                + "temp" + attr + "1 25\n0\nfn" + attr + "1 2048\n0\nlb 1 1 1e9 0 0 2 1 11 0 64\n1 0.5\n0\n");
        // A 60-byte block, then 2N big-endian 4-byte floats.
        ByteBuffer b = buffer(60 + 8 * N, ByteOrder.BIG_ENDIAN);
        b.putInt(1).putInt(1).putInt(2 * N).putInt(4).putInt(8 * N).putInt(8 * N + 28).putShort((short) 0).putShort((short) 0x19).putInt(1);
        b.position(60);
        for (int k = 0; k < 2 * N; k++)
            b.putFloat(k);
        return write(dir.resolve("fid"), b);
    }

    /** A 1D NMRPipe file of 8 points: a spectrum (sw 6000 Hz, last point at -1 ppm) or a FID. */
    static Path pipe(Path file, boolean spectrum) throws IOException
    {
        // A 2048-byte header, then room for 16 floats.
        ByteBuffer b = buffer(2048 + 64, ByteOrder.LITTLE_ENDIAN);
        int[] at = { 2, 9, 99, 100, 101, 119, 106, 220, 66 };
        float[] v = { 2.345f, 1, 8, 6000, -600, 600, spectrum ? 1 : 0, spectrum ? 1 : 0, 4.7f };
        for (int i = 0; i < at.length; i++)
            b.putFloat(4 * at[i], v[i]);
        b.put(64, (byte) '1').put(65, (byte) 'H');
        for (int k = 0; k < 16; k++)
            b.putFloat(2048 + 4 * k, k);
        return write(file, b);
    }

    /** A 1D JEOL file: a FID (sw 1000 Hz, unit seconds) or, with unit 26, a spectrum in ppm. */
    static Path jeol(Path file, int unit) throws IOException
    {
        // params is 144 and data starts at 1504. 16N bytes after it hold 2N doubles.
        int params = 16 + 2 * 64;
        int data = 1360 + params;
        ByteBuffer b = buffer(data + 16 * N, ByteOrder.BIG_ENDIAN);
        b.put("JEOL.NMR".getBytes(StandardCharsets.US_ASCII)).put(8, (byte) 1).put(12, (byte) 1).put(24, (byte) 3).put(33, (byte) unit);
        b.putInt(176, N).putInt(240, N - 1).putDouble(336, (N - 1) / 1000.0).putDouble(1064, 600);
        b.putInt(1212, 1360).putInt(1216, params).putInt(1284, data).putLong(1288, 16L * N);
        // This shares b's bytes but not its order, so these parameter fields come out
        // little-endian inside a big-endian file.
        ByteBuffer le = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        le.putInt(1360, 64).putInt(1368, 1);
        le.put(1376 + 16, "1H".getBytes(StandardCharsets.US_ASCII)).put(1376 + 36, "x_domain".getBytes(StandardCharsets.US_ASCII));
        le.putDouble(1440 + 16, 25).putInt(1440 + 32, 2).put(1440 + 7, (byte) 4).put(1440 + 36, "temp_get".getBytes(StandardCharsets.US_ASCII));
        for (int k = 0; k < 2 * N; k++)
            le.putDouble(data + 8 * k, k);
        return write(file, b);
    }
}
