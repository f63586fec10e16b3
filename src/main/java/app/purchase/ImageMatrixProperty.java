/*
 * Exposes an ImageView's image matrix as an animatable Property, so animators can read it through
 * get and write it through set.
 */
package app.purchase;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

public class ImageMatrixProperty extends Property<ImageView, Matrix> {
  private final Matrix matrix = new Matrix();

  public ImageMatrixProperty() {
    super(Matrix.class, "imageMatrixProperty");
  }

  @Override
  public void set(ImageView imageView, Matrix matrix) {
    imageView.setImageMatrix(matrix);
  }

  @Override
  public Matrix get(ImageView imageView) {
    // Each call copies into the same field matrix, so callers must copy the result before calling
    // get again.
    matrix.set(imageView.getImageMatrix());
    return matrix;
  }
}
