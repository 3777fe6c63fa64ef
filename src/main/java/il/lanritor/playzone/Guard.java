/*
 * Adds a 250 ms polling loop to `PanelGuard` that reads the package of the active window and,
 * when a decision may be needed, passes a synthetic window-state event to
 * `PanelGuard.onAccessibilityEvent`, and from there to `BaseGuard`. The loop starts on connect and is removed in `onDestroy`.
 */
package il.lanritor.playzone;

import android.os.PowerManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

// ---------------------------------------------------------------------------------------------
// The guard with polling: four times a second it looks at the active window and feeds what it
// finds to the event handling, so a missed window event does not leave a game unwatched.
// ---------------------------------------------------------------------------------------------
public class Guard extends PanelGuard implements Runnable {
    // --- polling loop ---
    @Override public void onDestroy() { handler.removeCallbacks(this); super.onDestroy(); }
    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        // Removing pending callbacks first means a reconnect never runs two loops at once.
        handler.removeCallbacks(this);
        run();
    }
    @Override public void run() {
        // The next poll is posted before any check, so every early return still keeps the loop
        // alive.
        handler.postDelayed(this, 250);  // four times a second
        // `book` is null until `BaseGuard.onServiceConnected` runs.
        if (book == null) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || !pm.isInteractive()) return;  // the screen is off
        // the package of the active window
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        CharSequence cs = root.getPackageName();
        root.recycle();
        if (cs == null) return;
        String pkg = cs.toString();
        if (pkg.equals(getPackageName()) || pkg.equals("com.android.systemui") || pkg.equals("android")) return;  // our own windows and the system's

        if (book.set("games").contains(pkg)) {
            if (pkg.equals(game)) { if (pause == null) addButton(); return; }  // charged by the tick, not here
            // With no game open, the permitted package is forwarded so `BaseGuard` can start play.
            // Another game inside the 500 ms window is skipped; otherwise it is forwarded so
            // `BaseGuard` asks for the gate again.
            if (game.isEmpty() && !pkg.equals(permit)) {
                if (pkg.equals(gatePkg) && SystemClock.elapsedRealtime() - gateRequested < 500) return;  // the gate was just requested
                gatePkg = "";  // request the gate again
            }
        } else {
            // Outside games, an event is forwarded only when a game is open, so that `BaseGuard`
            // stops play.
            if (game.isEmpty()) return;
        }
        // forward a synthetic window event to the event handling, as TYPE_WINDOW_STATE_CHANGED would
        AccessibilityEvent seen = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        seen.setPackageName(pkg);
        // A generic class name keeps `BaseGuard`'s own-button and gate checks from matching the
        // event.
        seen.setClassName("android.app.Activity");
        super.onAccessibilityEvent(seen);
        seen.recycle();
    }
}
