/*
 * Extends `BaseGuard` with two changes. It drops events from system panels before `BaseGuard` sees
 * them, so pulling down the shade over a game does not stop play. It also makes the pause button a
 * 48 dp draggable square that shows the time left after each `bill`. The position is read from and
 * saved to the "pause_position" preferences.
 */
package il.lanritor.playzone;

import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

/*
Ignores events of the system panels (status bar, notification shade), and turns the pause button
into a small draggable button that shows the time left.
*/
public class PanelGuard extends BaseGuard {
    @Override public void onAccessibilityEvent(AccessibilityEvent ev) {
        if (ev == null || ev.getPackageName() == null) return;
        if (isSystemPanel(ev.getPackageName().toString(), String.valueOf(ev.getClassName()))) return;  // a system panel neither bills nor changes a game's status
        super.onAccessibilityEvent(ev);
    }

    // SystemUI itself, or the system's own status bar and notification windows
    static boolean isSystemPanel(String pkg, String cls) {
        // `&&` binds tighter than `||`, so any SystemUI window matches, but a window from package
        // "android" matches only with one of these class fragments.
        return "com.android.systemui".equals(pkg)
                || "android".equals(pkg)
                  && (cls.contains("StatusBar") || cls.contains("NotificationShade") || cls.contains("NotificationPanel"));
    }

    // the pause button shows the time left, highlighted in the last minute
    @Override void bill() {
        // `super` runs first so that `left` includes the charge just made.
        super.bill();
        if (pause == null || player == null || player.isEmpty() || game.isEmpty()) return;
        long ms = book.left(player);
        String s = Book.clock(ms);
        pause.setText("Ⅱ\n" + s);
        pause.setContentDescription("השהה משחק. נותרו " + s);
        // Example: 61000 ms left is shown in white, while 60000 ms or less is shown in the
        // highlight colour.
        pause.setTextColor(ms > 60000 ? 0xffffffff : 0xffffdf91);
    }

    // a small square button at its last saved position; a tap pauses, a drag moves it and saves the new position
    @Override void addButton() {
        // This check comes before `super` so an existing button is not set up a second time.
        if (pause != null) return;
        super.addButton();
        final Button b = pause;
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        final WindowManager.LayoutParams p = (WindowManager.LayoutParams) b.getLayoutParams();
        // Example: at density 2.0 the button is 96 px square.
        p.width = p.height = Math.round(48 * getResources().getDisplayMetrics().density);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.x = getSharedPreferences("pause_position", MODE_PRIVATE).getInt("x", 0);
        p.y = getSharedPreferences("pause_position", MODE_PRIVATE).getInt("y", 0);
        b.setText("Ⅱ");
        b.setContentDescription("השהה משחק");
        b.setPadding(0, 0, 0, 0);
        b.setTextSize(12);
        b.setSingleLine(false);
        b.setMaxLines(2);
        b.setGravity(Gravity.CENTER);
        // The saved position is clamped to the current screen, and the changed params are applied
        // to the view added by `super`.
        move(b, p, wm, p.x, p.y);

        b.setOnTouchListener(new View.OnTouchListener() {
            final int slop = ViewConfiguration.get(PanelGuard.this).getScaledTouchSlop();
            float sx, sy;
            int ox, oy;
            boolean moved;

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The raw finger position and the button's origin are recorded for measuring
                    // the drag.
                    sx = e.getRawX(); sy = e.getRawY(); ox = p.x; oy = p.y;
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = Math.round(e.getRawX() - sx), dy = Math.round(e.getRawY() - sy);
                    // `moved` stays true once the finger passes the slop, so returning near the
                    // start is still a drag.
                    moved |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                    if (moved) move(b, p, wm, ox + dx, oy + dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Because every event is consumed, a tap fires the click listener set in
                    // `BaseGuard` only through this `performClick`.
                    if (moved) getSharedPreferences("pause_position", MODE_PRIVATE).edit().putInt("x", p.x).putInt("y", p.y).apply();
                    else v.performClick();
                    return true;
                default:
                    return true;
                }
            }
        });
    }

    // moves the button, keeping it on the screen
    private static void move(Button b, WindowManager.LayoutParams p, WindowManager wm, int x, int y) {
        Point s = new Point();
        wm.getDefaultDisplay().getSize(s);
        // Example: a 1080 px wide screen and a 96 px button limit `x` to 0–984, so 2000 becomes
        // 984 and -5 becomes 0.
        p.x = Math.max(0, Math.min(x, s.x - p.width));
        p.y = Math.max(0, Math.min(y, s.y - p.height));
        wm.updateViewLayout(b, p);
    }
}
