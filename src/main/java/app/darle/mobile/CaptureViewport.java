/*
 * Fits a crop rectangle into a width by height area with one uniform scale, centres it on the
 * spare axis, and maps crop coordinates into that area.
 */
package app.darle.mobile;

final class CaptureViewport {
    final float cropLeft;
    final float cropTop;
    final float cropRight;
    final float cropBottom;
    final float scale;
    final float offsetX;
    final float offsetY;

    CaptureViewport(float left, float top, float right, float bottom, int width, int height) {
        if (right <= left || bottom <= top || width <= 0 || height <= 0) throw new IllegalArgumentException("Empty capture viewport");
        cropLeft = left;
        cropTop = top;
        cropRight = right;
        cropBottom = bottom;
        // Example: crop 0..200 by 0..100 into 400 by 400 gives scale min(2, 4) = 2, offsetX = (400
        // - 400) / 2 = 0 and offsetY = (400 - 200) / 2 = 100.
        scale = Math.min(width / (right - left), height / (bottom - top));
        offsetX = (width - (right - left) * scale) / 2f - left * scale;
        offsetY = (height - (bottom - top) * scale) / 2f - top * scale;
    }

    float x(float value) {
        return offsetX + value * scale;
    }

    float y(float value) {
        return offsetY + value * scale;
    }

    /**
     * Bounds are inclusive and checked in crop coordinates, not mapped ones.
     */
    boolean contains(float x, float y) {
        return x >= cropLeft && x <= cropRight && y >= cropTop && y <= cropBottom;
    }
}
