/*
 * The child side as the service sees it: Guard bound as the system binds it, fed window events,
 * polled windows, touches and the screen-off broadcast.
 */
package il.lanritor.playzone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.time.LocalDate;

/**
 * Runs under Robolectric so that idling the main looper runs Guard's posted work on a simulated
 * clock, and the shadow application records each activity Guard starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * g is the Guard under test and b is the storage holding child "k", whose limit of 2 minutes
     * (120000 ms) covers both com.g and com.h.
     */
    Guard g;Book b;

    /**
     * Builds the window-state-changed event that Guard receives when an app comes to the front;
     * see() gives it a class name ending in ".Main".
     */
    static AccessibilityEvent window(String pkg,String cls){
        AccessibilityEvent e=AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);e.setClassName(cls);return e;
    }

    /**
     * Each test starts with two launchable games, one child allowed both of them, and a freshly
     * bound Guard; the games and child are written before the bind.
     */
    @Before public void bind(){
        // the host's frames don't move the clock, so charges can be counted to the millisecond
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // live is static, so it is cleared first to keep a Guard from an earlier test from still
        // being registered.
        BaseGuard.live=null;
        Ui.game("com.g","Alpha");Ui.game("com.h","Beta");
        b=Ui.kid("k","דנה","1111",2,"com.g","com.h");
        g=Ui.guard();
    }

    void see(String pkg){g.onAccessibilityEvent(window(pkg,pkg+".Main"));}
    /**
     * Moves the main looper's clock forward by ms and runs every task due by then, which is how
     * the time-based tests charge play.
     */
    void idle(long ms){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));}
    /**
     * The permit has to come before the window event; without it the window opens the pin gate, as
     * the first test shows.
     */
    void play(){g.allow("k","com.g");see("com.g");}
    /** Today's and yesterday's usage, so a run across midnight still counts it all. */
    long played(){LocalDate d=LocalDate.now();return b.p.getLong(b.key("k",d),0)+b.p.getLong(b.key("k",d.minusDays(1)),0);}
    /**
     * Each call takes the next started activity off the queue, so a later Ui.started() returning
     * null means nothing else was launched.
     */
    void gate(String mode){
        Intent i=Ui.started();
        assertEquals(Gate.class.getName(),i.getComponent().getClassName());
        assertEquals(mode,i.getStringExtra("mode"));
    }

    /**
     * The gate opens at 0 ms, is held back at 400 ms, and opens again at 600 ms, which is past 500
     * ms after the first one.
     */
    @Test public void gameWithoutPermitOpensPinGateOncePer500ms(){
        see("com.g");
        gate("pin");
        idle(400);see("com.g");
        assertNull(Ui.started());
        idle(200);see("com.g");
        gate("pin");
    }

    /**
     * A permit given at 0 ms but first used at 5100 ms no longer admits the game: the pin gate
     * opens and no game is recorded.
     */
    @Test public void permitUsedAfterDeadlineGivesPinGate(){
        g.allow("k","com.g");
        idle(5100);see("com.g");
        gate("pin");
        assertEquals("",g.game);
    }

    /**
     * The button starts at the full 02:00 in colour 0xffffffff. After 61000 ms exactly 61000 ms is
     * charged, 00:59 remains and the colour is 0xffffdf91. After another 59000 ms the 120000 ms
     * limit is reached, the end gate opens, and the game and button are cleared.
     */
    @Test public void playIsChargedAndEndsAtZero(){
        play();
        assertEquals("com.g",g.game);
        assertEquals("Ⅱ\n02:00",g.pause.getText().toString());
        assertEquals(0xffffffff,g.pause.getCurrentTextColor());
        idle(61000);
        assertEquals(61000,played());
        assertEquals("Ⅱ\n00:59",g.pause.getText().toString());
        assertEquals(0xffffdf91,g.pause.getCurrentTextColor());
        idle(59000);
        gate("end");
        assertEquals(120000,played());
        assertEquals("",g.game);
        assertNull(g.pause);
    }

    /**
     * A drag from (10,10) to (-500,50000) is clamped to x 0 and y screen height minus button
     * height, saves y, and opens nothing. A press and release with no movement opens the pause
     * gate.
     */
    @Test public void pauseButtonTapOpensGateAndDragIsClampedAndSaved(){
        play();
        WindowManager.LayoutParams p=(WindowManager.LayoutParams)g.pause.getLayoutParams();
        long t=SystemClock.uptimeMillis();
        g.pause.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_DOWN,10,10,0));
        g.pause.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_MOVE,-500,50000,0));
        g.pause.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_UP,-500,50000,0));
        android.graphics.Point screen=new android.graphics.Point();
        ((WindowManager)g.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        assertEquals(0,p.x);
        assertEquals(screen.y-p.height,p.y);
        assertEquals(p.y,g.getSharedPreferences("pause_position",0).getInt("y",-1));
        assertNull(Ui.started());
        g.pause.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_DOWN,10,10,0));
        g.pause.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_UP,10,10,0));
        gate("pause");
    }

    /**
     * 1000 ms on com.g is followed by a hand-over to com.h under the same player. Panel windows
     * leave play running, and the next 1000 ms ends with com.other, giving 2000 ms charged in
     * total.
     */
    @Test public void otherAppsStopPlayPanelsDoNotAndGamesHandOver(){
        play();
        idle(1000);see("com.h");
        assertEquals("com.h",g.game);
        assertEquals("k",g.player);
        g.onAccessibilityEvent(window("com.android.systemui","android.widget.FrameLayout"));
        g.onAccessibilityEvent(window("android","com.android.internal.policy.NotificationShade"));
        assertEquals("com.h",g.game);
        idle(1000);see("com.other");
        assertEquals("",g.game);
        assertNull(g.pause);
        assertEquals(2000,played());
        // moving to another game with no time left ends play
        play();
        // Today's usage is set to the full 120000 ms limit, so the switch to com.h finds no time
        // left.
        b.p.edit().putLong(b.key("k",LocalDate.now()),120000).commit();
        see("com.h");
        gate("end");
    }

    /**
     * Checks the two negative cases: the android package with a non-panel class, and a StatusBar
     * class outside the system packages.
     */
    @Test public void onlySystemUiAndAndroidPanelWindowsAreSystemPanels(){
        assertFalse(PanelGuard.isSystemPanel("android","com.android.internal.app.ChooserActivity"));
        assertFalse(PanelGuard.isSystemPanel("com.other","StatusBar"));
    }

    /**
     * After 1000 ms of play, the first screen-off stops play, keeps the 1000 ms charge and
     * performs one home action. The second screen-off has nothing pending and adds no action.
     */
    @Test public void screenOffStopsClockAndGoesHomeOnlyIfPending(){
        play();
        idle(1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("",g.game);
        assertEquals(1000,played());
        assertEquals(java.util.List.of(AccessibilityService.GLOBAL_ACTION_HOME),shadowOf(g).getGlobalActionsPerformed());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1,shadowOf(g).getGlobalActionsPerformed().size());
    }

    /**
     * No events are sent here: Guard sees only the root of the active window, and 250 ms of idling
     * is long enough for it to check. A game root opens the gate, a permitted game is admitted,
     * and another app's root ends play.
     */
    @Test public void pollingGatesAGameAndEndsPlayWithoutEvents(){
        AccessibilityNodeInfo game=new AccessibilityNodeInfo();game.setPackageName("com.g");
        shadowOf(g).setRootInActiveWindow(game);
        idle(250);
        gate("pin");
        g.allow("k","com.g");
        idle(250);
        assertEquals("com.g",g.game);
        AccessibilityNodeInfo other=new AccessibilityNodeInfo();other.setPackageName("com.other");
        shadowOf(g).setRootInActiveWindow(other);
        idle(250);
        assertEquals("",g.game);
    }
}
