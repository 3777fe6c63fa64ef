/*
 * The parent side: Home as the launcher starts it, worked through its screens.
 */
package il.lanritor.playzone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ParentTest {
    /**
     * Kept as a field so that tests can drive Home's lifecycle, such as pause, stop, restart and
     * resume.
     */
    ActivityController<Home> c;

    /**
     * Clears the static live Guard so that Home does not find one bound by an earlier test.
     */
    @Before public void clean(){BaseGuard.live=null;}

    /**
     * setup() takes Home through create, start and resume, as a launch from the launcher would.
     */
    Home start(){c=Robolectric.buildActivity(Home.class).setup();return c.get();}

    /** Home with parent code 1234, logged in to the dashboard. */
    Home parent(){
        // Storing the hash of 1234 under "parent" before Home starts makes it open at login rather
        // than first-run setup; the keypad then enters 1234.
        Book b=new Book(RuntimeEnvironment.getApplication());
        b.p.edit().putString("parent",b.hash("1234")).commit();
        Home h=start();Ui.click(h,"כניסת הורה");Ui.code(h,"1234");
        return h;
    }


    /**
     * The code is entered twice. A mismatch shows a toast and returns to the first prompt, and a
     * matching pair stores the hash rather than the digits.
     */
    @Test public void firstRunStoresOnlyTheHashOfAMatchingCode(){
        Home h=start();
        Ui.code(h,"1234");Ui.code(h,"1235");
        assertEquals("הקודים שונים",ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.shown(h,"להגדרה ראשונה, בחרו קוד הורה בן 4 ספרות"));
        Ui.code(h,"1234");Ui.code(h,"1234");
        assertEquals(h.b.hash("1234"),h.b.val("parent"));
        assertTrue(Ui.shown(h,"מסך ההורה"));
    }

    /**
     * 1, 2, 9, DEL, 3, 4 on hardware keys: DEL removes the 9, leaving 1234, and onKeyUp reports
     * each key as handled.
     */
    @Test public void parentLoginByKeypadAndHardwareKeys(){
        Home h=parent();
        Ui.click(h,"סיום");Ui.click(h,"כניסת הורה");
        Ui.code(h,"9999");
        assertTrue(Ui.shown(h,"הקוד לא זוהה. נסו שוב"));
        for(int k:new int[]{KeyEvent.KEYCODE_1,KeyEvent.KEYCODE_2,KeyEvent.KEYCODE_9,KeyEvent.KEYCODE_DEL,KeyEvent.KEYCODE_3,KeyEvent.KEYCODE_4})
            assertTrue(h.onKeyUp(k,new KeyEvent(KeyEvent.ACTION_UP,k)));
        assertTrue(Ui.shown(h,"מסך ההורה"));
    }

    /**
     * The child is saved with code 5678 and 45 minutes, and the row text shows the limit with used
     * and remaining time. Editing with an empty code and 60 minutes changes the limit but keeps
     * the hash of 5678.
     */
    @Test public void addsAndEditsAChild(){
        Home h=parent();
        Ui.click(h,"הוספת ילד");
        Ui.type(h,"דנה","5678","45");
        Ui.click(h,"שמירה");
        Ui.click(h,"דנה  ·  45 דק׳ ביום\nנוצל 00:00   |   נותר 45:00");
        Ui.type(h,"דנה","","60");
        Ui.click(h,"שמירה");
        assertTrue(Ui.shown(h,"דנה  ·  60 דק׳ ביום\nנוצל 00:00   |   נותר 60:00"));
        String id=h.b.set("kids").iterator().next();
        assertEquals(h.b.hash("5678"),h.b.val("pin/"+id));
    }

    /**
     * Child "a" already holds 1111 and the parent holds 1234. The rows test an empty name, 0, 1441
     * and a non-number (range message), a three-digit code, and each taken code. Each row leaves
     * the form open and saves nothing.
     */
    @Test public void profileChecksRefuseBadInput(){
        Ui.kid("a","אבי","1111",30);
        Home h=parent();
        Ui.click(h,"הוספת ילד");
        String range="יש להזין שם ומכסה של 1 עד 1440 דקות",used="הקוד כבר בשימוש";
        String[][]bad={{"","5678","30",range},{"דנה","5678","0",range},{"דנה","5678","1441",range},{"דנה","5678","עשר",range},
            {"דנה","567","30","הקוד צריך להכיל ארבע ספרות"},{"דנה","1234","30",used},{"דנה","1111","30",used}};
        for(String[]x:bad){
            Ui.type(h,x[0],x[1],x[2]);Ui.click(h,"שמירה");
            assertEquals(x[3],ShadowToast.getTextOfLatestToast());
            assertTrue(Ui.shown(h,"ילד חדש"));
        }
        assertEquals(Set.of("a"),h.b.set("kids"));
        // a child may keep its own code
        Ui.click(h,"ביטול");Ui.click(h,"אבי  ·  30 דק׳ ביום\nנוצל 00:00   |   נותר 30:00");
        Ui.type(h,"אבי","1111","20");Ui.click(h,"שמירה");
        assertTrue(Ui.shown(h,"אבי  ·  20 דק׳ ביום\nנוצל 00:00   |   נותר 20:00"));
    }

    /**
     * Saving a game choice clears the "tested" flag set beforehand and updates the count in the
     * button label from 0 to 1.
     */
    @Test public void gameChoiceIsSavedAndCounted(){
        Ui.game("com.one","Alpha");Ui.game("com.two","Beta");
        Home h=parent();
        h.b.p.edit().putBoolean("tested",true).commit();
        Ui.click(h,"בחירת משחקים  ·  0");
        Ui.click(h,"Beta");
        Ui.click(h,"שמירת הבחירה");
        assertEquals(Set.of("com.two"),h.b.set("games"));
        assertFalse(h.b.p.getBoolean("tested",true));
        assertTrue(Ui.shown(h,"בחירת משחקים  ·  1"));
    }

    /**
     * Settings, system UI, this app and a package with a home activity are all dropped. com.a
     * appears once, as Alpha, and the list is sorted by label.
     */
    @Test public void appsAreSortedLaunchersWithoutSystemOwnOrHomeApps(){
        Ui.game("com.b","Beta");
        Ui.app("com.a","com.a.Second","Zeta",Intent.CATEGORY_LAUNCHER);
        Ui.app("com.a","com.a.First","Alpha",Intent.CATEGORY_LAUNCHER);
        Ui.game("com.android.settings","Settings");Ui.game("com.android.systemui","System");
        Ui.app("il.lanritor.playzone","il.lanritor.playzone.Home","Self",Intent.CATEGORY_LAUNCHER);
        Ui.game("com.home","Launcher");Ui.app("com.home","com.home.Main","Launcher",Intent.CATEGORY_HOME);
        List<String>seen=new ArrayList<>();
        Home h=start();
        for(ResolveInfo r:h.apps())seen.add(r.loadLabel(h.getPackageManager())+"@"+r.activityInfo.packageName);
        assertEquals(List.of("Alpha@com.a","Beta@com.b"),seen);
    }

    /**
     * The child chose com.g and com.gone, but only the installed one is listed. Launching with no
     * bound Guard shows a toast and starts nothing; once Guard is bound, it starts com.g.
     */
    @Test public void childHomeListsInstalledChosenGamesAndLaunchesWithService(){
        Ui.game("com.g","Alpha");Ui.game("com.h","Beta");
        Ui.kid("k","דנה","1111",30,"com.g","com.gone");
        // Any stored parent value moves Home past first-run setup into the child view.
        new Book(RuntimeEnvironment.getApplication()).p.edit().putString("parent","x").commit();
        Home h=start();
        assertTrue(Ui.shown(h,"Alpha"));
        assertFalse(Ui.shown(h,"Beta"));
        assertEquals(2,Ui.all(h).stream().filter(v->v instanceof android.widget.Button).count());
        Ui.click(h,"Alpha");
        assertEquals("יש להפעיל את שירות הנגישות במסך ההורה",ShadowToast.getTextOfLatestToast());
        assertNull(Ui.started());
        Ui.guard();
        Ui.click(h,"Alpha");
        assertEquals("com.g",Ui.started().getComponent().getPackageName());
    }

    /**
     * Before binding, Home reports that access is needed and links to the accessibility settings.
     * After binding, choosing a game sets g.test and launches it, and the test is cleared after 10
     * s. A retry that Guard sees leads to a Gate showing the active message, which Home also shows
     * after returning.
     */
    @Test public void blockTestThroughTheGate(){
        Ui.game("com.g","Alpha");
        Ui.kid("k","דנה","1111",30,"com.g");
        Home h=parent();
        assertTrue(Ui.shown(h,"דרושה גישה לנגישות"));
        Ui.click(h,"בדיקת חסימה");
        Ui.click(h,"פתיחת הגדרות נגישות");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,Ui.started().getAction());
        Guard g=Ui.guard();
        Ui.click(h,"חזרה");
        assertTrue(Ui.shown(h,"השירות מחובר · יש לבצע בדיקת חסימה"));
        Ui.click(h,"בדיקת חסימה");
        Ui.click(h,"Alpha");
        assertEquals("com.g",g.test);
        assertEquals("com.g",Ui.started().getComponent().getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("",g.test);
        Ui.click(h,"Alpha");Ui.started();
        g.onAccessibilityEvent(GuardTest.window("com.g","com.g.Main"));
        Gate gate=Robolectric.buildActivity(Gate.class,Ui.started()).setup().get();
        assertTrue(Ui.shown(gate,"החסימה פעילה"));
        Ui.click(h,"חזרה");
        assertTrue(Ui.shown(h,"החסימה פעילה"));
    }

    /**
     * 60000 ms today, 30000 ms six days ago and 600000 ms seven days ago give nine lines: the
     * name, seven days from today down, and a total of 01:30. The seventh day back is left out.
     */
    @Test public void weeklyReport(){
        Home h=parent();
        Ui.click(h,"זמן משחק בשבעת הימים האחרונים");
        assertEquals("עדיין לא הוגדרו ילדים.",shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
        Book b=Ui.kid("k","דנה","1111",30);
        LocalDate today=LocalDate.now();
        b.p.edit().putLong(b.key("k",today),60000).putLong(b.key("k",today.minusDays(6)),30000).putLong(b.key("k",today.minusDays(7)),600000).commit();
        Ui.click(h,"זמן משחק בשבעת הימים האחרונים");
        String[]lines=shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString().split("\n");
        assertEquals(9,lines.length);
        assertEquals("דנה",lines[0]);
        assertTrue(lines[1].endsWith("01:00"));
        assertTrue(lines[7].endsWith("00:30"));
        assertEquals("סה״כ  ·  01:30",lines[8]);
    }

    /**
     * Stopping Home dismisses the dialog and drops back to login. Back then walks from games to
     * dashboard to login, and only back at login finishes the activity.
     */
    @Test public void leavingDropsAccessAndBackWalksUp(){
        Home h=parent();
        Ui.click(h,"זמן משחק בשבעת הימים האחרונים");
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        c.pause().stop();
        assertFalse(d.isShowing());
        assertTrue(Ui.shown(h,"כניסת הורה"));
        c.restart().resume();
        Ui.click(h,"כניסת הורה");Ui.code(h,"1234");
        Ui.click(h,"בחירת משחקים  ·  0");
        h.onBackPressed();
        assertTrue(Ui.shown(h,"מסך ההורה"));
        h.onBackPressed();
        assertTrue(Ui.shown(h,"כניסת הורה"));
        assertFalse(h.isFinishing());
        h.onBackPressed();
        assertTrue(h.isFinishing());
    }

    /**
     * The credit link fires an https ACTION_VIEW. Once Robolectric checks activities and none
     * resolves it, the start fails and a toast is shown instead.
     */
    @Test public void creditOpensBrowserOrToasts(){
        Home h=parent();
        Ui.click(h,"סיום");
        Ui.click(h,"@Studio Maker");
        Intent i=Ui.started();
        assertEquals(Intent.ACTION_VIEW,i.getAction());
        assertEquals("https",i.getData().getScheme());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.click(h,"@Studio Maker");
        assertEquals("אין דפדפן זמין בנגן",ShadowToast.getTextOfLatestToast());
    }
}
