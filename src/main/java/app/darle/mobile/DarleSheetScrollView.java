package app.darle.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * The bottom sheet's scrolling panel, able to take a vertical drag from its content.
 *
 * The gesture is handed to the sheet only for a drag up while it is collapsed, or a drag down
 * once the content is at its top. Anywhere else the content keeps its scroll.
 */
final class DarleSheetScrollView extends ScrollView {
    /**
     * While null, the panel scrolls like a plain ScrollView.
     */
    DarleSheetMotion motion;

    private final int slop;
    private float downY;
    private boolean sheetGesture;

    DarleSheetScrollView(Context context) {
        super(context);
        this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
            sheetGesture = false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && motion != null) {
            float travel = event.getRawY() - downY;
            if (Math.abs(travel) > slop
                    && (!motion.isExpanded() && travel < 0 || travel > 0 && !canScrollVertically(-1))) {
                begin(event);
                // Intercepting routes the rest of the gesture to onTouchEvent below.
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /** From here the drag belongs to the sheet entirely: the content is not left scrolling under it. */
    private void begin(MotionEvent event) {
        sheetGesture = true;
        // A down made at the current point starts the sheet from here, not from where the finger
        // first landed.
        MotionEvent down = MotionEvent.obtain(event);
        down.setAction(MotionEvent.ACTION_DOWN);
        motion.onTouch(this, down);
        down.recycle();
        // Keeps ancestors from taking the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheetGesture) {
            boolean handled = motion.onTouch(this, event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                sheetGesture = false;
            }
            return handled;
        }
        // Once the scroll view itself owns the gesture, interception is no longer consulted, so
        // the hand-over to the sheet is checked here as well.
        if (motion != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float travel = event.getRawY() - downY;
            if (Math.abs(travel) > slop
                    && (!motion.isExpanded() && travel < 0 || travel > 0 && !canScrollVertically(-1))) {
                begin(event);
            }
        }
        // Covers a hand-over made by this same move.
        if (sheetGesture) return motion.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
