/*
 * Checks under Robolectric the rules behind capture and the sheet: how CaptureProgress moves one
 * id at a time through its stages, when a swipe dismisses the bubble, how CaptureViewport scales
 * and places a crop, and how DarleSheetMotion snaps the sheet body's height. Each test drives one
 * class alone. Only the sheet test needs real views and the main looper. Its drag helper feeds a
 * whole gesture and then idles the looper, so work posted on release has run before any height is
 * read.
 */
package app.darle.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test
  public void captureProgressMovesOnlyForTheCurrentIdAlongItsStages() {
    CaptureProgress progress = new CaptureProgress();
    // Before any begin, no id is current, not even the empty one.
    assertFalse(progress.current(""));
    progress.begin("a");
    int revision = progress.revision();
    // An acknowledgement for another id is refused, and so is present before acknowledge, so the
    // stages run in order: begin, acknowledge, present.
    assertFalse(progress.acknowledge("b"));
    assertFalse(progress.present("a"));
    assertTrue(progress.acknowledge("a"));
    // Acknowledge succeeds only once, while present may repeat; after present, a timeout no longer
    // applies.
    assertFalse(progress.acknowledge("a"));
    assertTrue(progress.present("a"));
    assertTrue(progress.present("a"));
    assertFalse(progress.timeout("a"));
    // Beginning b replaces a. A timeout while b is still unacknowledged fails it, and a failed
    // capture cannot be presented but stays current until cancel.
    progress.begin("b");
    assertTrue(progress.timeout("b"));
    assertEquals(CaptureProgress.Stage.FAILED, progress.stage());
    assertFalse(progress.present("b"));
    assertTrue(progress.current("b"));
    progress.cancel();
    // Begin b and cancel both came after the revision was read, so it must not sit just one past
    // that value.
    assertNotEquals(revision + 1, progress.revision());
    assertFalse(progress.current("b"));
    assertEquals(CaptureProgress.Stage.IDLE, progress.stage());
  }

  @Test
  public void bubbleIsDismissedOnlyByAMostlyHorizontalSwipeThatEndsAtAnEdge() {
    // The passing swipes end 2 px from the right or left edge after long, nearly flat moves. The
    // failing ones travel only 9 px, rise as far as they cross, or stop 20 px short of the edge.
    assertTrue(BubbleDismissGesture.shouldDismiss(200, 100, 298, 110, 300, 1));
    assertTrue(BubbleDismissGesture.shouldDismiss(100, 100, 2, 100, 300, 1));
    assertFalse(BubbleDismissGesture.shouldDismiss(290, 100, 299, 100, 300, 1));
    assertFalse(BubbleDismissGesture.shouldDismiss(200, 100, 298, 200, 300, 1));
    assertFalse(BubbleDismissGesture.shouldDismiss(200, 100, 280, 100, 300, 1));
    // At density 2 the swipe crosses 40 px and ends 6 px from the edge; 26 px of rise still
    // dismisses and 27 px does not, which pins the boundary.
    assertTrue(BubbleDismissGesture.shouldDismiss(520, 100, 560, 126, 566, 2));
    assertFalse(BubbleDismissGesture.shouldDismiss(520, 100, 560, 127, 566, 2));
  }

  @Test
  public void viewportFitsAndCentresTheCropAndContainsItsEdges() {
    // A 100 by 50 crop in a 200 by 200 view scales by the smaller ratio, 2, so it fills the width
    // and is 100 tall with 50 left above; hence x(10) is 20 and y(0) is 50.
    CaptureViewport viewport = new CaptureViewport(0, 0, 100, 50, 200, 200);
    assertEquals(2f, viewport.scale, 0f);
    assertEquals(20f, viewport.x(10), 0f);
    assertEquals(50f, viewport.y(0), 0f);
    // Edges count as inside: the far corner (100, 50) is contained, half a pixel past it is not.
    assertTrue(viewport.contains(100, 50));
    assertFalse(viewport.contains(100.5f, 0));
    // A crop starting at x 100 is moved to the view's origin, so at scale 1 the value 150 maps to
    // 50.
    assertEquals(50f, new CaptureViewport(100, 0, 200, 100, 100, 100).x(150), 0f);
    assertThrows(IllegalArgumentException.class, () -> new CaptureViewport(0, 0, 0, 50, 200, 200));
    assertThrows(IllegalArgumentException.class, () -> new CaptureViewport(0, 0, 100, 50, 200, 0));
  }

  /**
   * Feeds one vertical gesture: down, a move halfway, a move to the end at millis, and up at the
   * same time. The speed seen is (toY - fromY) / millis.
   */
  static void drag(DarleSheetMotion motion, View view, float fromY, float toY, long millis) {
    motion.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, fromY, 0));
    motion.onTouch(view, MotionEvent.obtain(0, millis / 2, MotionEvent.ACTION_MOVE, 0, (fromY + toY) / 2, 0));
    motion.onTouch(view, MotionEvent.obtain(0, millis, MotionEvent.ACTION_MOVE, 0, toY, 0));
    motion.onTouch(view, MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, toY, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  @Test
  public void sheetSnapsPastHalfTheTravelOrByFlingAndPassesTapsOn() {
    ScrollView body = new ScrollView(RuntimeEnvironment.getApplication());
    // The height starts at 0, so the value checked next can only come from bounds.
    body.setLayoutParams(new ViewGroup.LayoutParams(-1, 0));
    boolean[] clicked = {false};
    // Taps come from the handle; the panel hands over only drags.
    View handle = new View(RuntimeEnvironment.getApplication());
    handle.setOnClickListener(view -> clicked[0] = true);
    DarleSheetMotion motion = new DarleSheetMotion(body, open -> {});
    // With bounds 100 and 500 the body starts collapsed at 100; the travel is 400, so half of it
    // is 200.
    motion.bounds(100, 500);
    assertEquals(100, body.getLayoutParams().height);
    // 250 px up over a second passes half and expands; 150 px down falls short of half and stays
    // open; 250 px down collapses.
    drag(motion, body, 1000, 750, 1000);
    assertEquals(500, body.getLayoutParams().height);
    drag(motion, body, 1000, 1150, 1000);
    assertEquals(500, body.getLayoutParams().height);
    drag(motion, body, 1000, 1250, 1000);
    assertEquals(100, body.getLayoutParams().height);
    // Only 40 px up, but done in 40 ms, so speed rather than distance expands the sheet.
    drag(motion, body, 1000, 960, 40);
    assertTrue(motion.isExpanded());
    assertEquals(500, body.getLayoutParams().height);
    // A drag with no movement on the handle reaches the handle's click listener.
    drag(motion, handle, 1000, 1000, 40);
    assertTrue(clicked[0]);
    // With the bounds reversed, 300 over 200, the expanded body must take 300.
    motion.bounds(300, 200);
    assertEquals(300, body.getLayoutParams().height);
  }
}
