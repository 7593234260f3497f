package bratenia.ccma.fileio.reader;

import bratenia.ccma.app.fileio.convert.ConverterStrings;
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
import bratenia.utils.logging.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Defines types for various spectrum data files.
 * 
 */
public enum FileType {
  /**
   * Agilent FID
   */
  AGILENT_FID(ConverterStrings.fileTypeAgilentFID$, 1004, false),

  /**
   * Agilent phasefile
   */
  AGILENT_PHASEFILE(ConverterStrings.fileTypeAgilentPhaseFile$, 1003, true),

  /**
   * Bruker FID
   */
  BRUKER_FID(ConverterStrings.fileTypeBrukerFID$, 1002, false),

  /**
   * Bruker 1r
   */
  BRUKER_1R(ConverterStrings.fileTypeBruker1r$, 1001, true),

  /**
   * JCAMP file
   */
  JCAMP(ConverterStrings.fileTypeJCAMP$, 1005, true),
  
  /**
   * JCAMP FID is flagged supported even though the other FID types are not.
   */
  JCAMP_FID(ConverterStrings.fileTypeJCAMPFID$, 1010, true),

  /**
   * JEOL FID type file
   */
  JEOL_FID(ConverterStrings.fileTypeJEOLFID$, 1006, false),

  /**
   * JEOL Processed type file
   */
  JEOL_PROC(ConverterStrings.fileTypeJEOLProc$, 1007, true),

  /**
   * NMRPipe FID file
   */
  NMRPIPE_FID(ConverterStrings.fileTypeNMRPipeFID$, 1008, true),

  /**
   * NMRPipe FT2 file
   */
  NMRPIPE_FT2(ConverterStrings.fileTypeNMRPipeFT2$, 1009, true),

  /**
   * Mnova file
   */ 
  MNOVA(ConverterStrings.fileTypeMnova$, 1011, true),
  
  /**
   * Unrecognized/unspecified file types.
   */
  UNKNOWN(ConverterStrings.fileTypeUnrecognized$, 1000, true);

  /**
   * Empty path constant, for quickly distinguishing bogus user input.
   */
  private static final Path EMPTY_PATH = Paths.get("");

  private final String description;
  private final int code;
  private final boolean supported;

  private FileType(String description, int code, boolean supported) {
    this.description = description;
    this.code = code;
    this.supported = supported;
  }

  /**
   * Indicates whether a path's type is known and thus supported for opening.
   * 
   * @param path
   *          The path to identify.
   * @return True if one of the readers recognizes the path, false otherwise.
   */
  public static final boolean isRecognized(Path path) {
    // Uses identify only, so JEOL and JCAMP files count as recognized without the finer detection
    // in detect.
    return (identify(path) != UNKNOWN);
  }

  /**
   * Detects the file type of path, refining JEOL and JCAMP types with their
   * readers.
   * 
   * @param path
   *          Path of names to check
   * @return valid file type or unknown
   */
  public static final FileType detect(Path path) {
    BackgroundRunner.checkpoint(false);

    // identify reports only JEOL_FID or JCAMP for these families; the readers then pick the exact
    // subtype.
    FileType t = identify(path);
    if (t == FileType.JEOL_FID || t == FileType.JEOL_PROC) {
      t = detectJeol(path);
    } else if (t == FileType.JCAMP || t == FileType.JCAMP_FID) {
      // A JCAMP file whose subtype can't be detected becomes UNKNOWN even though identify accepted
      // it.
      t = detectJcamp(path);
    }

    return t;
  }

  /**
   * Returns the file type corresponding to the given integer code.
   * 
   * @param code
   *          A code value corresponding to a FileType enum value, e.g., as
   *          previously returned by {@link #getCode()}.
   * @return The file type corresponding to the code value, or UNKNOWN if an
   *         unknown code is passed.
   */
  public static final FileType fromCode(String code) {
    FileType result = UNKNOWN;
    // Starts at -1 so a failed parse skips the search and gives UNKNOWN.
    int codeInt = -1;

    try {
      codeInt = Integer.parseInt(code);
    } // in case of a non-parsable file type code
    catch (NumberFormatException nfex) {
      Logger.log("WARNING: encountered an unparseable FileType: ", nfex);
    }

    // Negative codes never match, since every defined code is at least 1000.
    if (codeInt >= 0) {
      for (FileType type : FileType.values()) {
        // Codes must stay unique, since the first match wins; for example "1005" gives JCAMP.
        if (codeInt == type.code) {
          result = type;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Identifies a file's type by asking each reader in turn whether it
   * recognizes the path. A null, non-existent or empty path resolves as
   * UNKNOWN.
   * 
   * @param path
   *          Path of names to check
   * @return valid file type or unknown
   */
  private static final FileType identify(Path path) {
    FileType type = null;

    // Any of these checks means the readers are never asked about the path.
    if (path == null || !Files.exists(path) || path.getNameCount() == 0 || path.equals(EMPTY_PATH)) {
      type = UNKNOWN;
    }

    // The order of checks is the priority: a path that several readers accept takes the first
    // matching type, so reordering can change results.
    if (type == null && AgilentFidReader.canRead(path)) {
      type = AGILENT_FID;
    }
    if (type == null && AgilentPhaseFileReader.canRead(path)) {
      type = AGILENT_PHASEFILE;
    }
    if (type == null && JcampReader.canRead(path)) {
      type = JCAMP;
    }
    if (type == null && Bruker1rReader.canRead(path)) {
      type = BRUKER_1R;
    }
    if (type == null && BrukerFidReader.canRead(path)) {
      type = BRUKER_FID;
    }
    // JEOL files are always reported as JEOL_FID here and refined later by detect.
    if (type == null && JeolReader.canRead(path)) {
      type = JEOL_FID;
    }
    if (type == null && NmrPipeFidReader.canRead(path)) {
      type = NMRPIPE_FID;
    }
    if (type == null && NmrPipeFt2Reader.canRead(path)) {
      type = NMRPIPE_FT2;
    }
    if (type == null && MnovaReader.canRead(path)) {
      type = MNOVA;
    }

    if (type == null) {
      type = UNKNOWN;
    }
    assert type != null;
    return type;
  }

  /**
   * Detects a JEOL file type using the JEOL reader.
   * 
   * @param path
   *          Path of names to check
   * @return JEOL FileType or UNKNOWN
   */
  private static final FileType detectJeol(Path path) {
    BackgroundRunner.checkpoint(false);

    FileType type = null;

    // A null answer from the reader is mapped to UNKNOWN below.
    type = JeolReader.detectType(path);

    if (type != null) {
      return type;
    } else {
      return FileType.UNKNOWN;
    }
  }

  /**
   * Detects JCAMP file types using the JCAMP reader.
   * 
   * @param path
   *          Path of names to check
   * @return valid file type or unknown
   */
  private static final FileType detectJcamp(Path path) {
    BackgroundRunner.checkpoint(false);

    FileType type = null;

    type = JcampReader.detectType(path);

    if (type != null) {
      return type;
    } else {
      return FileType.UNKNOWN;
    }
  }

  /**
   * @return A user-friendly file type description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return The file type's integer code.
   */
  public String getCode() {
    // Returned as a string so it round-trips through fromCode.
    return String.valueOf(code);
  }

  /**
   * @return True if the type is supported, false if not.
   */
  public boolean isSupported() {
    return supported;
  }

  /**
   * @return True if the type represents a known (non-UNKNOWN) type.
   */
  public boolean isKnown() {
    return (this != UNKNOWN);
  }
}
