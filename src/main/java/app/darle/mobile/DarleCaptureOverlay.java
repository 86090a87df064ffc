package app.darle.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one overlay window at a time: show calls dismiss first, so the views and frame data of a
 * previous capture are dropped before new ones are built. All methods touch Android views, so they
 * run on the UI thread, which the main-looper Handler also targets.
 */
final class DarleCaptureOverlay {
  /**
   * Palette shared by every view; INK is also the fallback colour sampleColor returns when the
   * screenshot gives no clearly distinct foreground.
   */
  private static final int INK = Color.rgb(0x38, 0x2b, 0x34);
  private static final int MUTED = Color.rgb(0x77, 0x64, 0x6d);
  private static final int ACCENT = Color.rgb(0xa2, 0x3f, 0x67);
  private static final int SOFT = Color.rgb(0xf8, 0xe8, 0xef);
  private static final int BASE = Color.rgb(0xfc, 0xf7, 0xf9);
  /**
   * CODES and NAMES are parallel arrays: the language at CODES[i] is shown as NAMES[i], and
   * showLanguages relies on that pairing when it builds each row and its star's description.
   */
  private static final String[] CODES = {"en", "ru", "es"};
  private static final String[] NAMES = {"Английский", "Русский", "Испанский"};

  private final Context context;
  private final WindowManager windows;
  /**
   * The only channel back to the host; it carries messages of type languages, pinLanguage, select,
   * selectMany and action.
   */
  private final Consumer<JSObject> emit;
  /**
   * Runs on an ACTION_UP back key and on the filled check button in the actions row.
   */
  private final Runnable done;
  private final Runnable retry;
  /**
   * Replaces the "all" action while the window is in live-card mode, because the stage with its
   * regions is hidden there.
   */
  private final Runnable recapture;
  private final Typeface font;
  /**
   * Used only for the delayed hint fade posted by the first present; fail, loading and dismiss
   * clear it with removeCallbacksAndMessages(null).
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Regions keyed by block or unit id and reused across renders, so only changed text and layout
   * are applied; renderWords drops entries whose id was not drawn in the latest pass, and loading
   * and dismiss clear it.
   */
  private final Map<String, TextRegion> wordViews = new LinkedHashMap<>();
  /**
   * Caches the estimateWeight result per reference id, because that estimate scans the bitmap and
   * renders text twice; it lives until dismiss.
   */
  private final Map<String, Typeface> sourceFonts = new HashMap<>();
  private FrameLayout root;
  private Bitmap bitmap;
  private SelectionStage stage;
  private SnapshotView snapshot;
  private LinearLayout dock;
  private LinearLayout actions;
  private Button allButton;
  private Button sourcePicker;
  private Button targetPicker;
  private LinearLayout languages;
  private PopupWindow languageMenu;
  private Runnable languagePopulate;
  /**
   * Computed once per show, on the first refresh where the stage has a size, and reused
   * afterwards; only dismiss clears it, so loading keeps the same crop.
   */
  private Rect crop;
  private CaptureViewport viewport;
  private JSObject frame;
  private TextView hint;
  /**
   * Id of the selection last rendered; renderSelection compares it with the incoming id to tell a
   * new selection (collapse, scroll to top) from a re-render of the same one.
   */
  private String selectedId = "";
  private DarleSheetScrollView selectionScroll;
  private LinearLayout selectionBody;
  private TextView originalText;
  private TextView translationText;
  private TextView contextText;
  private Button modeButton;
  private Button copyButton;
  private Button vocabularyButton;
  private Button sheetHandle;
  private Button retryButton;
  private DarleSheetMotion sheetMotion;
  /**
   * Kept in sync by the DarleSheetMotion callback, so it reflects the sheet after drags as well as
   * programmatic snaps.
   */
  private boolean expanded = false;
  /**
   * True while the window is the compact bottom card; refresh does nothing then, since the stage
   * is hidden.
   */
  private boolean liveCard;
  /**
   * Set once the delayed fade ran or an error took over the hint, so the posted fade does not
   * animate a hint that was already replaced.
   */
  private boolean hintDismissed;
  /**
   * Marks that the hint currently shows an error from fail; the first present then keeps the error
   * instead of the usage tip.
   */
  private boolean errorHint;
  /**
   * A paragraph selected while reading inline; setExpanded gives it a collapsed height of zero.
   */
  private boolean compactParagraph;
  /**
   * Root height captured when entering live-card mode, because the root then wraps its content and
   * its own height no longer tells how much screen is available.
   */
  private int availableHeight;
  private float sheetDownY;
  private float touchX;
  private float touchY;
  /**
   * Replaced wholesale from each frame's pinnedLanguages, and toggled locally when a star is
   * tapped; the menu orders rows by CODES, not by insertion order.
   */
  private final Set<String> pinnedLanguages = new LinkedHashSet<>();
  /**
   * Defaults used for picker labels until a frame provides source and target.
   */
  private String sourceCode = "en";
  private String targetCode = "ru";

  DarleCaptureOverlay(Context context, WindowManager windows, Consumer<JSObject> emit, Runnable done, Runnable retry, Runnable recapture) {
    this.context = context;
    this.windows = windows;
    this.emit = emit;
    this.done = done;
    this.retry = retry;
    this.recapture = recapture;
    // Loaded once from the app assets; medium() derives a 500-weight variant from it where the
    // platform supports that.
    font = Typeface.createFromAsset(context.getAssets(), "fonts/GolosText.ttf");
  }

  /**
   * Converts density-independent units to pixels with rounding, e.g. at density 2.75, dp(16) =
   * round(44.0) = 44 and dp(1.5f) = round(4.125) = 4.
   */
  private int dp(float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private Typeface medium() {
    // Typeface.create with an explicit weight exists only from API 28, so older devices fall back
    // to the regular asset font.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Typeface.create(font, 500, false) : font;
  }

  private GradientDrawable surface(int color, float radius, boolean stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    // The border reuses INK's RGB at a fixed low alpha, so hairline outlines match the text
    // colour.
    if (stroke) drawable.setStroke(dp(1), Color.argb(0x16, Color.red(INK), Color.green(INK), Color.blue(INK)));
    return drawable;
  }

  private RippleDrawable ripple(int color, float radius) {
    // The content layer is the fill and the mask is a white shape with the same radius, so the
    // ripple stays inside the rounded corners even when the fill is transparent.
    return new RippleDrawable(ColorStateList.valueOf(Color.argb(0x24, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT))),
        surface(color, radius, false), surface(Color.WHITE, radius, false));
  }

  /**
   * Centred by default; most callers override gravity, e.g. the card texts are left-aligned.
   */
  private TextView label(String value, int sp) {
    TextView item = new TextView(context);
    item.setText(value);
    item.setTextSize(sp);
    item.setTextColor(INK);
    item.setTypeface(font);
    item.setGravity(Gravity.CENTER);
    return item;
  }

  /**
   * Minimum sizes are zeroed so the LayoutParams the caller passes decide the button's size, and
   * the state-list animator is removed so a pressed button does not lift with elevation.
   */
  private Button action(String value, boolean filled, Runnable listener) {
    Button button = new Button(context);
    button.setText(value);
    button.setTextSize(13);
    button.setTypeface(medium());
    button.setTextColor(filled ? Color.WHITE : INK);
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setPadding(dp(10), 0, dp(10), 0);
    button.setStateListAnimator(null);
    button.setBackground(ripple(filled ? ACCENT : Color.TRANSPARENT, 24));
    button.setOnClickListener(view -> listener.run());
    return button;
  }

