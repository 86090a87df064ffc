package app.darle.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
  @Test
  public void captureProgressMovesOnlyForTheCurrentIdAlongItsStages() {
    CaptureProgress progress = new CaptureProgress();
    assertFalse(progress.current(""));
    progress.begin("a");
    int revision = progress.revision();
    assertFalse(progress.acknowledge("b"));
    assertFalse(progress.present("a"));
    assertTrue(progress.acknowledge("a"));
    assertFalse(progress.acknowledge("a"));
    assertTrue(progress.present("a"));
    assertTrue(progress.present("a"));
    assertFalse(progress.timeout("a"));
    progress.begin("b");
    assertTrue(progress.timeout("b"));
    assertEquals(CaptureProgress.Stage.FAILED, progress.stage());
    assertFalse(progress.present("b"));
    assertTrue(progress.current("b"));
    progress.cancel();
    assertNotEquals(revision + 1, progress.revision());
    assertFalse(progress.current("b"));
    assertEquals(CaptureProgress.Stage.IDLE, progress.stage());
  }

  @Test
  public void bubbleIsDismissedOnlyByAMostlyHorizontalSwipeThatEndsAtAnEdge() {
    assertTrue(BubbleDismissGesture.shouldDismiss(200, 100, 298, 110, 300, 1));
    assertTrue(BubbleDismissGesture.shouldDismiss(100, 100, 2, 100, 300, 1));
    assertFalse(BubbleDismissGesture.shouldDismiss(290, 100, 299, 100, 300, 1));
    assertFalse(BubbleDismissGesture.shouldDismiss(200, 100, 298, 200, 300, 1));
    assertFalse(BubbleDismissGesture.shouldDismiss(200, 100, 280, 100, 300, 1));
    assertTrue(BubbleDismissGesture.shouldDismiss(520, 100, 560, 126, 566, 2));
    assertFalse(BubbleDismissGesture.shouldDismiss(520, 100, 560, 127, 566, 2));
  }
}
