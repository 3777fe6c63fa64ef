/*
 * The lock screen, started from the intent that the service sends.
 */
package il.lanritor.playzone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    Guard g;Book b;ActivityController<Gate> c;

    @Before public void bind(){
        // Clears the static instance before each test, so no guard from an earlier test is
        // visible.
        BaseGuard.live=null;
        Ui.game("com.g","Alpha");
        b=Ui.kid("k","דנה","1111",30,"com.g");
        g=Ui.guard();
    }

    /**
     * `showGate` puts pkg, mode and id on the intent it starts. The Gate is then built from
     * `Ui.started()`.
     */
    Gate open(String mode,String id){g.showGate("com.g",mode,id);c=Robolectric.buildActivity(Gate.class,Ui.started()).setup();return c.get();}
    /**
     * Finds the time-left view by its content description, which holds the remaining time.
     */
    static boolean ring(Gate x,String left){for(View v:Ui.all(x))if(("נותרו להיום "+left).equals(v.getContentDescription()))return true;return false;}

    /**
     * A wrong code keeps the entry screen. The right code shows the child and the full 30 minutes.
     * Starting play sets `player` and `permit` as `allow` does, launches the game and finishes the
     * gate.
     */
    @Test public void pinGivesReadyScreenAndPermit(){
        Gate x=open("pin","");
        Ui.code(x,"0000");
        assertTrue(Ui.shown(x,"הקוד לא זוהה. נסו שוב"));
        Ui.code(x,"1111");
        assertTrue(Ui.shown(x,"דנה"));
        assertTrue(ring(x,"30:00"));
        Ui.click(x,"התחל לשחק");
        assertEquals("k",g.player);
        assertEquals("com.g",g.permit);
        assertEquals("com.g",Ui.started().getComponent().getPackageName());
        assertTrue(x.isFinishing());
    }

    @Test public void readyScreenFollowsTimeUsed(){
        // One used minute gives the continue label and 29:00. Storing 1800000 ms, equal to the
        // 30-minute limit, makes the next entry show that the day's time is over.
        b.p.edit().putLong(b.key("k",LocalDate.now()),60000).commit();
        Gate x=open("pin","");
        Ui.code(x,"1111");
        assertTrue(Ui.shown(x,"המשך לשחק"));
        assertTrue(ring(x,"29:00"));
        b.p.edit().putLong(b.key("k",LocalDate.now()),1800000).commit();
        Ui.click(x,"חזרה לנגן");
        x=open("pin","");
        Ui.code(x,"1111");
        assertTrue(Ui.shown(x,"הזמן להיום הסתיים"));
    }

    @Test public void pauseScreenShowsChildAndContinuesWithCode(){
        // In pause mode the id identifies the child, so no code is asked before the child's time
        // is shown.
        Gate x=open("pause","k");
        assertTrue(Ui.shown(x,"המשחק בהשהיה"));
        assertTrue(Ui.shown(x,"דנה"));
        assertTrue(ring(x,"30:00"));
        Ui.click(x,"המשך עם קוד");
        assertTrue(Ui.shown(x,"הכניסו את הקוד האישי"));
    }

    @Test public void endScreenGoesHomeOrSwitchesChild(){
        Gate x=open("end","k");
        assertTrue(Ui.shown(x,"הזמן להיום הסתיים"));
        Ui.click(x,"החלפת ילד");
        assertTrue(Ui.shown(x,"הכניסו את הקוד האישי"));
        x=open("end","k");
        // `gatePkg` is set by `showGate`, and going home from the end screen clears it.
        assertEquals("com.g",g.gatePkg);
        Ui.click(x,"חזרה לנגן");
        assertTrue(Ui.started().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("",g.gatePkg);
        assertTrue(x.isFinishing());
    }

    @Test public void asksForPinAgainAfterStop(){
        Gate x=open("pin","");
        Ui.code(x,"1111");
        assertTrue(Ui.shown(x,"התחל לשחק"));
        // A full stop and restart must drop the ready screen and ask for the code again.
        c.pause().stop().restart().start().resume();
        assertTrue(Ui.shown(x,"הכניסו את הקוד האישי"));
        assertFalse(Ui.shown(x,"התחל לשחק"));
    }
}
