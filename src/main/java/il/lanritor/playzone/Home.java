/*
 * Adds a seven-day play-time report to the parent dashboard, shown in a dialog, and closes that
 * dialog when the activity stops so it cannot outlive the reset to the home screen.
 */
package il.lanritor.playzone;

import android.app.AlertDialog;
import android.view.View;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Home extends BaseHome {

    private AlertDialog report;

    @Override
    void dashboard() {
        // super.dashboard may redirect home when admin is false, so the report button is added
        // only while admin still holds.
        super.dashboard();
        if (admin) {
            btn("זמן משחק בשבעת הימים האחרונים", false, this::showReport);
        }
    }

    private void showReport() {
        if (!admin) {
            return;
        }
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE d.M", new Locale("he"));
        List<String> kids = new ArrayList<>(b.set("kids"));
        kids.sort(Comparator.comparing(b::name));
        StringBuilder body = new StringBuilder();
        for (String kid : kids) {
            if (body.length() > 0) {
                body.append("\n\n");
            }
            body.append(b.name(kid));
            long weekly = 0;
            // Walks back from today (day 0) to six days earlier, reading each day's stored long
            // under b.key, with 0 when the day is absent, and adds it to the weekly total printed
            // after the seven lines.
            for (int day = 0; day < 7; day++) {
                LocalDate date = today.minusDays(day);
                long used = b.p.getLong(b.key(kid, date), 0L);
                weekly += used;
                body.append("\n").append(date.format(formatter))
                    .append("  ·  ").append(Book.clock(used));
            }
            body.append("\nסה״כ  ·  ").append(Book.clock(weekly));
        }
        report = new AlertDialog.Builder(this)
            .setTitle("זמן משחק בפועל · דקות ושניות")
            .setMessage(kids.isEmpty() ? "עדיין לא הוגדרו ילדים." : body.toString())
            .setPositiveButton("סגירה", null)
            .show();
        // The dialog's decor view is reached only after show() has run, so the right-to-left
        // direction for the Hebrew text is set here.
        report.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    @Override
    protected void onStop() {
        // The report is dismissed before super.onStop, which clears admin and returns home, so it
        // cannot stay open over the child screen.
        if (report != null) {
            report.dismiss();
            report = null;
        }
        super.onStop();
    }
}
