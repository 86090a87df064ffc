package app.darle.mobile;

final class BubbleDismissGesture {
    // A mostly horizontal swipe of at least 18dp that ends within 6dp of a screen edge.
    static boolean shouldDismiss(float start, float current, float finish, float vertical, int width, float density) {
        float dx = finish - start;
        float threshold = 18f * density;
        // At density 2 the threshold is 36px, so dx 40 passes only if |vertical - current| is
        // under about 26.7.
        return !(Math.abs(dx) < threshold)
                && !(Math.abs(dx) < Math.abs(vertical - current) * 1.5f)
                && (dx > 0f && finish >= width - 6f * density || dx < 0f && finish <= 6f * density);
    }
}
