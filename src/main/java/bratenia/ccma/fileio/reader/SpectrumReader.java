package bratenia.ccma.fileio.reader;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.SpectrumLoader;
import bratenia.ccma.app.fileio.convert.reader.agilent.AgilentFidReader;
import bratenia.ccma.app.fileio.convert.reader.agilent.AgilentPhaseFileReader;
import bratenia.ccma.app.fileio.convert.reader.bruker.Bruker1rReader;
import bratenia.ccma.app.fileio.convert.reader.bruker.BrukerFidReader;
import bratenia.ccma.app.fileio.convert.reader.jcamp.JcampReader;
import bratenia.ccma.app.fileio.convert.reader.jeol.JeolReader;
import bratenia.ccma.app.fileio.convert.reader.mnova.MnovaReader;
import bratenia.ccma.app.fileio.convert.reader.nmrpipe.NmrPipeFidReader;
import bratenia.ccma.app.fileio.convert.reader.nmrpipe.NmrPipeFt2Reader;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.math.Point;
import bratenia.utils.io.TextFiles;
import bratenia.utils.logging.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * This class is the common parent for readers of spectrum files, e.g. MNova,
 * and opens a file with the reader matching its detected type.
 * 
 */
public abstract class SpectrumReader {
  public static final String emptyName = null;

  /**
   * Cleared on every open call; it is shared static state across all readers.
   */
  protected static SpectrumLoader currentLoader = null;
  
  public static SpectrumLoader getCurrentLoader() { return currentLoader; }
  /**
   * Opens a data file using the proper reader.
   * 
   * @param path
   *          The path of the file to open.
   * @return The opened file, or null if no reader accepts the path or it
   *         represents an unknown file type.
   */
  public static final SpectrumReader open(final Path path, final ConverterState converterState) {
    // Lets a background task stop before file detection starts.
    BackgroundRunner.checkpoint(false);

    SpectrumReader r = null;
    final FileType fileType = FileType.detect(path);

    // detect never returns null; it falls back to UNKNOWN.
    assert fileType != null;

    // Create the reader.
    
    currentLoader = null;
    
    switch (fileType) {
      case AGILENT_FID:
        if (AgilentFidReader.canRead(path)) {
          r = AgilentFidReader.read(path, converterState);
        }
        break;

      case AGILENT_PHASEFILE:
        if (AgilentPhaseFileReader.canRead(path)) {
          r = AgilentPhaseFileReader.read(path);
        }
        break;
      // Both JCAMP types share one reader; the reader itself tells them apart.
      case JCAMP_FID:
      case JCAMP:
        if (JcampReader.canRead(path)) {
          r = JcampReader.read(path);
        }
        break;

      case BRUKER_1R:
        if (Bruker1rReader.canRead(path)) {
          r = Bruker1rReader.read(path);
        }
        break;

      case BRUKER_FID:
        if (BrukerFidReader.canRead(path)) {
          r = BrukerFidReader.read(path, converterState);
        }
        break;
        
      // Both JEOL types share one reader.
      case JEOL_PROC:
      case JEOL_FID:
        if (JeolReader.canRead(path)) {
          r = JeolReader.read(path);
        }
        break;

      case NMRPIPE_FID:
        if (NmrPipeFidReader.canRead(path)) {
          r = NmrPipeFidReader.read(path);
        }
        break;

      case NMRPIPE_FT2:
        if (NmrPipeFt2Reader.canRead(path)) {
          r = NmrPipeFt2Reader.read(path);
        }
        break;
        
      case MNOVA:
        if (MnovaReader.canRead(path)) {
          r = MnovaReader.read(path);
        } break;

      // UNKNOWN lands here and yields a null reader.
      default:
        break;
    }

    // Null when the type is unknown or the matching reader rejects the path.
    return r;
  }
  
  /**
   * Each reader construction is a point where a background task can stop.
   */
  protected SpectrumReader () {
    BackgroundRunner.checkpoint(false);
  }
  
  /**
   * Reads the given file into a string.
   * 
   * @param path
   *          The file path to read.
   * @return The file contents as a character string, or "" if the path is null
   *         or the file can't be read.
   */
  protected final String readFileText(final Path path) {
    String s = "";

    try {
      if (path != null) {
        // Reads at most 1048576 bytes (1 MiB).
        s = TextFiles.read(path, StandardCharsets.UTF_8, 1048576L);
      }
    } catch (IOException e) {
      Logger.log("Couldn't read file into string: " + path, e);
      // Any read failure is logged and yields an empty string rather than an exception.
      s = "";
    }
    return s;
  }

  /**
   * @return The sweep width.
   */
  public abstract double getSweepWidth();

  /**
   * @return The observation frequency.
   */
  public abstract double getObservFrequency();

  /**
   * @return The data size.
   */
  public abstract long getDataSize();

  /**
   * @return The nucleus name.
   */
  public abstract String getNucleus();

  /**
   * @return The point count.
   */
  public abstract int getPointCount();

  /**
   * @return The starting ppm for the first point.
   */
  public abstract double getStartPpm();

  /**
   * @return The ending ppm for the last point.
   */
  public abstract double getEndPpm();

  /**
   * @return The solvent name.
   */
  public abstract String getSolvent();

  /**
   * @return The spectral parameters for the spectrum.
   */
  public abstract Point[] getParameters();

  public abstract boolean isComplex();
  
  /**
   * @return The temperature.
   */
  public abstract double getTemperature();

  /**
   * @return The peaks found within the spectrum.
   */
  public abstract List getPeaks();
}
