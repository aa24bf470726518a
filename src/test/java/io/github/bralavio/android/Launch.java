package io.github.bralavio.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app the way Android does and prints what the launcher shows, in screen order. Not a
 * test: the plain test run skips it; run it with {@code mvn -B test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() {
    // A device has a shared storage volume; Robolectric starts with none.
    File external = ShadowEnvironment.addExternalDir("emulated");
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    System.out.println("Shared storage: " + external);
    print(launcher.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof Ui.Row) {
      List<String> texts = new ArrayList<>();
      collect(view, texts);
      System.out.println("[row] " + String.join(" | ", texts));
    } else if (view instanceof Button) {
      System.out.println("[button" + (view.isEnabled() ? "" : ", disabled") + "] "
          + ((Button) view).getText());
    } else if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    } else {
      System.out.println("[" + view.getClass().getSimpleName() + "]");
    }
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
  }
}
