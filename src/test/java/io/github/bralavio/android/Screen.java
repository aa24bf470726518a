package io.github.bralavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the user sees of a screen, and the user's presses on it. */
final class Screen {
  private Screen() {}

  /** The screen's texts in screen order: "[button] label", "[row] label | value | note", text. */
  static List<String> lines(View view) {
    List<String> out = new ArrayList<>();
    add(view, out);
    return out;
  }

  private static void add(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String state = view.isEnabled() ? "] " : ", disabled] ";
    if (view instanceof Ui.Row) {
      out.add("[row" + state + String.join(" | ", texts(view, new ArrayList<>())));
    } else if (view instanceof Button) {
      out.add("[button" + state + ((Button) view).getText());
    } else if (view instanceof TextView) {
      out.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) add(group.getChildAt(i), out);
    } else if (view instanceof ImageView) {
      out.add(((ImageView) view).getDrawable() != null ? "[image]" : "[empty image]");
    } else {
      out.add("[" + view.getClass().getSimpleName() + "]");
    }
  }

  private static List<String> texts(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView) {
      out.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }
    return out;
  }

  /** All that the screen shows, a line each, once the posted work has run. */
  static String text(Activity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    return String.join("\n", lines(activity.getWindow().getDecorView()));
  }

  /** The button with this text, or the row with this label; null when none shows. */
  private static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof Ui.Row) {
      return texts(view, new ArrayList<>()).get(0).equals(label) ? view : null;
    }
    if (view instanceof Button) {
      return ((Button) view).getText().toString().equals(label) ? view : null;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Presses a shown, enabled button or row. */
  static void press(Activity activity, String label) {
    View view = find(activity.getWindow().getDecorView(), label);
    assertNotNull("no " + label + " on the screen", view);
    assertTrue(label + " is disabled", view.isEnabled());
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The value a row shows. */
  static String value(Activity activity, String label) {
    shadowOf(Looper.getMainLooper()).idle();
    View row = find(activity.getWindow().getDecorView(), label);
    assertNotNull("no " + label + " on the screen", row);
    return texts(row, new ArrayList<>()).get(1);
  }

  /** Presses a button that opens the system file picker, and picks the file there. */
  static void pick(Activity activity, String label, File file) {
    press(activity, label);
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }
}
