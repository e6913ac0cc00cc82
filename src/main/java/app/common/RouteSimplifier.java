package app.common;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins a route with the Douglas-Peucker rule: a point stays when it lies farther than the
 * tolerance (in metres) from the line between the points kept around it, or when keep[i] is set.
 * indexOut[k] receives the input index of the k-th point returned.
 */
public class RouteSimplifier {

    public static ArrayList<LatLng> simplify(List<LatLng> points, int[] indexOut, boolean[] keep, double tolerance) {
        int n = points.size();
        ArrayList<LatLng> out = new ArrayList<>();
        if (n == 0) return out;
        boolean[] kept = new boolean[n];
        kept[0] = kept[n - 1] = true;
        for (int i = 0; i < n && keep != null && i < keep.length; i++) kept[i] |= keep[i];
        // Each run between two forced points is thinned on its own.
        int start = 0;
        for (int i = 1; i < n; i++) {
            if (kept[i]) {
                reduce(points, kept, start, i, tolerance);
                start = i;
            }
        }
        for (int i = 0; i < n; i++) {
            if (kept[i]) {
                if (indexOut != null && out.size() < indexOut.length) indexOut[out.size()] = i;
                out.add(points.get(i));
            }
        }
        return out;
    }

    private static void reduce(List<LatLng> pts, boolean[] kept, int first, int last, double tolerance) {
        if (last - first < 2) return;
        double max = -1;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            double d = distanceToSegment(pts.get(i), pts.get(first), pts.get(last));
            if (d > max) {
                max = d;
                index = i;
            }
        }
        if (max > tolerance) {
            kept[index] = true;
            reduce(pts, kept, first, index, tolerance);
            reduce(pts, kept, index, last, tolerance);
        }
    }

    /** Metres from p to the segment a-b, on a local flat plane around a. */
    private static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        double k = Math.cos(Math.toRadians(a.latitude)) * 111320.0;
        double bx = (b.longitude - a.longitude) * k, by = (b.latitude - a.latitude) * 110540.0;
        double px = (p.longitude - a.longitude) * k, py = (p.latitude - a.latitude) * 110540.0;
        double len = bx * bx + by * by;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
        return Math.hypot(px - t * bx, py - t * by);
    }
}