  void show(Bitmap source) {
    // Removes any existing window and resets all per-capture state before the new view tree is
    // built.
    dismiss();
    bitmap = source;
    hintDismissed = false;
    errorHint = false;
    root = new FrameLayout(context);
    root.setBackgroundColor(BASE);
    root.setFocusableInTouchMode(true);
    // Handles only ACTION_UP, so one back press runs done once; the root is focusable in touch
    // mode and requests focus so that key events reach this listener.
    root.setOnKeyListener((view, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        done.run();
        return true;
      }
      return false;
    });
    // The stage holds the snapshot at the bottom and the TextRegion views that renderWords adds on
    // top of it.
    stage = new SelectionStage();
    snapshot = new SnapshotView();
    stage.addView(snapshot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Only a change of width or height triggers refresh; a layout that merely moves the stage
    // keeps the current viewport.
    stage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) refresh();
    });

    languages = new LinearLayout(context);
    languages.setGravity(Gravity.CENTER_VERTICAL);
    languages.setPadding(0, 0, 0, 0);
    languages.setBackgroundColor(Color.TRANSPARENT);
    sourcePicker = languagePicker(true);
    targetPicker = languagePicker(false);
    languages.addView(sourcePicker, new LinearLayout.LayoutParams(dp(44), dp(44)));
    // Emits the reversed pair but leaves sourceCode and targetCode untouched; the pickers update
    // when the next frame brings the new codes. It does nothing until a frame has enabled the
    // pickers.
    Button swap = action("⇄", false, () -> {
      if (frame == null || !sourcePicker.isEnabled()) return;
      JSObject message = new JSObject();
      message.put("type", "languages");
      message.put("source", targetCode);
      message.put("target", sourceCode);
      emit.accept(message);
    });
    swap.setTextSize(18);
    swap.setContentDescription("Поменять языки местами");
    languages.addView(swap, new LinearLayout.LayoutParams(dp(28), dp(44)));
    languages.addView(targetPicker, new LinearLayout.LayoutParams(dp(44), dp(44)));
    dock = new LinearLayout(context);
    dock.setOrientation(LinearLayout.VERTICAL);
    dock.setPadding(dp(14), dp(4), dp(14), dp(12));
    dock.setBackground(surface(Color.WHITE, 26, true));
    dock.setElevation(dp(12));
    // Draws a 32dp by 4dp rounded grip centred in the 16dp-tall handle on top of the normal button
    // drawing.
    sheetHandle = new Button(context) {
      private final Paint gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override
      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        gripPaint.setColor(Color.rgb(183, 185, 182));
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawRoundRect(centerX - dp(16), centerY - dp(2), centerX + dp(16), centerY + dp(2), dp(2), dp(2), gripPaint);
      }
    };
    sheetHandle.setBackgroundColor(Color.TRANSPARENT);
    sheetHandle.setStateListAnimator(null);
    // A tap toggles between expanded and collapsed with animation; drags arrive through the touch
    // listener set once sheetMotion exists.
    sheetHandle.setOnClickListener(view -> { if (sheetMotion != null) sheetMotion.snap(!expanded, true); });
    sheetHandle.setContentDescription("Свернуть карточку");
    // Hidden until renderSelection finds a selection in the frame.
    sheetHandle.setVisibility(View.GONE);
    dock.addView(sheetHandle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
    dock.addView(languages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    // Shown by renderSelection only for text selections that already have a translation.
    vocabularyButton = action("В словарь", false, () -> emitAction("vocabulary"));
    vocabularyButton.setVisibility(View.GONE);
    dock.addView(vocabularyButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

    // Card content: original text, translation and optional context, stacked vertically inside the
    // scroll view.
    selectionBody = new LinearLayout(context);
    selectionBody.setOrientation(LinearLayout.VERTICAL);
    selectionBody.setPadding(dp(8), 0, dp(8), dp(10));
    originalText = label("", 22);
    originalText.setGravity(Gravity.LEFT);
    originalText.setTypeface(medium());
    translationText = label("", 26);
    translationText.setGravity(Gravity.LEFT);
    translationText.setTextColor(ACCENT);
    translationText.setPadding(0, dp(7), 0, dp(10));
    contextText = label("", 14);
    contextText.setGravity(Gravity.LEFT);
    contextText.setTextColor(MUTED);
    contextText.setPadding(0, dp(6), 0, dp(10));
    selectionBody.addView(originalText);
    selectionBody.addView(translationText);
    selectionBody.addView(contextText);

    selectionScroll = new DarleSheetScrollView(context);
    selectionScroll.setFillViewport(false);
    selectionScroll.addView(selectionBody);
    selectionScroll.setVisibility(View.GONE);
    // Added at zero height and handed to DarleSheetMotion, which receives the collapsed and
    // maximum heights from setExpanded.
    dock.addView(selectionScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    // The callback keeps expanded and the handle's accessibility label in step with whatever state
    // the motion settles in.
    sheetMotion = new DarleSheetMotion(selectionScroll, state -> {
      expanded = state;
      sheetHandle.setContentDescription(state ? "Свернуть карточку" : "Развернуть карточку");
    });
    sheetHandle.setOnTouchListener(sheetMotion);
    // The scroll view holds the same motion object as the handle, so both share one sheet state.
    selectionScroll.motion = sheetMotion;

    actions = new LinearLayout(context);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    actions.setPadding(0, dp(6), 0, dp(6));
    actions.setBackgroundColor(Color.WHITE);
    // Disabled until renderWords finds at least one visible block and nothing is pending.
    allButton = iconAction("Весь экран", "scan", false, () -> emitAction("all"));
    allButton.setEnabled(false);
    modeButton = iconAction("В тексте", "mode", false, () -> emitAction("inline"));
    copyButton = iconAction("Копировать", "copy", false, this::showCopyMenu);
    copyButton.setVisibility(View.GONE);
    actions.addView(allButton, new LinearLayout.LayoutParams(dp(46), dp(46)));
    actions.addView(modeButton, new LinearLayout.LayoutParams(dp(46), dp(46)));
    modeButton.setVisibility(View.GONE);
    actions.addView(copyButton, new LinearLayout.LayoutParams(dp(46), dp(46)));
    // Zero-width, weight-1 spacer that pushes the done button to the right edge of the row.
    actions.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
    actions.addView(iconAction("Готово ✓", "check", true, done), new LinearLayout.LayoutParams(dp(46), dp(46)));
    dock.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
    FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    dockParams.leftMargin = dp(8);
    dockParams.rightMargin = dp(8);
    dockParams.bottomMargin = dp(8);
    root.addView(dock, dockParams);
    // Starts in the no-selection layout, with the language pickers at the start of the actions
    // row.
    setSelectionLayout(false);
    retryButton = action("Повторить распознавание", false, retry);
    retryButton.setVisibility(View.GONE);
    // Inserted at index 0, above the handle; only fail with canRetry shows it, and present and
    // loading hide it again.
    dock.addView(retryButton, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

    // Starts as the loading message; present, renderWords, fail and loading change its text and
    // style later.
    hint = label("Находим текст…", 12);
    hint.setTextColor(MUTED);
    hint.setPadding(dp(16), dp(10), dp(16), dp(10));
    hint.setMaxLines(3);
    hint.setBackground(surface(Color.WHITE, 20, true));
    hint.setElevation(dp(3));
    hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    hintParams.bottomMargin = dp(86);
    hintParams.leftMargin = dp(20);
    hintParams.rightMargin = dp(20);
    root.addView(hint, hintParams);
    // Keeps the hint floating just above the dock
    dock.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // The bottom margin becomes the dock's height plus 20dp, e.g. a 400px dock at density 2.75
      // gives 400 + 55 = 455px; layout params are reassigned only on a change, so the dock's own
      // relayout does not loop.
      if (hint == null) return;
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hint.getLayoutParams();
      int margin = bottom - top + dp(20);
      if (params.bottomMargin != margin) {
        params.bottomMargin = margin;
        hint.setLayoutParams(params);
      }
    });

    // TYPE_APPLICATION_OVERLAY is required from API 26 and TYPE_PHONE is used before it. Without
    // FLAG_NOT_FOCUSABLE the full-screen window takes focus, which is what lets the back key reach
    // the root.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.LEFT;
    windows.addView(root, params);
    root.requestFocus();
    // Runs once the window is attached; refresh posts its work, so it sees the stage after its
    // first layout.
    refresh();
  }

  private Button languagePicker(boolean source) {
    // The label is the upper-cased code, e.g. "en" becomes "EN"; Locale.ROOT keeps the mapping
    // independent of the device locale.
    Button picker = action((source ? sourceCode : targetCode).toUpperCase(Locale.ROOT), false, () -> showLanguages(source));
    picker.setPadding(0, 0, 0, 0);
    picker.setTextSize(14);
    picker.setContentDescription(source ? "Исходный язык" : "Язык перевода");
    // present enables both pickers once the first frame arrives, so a tap before that does
    // nothing.
    picker.setEnabled(false);
    return picker;
  }

  private void showLanguages(boolean source) {
    // Only one language menu exists at a time; opening the other picker replaces it.
    if (languageMenu != null) languageMenu.dismiss();
    LinearLayout shell = new LinearLayout(context);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setPadding(dp(4), dp(4), dp(4), dp(4));
    shell.setBackground(surface(Color.WHITE, 16, true));
    TextView header = label(source ? "Исходный язык" : "Язык перевода", 12);
    header.setTextColor(MUTED);
    header.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    header.setPadding(dp(10), 0, dp(10), 0);
    shell.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
    LinearLayout items = new LinearLayout(context);
    items.setOrientation(LinearLayout.VERTICAL);
    shell.addView(items);
    // First pass lists pinned languages, second pass the rest
    Runnable populate = () -> {
      items.removeAllViews();
      // Block 0 lists pinned codes and block 1 the rest, each in CODES order; an empty block is
      // skipped, so with no pins only the second group appears. With ru pinned, block 0 holds
      // index 1 and block 1 holds 0 and 2, with a separator between them.
      for (int block = 0; block < 2; block++) {
        List<Integer> blockIndices = new ArrayList<>();
        for (int i = 0; i < CODES.length; i++) if (pinnedLanguages.contains(CODES[i]) == (block == 0)) blockIndices.add(i);
        if (blockIndices.isEmpty()) continue;
        // The separator appears only when some language is pinned, since only then does a pinned
        // group sit above this one.
        if (block == 1 && !pinnedLanguages.isEmpty()) {
          View separator = new View(context);
          separator.setBackgroundColor(Color.argb(0x16, Color.red(INK), Color.green(INK), Color.blue(INK)));
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
          params.setMargins(dp(6), dp(5), dp(6), dp(5));
          items.addView(separator, params);
        }
        TextView groupLabel = label(block == 0 ? "Закреплённые" : "Все языки", 11);
        groupLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        groupLabel.setTextColor(MUTED);
        groupLabel.setPadding(dp(10), 0, 0, 0);
        items.addView(groupLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        LinearLayout blockContent = new LinearLayout(context);
        blockContent.setOrientation(LinearLayout.VERTICAL);
        for (int index : blockIndices) {
          String code = CODES[index];
          LinearLayout row = new LinearLayout(context);
          row.setGravity(Gravity.CENTER_VERTICAL);
          // Emits the full pair with one side replaced, e.g. picking es as target while source is
          // en sends source en, target es; the local codes change only when the next frame
          // arrives.
          Button choose = action(NAMES[index], false, () -> {
            languageMenu.dismiss();
            JSObject message = new JSObject();
            message.put("type", "languages");
            message.put("source", source ? code : sourceCode);
            message.put("target", source ? targetCode : code);
            emit.accept(message);
          });
          choose.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
          // The currently chosen code for this picker is drawn in the accent colour.
          choose.setTextColor(code.equals(source ? sourceCode : targetCode) ? ACCENT : INK);
          row.addView(choose, new LinearLayout.LayoutParams(0, dp(44), 1));
          // Toggles the pin locally and emits only the code. The open menu is not rebuilt here; it
          // is rebuilt when present runs languagePopulate with the pins from the next frame.
          Button star = action(pinnedLanguages.contains(code) ? "★" : "☆", false, () -> {
            if (pinnedLanguages.contains(code)) pinnedLanguages.remove(code); else pinnedLanguages.add(code);
            JSObject message = new JSObject();
            message.put("type", "pinLanguage");
            message.put("language", code);
            emit.accept(message);
          });
          star.setTextSize(20);
          star.setTextColor(pinnedLanguages.contains(code) ? ACCENT : MUTED);
          star.setContentDescription((pinnedLanguages.contains(code) ? "Открепить " : "Закрепить ") + NAMES[index]);
          row.addView(star, new LinearLayout.LayoutParams(dp(44), dp(44)));
          blockContent.addView(row);
        }
        ScrollView listScroll = new ScrollView(context);
        listScroll.addView(blockContent);
        // Each group's list is at most 220dp tall, i.e. five 44dp rows before it scrolls; with the
        // three languages here the tallest list is 132dp.
        items.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(220), blockIndices.size() * dp(44))));
      }
    };
    populate.run();
    // Stored so present can rebuild the open menu after a frame changes codes or pins; the dismiss
    // listener clears it.
    languagePopulate = populate;
    // The width is 260dp or the root width minus 24dp, whichever is smaller; a focusable popup is
    // dismissed by outside taps and back.
    languageMenu = new PopupWindow(shell, Math.min(dp(260), root.getWidth() - dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT, true);
    languageMenu.setBackgroundDrawable(surface(Color.WHITE, 16, true));
    languageMenu.setElevation(dp(12));
    languageMenu.setOutsideTouchable(true);
    languageMenu.setOnDismissListener(() -> languagePopulate = null);
    // The shell is measured by hand at the popup's exact width so its height is known before
    // showing, which the placement above the picker needs.
    shell.measure(View.MeasureSpec.makeMeasureSpec(languageMenu.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int[] location = new int[2];
    (source ? sourcePicker : targetPicker).getLocationOnScreen(location);
    // Places the menu 8dp above the picker, but never closer than 8dp to the top, e.g. picker top
    // 2000px, menu 400px, dp(8) = 22 gives 1578.
    int y = Math.max(dp(8), location[1] - shell.getMeasuredHeight() - dp(8));
    // The left edge follows the picker but is pulled in so the menu's right edge stays 8dp inside
    // the root.
    languageMenu.showAtLocation(root, Gravity.TOP | Gravity.LEFT, Math.min(location[0], root.getWidth() - languageMenu.getWidth() - dp(8)), y);
  }

  void present(JSObject next) {
    // Frames arriving before show or after dismiss are ignored.
    if (root == null) return;
    // first is true for the first frame after show or after loading, both of which leave frame
    // null.
    boolean first = frame == null;
    frame = next;
    retryButton.setVisibility(View.GONE);
    // optString with the current value as fallback keeps the previous codes when a frame omits
    // them.
    sourceCode = next.optString("source", sourceCode);
    targetCode = next.optString("target", targetCode);
    sourcePicker.setText(sourceCode.toUpperCase(Locale.ROOT));
    targetPicker.setText(targetCode.toUpperCase(Locale.ROOT));
    pinnedLanguages.clear();
    JSONArray array = next.optJSONArray("pinnedLanguages");
    if (array != null) for (int i = 0; i < array.length(); i++) pinnedLanguages.add(array.optString(i));
    // Rebuilds an open language menu so it reflects the new codes and pins.
    if (languagePopulate != null) languagePopulate.run();
    sourcePicker.setEnabled(true);
    targetPicker.setEnabled(true);
    // An error that fail() showed before this first frame stays in place of the hint.
    if (first && !errorHint) {
      // The usage tip appears only on the first frame, then fades after four seconds unless
      // something dismissed the hint first.
      hint.setText("Нажмите на блок · удерживайте слово · обведите фразу");
      // fail() and loading() remove this callback.
      main.postDelayed(() -> {
        // Skips the fade if the overlay was dismissed or the hint was already replaced by an error
        // or another fade.
        if (root == null || hintDismissed) return;
        hintDismissed = true;
        hint.animate().alpha(0f).setDuration(200).withEndAction(() -> { if (hint != null) hint.setVisibility(View.GONE); }).start();
      }, 4_000);
    }
    // The selection card and window mode are updated from the new frame at once; refresh then
    // re-renders regions and the card after layout with a current viewport.
    renderSelection();
    updatePresentation();
    refresh();
  }

  /**
   * Draws stroke icons designed on a 24-unit grid, scaled to 22dp and centred; the stroke uses the
   * current text colour, so a filled button gets a white icon. The button shows no text, so the
   * description is its only label.
   */
  private Button iconAction(String description, String icon, boolean filled, Runnable listener) {
    Button button = new Button(context) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final Path path = new Path();

      @Override
      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = dp(22);
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        paint.setColor(getCurrentTextColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.reset();
        // The "mode" glyph depends on isSelected, which renderSelection sets from the frame's
        // inline flag before invalidating; an unknown name leaves the path empty, so only the
        // background is drawn.
        switch (icon) {
          case "mode" -> {
            canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
            if (isSelected()) canvas.drawRoundRect(6, 12, 18, 17, 1, 1, paint);
            else {
              path.moveTo(7, 9);
              path.lineTo(17, 9);
              path.moveTo(7, 13);
              path.lineTo(14, 13);
            }
          }
          case "copy" -> {
            canvas.drawRoundRect(8, 8, 21, 21, 2, 2, paint);
            path.moveTo(5, 16);
            path.lineTo(3, 16);
            path.lineTo(3, 3);
            path.lineTo(16, 3);
            path.lineTo(16, 5);
          }
          case "scan" -> {
            path.moveTo(6, 3);
            path.lineTo(14, 3);
            path.lineTo(18, 7);
            path.lineTo(18, 21);
            path.lineTo(6, 21);
            path.close();
            path.moveTo(14, 3);
            path.lineTo(14, 8);
            path.lineTo(18, 8);
            path.moveTo(9, 12);
            path.lineTo(15, 12);
            path.moveTo(9, 16);
            path.lineTo(15, 16);
          }
          case "check" -> {
            path.moveTo(5, 12);
            path.lineTo(10, 17);
            path.lineTo(19, 7);
          }
        }
        canvas.drawPath(path, paint);
        canvas.restore();
      }
    };
    button.setContentDescription(description);
    button.setTextColor(filled ? Color.WHITE : INK);
    button.setBackground(ripple(filled ? ACCENT : Color.TRANSPARENT, 24));
    button.setStateListAnimator(null);
    button.setOnClickListener(view -> listener.run());
    return button;
  }

  private void showCopyMenu() {
    if (frame == null) return;
    // The menu needs a selection in the current frame; without one nothing is shown.
    JSONObject selection = frame.optJSONObject("selection");
    if (selection == null) return;
    JSONObject translations = frame.optJSONObject("translations");
    PopupMenu menu = new PopupMenu(context, copyButton);
    menu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Оригинал");
    // The translation item is enabled only when translations has a non-empty entry for the
    // selection id; item ids 1 and 2 map to copy(false) and copy(true).
    menu.getMenu().add(Menu.NONE, 2, 1, "Перевод").setEnabled(translations != null && !translations.optString(selection.optString("id")).isEmpty());
    menu.setOnMenuItemClickListener(item -> {
      copy(item.getItemId() == 2);
      return true;
    });
    menu.show();
  }

  private void copy(boolean translation) {
    if (frame == null) return;
    JSONObject selection = frame.optJSONObject("selection");
    if (selection == null) return;
    JSONObject translations = frame.optJSONObject("translations");
    // A translation request with a map reads the selection's entry (possibly empty); one without a
    // map yields ""; otherwise the original selection text is used. Empty text returns before the
    // clipboard is touched.
    String text = translation && translations != null ? translations.optString(selection.optString("id")) : translation ? "" : selection.optString("text");
    if (text.isEmpty()) return;
    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
    clipboard.setPrimaryClip(ClipData.newPlainText(translation ? "Перевод" : "Оригинал", text));
  }

  private void setExpanded(boolean state) {
    // Computes the sheet's height bounds from the current content and then snaps to the requested
    // state.
    if (root == null || sheetMotion == null) return;
    selectionScroll.setVisibility(View.VISIBLE);
    originalText.setMaxLines(Integer.MAX_VALUE);
    translationText.setMaxLines(Integer.MAX_VALUE);
    // The context line is visible only when the frame has a context object; otherwise its old text
    // stays hidden.
    contextText.setVisibility(frame != null && frame.optJSONObject("context") != null ? View.VISIBLE : View.GONE);
    int vocabularyHeight = vocabularyButton.getVisibility() == View.VISIBLE ? 42 : 0;
    // Fixed dock chrome in dp, plus 42 when the vocabulary button shows; with root height 2400px
    // at density 2.75 and no vocabulary button, chrome is 138dp = 380px and maxHeight = 2160 - 380
    // = 1780px, never below 64dp.
    int chromeHeight = 48 + 58 + 16 + 16 + vocabularyHeight;
    // In live-card mode the root wraps its content, so the height saved on entering that mode
    // stands in for the screen height.
    int maxHeight = Math.max(dp(64), (int) ((liveCard ? availableHeight : root.getHeight()) * 0.90) - dp(chromeHeight));
    // The body is measured at the root width minus 60dp (at least 200dp) with unbounded height,
    // giving its natural content height.
    selectionBody.measure(View.MeasureSpec.makeMeasureSpec(Math.max(dp(200), root.getWidth() - dp(60)), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // The collapsed height is the smallest of 160dp, maxHeight and the content height, e.g.
    // content 300px with dp(160) = 440 gives 300; a compact paragraph collapses to zero.
    int collapsedHeight = compactParagraph ? 0 : Math.min(Math.min(dp(160), maxHeight), selectionBody.getMeasuredHeight());
    sheetMotion.bounds(collapsedHeight, maxHeight);
    // Bounds are still updated during a drag, but the state is not forced, so the sheet does not
    // jump under the user's finger.
    if (sheetMotion.isDragging()) return;
    expanded = state;
    // Snaps without animation, and only when the motion's state differs from the requested one.
    if (state != sheetMotion.isExpanded()) sheetMotion.snap(state, false);
    sheetHandle.setContentDescription(state ? "Свернуть карточку" : "Развернуть карточку");
  }

  private void setSelectionLayout(boolean selected) {
    // With a selection the pickers sit full-width in the dock just below the handle; without one
    // they sit at the start of the actions row at 116dp.
    LinearLayout target = selected ? dock : actions;
    if (languages.getParent() != target) {
      ((ViewGroup) languages.getParent()).removeView(languages);
      target.addView(languages, selected ? dock.indexOfChild(sheetHandle) + 1 : 0,
          new LinearLayout.LayoutParams(selected ? ViewGroup.LayoutParams.MATCH_PARENT : dp(116), dp(44)));
    }
    dock.setPadding(dp(14), dp(4), dp(14), dp(selected ? 10 : 4));
  }

  private void renderSelection() {
    // Called from present and from each refresh; it needs both a frame and a built dock.
    if (frame == null || dock == null) return;
    JSONObject selection = frame.optJSONObject("selection");
    JSONObject translations = frame.optJSONObject("translations");
    JSONObject captureContext = frame.optJSONObject("context");
    boolean selected = selection != null;
    setSelectionLayout(selected);
    selectionScroll.setVisibility(selected ? View.VISIBLE : View.GONE);
    sheetHandle.setVisibility(selected ? View.VISIBLE : View.GONE);
    modeButton.setVisibility(selected ? View.VISIBLE : View.GONE);
    copyButton.setVisibility(selected ? View.VISIBLE : View.GONE);
    if (!selected) {
      selectedId = "";
      // Clearing selectedId makes the next selection count as new, so it opens collapsed and
      // scrolled to the top.
      sheetMotion.dispose();
      vocabularyButton.setVisibility(View.GONE);
      return;
    }
    String id = selection.optString("id");
    // A new id opens collapsed and scrolled to the top; the same id keeps the current expanded
    // state.
    boolean newSelection = !id.equals(selectedId);
    selectedId = id;
    compactParagraph = false;
    JSONArray paragraphIds = frame.optJSONArray("paragraphs");
    // compactParagraph is set only while reading inline and the selected id is one of the frame's
    // paragraphs.
    if (frame.optBoolean("inline") && paragraphIds != null)
      for (int i = 0; i < paragraphIds.length(); i++) if (id.equals(paragraphIds.optString(i))) compactParagraph = true;
    originalText.setText(selection.optString("text"));
    String translation = translations == null ? "" : translations.optString(id, "");
    // A non-empty translation wins; otherwise a pending id shows the translating text, an error in
    // the frame shows the failure text, and anything else also shows the translating text.
    translationText.setText(!translation.isEmpty() ? translation : isPending(id) ? "Переводим…" :
        !frame.optString("error").isEmpty() ? "Не удалось перевести. Нажмите на текст ещё раз."
            : "Переводим…");
    if (captureContext != null) {
      String context = translations == null ? "" : translations.optString(captureContext.optString("id"), "");
      // The context block shows its original text and then its translation, the translating text
      // while its id is pending, or an unavailable note.
      contextText.setText("В выражении\n" + captureContext.optString("text") + "\n" +
          (!context.isEmpty() ? context : isPending(captureContext.optString("id")) ? "Переводим…" : "Перевод контекста недоступен"));
    }
    boolean inline = frame.optBoolean("inline");
    modeButton.setSelected(inline);
    modeButton.invalidate();
    modeButton.setContentDescription(inline ? "Карточка" : "В тексте");
    // The vocabulary button appears only for selections of kind "text" that already have a
    // translation.
    vocabularyButton.setVisibility("text".equals(frame.optString("selectionKind")) && !translation.isEmpty()
        ? View.VISIBLE : View.GONE);
    // Runs last, so height bounds are measured against the texts just set.
    setExpanded(!newSelection && expanded);
    if (newSelection) selectionScroll.scrollTo(0, 0);
  }

  private void updatePresentation() {
    if (root == null || frame == null) return;
    // Live-card mode needs interaction "live-card", a selection and inline reading off; the window
    // changes only when this result differs from the current mode.
    boolean nextLive = "live-card".equals(frame.optString("interaction"))
        && frame.optJSONObject("selection") != null && !frame.optBoolean("inline");
    if (nextLive != liveCard) {
      // Captured before the window shrinks, while the root still spans the screen.
      if (nextLive) availableHeight = root.getHeight();
      liveCard = nextLive;
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
      params.height = nextLive ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
      params.gravity = nextLive ? Gravity.BOTTOM | Gravity.LEFT : Gravity.TOP | Gravity.LEFT;
      // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the card reach what is beneath; the
      // flags are replaced wholesale, so leaving live-card mode drops them.
      params.flags = (nextLive ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : 0)
          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
      root.setBackgroundColor(nextLive ? Color.TRANSPARENT : BASE);
      stage.setVisibility(nextLive ? View.GONE : View.VISIBLE);
      // The hint's animation is cancelled and the hint hidden, since the stage it labels is gone.
      if (nextLive) { hint.animate().cancel(); hint.setVisibility(View.GONE); }
      windows.updateViewLayout(root, params);
    }
    // Applied on every call because renderSelection makes the mode button visible again for any
    // selection.
    if (liveCard) modeButton.setVisibility(View.GONE);
  }

  private boolean isPending(String id) {
    // With no frame or no pending array, no id counts as pending.
    JSONArray pending = frame == null ? null : frame.optJSONArray("pending");
    if (pending == null) return false;
    for (int index = 0; index < pending.length(); index++) if (id.equals(pending.optString(index))) return true;
    return false;
  }

  void refresh() {
    // Does nothing in live-card mode, where the stage is hidden; the posted work re-checks, since
    // the mode or the overlay may change before it runs.
    if (stage == null || liveCard) return;
    stage.post(() -> {
      if (stage == null || liveCard || stage.getWidth() == 0 || stage.getHeight() == 0 || bitmap == null) return;
      if (crop == null) {
        // Maps the stage's on-screen bounds into screenshot pixels
        int[] location = new int[2];
        stage.getLocationOnScreen(location);
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        // Scale factors from real display pixels to bitmap pixels: a 1080x2400 bitmap on a
        // 1080x2400 display gives 1.0, while a 540x1200 bitmap gives 0.5, so a stage at y=100
        // starts at crop top 50. Each edge is clamped to the bitmap.
        float horizontal = bitmap.getWidth() / (float) metrics.widthPixels;
        float vertical = bitmap.getHeight() / (float) metrics.heightPixels;
        crop = new Rect(Math.max(0, Math.round(location[0] * horizontal)), Math.max(0, Math.round(location[1] * vertical)),
            Math.min(bitmap.getWidth(), Math.round((location[0] + stage.getWidth()) * horizontal)),
            Math.min(bitmap.getHeight(), Math.round((location[1] + stage.getHeight()) * vertical)));
      }
      // The viewport is rebuilt on every refresh from the fixed crop and the stage's current size.
      viewport = new CaptureViewport(crop.left, crop.top, crop.right, crop.bottom, stage.getWidth(), stage.getHeight());
      snapshot.invalidate();
      renderWords();
      renderSelection();
    });
  }

  private void renderWords() {
    if (frame == null || viewport == null) return;
    try {
      // Parsed from its string form, so the units and selection appended below do not change the
      // frame's own array.
      JSONArray blocks = new JSONArray(frame.getJSONArray("blocks").toString());
      JSONArray pending = frame.optJSONArray("pending");
      JSONArray units = frame.optJSONArray("units");
      JSONObject inlineTranslations = frame.optJSONObject("translations");
      JSONObject selected = frame.optJSONObject("selection");
      boolean inlineReading = frame.optBoolean("inline");
      boolean showOriginal = frame.optBoolean("original");
      Set<String> unitIds = new HashSet<>();
      Set<String> blockIds = new HashSet<>();
      Set<String> paragraphIds = new HashSet<>();
      JSONArray paragraphIdsArray = frame.optJSONArray("paragraphs");
      if (paragraphIdsArray != null) for (int i = 0; i < paragraphIdsArray.length(); i++) paragraphIds.add(paragraphIdsArray.optString(i));
      for (int index = 0; index < blocks.length(); index++) blockIds.add(blocks.getJSONObject(index).getString("id"));
      if (units != null) for (int index = 0; index < units.length(); index++) {
        JSONObject unit = units.getJSONObject(index);
        String renderId = unit.getString("id");
        unitIds.add(renderId);
        // While reading a translation inline, units become regions too, unless a block already has
        // the same id.
        if (inlineReading && !showOriginal && !blockIds.contains(renderId)) { blocks.put(unit); blockIds.add(renderId); }
      }
      // A selection that is not itself a block, such as a single word, is appended so it also gets
      // an outlined region.
      if (selected != null && !blockIds.contains(selected.getString("id"))) blocks.put(selected);
      Set<String> ids = new HashSet<>();
      // Any pending id, or the frame's allPending flag, keeps the "all" button disabled.
      boolean allPending = frame.optBoolean("allPending") || pending != null && pending.length() > 0;
      for (int index = 0; index < blocks.length(); index++) {
        JSONObject block = blocks.getJSONObject(index);
        // Blocks whose centre lies outside the viewport are skipped, and their old views are
        // removed below.
        if (!visible(block)) continue;
        String id = block.getString("id");
        String translation = inlineTranslations == null ? "" : inlineTranslations.optString(id, "");
        ids.add(id);
        TextRegion view = wordViews.get(id);
        if (view == null) {
          view = new TextRegion();
          view.setIncludeFontPadding(false);
          view.setPadding(dp(3), 0, dp(3), 0);
          view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
          // A click on a region clears an error hint and selects it; on an inline translation it
          // also asks the host to open the card.
          view.setOnClickListener(control -> {
            clearErrorHint();
            if (((TextRegion) control).inlineGlyph) {
              JSObject select = new JSObject();
              select.put("type", "select");
              select.put("id", id);
              emit.accept(select);
              emitAction("card");
              return;
            }
            JSObject message = new JSObject();
            message.put("type", "select");
            message.put("id", id);
            emit.accept(message);
          });
          view.setOnTouchListener((control, event) -> {
            // Records the touch in stage coordinates (the view's left and top plus the local
            // point) for the long-press handler; returning false lets click and long-click still
            // fire. Paragraph regions stop the stage from intercepting, so a drag on them does not
            // start the rectangle.
            touchX = control.getLeft() + event.getX();
            touchY = control.getTop() + event.getY();
            if (((TextRegion) control).paragraph && event.getAction() == MotionEvent.ACTION_DOWN)
              control.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
          });
          view.setOnLongClickListener(control -> {
            // On paragraphs the long press is left unhandled, so no single word is picked.
            if (((TextRegion) control).paragraph) return false;
            selectSingleWord(id, touchX, touchY);
            return true;
          });
          wordViews.put(id, view);
          stage.addView(view);
        }
        // A region shows text only while reading inline, with originals hidden, for a unit that
        // has a translation; every other region is an empty outlined box.
        boolean blockInline = inlineReading && !showOriginal && unitIds.contains(id) && !translation.isEmpty();
        view.inlineGlyph = blockInline;
        view.paragraph = blockInline && paragraphIds.contains(id);
        String visibleText = blockInline ? translation : "";
        // Text is replaced only when it differs, avoiding a relayout and scroll reset on every
        // pass.
        if (!view.getText().toString().equals(visibleText)) {
          view.setText(visibleText);
          view.scrollTo(0, 0);
        }
        view.setContentDescription(block.getString("text") + (blockInline ? ", перевод: " + translation : ", перевести"));
        if (blockInline) {
          // An inline region is painted with colours sampled from the screenshot so the
          // translation resembles the original text.
          GradientDrawable glyphBackground = surface(sampleColor(block, false), 3, false);
          glyphBackground.setStroke(dp(1), Color.argb(0x5a, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT)));
          view.setBackground(glyphBackground);
          view.setTextColor(sampleColor(block, true));
        } else {
          boolean selectedBlock = selected != null && id.equals(selected.optString("id"));
          // The selected block gets a tinted fill and a 1.5dp accent stroke; other blocks get a
          // transparent fill and a lighter 1dp stroke.
          GradientDrawable background = surface(selectedBlock ? Color.argb(0x16, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT)) : Color.TRANSPARENT, 3, false);
          background.setStroke(dp(selectedBlock ? 1.5f : 1), selectedBlock ? ACCENT : Color.argb(0x69, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT)));
          view.setBackground(background);
        }
        // Frame sizes are scaled to stage pixels and never below 1, e.g. width 200 at scale 0.9
        // gives 180.
        int width = Math.max(1, Math.round((float) block.getDouble("width") * viewport.scale));
        int height = Math.max(1, Math.round((float) block.getDouble("height") * viewport.scale));
        // Scrolling, padding and gravity are reset on every pass because fitInside measures
        // against the region with zero padding.
        view.setMovementMethod(null);
        view.setVerticalScrollBarEnabled(false);
        view.setGravity(Gravity.TOP | Gravity.LEFT);
        view.setPadding(0, 0, 0, 0);
        view.scrollTo(0, 0);
        if (blockInline) fitInside(view, block, translation, width, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Margins place the region at the block's frame position mapped through the viewport.
        params.leftMargin = Math.round(viewport.x((float) block.getDouble("x")));
        params.topMargin = Math.round(viewport.y((float) block.getDouble("y")));
        view.setLayoutParams(params);
      }

      // Regions not drawn in this pass are removed from the stage and from the map.
      Iterator<Map.Entry<String, TextRegion>> iterator = wordViews.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, TextRegion> entry = iterator.next();
        if (!ids.contains(entry.getKey())) {
          stage.removeView(entry.getValue());
          iterator.remove();
        }
      }
      // Disabled buttons are shown at 0.45 alpha.
      allButton.setEnabled(!allPending && !ids.isEmpty());
      allButton.setAlpha(allButton.isEnabled() ? 1f : 0.45f);
      // With no visible region the hint is forced back on with a not-found message, even if it had
      // faded.
      if (ids.isEmpty()) {
        hint.setVisibility(View.VISIBLE);
        hint.setAlpha(1f);
        hint.setText("Текст не найден. Попробуйте другой экран.");
      }
    } catch (JSONException error) {
      // Any missing or malformed field, such as the blocks array, an id or a coordinate, stops the
      // render and reports a failure.
      fail("Не удалось показать распознанный текст.");
    }
  }

  // Picks the word whose height is closest to the median height of the block's words
  private JSONObject reference(JSONObject block) throws JSONException {
    // Only words containing at least two letters count. The median is the upper one, e.g. heights
    // 10, 12, 20, 30 give index 2 = 20; ties keep the earliest word, and with no such word the
    // block itself is used.
    JSONArray words = block.optJSONArray("words");
    List<JSONObject> textWords = new ArrayList<>();
    List<Integer> heights = new ArrayList<>();
    if (words != null) for (int index = 0; index < words.length(); index++) {
      JSONObject word = words.getJSONObject(index);
      if (word.optString("text").matches(".*\\p{L}.*\\p{L}.*")) {
        textWords.add(word);
        heights.add(word.getInt("height"));
      }
    }
    if (textWords.isEmpty()) return block;
    Collections.sort(heights);
    int median = heights.get(heights.size() / 2);
    JSONObject best = textWords.get(0);
    for (JSONObject word : textWords) if (Math.abs(word.getInt("height") - median) < Math.abs(best.getInt("height") - median)) best = word;
    return best;
  }

  private float sourceSize(TextView view, JSONObject block) throws JSONException {
    // Measures the reference text at 100px and scales the size so the glyph height matches the
    // word's height on the stage, e.g. height 40, scale 0.9 and bounds 72px give 40 * 100 * 0.9 /
    // 72 = 50px; it also sets the estimated typeface on the view.
    JSONObject reference = reference(block);
    String text = reference.optString("text");
    Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
    measure.setTextSize(100);
    Rect bounds = new Rect();
    // The cache key is the reference's id, which is the block id when the block itself is the
    // reference.
    Typeface typeface = sourceFonts.get(reference.optString("id"));
    if (typeface == null) {
      typeface = estimateWeight(reference);
      sourceFonts.put(reference.optString("id"), typeface);
    }
    measure.setTypeface(typeface);
    measure.getTextBounds(text, 0, text.length(), bounds);
    float size = reference.getInt("height") * 100f * viewport.scale / Math.max(1, bounds.height());
    view.setTypeface(typeface);
    return size;
  }

  private void fitInside(TextView view, JSONObject block, String text, int width, int height) throws JSONException {
    // Starts at the source-matched size and shrinks by 1px until the layout fits the height or
    // reaches the minimum; the minimum never exceeds the start, so small text is never enlarged.
    float size = sourceSize(view, block);
    float minimum = Math.min(size, dp(12));
    TextPaint paint = new TextPaint(view.getPaint());
    StaticLayout prepared;
    while (true) {
      paint.setTextSize(size);
      prepared = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
          .setIncludePad(false)
          .setLineSpacing(0, 1.05f).build();
      // The loop ends because the size falls by at least 1px per pass until it reaches the
      // minimum.
      if (prepared.getHeight() <= height || size <= minimum) break;
      size = Math.max(minimum, size - 1);
    }
    view.setSingleLine(false);
    view.setHorizontallyScrolling(false);
    view.setLineSpacing(0, 1.05f);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    int visibleLines = 0;
    while (visibleLines < prepared.getLineCount() && prepared.getLineBottom(visibleLines) <= height) visibleLines += 1;
    view.setMaxLines(Math.max(1, visibleLines));
    view.setEllipsize(TextUtils.TruncateAt.END);
    if (visibleLines == 0) view.setText("…");
  }

  // Compares the ink coverage in the screenshot with rendered regular and bold text
  private Typeface estimateWeight(JSONObject block) throws JSONException {
    // Observed coverage is the mean, over a grid of about 48 rows by 192 columns, of each pixel's
    // distance from the background divided by the background-to-foreground contrast and capped at
    // 1. Bold is chosen only if it is closer by more than 0.025, e.g. observed 0.30, regular 0.22,
    // bold 0.31 gives 0.035 < 0.08, so bold.
    int background = sampleColor(block, false);
    int foreground = sampleColor(block, true);
    int contrast = Math.max(1, colorDistance(background, foreground));
    int x = block.getInt("x");
    int y = block.getInt("y");
    int width = block.getInt("width");
    int height = block.getInt("height");
    float total = 0;
    int count = 0;
    // The step is height/48 (at least 1), so large blocks are sampled sparsely and small ones
    // pixel by pixel; coordinates are clamped to the bitmap.
    for (int row = 0; row < height; row += Math.max(1, height / 48)) {
      for (int column = 0; column < width; column += Math.max(1, width / 192)) {
        int sampleX = Math.min(bitmap.getWidth() - 1, Math.max(0, x + column));
        int sampleY = Math.min(bitmap.getHeight() - 1, Math.max(0, y + row));
        total += Math.min(1, colorDistance(background, bitmap.getPixel(sampleX, sampleY)) / (float) contrast);
        count += 1;
      }
    }
    float observed = total / Math.max(1, count);
    float regularCoverage = fontCoverage(block.optString("text"), Typeface.DEFAULT);
    float boldCoverage = fontCoverage(block.optString("text"), Typeface.DEFAULT_BOLD);
    return Math.abs(observed - boldCoverage) + 0.025f < Math.abs(observed - regularCoverage) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
  }

  /**
   * Sum of absolute RGB channel differences, ranging 0 to 765.
   */
  private int colorDistance(int first, int second) {
    return Math.abs(Color.red(first) - Color.red(second)) + Math.abs(Color.green(first) - Color.green(second)) +
        Math.abs(Color.blue(first) - Color.blue(second));
  }

  private float fontCoverage(String text, Typeface typeface) {
    // Renders the text at 64px in black onto a bitmap the size of its bounds (clamped to 2048 by
    // 128) and returns the mean alpha as a fraction of full coverage; the temporary bitmap is
    // recycled at once.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(typeface);
    paint.setTextSize(64);
    paint.setColor(Color.BLACK);
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    int width = Math.max(1, Math.min(2048, bounds.width()));
    int height = Math.max(1, Math.min(128, bounds.height()));
    Bitmap letter = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Offsetting by the bounds' left and top puts the glyph box at the bitmap's origin.
    new Canvas(letter).drawText(text, -bounds.left, -bounds.top, paint);
    long alpha = 0;
    for (int y = 0; y < height; y += 1) for (int x = 0; x < width; x += 1) alpha += Color.alpha(letter.getPixel(x, y));
    letter.recycle();
    return alpha / (width * 255f * height);
  }

  // Background is the median of a row sampled just above the block; foreground is the most distant pixel inside it
  private int sampleColor(JSONObject block, boolean foreground) throws JSONException {
    // The backdrop takes 12 samples evenly along the row 3px above the block, from left to left +
    // width, and uses each channel's sorted value at index 6; channels are sorted independently,
    // so the result may mix channels from different pixels.
    int left = Math.max(0, block.getInt("x"));
    int top = Math.max(0, block.getInt("y"));
    int width = block.getInt("width");
    int height = block.getInt("height");
    int[] red = new int[12];
    int[] green = new int[12];
    int[] blue = new int[12];
    for (int index = 0; index < red.length; index += 1) {
      // index * width / 11 reaches the right edge at index 11; the x is clamped to the bitmap.
      int sampleX = Math.min(bitmap.getWidth() - 1, left + index * width / (red.length - 1));
      int sampleY = Math.max(0, Math.min(bitmap.getHeight() - 1, top - 3));
      int color = bitmap.getPixel(sampleX, sampleY);
      red[index] = Color.red(color);
      green[index] = Color.green(color);
      blue[index] = Color.blue(color);
    }
    Arrays.sort(red);
    Arrays.sort(green);
    Arrays.sort(blue);
    int backdrop = Color.rgb(red[6], green[6], blue[6]);
    if (!foreground) return backdrop;
    int best = INK;
    int bestDistance = 0;
    // The foreground is the pixel farthest from the backdrop on a 12 by 24 grid inside the block,
    // used only if that distance exceeds 70; otherwise INK.
    for (int row = 0; row < 12; row += 1) for (int column = 0; column < 24; column += 1) {
      int sampleX = Math.min(bitmap.getWidth() - 1, left + column * width / 24);
      int sampleY = Math.min(bitmap.getHeight() - 1, top + row * height / 12);
      int color = bitmap.getPixel(sampleX, sampleY);
      int distance = Math.abs(Color.red(color) - Color.red(backdrop)) + Math.abs(Color.green(color) - Color.green(backdrop)) +
          Math.abs(Color.blue(color) - Color.blue(backdrop));
      if (distance > bestDistance) {
        bestDistance = distance;
        best = color;
      }
    }
    return bestDistance > 70 ? best : INK;
  }

  private void selectSingleWord(String blockId, float pointX, float pointY) {
    // Searches the words of the block with the given id among blocks and units together, and picks
    // the one whose centre, mapped to the stage, is nearest the press point by squared distance; a
    // block without words counts as one word.
    if (frame == null || viewport == null) return;
    try {
      JSONArray blocks = new JSONArray(frame.getJSONArray("blocks").toString());
      JSONArray units = frame.optJSONArray("units");
      if (units != null) for (int index = 0; index < units.length(); index += 1) blocks.put(units.getJSONObject(index));
      JSONObject nearest = null;
      float nearestDistance = Float.MAX_VALUE;
      for (int index = 0; index < blocks.length(); index += 1) {
        JSONObject block = blocks.getJSONObject(index);
        if (!blockId.equals(block.getString("id"))) continue;
        JSONArray words = block.optJSONArray("words");
        if (words == null) words = new JSONArray().put(block);
        for (int wordIndex = 0; wordIndex < words.length(); wordIndex += 1) {
          JSONObject word = words.getJSONObject(wordIndex);
          float screenX = viewport.x(word.getInt("x") + word.getInt("width") / 2f);
          float screenY = viewport.y(word.getInt("y") + word.getInt("height") / 2f);
          float distanceX = screenX - pointX;
          float distanceY = screenY - pointY;
          float distance = distanceX * distanceX + distanceY * distanceY;
          if (distance < nearestDistance) {
            nearest = word;
            nearestDistance = distance;
          }
        }
      }
      if (nearest == null) return;
      clearErrorHint();
      JSObject message = new JSObject();
      message.put("type", "selectMany");
      // Sent as a one-element selectMany, the same message a rectangle drag produces.
      message.put("ids", new JSONArray().put(nearest.getString("id")));
      emit.accept(message);
    } catch (JSONException ignored) { }
  }

  private boolean visible(JSONObject block) throws JSONException {
    // A block counts as visible when its centre lies inside the viewport, so a block partly cut
    // off at an edge can still be drawn.
    return viewport.contains((float) (block.getDouble("x") + block.getDouble("width") / 2),
        (float) (block.getDouble("y") + block.getDouble("height") / 2));
  }

  private void emitAction(String action) {
    // In live-card mode "all" triggers a new capture instead of a message.
    if (liveCard && action.equals("all")) { recapture.run(); return; }
    if (action.equals("all")) clearErrorHint();
    JSObject message = new JSObject();
    message.put("type", "action");
    message.put("action", action);
    // "all" attaches the ids of the blocks visible now; a block with a malformed field is left
    // out.
    if (action.equals("all") && frame != null && viewport != null) {
      JSONArray ids = new JSONArray();
      JSONArray blocks = frame.optJSONArray("blocks");
      if (blocks != null) {
        for (int index = 0; index < blocks.length(); index++) {
          try {
            JSONObject block = blocks.getJSONObject(index);
            if (visible(block)) {
              ids.put(block.getString("id"));
            }
          } catch (JSONException ignored) {
          }
        }
      }
      message.put("ids", ids);
    }
    emit.accept(message);
  }

  /**
   * Shows the error without the retry button.
   */
  void fail(String value) { fail(value, false); }

  void fail(String value, boolean canRetry) {
    if (hint == null) return;
    // Cancels the pending tip fade, and marks the hint as an error so the first present keeps it
    // instead of the usage tip.
    main.removeCallbacksAndMessages(null);
    hintDismissed = true;
    errorHint = true;
    hint.animate().cancel();
    hint.setVisibility(View.VISIBLE);
    hint.setAlpha(1f);
    hint.setText(value);
    hint.setTextColor(Color.rgb(0xb6, 0x40, 0x2f));
    hint.setBackground(surface(Color.rgb(0xff, 0xf7, 0xf5), 18, true));
    // The error style stays until loading restores the normal style.
    if (retryButton != null) retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
  }

  void loading() {
    // Prepares the open window for a new recognition: the frame is cleared so the next present
    // counts as first, while the bitmap, crop and viewport are kept.
    if (root == null) return;
    setSelectionLayout(false);
    copyButton.setVisibility(View.GONE);
    vocabularyButton.setVisibility(View.GONE);
    main.removeCallbacksAndMessages(null);
    frame = null;
    errorHint = false;
    hintDismissed = false;
    // Regions are removed from the stage and the map, so the next frame builds them afresh.
    for (TextRegion view : wordViews.values()) stage.removeView(view);
    wordViews.clear();
    selectionScroll.setVisibility(View.GONE);
    sheetHandle.setVisibility(View.GONE);
    modeButton.setVisibility(View.GONE);
    retryButton.setVisibility(View.GONE);
    hint.animate().cancel();
    hint.setVisibility(View.VISIBLE);
    hint.setAlpha(1f);
    hint.setTextColor(MUTED);
    hint.setBackground(surface(Color.WHITE, 20, true));
    hint.setText("Находим текст…");
    // Stays disabled until renderWords finds visible blocks in the next frame.
    allButton.setEnabled(false);
  }

  private void clearErrorHint() {
    // Acts only while an error is shown; user selections and the "all" action call it so an old
    // error does not linger.
    if (hint == null || !errorHint) return;
    errorHint = false;
    hint.animate().cancel();
    hint.setVisibility(View.GONE);
  }

  void dismiss() {
    // Each view step checks for null, so this also runs when no window is shown, as show relies
    // on. sourceCode, targetCode and pinnedLanguages are kept.
    main.removeCallbacksAndMessages(null);
    if (languageMenu != null) {
      languageMenu.dismiss();
      languageMenu = null;
    }
    if (sheetMotion != null) {
      sheetMotion.dispose();
      sheetMotion = null;
    }
    if (root != null) windows.removeView(root);
    root = null;
    stage = null;
    snapshot = null;
    hint = null;
    frame = null;
    bitmap = null;
    crop = null;
    viewport = null;
    dock = null;
    selectedId = "";
    liveCard = false;
    expanded = false;
    availableHeight = 0;
    wordViews.clear();
    sourceFonts.clear();
  }

  /**
   * Intercepts a move once a frame exists and the finger has travelled more than 10dp (horizontal
   * plus vertical), taking the touch from the regions to draw a selection rectangle; shorter
   * touches stay with the regions as taps.
   */
  private final class SelectionStage extends FrameLayout {
    private float startX;
    private float startY;
    private boolean selecting;
    private View rectangle;

    SelectionStage() {
      super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // Each new gesture resets the start point and the selecting flag.
        startX = event.getX();
        startY = event.getY();
        selecting = false;
      }
      if (event.getAction() == MotionEvent.ACTION_MOVE && frame != null &&
          Math.abs(event.getX() - startX) + Math.abs(event.getY() - startY) > dp(10)) {
        selecting = true;
        return true;
      }
      return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Consumes every event that reaches the stage, including the down on empty areas, so the
      // following moves also arrive here.
      switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
          selecting = true;
          paintSelection(event.getX(), event.getY());
          return true;
        case MotionEvent.ACTION_UP:
          // Words are selected only if the finger moved; a plain tap just clears any rectangle.
          if (selecting) selectWords(event.getX(), event.getY());
          clearSelection();
          return true;
        case MotionEvent.ACTION_CANCEL:
          clearSelection();
          return true;
        default:
          return true;
      }
    }

    private void clearSelection() {
      if (rectangle != null) removeView(rectangle);
      rectangle = null;
      selecting = false;
    }

    private void paintSelection(float currentX, float currentY) {
      // The rectangle spans the start and current points in any drag direction and is at least 1px
      // in each dimension.
      if (rectangle == null) {
        rectangle = new View(context);
        GradientDrawable sample = surface(Color.argb(0x23, Color.red(ACCENT), Color.green(ACCENT), Color.blue(ACCENT)), 4, false);
        sample.setStroke(dp(1), ACCENT);
        rectangle.setBackground(sample);
        addView(rectangle);
      }
      LayoutParams params = new LayoutParams(Math.max(1, (int) Math.abs(currentX - startX)), Math.max(1, (int) Math.abs(currentY - startY)));
      params.leftMargin = (int) Math.min(startX, currentX);
      params.topMargin = (int) Math.min(startY, currentY);
      rectangle.setLayoutParams(params);
    }

    private void selectWords(float currentX, float currentY) {
      // Only frame blocks and their words are checked, not units; words outside the viewport are
      // skipped, and nothing is sent when no word centre lies inside the rectangle.
      if (frame == null || viewport == null) return;
      try {
        JSONArray blocks = frame.getJSONArray("blocks");
        JSONArray ids = new JSONArray();
        for (int index = 0; index < blocks.length(); index++) {
          JSONObject block = blocks.getJSONObject(index);
          JSONArray words = block.optJSONArray("words");
          if (words == null) words = new JSONArray().put(block);
          for (int wordIndex = 0; wordIndex < words.length(); wordIndex++) {
            JSONObject word = words.getJSONObject(wordIndex);
            if (!visible(word)) continue;
            float x = viewport.x((float) (word.getDouble("x") + word.getDouble("width") / 2));
            float y = viewport.y((float) (word.getDouble("y") + word.getDouble("height") / 2));
            if (x >= Math.min(startX, currentX) && x <= Math.max(startX, currentX) &&
                y >= Math.min(startY, currentY) && y <= Math.max(startY, currentY)) {
              ids.put(word.getString("id"));
            }
          }
        }
        if (ids.length() > 0) {
          clearErrorHint();
          JSObject message = new JSObject();
          message.put("type", "selectMany");
          message.put("ids", ids);
          emit.accept(message);
        }
      } catch (JSONException ignored) {
      }
    }
  }

  /**
   * Draws the cropped screenshot into the viewport and, while reading inline with originals
   * hidden, covers each translated unit with its sampled background so the region on top replaces
   * the original text.
   */
  private final class SnapshotView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    SnapshotView() {
      super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (bitmap == null || crop == null || viewport == null) return;
      // The target rectangle is the crop mapped through the viewport.
      RectF target = new RectF(viewport.x(crop.left), viewport.y(crop.top), viewport.x(crop.right), viewport.y(crop.bottom));
      canvas.drawBitmap(bitmap, crop, target, paint);
      if (frame == null || !frame.optBoolean("inline") || frame.optBoolean("original")) return;
      JSONArray units = frame.optJSONArray("units");
      JSONObject translations = frame.optJSONObject("translations");
      if (units == null || translations == null) return;
      // Paints over translated units with their background color so inline text replaces the original
      for (int index = 0; index < units.length(); index += 1) {
        try {
          JSONObject unit = units.getJSONObject(index);
          // Untranslated units are left visible, showing the original text.
          if (translations.optString(unit.getString("id")).isEmpty()) continue;
          paint.setColor(sampleColor(unit, false));
          canvas.drawRect(viewport.x(unit.getInt("x")), viewport.y(unit.getInt("y")),
              viewport.x(unit.getInt("x") + unit.getInt("width")),
              viewport.y(unit.getInt("y") + unit.getInt("height")), paint);
        } catch (JSONException ignored) { }
      }
    }
  }

  /**
   * renderWords sets both flags on each pass and the listeners read them: inlineGlyph makes a
   * click also open the card, and paragraph turns off long-press word picking and the stage's drag
   * interception.
   */
  private final class TextRegion extends TextView {
    boolean inlineGlyph;
    boolean paragraph;

    TextRegion() {
      super(context);
    }
  }
}
