/*
 * The rules of Book that charging and the screens rest on.
 */
package il.lanritor.playzone;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /**
     * Charging takes the play time as ending at the given timestamp. Twenty minutes ending ten
     * minutes after midnight puts ten minutes on the day before and ten on the day itself.
     */
    @Test public void chargeSplitsAtMidnightAndCapsEachDay(){
        Book b=Ui.kid("k","דנה","1111",30);
        LocalDate day=LocalDate.now().minusDays(3);
        long midnight=day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        b.charge("k",20*60000,midnight+10*60000);
        assertEquals(10*60000,b.p.getLong(b.key("k",day.minusDays(1)),0));
        assertEquals(10*60000,b.p.getLong(b.key("k",day),0));
        // The day already holds 10 minutes, and 25 more would make 35. The assertion below expects
        // the stored total to stop at the 30-minute limit.
        b.charge("k",25*60000,midnight+10*3600000L);
        assertEquals(30*60000,b.p.getLong(b.key("k",day),0));
    }

    @Test public void leftNeverBelowZero(){
        Book b=Ui.kid("k","דנה","1111",30);
        // 2000000 ms is more than the 1800000 ms limit, yet `left` reports 0 rather than a
        // negative value.
        b.p.edit().putLong(b.key("k",LocalDate.now()),2000000).commit();
        assertEquals(0,b.left("k"));
    }

    @Test public void clockRoundsUpToWholeSeconds(){
        // 59001 ms rounds up to 60 whole seconds. The second assertion shows that minutes are not
        // wrapped into hours.
        assertEquals("01:00",Book.clock(59001));
        assertEquals("90:00",Book.clock(90*60000));
    }
}
