package app.darle.mobile;

final class BubbleDismissGesture {
    // A mostly horizontal swipe of at least 18dp that ends within 6dp of a screen edge.
    static boolean shouldDismiss(float startX, float startY, float endX, float endY, int width, float density) {
        float dx = endX - startX;
        float threshold = 18f * density;
        // At density 2 the threshold is 36px, so dx 40 passes only if |endY - startY| is
        // under about 26.7.
        return !(Math.abs(dx) < threshold)
                && !(Math.abs(dx) < Math.abs(endY - startY) * 1.5f)
                && (dx > 0f && endX >= width - 6f * density || dx < 0f && endX <= 6f * density);
    }
}
