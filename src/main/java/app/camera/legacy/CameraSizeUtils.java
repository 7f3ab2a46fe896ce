/*
 * Picks a size from a list of Camera.Size entries for a requested width and height. chooseBestSize
 * tries an exact match first, then the 16:9 entries, then every entry. Both later steps rank
 * entries with the same comparison rule, using findExactSize and isSixteenByNine as helpers.
 */
package app.camera.legacy;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CameraSizeUtils {
    /**
     * Returns the first entry whose width and height both match, or null if none does.
     */
    private static Camera.Size findExactSize(List sizes, int width, int height) {
        for (Camera.Size size : (List<Camera.Size>) sizes) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }
        return null;
    }

    public static Camera.Size chooseBestSize(int targetWidth, int targetHeight, List sizes) {
        if (sizes == null || sizes.size() == 0)
            return null;

        // First check for the exact size
        if (findExactSize(sizes, targetWidth, targetHeight) != null)
            return findExactSize(sizes, targetWidth, targetHeight);

        // Second choose all 16:9 sizes.
        final List<Camera.Size> filteredSizes = new ArrayList<>();
        for (Camera.Size size : (List<Camera.Size>) sizes) {
            if (isSixteenByNine(size)) {
                filteredSizes.add(size);
            }
        }
        if (!filteredSizes.isEmpty()) {
            // Entries with equal area compare as equal. Otherwise the entry with the smaller
            // summed width and height distance from the target sorts first. For a 1920x1080
            // target, 1280x720 (distance 1000) comes before 3840x2160 (distance 3000).
            Collections.sort(filteredSizes, (o1,o2) -> {
                float diff = ((o1.width * o1.height) -
                        (o2.width * o2.height));
                if (diff == 0) return 0;
                diff = (Math.abs(o1.width - targetWidth) + Math.abs(o1.height - targetHeight)) -
                        (Math.abs(o2.width - targetWidth) + Math.abs(o2.height - targetHeight));
                if (diff > 0) return 1;
                return -1;
            });
            return (Camera.Size) filteredSizes.get(0);
        }

        // All others sort them by dimension.
        Collections.sort((List<Camera.Size>) sizes, (o1,o2) -> {
            float diff = ((o1.width * o1.height ) -
                    (o2.width * o2.height));
            if (diff == 0) return 0;
            diff = (Math.abs(o1.width - targetWidth) + Math.abs(o1.height - targetHeight)) -
                    (Math.abs(o2.width - targetWidth) + Math.abs(o2.height - targetHeight));
            if (diff > 0) return 1;
            return -1;
        });
        return (Camera.Size) sizes.get(0);
    }

    private static boolean isSixteenByNine(Camera.Size size) {
        // 1280x720 gives 1.778 and passes, while 1440x1080 gives 1.333 and is skipped. The
        // tolerance of 0.05 applies to the ratio.
        double ratio = size.width / (double)size.height;
        double epsilon = 0.05;
        return Math.abs(ratio - 16d/9d) < epsilon;
    }
}
