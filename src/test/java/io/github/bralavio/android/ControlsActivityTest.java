/*
 * Checks the button remapping screen under Robolectric by opening it through the launcher's "Remap
 * buttons" intent and driving it with taps, key events and joystick motions. Each test reads the
 * saved button map back from the game settings, a comma-separated list of game=controller pairs
 * that is empty when the Xbox default applies. Alongside the map, the screen text shows which row
 * is waiting and what each row is bound to.
 */
package io.github.bralavio.android;

import static io.github.bralavio.android.Screen.press;
import static io.github.bralavio.android.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsActivityTest {
  private ControlsActivity controls;

  @Before
  public void openFromTheLauncher() {
    // Robolectric starts with no shared storage volume, and the settings file needs one before
    // either activity is built.
    ShadowEnvironment.addExternalDir("emulated");
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    press(launcher, "Remap buttons");
    // The controls activity is built from the intent the launcher really started, so the setup
    // also checks that the button opens it.
    Intent opened = shadowOf(launcher).getNextStartedActivity();
    controls = Robolectric.buildActivity(ControlsActivity.class, opened).setup().get();
  }

  /**
   * Reads the map from the settings file rather than from the screen, so each assertion shows what
   * the game would load.
   */
  private String saved() {
    return GameSettings.getText(controls, GameSettings.BUTTON_MAP);
  }

  /** A joystick motion with one axis pushed. */
  private static MotionEvent axis(int axis, float value) {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    // A new PointerCoords has every axis at zero, so each event moves only the one named stick,
    // trigger or hat axis.
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.setAxisValue(axis, value);
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
  }

  @Test
  public void layoutsAndAButtonPressAreSavedAsTheButtonMap() {
    // The Nintendo layout is saved as four swapped pairs, game button first.
    press(controls, "Nintendo layout (swap A/B and X/Y)");
    assertEquals("a=b,b=a,x=y,y=x", saved());
    assertTrue(text(controls).contains("[button] Game A: controller B\n[button] Game B: controller A"));

    press(controls, "Xbox layout (default)");
    // The Xbox default is stored as an empty string, not as a list of identity pairs.
    assertEquals("", saved());

    // A row's label shows its current binding, and pressing it puts the row into the waiting state
    // checked below.
    press(controls, "Game Start: controller Start");
    assertTrue(text(controls).contains("Press the controller button that should act as Start."));
    assertTrue(text(controls).contains("[button] Game Start: press a button..."));
    // Pressing Select on the controller binds it to Start; the map names that controller button
    // back.
    controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
    assertEquals("start=back", saved());
    assertTrue(text(controls).contains("[button] Game Start: controller Back"));

    // Each assignment is already saved, so Done only has to finish the activity.
    press(controls, "Done");
    assertTrue(controls.isFinishing());
  }

  @Test
  public void aTriggerAssignsOnlyOnceReleasedAndTheHatAssignsADirection() {
    // A trigger held while the row is picked must come back first.
    controls.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_LTRIGGER, 1f));
    press(controls, "Game LB: controller LB");
    // This pull is the same trigger that was held before the pick, so it does not count and the
    // map stays empty.
    controls.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_LTRIGGER, 1f));
    assertEquals("", saved());
    controls.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_LTRIGGER, 0f));
    // After the release, a full pull on the gas axis binds LB, and that axis is saved as rt.
    controls.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_GAS, 1f));
    assertEquals("lb=rt", saved());

    // The hat is reported at rest before the Y row is picked.
    controls.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_HAT_X, 0f));
    press(controls, "Game Y: controller Y");
    // Hat Y at -1 is saved as up, and the new pair is appended after lb=rt, so earlier bindings
    // stay.
    controls.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_HAT_Y, -1f));
    assertEquals("lb=rt,y=up", saved());
  }

  @Test
  public void aTouchCancelsTheWait() {
    press(controls, "Game A: controller A");
    long now = SystemClock.uptimeMillis();
    // The touch is consumed and ends the wait, so the B press that follows binds nothing and the A
    // row keeps controller A.
    assertTrue(controls.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
    assertEquals("", saved());
    String screen = text(controls);
    assertTrue(screen, screen.contains("Choose a game button, then press the controller button to use for it."));
    assertTrue(screen, screen.contains("[button] Game A: controller A"));
  }
}
