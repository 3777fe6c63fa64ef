/*
 * The start: Home as the launcher starts it, and Guard as the system binds it.
 */
package il.lanritor.playzone;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homeAsksForParentCodeAndGuardGoesLive(){
        Home h=Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("il.lanritor.playzone",h.getPackageName());
        assertTrue(Ui.shown(h,"להגדרה ראשונה, בחרו קוד הורה בן 4 ספרות"));
        Guard g=Ui.guard();
        assertSame(g,BaseGuard.live);
    }
}
