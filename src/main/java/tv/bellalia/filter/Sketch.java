/*
 * Produces a sketch-like copy of a bitmap by running a 3x3 kernel over every interior pixel: the
 * centre channel times emphasizeValue, minus the four diagonal neighbours, plus backValue, clamped
 * to 0..255, with the source alpha kept.
 */
package tv.bellalia.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Sketch {
  
  public static final Bitmap changeToSketch(Bitmap bitmap) {
    // With 5 and 4 corners the weights add up to 1, so a flat grey of 100 gives 500-400=100, then
    // +110 = 210: flat areas brighten while edges swing to 0 or 255.
    return changeToSketch(bitmap, 5, 110);
  }
	
  public static final Bitmap changeToSketch(Bitmap bitmap,
      int emphasizeValue, int backValue) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Bitmap resultBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
    
    int alpha, r, g, b;
    // Holds the 3x3 neighbourhood; the first index is the x offset and the second the y offset, so
    // [1][1] is the centre and [0][0], [0][2], [2][0], [2][2] are the corners.
    int[][] array = new int[3][3];
    
    // Stops two short in each direction so the window stays inside the image; the outer row and
    // column of the result are never written, and images under 3 pixels wide or high produce no
    // filtered pixels.
    for(int i=0; i<(height-2); i++) {
      for(int j=0; j<(width-2); j++) {
        for(int k=0; k<3; k++) {
          for(int l=0; l<3; l++) {
            array[k][l] = bitmap.getPixel(j+k, i+l);
          }
        }
        
        alpha = Color.alpha(array[1][1]);
        
        r = Color.red(array[1][1]) * emphasizeValue - Color.red(array[0][0])
            - Color.red(array[0][2]) - Color.red(array[2][0]) - Color.red(array[2][2]);
        g = Color.green(array[1][1]) * emphasizeValue - Color.green(array[0][0])
            - Color.green(array[0][2]) - Color.green(array[2][0]) - Color.green(array[2][2]);
        b = Color.blue(array[1][1]) * emphasizeValue - Color.blue(array[0][0])
            - Color.blue(array[0][2]) - Color.blue(array[2][0]) - Color.blue(array[2][2]);
        
        r += backValue;
        g += backValue;
        b += backValue;
        
        if(r < 0) r = 0;
        else if(r > 255) r = 255;
        
        if(g < 0) g = 0;
        else if(g > 255) g = 255;
        
        if(b < 0) b = 0;
        else if(b > 255) b = 255;
        
        // Writes to (j+1, i+1) because the window's top-left is (j, i) and the filtered value
        // belongs to its centre.
        resultBitmap.setPixel((j+1), (i+1), Color.argb(alpha, r, g, b));
      }
    }
    return resultBitmap;
  }

}
