/*
 * Moves a bottom sheet between two heights by writing the scroll panel's layout height: directly
 * while a finger drags, or through a value animator when snapping. Until bounds is called, both
 * heights are zero. A snap records the open state and reports it through the callback before any
 * animation starts. Touch-down cancels a running animation and reads the current height, so the
 * drag and an animation never write the height at the same time. On release, the gesture picks a
 * state from its velocity or the sheet's position and hands it to snap.
 */
package app.darle.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import java.util.function.Consumer;

/**
 * The bottom sheet's disclosure motion.
 *
 * The sheet's size is animated by resizing the scrollable panel. The drag follows the finger,
 * and a flick decides with its velocity; otherwise the sheet opens once it is past half the
 * travel. The start height is captured on touch-down so a drag that lands mid-animation begins
 * where the sheet actually is.
 */
final class DarleSheetMotion implements View.OnTouchListener {
    private final ScrollView body;
    private final Consumer<Boolean> onExpandedChanged;
    private final int slop;
    private final float fling;

    private VelocityTracker velocity;
    private ValueAnimator animation;
    private boolean expanded;
    private boolean dragging;
    private boolean moved;
    private float downY;
    private int startHeight;
    private int minimum;
    private int maximum;

    DarleSheetMotion(ScrollView body, Consumer<Boolean> onExpandedChanged) {
        this.body = body;
        this.onExpandedChanged = onExpandedChanged;
        this.slop = ViewConfiguration.get(body.getContext()).getScaledTouchSlop();
        // Fling velocity threshold, in pixels per second.
        this.fling = 600f * body.getResources().getDisplayMetrics().density;
    }

    boolean isExpanded() {
        return expanded;
    }

    boolean isDragging() {
        return dragging;
    }

    /**
     * Clamps the heights so that 0 <= minimum <= maximum. For example, bounds(-5, 100) gives 0 and
     * 100, and bounds(300, 200) gives 300 and 300. While idle, the panel jumps to the height for
     * its current state. During a drag or an animation it is left alone, and the next snap uses
     * the new values.
     */
    void bounds(int collapsedHeight, int expandedHeight) {
        minimum = Math.max(0, collapsedHeight);
        maximum = Math.max(minimum, expandedHeight);
        if (!dragging && animation == null) {
            height(expanded ? maximum : minimum);
        }
    }

    private void height(int value) {
        ViewGroup.LayoutParams params = body.getLayoutParams();
        // Skipping an unchanged height avoids a layout request on every move event.
        if (params.height != value) {
            params.height = value;
            body.setLayoutParams(params);
        }
    }

    void snap(boolean open, boolean animate) {
        cancelAnimation();
        expanded = open;
        onExpandedChanged.accept(open);
        int target = open ? maximum : minimum;
        int from = body.getLayoutParams().height;
        // A negative height is a layout constant such as MATCH_PARENT, not a pixel size, so there
        // is no start value to animate from. It is set directly, as it also is when the system has
        // turned animators off (API 26 and later).
        if (!animate || from < 0 || from == target
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            height(target);
            return;
        }
        animation = ValueAnimator.ofInt(from, target);
        animation.setDuration(280);
        animation.setInterpolator(new DecelerateInterpolator(2f));
        animation.addUpdateListener(animator -> height((Integer) animator.getAnimatedValue()));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator finished) {
                // Cancelling also fires onAnimationEnd. This identity check stops an older
                // animator's end callback from clearing a newer animator held in the field.
                if (animation == finished) {
                    animation = null;
                }
            }
        });
        animation.start();
    }

    private void cancelAnimation() {
        if (animation != null) {
            ValueAnimator running = animation;
            animation = null;
            running.cancel();
        }
    }

    void dispose() {
        cancelAnimation();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        dragging = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                downY = event.getRawY();
                // A negative layout constant is treated as zero when it serves as the drag's base.
                startHeight = Math.max(0, body.getLayoutParams().height);
                dragging = true;
                // The panel hands over only a drag already past the slop, with a down made there.
                moved = view == body;
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                velocity.addMovement(event);
                // Positive when the finger moves up, which grows the sheet. For example, a down at
                // 800, a current position of 700 and a start height of 200 give 300, which is then
                // clamped to the range from minimum to maximum.
                float travel = downY - event.getRawY();
                moved |= Math.abs(travel) > slop;
                height(Math.round(Math.max(minimum, Math.min(maximum, startHeight + travel))));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                velocity.addMovement(event);
                velocity.computeCurrentVelocity(1000);
                // Pixels per second. A negative value means the finger is moving up.
                float speed = velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
                dragging = false;
                // A cancelled gesture returns to the state the sheet held before the drag.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    snap(expanded, true);
                    return true;
                }
                if (!moved) {
                    // A plain tap is passed on as a click.
                    view.performClick();
                    return true;
                }
                // A fast flick opens the sheet if it moves up and closes it if it moves down.
                // Otherwise the midpoint decides: with bounds 100 and 500 the midpoint is 300, so
                // a release at 301 opens and a release at 300 closes.
                boolean open = Math.abs(speed) > fling
                        ? speed < 0
                        : body.getLayoutParams().height > (minimum + maximum) / 2;
                snap(open, true);
                return true;
            default:
                return false;
        }
    }
}
