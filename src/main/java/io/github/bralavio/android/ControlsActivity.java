package io.github.bralavio.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Maps physical controller buttons to the buttons the game sees. */
public class ControlsActivity extends Activity {

    /** Swaps A/B and X/Y. */
    private static final String NINTENDO_LAYOUT = "a=b,b=a,x=y,y=x";

    /** Each entry is {key, label}: the key stored in the setting and the label shown on screen. */
    private static final String[][] INPUTS = {
        {"a", "A"}, {"b", "B"}, {"x", "X"}, {"y", "Y"},
        {"lb", "LB"}, {"rb", "RB"}, {"lt", "LT"}, {"rt", "RT"},
        {"back", "Back"}, {"start", "Start"}, {"ls", "Left stick click"}, {"rs", "Right stick click"},
        {"up", "D-pad up"}, {"down", "D-pad down"}, {"left", "D-pad left"}, {"right", "D-pad right"},
    };

    /**
     * Game button key -> controller button key. A game button with no entry reads its own
     * controller button. Insertion order keeps saved pairs in a stable order.
     */
    private final Map<String, String> map = new LinkedHashMap<>();
    private final Button[] rows = new Button[INPUTS.length];
    private int listeningRow = -1; // -1: not capturing a button
    private boolean axisHeld; // a trigger or the hat is pushed past the threshold right now
    private boolean axisArmed; // it was released since we started listening
    private TextView hint;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // An unreadable or missing setting yields "", which parses to an empty map: the default
        // layout.
        parse(GameSettings.getText(this, GameSettings.BUTTON_MAP));

        LinearLayout body = Ui.page(this);
        Ui.header(this, body, "Controls", "Which controller button acts as which game button");

        hint = Ui.card(this, body);

        Ui.section(this, body, "Layout");
        addButton(body, "Xbox layout (default)", () -> {
            map.clear(); // no overrides: identity, A stays A
            save();
        });
        addButton(body, "Nintendo layout (swap A/B and X/Y)", () -> {
            // parse clears the map first, so any custom assignments are replaced, not merged.
            parse(NINTENDO_LAYOUT);
            save();
        });

        Ui.section(this, body, "Buttons");
        for (int row = 0; row < INPUTS.length; row++) {
            // The lambda needs its own copy of the loop index.
            int index = row;
            rows[row] = addButton(body, "", () -> {
                listeningRow = index;
                // A trigger can be held before the user picks this row; it has to come
                // back before it means anything here, or it would assign immediately.
                axisArmed = !axisHeld;
                refresh();
            });
        }

        Ui.section(this, body, " ");
        Ui.button(this, body, "Done", true, v -> finish());

