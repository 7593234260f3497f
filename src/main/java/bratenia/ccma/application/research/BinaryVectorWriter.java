/*
 * Writes arrays of doubles to binary files as raw 8-byte IEEE values, either big- or
 * little-endian, and computes research scores from fitted peak models. writeDoubles does the
 * encoding, while writeVector, writeVectorToPath and writeCoordinates wrap it with different
 * overwrite, append and error-handling choices. computeOverlapScores rebuilds each compound's line
 * shapes and compares them with the spectrum residuals over the compound's band. computeMagnitude
 * combines a filtered signal with its filtered sampled derivative.
 */
package bratenia.ccma.application.research;

import bratenia.ccma.analysis.signal.shape.fitting.LineShape;
import bratenia.ccma.analysis.signal.shape.fitting.LineShapeFitter;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.ccma.analysis.tools.LineModel;
import bratenia.ccma.analysis.tools.PointSampler;
import bratenia.ccma.processing.filters.SignalFilter;
import bratenia.utils.files.PathUtils;
import bratenia.utils.logging.Logger;
import bratenia.utils.math.Point;
import bratenia.utils.ranges.Region2;

import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BinaryVectorWriter {
  private BinaryVectorWriter() {
    throw new UnsupportedOperationException();
  }

  /**
   * Always overwrites the file; a FileNotFoundException is logged and rethrown, so callers still
   * see a missing or unwritable target.
   */
  public static void writeVector(double[] data, String path, boolean isLittleEndian) throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(PathUtils.getParentDirectory(Paths.get(path)));   // to make sure file can be written
    Preconditions.checkNotNull(data);
    Preconditions.checkArgument(data.length > 0);

    try {
      writeDoubles(data, path, isLittleEndian,false);
    } catch (FileNotFoundException e) {
      Logger.log("Could not write to " ,e);
      throw e;
    } catch (UnsupportedEncodingException e) {
      Logger.log("Bad encoding", e);
    }

  }

  /**
   * Requires a non-null path whose parent directory resolves and at least one value; with append
   * true the bytes go after the file's existing content.
   */
  public static void writeDoubles(double[] data, String path, boolean isLittleEndian, boolean append) throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(PathUtils.getParentDirectory(Paths.get(path)));   // to make sure file can be written
    Preconditions.checkNotNull(data);
    Preconditions.checkArgument(data.length > 0);

    try (FileOutputStream fos = new FileOutputStream(path,append)) {
      BufferedOutputStream buf = new BufferedOutputStream(fos);
      DataOutputStream dataOut = new DataOutputStream(buf);
      int iNumEntries = data.length;


      // if we want little endian, make it so...
      for (int i=0; i<iNumEntries; ++i) {
        double d = data[i];
        if (isLittleEndian) {
          // Little-endian output emits the low byte first: 1.0 has bits 0x3FF0000000000000, giving
          // bytes 00 00 00 00 00 00 F0 3F, the reverse of writeDouble.
          long bits = Double.doubleToLongBits(d);
          for (int j = 0; j<Double.BYTES; ++j) {
            dataOut.write((int) bits);
            bits >>=8;    // put the LSB up to be the next to write
          }
        } else {
          dataOut.writeDouble(d);
        }
      }

      // Closing the DataOutputStream flushes the buffer; the try-with-resources closes only the
      // file stream, so without this line the buffered bytes would not reach the file.
      dataOut.close();

    } catch (FileNotFoundException e) {
      Logger.log("Could not write to " ,e);
      throw e;
    } catch (UnsupportedEncodingException e) {
      Logger.log("Bad encoding", e);
    }
  }

  /**
   * The argument order here is append before endianness, which writeDoubles reverses; any
   * IOException is logged, not thrown.
   */
  public static void writeVectorToPath(double[] data, Path p, boolean bAppend, boolean isLE) {
    try {
      writeDoubles(data, p.toString(), isLE, bAppend);
    } catch (IOException e) {
      Logger.log("could not write the binary vector",e);
    }
  }

  public static void writeCoordinates(final Point[] pts, final Path p) {
    assert pts != null;
    assert pts.length > 0;

    // Stores all X values first, then all Y values, so three points give x0 x1 x2 y0 y1 y2,
    // written big-endian.
    double [] vec = new double[pts.length*2];

    for(int i = 0; i < pts.length; i++) {
      vec[i]  		        = pts[i].getX();
      vec[i+pts.length]     = pts[i].getY();
    }

    try {
      writeVector(vec,p.toString(),false);
    } catch (IOException e) {
      Logger.log("could not write the binary vector",e);
    }
  }



  /**
   * Returns {correlation, overlap}, each the largest over all compounds and in percent; the result
   * is {0, 0} when model is null or no compound has a peak above the area threshold.
   */
  public static double[] computeOverlapScores(final PeakModel model, final Spectrum spectrum) {
    double [] residualOverlapCorrScore   = new double[]{0,0};
    if (model == null)
      return residualOverlapCorrScore;

    double areaScale      = spectrum.getAreaScale();
    double ampScale       = spectrum.getAmplitudeScale();
    double [] residuals   = spectrum.getResiduals();

    //model may have one or more compounds
    double threshold = 1.0E-5 * areaScale;
    double maxScore     = 0.0;
    double maxOverlap   = 0.0;

    for (int j = 0; j < model.getCompoundCount(); j++) {
      //determine the bandwidth of all peaks
      int numPeaks          = model.getPeakCount(j);
      List<LineShape> lineList             = new ArrayList<>();
      Region2 bandWidth        = null; //how wide a region does this signal cover

      for (int k = 0; k < numPeaks; k++) {
        double area = model.getArea(j, k) * areaScale;
        // Peaks below 1e-5 of the area scale are left out of both the band and the fitted shape.
        if(area < threshold) {
          continue; //skip this peak
        }
        double amp    = model.getAmplitude(j, k) * ampScale;
        double center = spectrum.convert(ShiftUnit.PPM, ShiftUnit.PTS, model.getCenter(j, k));

        //compute the width of this peak's shape
        Region2 width = LineModel.computeRegion(center, amp, 0.85);
        if(bandWidth == null) {
          bandWidth = width;
        } else {
          bandWidth = bandWidth.union(width);
        }
        LineShape lineShape = LineShape.create(area, center, amp);
        lineList.add(lineShape);
      } //end for:  k (peak)

      // A compound whose peaks were all skipped has no band and adds nothing to either score.
      if(bandWidth == null) {
        continue; //go to next compound
      }

      double[] yData = new double[spectrum.getSize()];

      LineShape[] lineSegs = new LineShape[lineList.size()];
      lineList.toArray(lineSegs);
      LineShapeFitter fitter = new LineShapeFitter(lineSegs);

      //note that the fitter fills the yData array in place
      fitter.fit(false, new double[][]{yData});

      double dotProduct = 0.0;
      double mag1   = 0.0;
      double mag2   = 0.0;
      double denominator = 0.0;
      double numerator   = 0.0;

      for (int k = bandWidth.getBounds().getStart(); k <= bandWidth.getBounds().getEnd(); k++) {

        dotProduct += yData[k] * residuals[k];
        mag1 += (yData[k] * yData[k]);
        mag2 += (residuals[k]  * residuals[k]);

        denominator += Math.max(yData[k],residuals[k]);
        numerator += Math.min(yData[k],residuals[k]);
      }

      // Squared cosine similarity times 100: yData [1,2] against residuals [2,1] gives a dot
      // product of 4 and magnitudes of 5 and 5, so 16/25*100 = 64.
      maxScore = Math.max(maxScore, dotProduct * dotProduct / mag1 / mag2 * 100.0);
      // Sum of the minima over sum of the maxima, times 100; for the same data this is
      // (1+1)/(2+2)*100 = 50.
      maxOverlap = Math.max(maxOverlap,numerator/denominator*100);
    }

    residualOverlapCorrScore[0]   = maxScore;
    residualOverlapCorrScore[1]   = maxOverlap;

    return residualOverlapCorrScore;
  }

  /**
   * Uses the filtered signal as the real part and the filtered Y values of the sampled points as
   * the imaginary part, then returns sqrt(re² + im²) at each index; the result has the input's
   * length.
   */
  public static double[] computeMagnitude(double[] array) {
    Preconditions.checkNotNull(array);
    int n = array.length;
    double[] magnitudeArray = new double[n];
    Point[] derivatives = PointSampler.sample(array,true);
    double[] imaginary = new double[array.length];
    for (int i=0; i < derivatives.length; i++)
      imaginary[i] = derivatives[i].getY();
    double[] real = SignalFilter.filter(array, 3,1,1);
    imaginary = SignalFilter.filter(imaginary, 3,1,1);
    for (int i=0; i < real.length; i++)
      magnitudeArray[i] = Math.sqrt(imaginary[i]*imaginary[i]+real[i]*real[i]);

    return magnitudeArray;
  }

  }
