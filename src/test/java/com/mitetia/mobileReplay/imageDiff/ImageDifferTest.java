/*
 * Checks ImageDiffer.diff on white bitmaps with single black pixels. As the tests use it, the
 * first constructor argument is the tolerance on a square's mean change and the second the square
 * size, and the result lists the changed squares as Rects.
 */
package com.mitetia.mobileReplay.imageDiff;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ImageDifferTest extends HostAppTestCase {

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static Bitmap withBlack(Bitmap bitmap, int... xy) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // xy holds x,y pairs. Each pair becomes one black pixel on a mutable copy, leaving the
        // base white.
        for (int i = 0; i < xy.length; i += 2) copy.setPixel(xy[i], xy[i + 1], Color.BLACK);
        return copy;
    }

    @Test
    public void eachChangedSquareIsOneRectClippedAtTheEdges() {
        Bitmap base = white(50, 30);
        ImageDiffer differ = new ImageDiffer(0, 20);
        // With 20-pixel squares, (25,5) and (39,19) share the square 20..40 by 0..20 and give one
        // Rect. (45,25) lies in the corner square, clipped to 40..50 by 20..30.
        assertEquals(Arrays.asList(new Rect(20, 0, 40, 20), new Rect(40, 20, 50, 30)),
                Arrays.asList(differ.diff(base, withBlack(base, 25, 5, 39, 19, 45, 25))));
        assertEquals(0, differ.diff(base, withBlack(base)).length);
    }

    @Test
    public void bitmapsOfDifferentSizeDifferAsAWhole() {
        // The single Rect has the second bitmap's size, 40 by 30.
        assertEquals(Collections.singletonList(new Rect(0, 0, 40, 30)),
                Arrays.asList(new ImageDiffer(0, 20).diff(white(50, 30), white(40, 30))));
    }

    @Test
    public void aSquareDiffersWhenItsMeanChangeExceedsTheTolerance() {
        Bitmap base = white(20, 20), changed = withBlack(base, 0, 0); // mean change 255 / 400
        // 255 / 400 is about 0.64: above 0.5, so it differs, and below 1, so it does not.
        assertEquals(1, new ImageDiffer(0.5f, 20).diff(base, changed).length);
        assertEquals(0, new ImageDiffer(1, 20).diff(base, changed).length);
    }
}
