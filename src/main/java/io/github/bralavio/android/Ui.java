/*
 * Builds every screen's look in code with no layout files: one fixed palette, dp-to-pixel
 * conversion, and helpers that make styled text, sections, cards, buttons and tappable rows.
 * page() must run first, since it installs the window's content view and returns the vertical
 * column; each other helper then appends its view to whatever column it is given, in call order.
 * Buttons and rows share one state-aware background, so pressed and focused look the same.
 */
package io.github.bralavio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Ui {
  /**
   * Upper bound on the content column's width, in dp; page() converts it to pixels and clamps it
   * to the screen width.
   */
  private static final int MAX_WIDTH_DP = 720;
  static final int BACKGROUND = 0xff141414;
  static final int SURFACE = 0xff212121;
  static final int SURFACE_FOCUSED = 0xff2e2e2e;
  static final int RED = 0xffd11a22;
  static final int RED_FOCUSED = 0xffe8333b;
  static final int GOLD = 0xfff2c14e;
  static final int TEXT = 0xfff4f1ea;
  static final int MUTED = 0xffa8a39a;

  private Ui() {}

  /**
   * Scales by the display density and rounds to whole pixels; for example 24 dp at density 2.625
   * gives 63 px.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Every rounded box comes from here, with a 12 dp corner radius; the 2 dp gold stroke is only
   * added when outline is set.
   */
  private static GradientDrawable shape(Context context, int fill, boolean outline) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(context, 12));
    if (outline) drawable.setStroke(dp(context, 2), GOLD);
    return drawable;
  }

  /**
   * A StateListDrawable uses the first entry whose states match, so the empty state set must be
   * added last; added earlier, it would match every state and hide the pressed and focused shapes.
   */
  static Drawable background(Context context, int normal, int focused) {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] {android.R.attr.state_pressed}, shape(context, focused, true));
    drawable.addState(new int[] {android.R.attr.state_focused}, shape(context, focused, true));
    drawable.addState(new int[] {}, shape(context, normal, false));
    return drawable;
  }

  /**
   * Calls setContentView, replacing whatever the activity showed before, and returns the inner
   * column that the other helpers add to.
   */
  static LinearLayout page(Activity activity) {
    activity.getWindow().setStatusBarColor(BACKGROUND);
    activity.getWindow().setNavigationBarColor(BACKGROUND);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    int padding = dp(activity, 24);
    content.setPadding(padding, padding, padding, padding);

    // Width of the column is min(screen, 720 dp): at density 2 a 1080 px phone gets 1080 px, while
    // a 2560 px tablet gets a centred 1440 px column.
    int screen = activity.getResources().getDisplayMetrics().widthPixels;
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(content, new FrameLayout.LayoutParams(
        Math.min(screen, dp(activity, MAX_WIDTH_DP)), LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    ScrollView scroll = new ScrollView(activity);
    scroll.setBackgroundColor(BACKGROUND);
    // Stretches the frame to at least the viewport height, so short pages still fill the screen.
    scroll.setFillViewport(true);
    scroll.addView(frame);
    activity.setContentView(scroll);
    return content;
  }

  /**
   * Adds a row with the 64 dp launcher icon on the left and a bold title over a muted subtitle on
   * the right.
   */
  static void header(Activity activity, LinearLayout root, String title, String subtitle) {
    LinearLayout head = new LinearLayout(activity);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(activity);
    logo.setImageDrawable(activity.getDrawable(R.mipmap.ic_launcher));
    int icon = dp(activity, 64);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(icon, icon);
    logoParams.rightMargin = dp(activity, 16);
    head.addView(logo, logoParams);
    LinearLayout labels = new LinearLayout(activity);
    labels.setOrientation(LinearLayout.VERTICAL);
    TextView name = text(activity, title, 26, TEXT);
    name.setTypeface(Typeface.DEFAULT_BOLD);
    labels.addView(name);
    labels.addView(text(activity, subtitle, 14, MUTED));
    head.addView(labels);
    root.addView(head);
  }

  static TextView text(Context context, String value, float size, int color) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    return view;
  }

  static void section(Context context, LinearLayout root, String title) {
    TextView view = text(context, title, 15, GOLD);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    // The heading spans the column width.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, 24);
    params.bottomMargin = dp(context, 4);
    root.addView(view, params);
  }

  /**
   * Returns an empty, full-width text block; callers set its text later.
   */
  static TextView card(Context context, LinearLayout root) {
    TextView view = text(context, "", 15, TEXT);
    view.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
    view.setBackground(shape(context, SURFACE, false));
    view.setLineSpacing(0, 1.15f);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, 20);
    root.addView(view, params);
    return view;
  }

  static Button button(Context context, LinearLayout root, String label, boolean primary, View.OnClickListener action) {
    Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(primary ? 18 : 16);
    button.setTextColor(TEXT);
    if (primary) button.setTypeface(Typeface.DEFAULT_BOLD);
    // Removes the platform's state-driven animation, so only the background drawable shows press
    // and focus.
    button.setStateListAnimator(null);
    int normal = primary ? RED : SURFACE;
    int focused = primary ? RED_FOCUSED : SURFACE_FOCUSED;
    button.setBackground(background(context, normal, focused));
    button.setMinHeight(dp(context, primary ? 60 : 52));
    button.setOnClickListener(action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, 8);
    root.addView(button, params);
    return button;
  }

  /**
   * The label is fixed here; the value on the right is filled in later through Row.set.
   */
  static Row row(Context context, LinearLayout root, String label, View.OnClickListener action) {
    Row row = new Row(context, label);
    row.setOnClickListener(action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, 8);
    root.addView(row, params);
    return row;
  }

  /**
   * A focusable, clickable two-line entry: the label and a gold value on one line, and an optional
   * muted note below it.
   */
  static final class Row extends LinearLayout {
    private final TextView value;
    private final TextView note;

    Row(Context context, String label) {
      super(context);
      setOrientation(LinearLayout.VERTICAL);
      setFocusable(true);
      setClickable(true);
      setBackground(background(context, SURFACE, SURFACE_FOCUSED));
      int padding = dp(context, 16);
      setPadding(padding, dp(context, 12), padding, dp(context, 12));
      setMinimumHeight(dp(context, 52));
      setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout line = new LinearLayout(context);
      line.setOrientation(LinearLayout.HORIZONTAL);
      line.setGravity(Gravity.CENTER_VERTICAL);
      TextView labelView = text(context, label, 16, TEXT);
      // Zero width with weight 1 lets the label take all space left after the value's natural
      // width.
      line.addView(labelView,
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      value = text(context, "", 16, GOLD);
      value.setGravity(Gravity.END);
      LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      valueParams.leftMargin = dp(context, 12);
      line.addView(value, valueParams);
      addView(line);
      note = text(context, "", 13, MUTED);
      note.setVisibility(GONE);
      addView(note);
    }

    /**
     * Clears any earlier note and hides it.
     */
    void set(String state) {
      set(state, null);
    }

    /**
     * Only a null details hides the note; an empty string leaves it visible with no text.
     */
    void set(String state, String details) {
      value.setText(state);
      note.setText(details == null ? "" : details);
      note.setVisibility(details == null ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
      // The superclass call keeps the enabled state; the alpha of 0.45 only dims the row so it
      // looks disabled.
      super.setEnabled(enabled);
      setAlpha(enabled ? 1f : 0.45f);
    }
  }
}
