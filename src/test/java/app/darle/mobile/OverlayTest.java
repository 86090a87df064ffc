/*
 * Tests the overlay drawn over a capture once the web layer answers. Each test starts from a fresh
 * capture, then calls recognizing and present through the bridge with JSON frames built from the
 * block constants. It checks the views found by text or description and the events the overlay
 * posts back as scripts. Block, word and unit coordinates are screen pixels, and the tests expect
 * views at those same positions. present posts recognizing only before its first call, tracked by
 * recognized.
 */
package app.darle.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.darle.mobile.stubs.Screen;
import app.darle.mobile.stubs.SystemWebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  /**
   * Block b1 spans x 20 to 280 and holds two word boxes, w1 from 20 to 140 and w2 from 150 to 280.
   */
  static final String RED = "{\"id\":\"b1\",\"text\":\"red words\",\"x\":20,\"y\":60,\"width\":260,\"height\":40,\"words\":["
      + "{\"id\":\"w1\",\"text\":\"red\",\"x\":20,\"y\":60,\"width\":120,\"height\":40},{\"id\":\"w2\",\"text\":\"words\",\"x\":150,\"y\":60,\"width\":130,\"height\":40}]}";
  static final String BLUE = "{\"id\":\"b2\",\"text\":\"blue\",\"x\":40,\"y\":200,\"width\":160,\"height\":40}";
  /**
   * Far below the others; the tests expect no region for it and leave it out of the whole-screen
   * action.
   */
  static final String BELOW = "{\"id\":\"b3\",\"text\":\"below\",\"x\":40,\"y\":900,\"width\":160,\"height\":40}";
  static final String BLOCKS = "\"blocks\":[" + RED + "," + BLUE + "," + BELOW + "]";
  /**
   * b2 is selected and still pending, with b1 as its context, so the card shows a translating
   * state and a context line.
   */
  static final String SELECTED = BLOCKS + ",\"selection\":{\"id\":\"b2\",\"text\":\"blue\"},\"pending\":[\"b2\"],\"context\":{\"id\":\"b1\",\"text\":\"red words\"}";
  /**
   * Unit u1 covers BLUE's box and carries its translation for display in place.
   */
  static final String INLINE = BLOCKS + ",\"inline\":true,\"units\":[{\"id\":\"u1\",\"text\":\"blue\",\"x\":40,\"y\":200,\"width\":160,\"height\":40}],\"translations\":{\"u1\":\"синий\"}";
  private final DarleApp app = new DarleApp();
  /**
   * Id of the current capture, replaced when a retry brings a new one.
   */
  private String request;
  private boolean recognized;

  @Before
  public void capture() throws Exception {
    Screen.show(getClass().getResourceAsStream("/screen.png"));
    app.turnOn();
    request = requestId(DarleApp.capture());
  }

  @After
  public void close() {
    app.close();
  }

  static String requestId(String captured) {
    // 13 skips the requestId key with its quotes and colon.
    return captured.substring(captured.indexOf("\"requestId\":\"") + 13, captured.indexOf("\",\"image\""));
  }

  String recognizing(String id) throws Exception {
    return app.call("DarleCapture", "recognizing", "{\"requestId\":\"" + id + "\"}");
  }

  /** Answers the capture as the web layer does: recognizing once, then present with this frame. */
  String present(String frame) throws Exception {
    // Recognizing is posted before the first present, as the web layer does.
    if (!recognized) recognizing(request);
    recognized = true;
    return app.call("DarleCapture", "present", "{\"frame\":{\"requestId\":\"" + request + "\"," + frame + "}}");
  }

  static String text(String view) {
    return ((TextView) DarleApp.view(view)).getText().toString();
  }

  static void click(String view) {
    // Scripts are cleared first, so awaits after a click see only its events.
    SystemWebView.scripts.clear();
    DarleApp.view(view).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void recognitionTimeoutsOfferARetryUnderANewRequest() throws Exception {
    // An id other than the current capture's is not accepted.
    assertTrue(recognizing("other").contains("\"accepted\":false"));
    String image = DarleApp.await("\"type\":\"captured\"").split("\"image\":")[1];
    // Five seconds without an accepted recognition bring up the start error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals("Не удалось запустить распознавание. Повторите попытку.", text("Повторите попытку"));
    click("Повторить распознавание");
    String again = DarleApp.await("\"type\":\"captured\"");
    // The retry sends the same image under a new request id.
    assertEquals(image, again.split("\"image\":")[1]);
    assertNotEquals(request, requestId(again));
    assertTrue(recognizing(requestId(again)).contains("\"accepted\":true"));
    // Once recognition is accepted, 45 seconds without a present bring the too-slow error, and
    // retry is still offered.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
    assertEquals("Распознавание заняло слишком много времени. Проверьте подключение и повторите попытку.", text("слишком много времени"));
    assertTrue(DarleApp.view("Повторить распознавание").isShown());
  }

  @Test
  public void failShowsTheMessageWithARetryUnlessTheResultWasShown() throws Exception {
    app.call("DarleCapture", "fail", "{\"message\":\"Сбой\",\"requestId\":\"" + request + "\"}");
    assertTrue(DarleApp.view("Сбой").isShown());
    assertTrue(DarleApp.view("Повторить распознавание").isShown());
    click("Повторить распознавание");
    request = requestId(DarleApp.await("\"type\":\"captured\""));
    present(BLOCKS);
    // After a present, a failure still shows its message but offers no retry.
    app.call("DarleCapture", "fail", "{\"message\":\"Поздно\",\"requestId\":\"" + request + "\"}");
    assertTrue(DarleApp.view("Поздно").isShown());
    assertNull(DarleApp.view("Повторить распознавание"));
  }

  @Test
  public void presentDrawsRegionsPickersAndTheSelectionCard() throws Exception {
    assertTrue(present(SELECTED + ",\"source\":\"es\",\"target\":\"ru\"").contains("\"success\":true"));
    View red = DarleApp.view("red words, перевести");
    // The region sits exactly on b1's box.
    assertEquals(20, red.getLeft());
    assertEquals(60, red.getTop());
    assertEquals(260, red.getWidth());
    assertNull(DarleApp.view("below, перевести"));
    Button source = (Button) DarleApp.view("Исходный язык");
    assertTrue(source.isEnabled());
    // The source language code is shown in capitals.
    assertEquals("ES", source.getText().toString());
    assertEquals("blue", text("blue"));
    assertEquals("Переводим…", text("Переводим…"));
    assertEquals("В выражении\nred words\nПеревод контекста недоступен", text("В выражении"));
  }

  @Test
  public void presentIsRejectedWithoutAFrameOrACapture() throws Exception {
    // Without a frame the call is refused outright; after stop, present and recognizing answer as
    // a finished session.
    assertTrue(app.call("DarleCapture", "present", "{}").contains("\"message\":\"Missing frame\""));
    app.call("DarleCapture", "stop", "{}");
    app.stopped();
    assertTrue(app.call("DarleCapture", "present", "{\"frame\":{}}").contains("\"message\":\"Сеанс захвата завершён.\""));
    assertTrue(recognizing(request).contains("\"accepted\":false"));
  }

  @Test
  public void inlineTranslationsStandInPlaceOfTheOriginal() throws Exception {
    present(INLINE);
    TextView unit = (TextView) DarleApp.view("blue, перевод: синий");
    assertEquals("синий", unit.getText().toString());
    assertEquals(40, unit.getLeft());
    click("blue, перевод: синий");
    // Tapping an inline unit selects it by unit id, then asks for the card.
    DarleApp.await("\"type\":\"select\",\"id\":\"u1\"");
    DarleApp.await("\"type\":\"action\",\"action\":\"card\"");
  }

  @Test
  public void inlineTextShrinksToTheTwelvePixelFloorAndNoFurther() throws Exception {
    present(BLOCKS + ",\"inline\":true,\"units\":[{\"id\":\"u2\",\"text\":\"blue\",\"x\":40,\"y\":200,\"width\":60,\"height\":14}],"
        + "\"translations\":{\"u2\":\"очень длинный перевод, который никак не поместится в такой маленький блок\"}");
    TextView unit = (TextView) DarleApp.view("blue, перевод:");
    // A 60 by 14 unit with long text shrinks its text to 12 pixels and no smaller.
    assertEquals(12f, unit.getTextSize(), 0f);
    assertTrue(unit.getMaxLines() >= 1);
  }

  @Test
  public void noBlockOnScreenSaysTextNotFound() throws Exception {
    present("\"blocks\":[" + BELOW + "]");
    assertTrue(DarleApp.view("Текст не найден. Попробуйте другой экран.").isShown());
    // The only block lies off screen, so the whole-screen button is disabled.
    assertFalse(DarleApp.view("Весь экран").isEnabled());
  }

  @Test
  public void regionsAreReusedByIdAndDroppedWhenGone() throws Exception {
    present(BLOCKS);
    View red = DarleApp.view("red words, перевести");
    present("\"blocks\":[" + RED + "]");
    // A block sent in both frames keeps the same View object, and a block no longer sent loses its
    // view.
    assertSame(red, DarleApp.view("red words, перевести"));
    assertNull(DarleApp.view("blue, перевести"));
  }

  @Test
  public void liveCardWrapsTheCardAndAllCapturesAgain() throws Exception {
    present(SELECTED + ",\"interaction\":\"live-card\"");
    View root = DarleApp.view("Поменять языки местами").getRootView();
    // In live-card mode the window wraps the card and no regions are drawn.
    assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, root.getLayoutParams().height);
    assertNull(DarleApp.view("red words, перевести"));
    click("Весь экран");
    // The whole-screen button asks for a recapture, and after 120 ms a new captured event arrives.
    DarleApp.await("\"type\":\"recapture\"");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    DarleApp.await("\"type\":\"captured\"");
  }

  @Test
  public void choosingTextEmitsEachChoice() throws Exception {
    present(BLOCKS);
    click("red words, перевести");
    DarleApp.await("\"type\":\"select\",\"id\":\"b1\",\"requestId\"");
    View red = DarleApp.view("red words, перевести");
    // A one-second press at local x 200 (screen x 220) falls in w2's span of 150 to 280, so only
    // w2 is chosen.
    red.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 20, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    red.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 200, 20, 0));
    DarleApp.await("\"type\":\"selectMany\",\"ids\":[\"w2\"]");
    SystemWebView.scripts.clear();
    // A drag on the overlay from x 10 to 290 and y 50 to 110 crosses both words' boxes.
    DarleApp.swipe(red.getRootView(), 10, 50, 290, 110);
    DarleApp.await("\"type\":\"selectMany\",\"ids\":[\"w1\",\"w2\"]");
    click("Весь экран");
    // The whole-screen action lists b1 and b2 but not the off-screen b3.
    DarleApp.await("\"type\":\"action\",\"action\":\"all\",\"ids\":[\"b1\",\"b2\"]");
    // Presenting a translated text selection brings up the in-text and vocabulary buttons.
    present(BLOCKS + ",\"selection\":{\"id\":\"b2\",\"text\":\"blue\"},\"translations\":{\"b2\":\"синий\"},\"selectionKind\":\"text\"");
    click("В тексте");
    DarleApp.await("\"type\":\"action\",\"action\":\"inline\"");
    click("В словарь");
    DarleApp.await("\"type\":\"action\",\"action\":\"vocabulary\"");
    // Back key up on the overlay counts as done and closes it.
    red.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    DarleApp.await("\"type\":\"action\",\"action\":\"done\"");
    assertNull(DarleApp.view("Поменять языки местами"));
  }

  @Test
  public void doneClosesTheOverlay() throws Exception {
    present(BLOCKS);
    click("Готово ✓");
    // done carries the current request id.
    DarleApp.await("\"type\":\"action\",\"action\":\"done\",\"requestId\":\"" + request + "\"");
    assertNull(DarleApp.view("Поменять языки местами"));
    assertEquals(View.VISIBLE, DarleApp.view("Перевести экран").getVisibility());
  }

  @Test
  public void pickersListPinnedLanguagesFirstAndEmitChoices() throws Exception {
    present(BLOCKS + ",\"source\":\"en\",\"target\":\"ru\",\"pinnedLanguages\":[\"es\"]");
    click("Язык перевода");
    int[] pinned = new int[2], other = new int[2];
    DarleApp.view("Испанский").getLocationOnScreen(pinned);
    DarleApp.view("Английский").getLocationOnScreen(other);
    // The pinned language's entry is laid out above the other's.
    assertTrue(pinned[1] < other[1]);
    click("Испанский");
    DarleApp.await("\"type\":\"languages\",\"source\":\"en\",\"target\":\"es\"");
    click("Исходный язык");
    click("Закрепить Русский");
    DarleApp.await("\"type\":\"pinLanguage\",\"language\":\"ru\"");
    click("Поменять языки местами");
    // Swapping uses the presented en to ru pair, not the es picked above, so picking only emits a
    // choice.
    DarleApp.await("\"type\":\"languages\",\"source\":\"ru\",\"target\":\"en\"");
  }

  @Test
  public void copyPutsTheOriginalOrTheTranslationOnTheClipboard() throws Exception {
    present(BLOCKS + ",\"selection\":{\"id\":\"b2\",\"text\":\"blue\"},\"translations\":{\"b2\":\"синий\"}");
    ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    for (int item = 1; item <= 2; item++) {
      click("Копировать");
      PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
      // Menu item 1 copies the original, and item 2 the translation.
      shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
      assertEquals(item == 1 ? "blue" : "синий", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
  }

  @Test
  public void cardSheetOpensAndClosesFromItsHandleAndText() throws Exception {
    present(SELECTED);
    // The card is the context text's grandparent.
    View card = (View) DarleApp.view("В выражении").getParent().getParent();
    int collapsed = card.getLayoutParams().height;
    click("Развернуть карточку");
    // 300 ms of looper time pass before the new height is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    int open = card.getLayoutParams().height;
    assertTrue(open > collapsed);
    View handle = DarleApp.view("Свернуть карточку");
    // Dragging the handle 150 pixels down collapses the sheet; dragging the card 150 up opens it
    // again.
    DarleApp.swipe(handle, 150, 300, 150, 450);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(collapsed, card.getLayoutParams().height);
    DarleApp.swipe(card, 150, 400, 150, 250);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(open, card.getLayoutParams().height);
    // A short flick: the text hands it to the sheet past the slop and it ends within another.
    card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 250, 0));
    // Moves of 20 and then 15 pixels over 40 ms; released 35 pixels below the press, the sheet
    // collapses.
    card.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, 270, 0));
    card.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 150, 285, 0));
    card.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 150, 285, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(collapsed, card.getLayoutParams().height);
  }

  @Test
  public void dismissClosesTheOverlayAndShowsTheBubble() throws Exception {
    present(BLOCKS);
    app.call("DarleCapture", "dismiss", "{}");
    assertNull(DarleApp.view("Поменять языки местами"));
    assertEquals(View.VISIBLE, DarleApp.view("Перевести экран").getVisibility());
    // Dismiss also resets the capture stage to IDLE.
    assertTrue(app.call("DarleCapture", "status", "{}").contains("\"stage\":\"IDLE\""));
  }
}
