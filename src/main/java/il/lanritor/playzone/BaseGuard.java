/*
 * An accessibility service that limits play time for a listed set of game packages, driven by
 * window-state-change events. A game opened without a permit sends the child to the `Gate`
 * activity in "pin" mode. `allow` grants a five-second permit for one player and package; if that
 * game opens in time, it becomes the open game, the pause button appears and `tick` starts. `tick`
 * charges elapsed time through `bill` at least once a second and opens the gate in "end" mode when
 * no time is left. Any other app, `onInterrupt`, service destruction or the screen turning off
 * ends play through `stopPlay`. All of these share the fields `game`, `player`, `permit`,
 * `gatePkg` and `mark`.
 */
package il.lanritor.playzone;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

// ---------------------------------------------------------------------------------------------
// The guard: watches the foreground app, charges play time, and sends games to the gate when no time is left.
// ---------------------------------------------------------------------------------------------
public class BaseGuard extends AccessibilityService {
    /**
     * Set when the service connects and cleared in `onDestroy`, so it is non-null only while the
     * service is connected.
     */
    static BaseGuard live;  // the running guard, or null
    Book book;

    /**
     * The main-looper handler runs `tick`, so the pause button is updated from the same thread
     * that created it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    // who is playing what, and the authorization window
    String player = "", permit = "", gatePkg = "", game = "", test = "";
    /**
     * `deadline` is the `elapsedRealtime` up to which `permit` may be used; `gateRequested` is
     * when the gate was last started and feeds the 500 ms duplicate check.
     */
    long deadline, gateRequested;

    // the floating pause button, shown while a game is open
    Button pause;

    boolean registered;

    @Override protected void onServiceConnected() {
        live = this;
        book = new Book(this);
        // Clears the stored "tested" flag on every connect.
        book.p.edit().putBoolean("tested", false).apply();

        registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registered = true;
    }

    // the open game's ticker: charges the time played, then checks again within a second or when the time runs out
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // `stopPlay` empties `game`, so a tick that is already posted ends itself here.
            if (game.isEmpty()) return;
            bill();
            long left = book.left(player);
            // Example: with 2500 ms left the next tick comes in 1000 ms. With 400 ms left it comes
            // in 400 ms, and that tick bills, sees no time and opens the gate.
            if (left <= 0) showGate(game, "end", player);
            else handler.postDelayed(this, Math.min(left, 1000));
        }
    };

    // parent approved a <player, pkg> out of the gate; the kid has a short moment to open that game
    void allow(String kid, String pkg) {
        // This runs first so that a game still open is billed to the previous player before
        // `player` is replaced.
        stopPlay();
        player = kid;
        permit = pkg;
        deadline = SystemClock.elapsedRealtime() + 5000;
        // Clearing `gatePkg` means the next gate request for the same package is not held back by
        // the 500 ms check.
        gatePkg = "";
    }

    // charge the open game for the time since the last charge, against the kid who is playing
    void bill() {
        if (game.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        // Time is measured on the monotonic clock, and `max(0, …)` keeps a charge from going
        // negative. Example: `mark` 10000, now 10800 charges 800 ms and moves `mark` to 10800.
        book.charge(player, Math.max(0, now - mark), System.currentTimeMillis());
        mark = now;
    }

    void stopPlay() {
        handler.removeCallbacks(tick);
        bill();
        // `bill` must run before these fields are cleared because it needs `game` and `player`. An
        // unused permit is dropped here too.
        game = player = permit = "";
        removeButton();
    }

    long mark;  // SystemClock when the open game started or was last charged
    void showGate(String pkg, String mode, String child) {
        stopPlay();
        gatePkg = pkg;
        gateRequested = SystemClock.elapsedRealtime();
        // `FLAG_ACTIVITY_NEW_TASK` is needed to start an activity from a service. The arguments
        // are read before `stopPlay` clears `game` and `player`.
        startActivity(new Intent(this, Gate.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("pkg", pkg).putExtra("mode", mode).putExtra("id", child));
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent ev) {
        if (book == null || ev.getPackageName() == null || ev.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String pkg = ev.getPackageName().toString(), cls = String.valueOf(ev.getClassName());
        if (pkg.equals(getPackageName()) && (cls.equals("android.widget.Button") || cls.equals("android.view.View"))) return;  // events of our own pause button

        // Moving straight from one game to another keeps the same player, and `mark` stays
        // continuous because `bill` reset it.
        if (book.set("games").contains(pkg)) {
            if (!game.isEmpty()) {  // moving from the open game to another game: bill it, then the gate if no time is left, else go on with the new one
                bill();
                if (book.left(player) == 0) { showGate(pkg, "end", player); return; }
                game = pkg;
                return;
            }
            // Example: `allow` at 20000 sets the deadline to 25000. The game opening at 24000
            // starts play; opening at 26000 falls through to the PIN gate.
            if (permit.equals(pkg) && SystemClock.elapsedRealtime() <= deadline) {
                permit = "";
                game = pkg;
                mark = SystemClock.elapsedRealtime();
                addButton();  // show the pause button only while a game is open
                tick.run();   // start the ticker
                return;
            }
            // the gate for this game was just requested; don't request it again
            if (pkg.equals(gatePkg) && SystemClock.elapsedRealtime() - gateRequested < 500) return;
            showGate(pkg, "pin", "");  // a game opened without a permit: ask for the PIN
            return;
        }
        // the gate itself is in front
        if (pkg.equals(getPackageName()) && cls.equals(Gate.class.getName())) return;
        // our own windows while a permit is waiting to be used
        if (!permit.isEmpty() && pkg.equals(getPackageName())) return;
        // Any other app ends play and bills what was played up to now.
        stopPlay();
        // Our own windows, other than the gate and the pause button, keep `gatePkg` for the
        // duplicate check.
        if (!pkg.equals(getPackageName())) gatePkg = "";
    }

    // the pause button, floating over the open game
    void addButton() {
        if (pause != null) return;
        pause = new Button(this);
        pause.setText("Ⅱ  השהה");
        pause.setTextColor(0xffffffff);
        pause.setTextSize(14);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Page.TEAL);
        bg.setCornerRadius(30);
        pause.setBackground(bg);
        // A click opens the gate only while a game is open.
        pause.setOnClickListener(v -> { if (!game.isEmpty()) showGate(game, "pause", player); });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);  // never takes focus; touches outside the button go to the game
        params.gravity = Gravity.TOP | Gravity.LEFT;  // top-left corner
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(pause, params);
    }

    void removeButton() {
        // Setting `pause` to null lets `addButton` create a new button next time.
        if (pause != null) { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeViewImmediate(pause); pause = null; }
    }

    @Override public void onInterrupt() { stopPlay(); }
    @Override public void onDestroy() {
        stopPlay();
        // The receiver is unregistered only if `onServiceConnected` registered it.
        if (registered) unregisterReceiver(screen);
        live = null;
        super.onDestroy();
    }

    // screen turned off: stop the open game's clock at once, and go home if a game, gate or permit was pending
    final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // This is computed before `stopPlay`, because `stopPlay` empties `game` and `permit`.
            boolean playing = !game.isEmpty() || !gatePkg.isEmpty() || !permit.isEmpty();
            stopPlay();
            gatePkg = "";
            if (playing) performGlobalAction(GLOBAL_ACTION_HOME);
        }
    };
}
