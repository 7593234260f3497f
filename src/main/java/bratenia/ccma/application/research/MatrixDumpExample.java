/*
 * Builds a 4 by 2 sparse matrix holding the values 1 to 8, flattens it with toRawCopy1D and writes
 * the eight values as big-endian doubles.
 */
package bratenia.ccma.application.research;

import java.io.IOException;

import org.ojalgo.matrix.store.SparseStore;

public final class MatrixDumpExample {
  private MatrixDumpExample() {
    throw new UnsupportedOperationException();
  }

  public static void main(String[] args) throws IOException {
    assert args != null;

    SparseStore store = SparseStore.R064.make(4, 2);

    store.set(0, 0,  1.0);
    store.set(0, 1,  2.0);

    store.set(1, 0,  3.0);
    store.set(1, 1,  4.0);

    store.set(2, 0,  5.0);
    store.set(2, 1,  6.0);

    store.set(3, 0,  7.0);
    store.set(3, 1,  8.0);

    // The flat copy holds all eight entries, so the file written is 64 bytes.
    double[] raw = store.toRawCopy1D();

    BinaryVectorWriter.writeVector(raw, "/Users/analyst/raw", false);
  }
}
