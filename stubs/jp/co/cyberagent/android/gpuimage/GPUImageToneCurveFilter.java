// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter): an RGB curve through control points, as a lookup table on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds only the composite RGB curve; the library's filter also takes separate red, green and blue
 * curves, which this stub lacks.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {

    private int[] table;

    /** Points in 0..1, joined by a natural cubic spline. */
    public void setRgbCompositeControlPoints(PointF[] points) {
        PointF[] p = points.clone();
        Arrays.sort(p, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
        int n = p.length;
        // Second derivatives of the natural spline (zero at both ends).
        double[] d2 = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (p[i].x - p[i - 1].x) / (p[i + 1].x - p[i - 1].x);
            double q = sig * d2[i - 1] + 2.0;
            d2[i] = (sig - 1.0) / q;
            double slope = (p[i + 1].y - p[i].y) / (p[i + 1].x - p[i].x) - (p[i].y - p[i - 1].y) / (p[i].x - p[i - 1].x);
            u[i] = (6.0 * slope / (p[i + 1].x - p[i - 1].x) - sig * u[i - 1]) / q;
        }
        for (int k = n - 2; k >= 0; k--) {
            d2[k] = d2[k] * d2[k + 1] + u[k];
        }
        int[] t = new int[256];
        int seg = 0;
        for (int v = 0; v < 256; v++) {
            double x = v / 255.0;
            double y;
            if (n == 0) {
                y = x;
            } else if (n == 1 || x <= p[0].x) {
                y = p[0].y;
            } else if (x >= p[n - 1].x) {
                y = p[n - 1].y;
            } else {
                while (x > p[seg + 1].x) {
                    seg++;
                }
                double hgt = p[seg + 1].x - p[seg].x;
                double a = (p[seg + 1].x - x) / hgt;
                double b = (x - p[seg].x) / hgt;
                y = a * p[seg].y + b * p[seg + 1].y
                        + ((a * a * a - a) * d2[seg] + (b * b * b - b) * d2[seg + 1]) * hgt * hgt / 6.0;
            }
            t[v] = clamp((int) Math.round(y * 255.0));
        }
        table = t;
    }

    @Override
    void apply(int[] argb, int width, int height) {
        if (table == null) {
            return;
        }
        for (int i = 0; i < argb.length; i++) {
            int px = argb[i];
            argb[i] = (px & 0xff000000)
                    | (table[(px >> 16) & 0xff] << 16)
                    | (table[(px >> 8) & 0xff] << 8)
                    | table[px & 0xff];
        }
    }
}