        refresh();
    }

    private Button addButton(LinearLayout parent, String text, Runnable onClick) {
        return Ui.button(this, parent, text, false, v -> onClick.run());
    }

    /** "a=b,b=a,..." -> map. Unparseable pairs are dropped rather than written back out. */
    private void parse(String text) {
        map.clear();
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            // Skips pairs with no '=' and pairs with an empty left side such as "=a". An empty
            // right side fails the label check below.
            if (eq <= 0) continue;
            String from = pair.substring(0, eq);
            String to = pair.substring(eq + 1);
            // Both sides must be known keys. For a repeated game key, the later pair wins.
            if (label(from) != null && label(to) != null) {
                map.put(from, to);
            }
        }
    }

    private static String label(String key) {
        for (String[] input : INPUTS) {
            if (input[0].equals(key)) return input[1];
        }
        return null;
    }

    private void refresh() {
        for (int row = 0; row < INPUTS.length; row++) {
            // Unmapped rows fall back to their own key, e.g. "Game A: controller A".
            String source = map.getOrDefault(INPUTS[row][0], INPUTS[row][0]);
            rows[row].setText(row == listeningRow
                    ? "Game " + INPUTS[row][1] + ": press a button..."
                    : "Game " + INPUTS[row][1] + ": controller " + label(source));
        }
        hint.setText(listeningRow >= 0
                ? "Press the controller button that should act as " + INPUTS[listeningRow][1]
                        + ". Touch the screen to cancel."
                : "Choose a game button, then press the controller button to use for it.");
    }

    /** Drops identity mappings: an empty setting means the default layout, which is what "Xbox" is. */
    private void save() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Identity pairs are not written, e.g. {a=a, b=a} saves "b=a".
            if (e.getKey().equals(e.getValue())) continue;
            if (out.length() > 0) out.append(',');
            out.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            GameSettings.setText(this, GameSettings.BUTTON_MAP, out.toString());
        } catch (IOException e) {
            // refresh is skipped so the error stays in the hint. The in-memory map keeps the new
            // assignment.
            hint.setText(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        refresh();
    }

    private void assign(String physical) {
        // Only called while a row is listening; both callers check listeningRow first.
        map.put(INPUTS[listeningRow][0], physical);
        listeningRow = -1;
        save();
    }

    private static String nameForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:      return "a";
            case KeyEvent.KEYCODE_BUTTON_B:      return "b";
            case KeyEvent.KEYCODE_BUTTON_X:      return "x";
            case KeyEvent.KEYCODE_BUTTON_Y:      return "y";
            case KeyEvent.KEYCODE_BUTTON_L1:     return "lb";
            case KeyEvent.KEYCODE_BUTTON_R1:     return "rb";
            case KeyEvent.KEYCODE_BUTTON_L2:     return "lt";
            case KeyEvent.KEYCODE_BUTTON_R2:     return "rt";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "ls";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "rs";
            case KeyEvent.KEYCODE_BUTTON_START:  return "start";
            // SELECT is stored under the key "back".
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "back";
            case KeyEvent.KEYCODE_DPAD_UP:       return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:     return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:     return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:    return "right";
            default:                             return null;
        }
    }

    /** Reads the controller, not the phone: other keys keep their usual handling. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (listeningRow < 0) return super.dispatchKeyEvent(e);
        String physical = nameForKey(e.getKeyCode());
        if (physical == null) return super.dispatchKeyEvent(e);
        // A held button repeats; only the first press may assign.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            assign(physical);
        }
        // Controller buttons are consumed while listening, including key-up and repeats, so they
        // never reach the focused view.
        return true;
    }

    /** Triggers and the hat can arrive as motion rather than keys. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) {
            return super.dispatchGenericMotionEvent(e);
        }
        // Some controllers report triggers on the brake and gas axes instead. The larger reading
        // is used.
        float lt = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE));
        float rt = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS));
        float hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);

        String physical = null;
        // If several inputs pass the threshold at once, the first match in this order is the one
        // taken.
        if (lt > 0.5f) physical = "lt";
        else if (rt > 0.5f) physical = "rt";
        else if (hatY < -0.5f) physical = "up";
        else if (hatY > 0.5f) physical = "down";
        else if (hatX < -0.5f) physical = "left";
        else if (hatX > 0.5f) physical = "right";

        // Updated even when not listening, so a row click knows whether an axis is already held.
        axisHeld = physical != null;
        if (listeningRow < 0) return super.dispatchGenericMotionEvent(e);
        if (physical == null) {
            // Only a fully released state arms capture. A trigger still held from a previous
            // assignment cannot assign again.
            axisArmed = true;
        } else if (axisArmed) {
            // assign clears listeningRow, so later motion goes back to normal handling.
            assign(physical);
        }
        return true;
    }

    /** A touch while listening cancels the wait and is consumed. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Only the down event cancels. The rest of the same gesture arrives with listeningRow at
        // -1 and passes through.
        if (listeningRow >= 0 && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listeningRow = -1;
            refresh();
            return true;
        }
        return super.dispatchTouchEvent(e);
    }
}
