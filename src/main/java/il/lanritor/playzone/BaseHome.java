/*
 * Runs the activity as a set of screens rebuilt in place: a child home screen that lists only the
 * games a parent has chosen, and a code-gated parent area for child profiles, game choice and a
 * block test. Each screen method calls page, records its name in screen, and adds labels and
 * buttons whose callbacks call the next screen method, so moving between screens is a plain method
 * call. The admin flag is the only gate to the parent screens; a matching code sets it, and home
 * and onStop clear it. Settings are read and written through b, and launching or testing a game
 * needs BaseGuard.live to be non-null.
 */
package il.lanritor.playzone;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BaseHome extends Page {

    /**
     * screen names the visible screen and drives onBackPressed; chosen holds the game selection
     * that the checkboxes edit until it is saved.
     */
    String screen;
    boolean admin;
    Set<String> chosen;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        home();
    }

    /**
     * Leaving the activity drops parent access and rebuilds the home screen, so returning to the
     * app always asks for the parent code again.
     */
    @Override
    protected void onStop() { super.onStop(); admin = false; home(); }

    /* ---- first screen ---- */

    void home() {
        admin = false;
        screen = "home";
        // An empty stored parent value means first run. The code is asked for twice, and only a
        // matching pair is hashed and saved, after which the parent goes straight to the
        // dashboard. A mismatch restarts from home, which asks for a new code.
        if (b.val("parent").isEmpty()) {
            pin("זמן משחק",
                "להגדרה ראשונה, בחרו קוד הורה בן 4 ספרות",
                code -> pin("אימות קוד הורה", "הקלידו את אותו הקוד שוב",
                    again -> {
                        if (!again.equals(code)) {
                            toast("הקודים שונים");
                            home();
                            return;
                        }
                        b.p.edit().putString("parent", b.hash(code)).commit();
                        admin = true;
                        dashboard();
                    }));
            return;
        }
        page("זמן משחק");
        label("המשחקים שלי", 16, MUTED);
        // Iterating apps() rather than the stored set keeps the buttons in label order and skips
        // chosen packages that are no longer installed.
        for (ResolveInfo info : apps()) {
            String id = info.activityInfo.packageName;
            if (!b.set("games").contains(id)) continue;
            btn(info.loadLabel(getPackageManager()).toString(), false, () -> launch(id));
        }
        if (b.set("games").isEmpty())
            label("כאן יופיעו המשחקים שההורה יבחר", 16, MUTED);
        btn("כניסת הורה", true, () -> {
            screen = "login";
            pin("כניסת הורה", "הכניסו את קוד ההורה", code -> {
                // Only the hash of the typed code is compared against the stored value.
                if (b.hash(code).equals(b.val("parent"))) {
                    admin = true;
                    dashboard();
                } else invalid();
            });
        });
        credit();
    }

    void launch(String id) {
        // Games open only while the accessibility service instance is present.
        // getLaunchIntentForPackage can return null, for example for a package that is gone, and
        // then nothing happens.
        if (BaseGuard.live == null) {
            toast("יש להפעיל את שירות הנגישות במסך ההורה");
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(id);
        if (intent != null) startActivity(intent);
    }

    // Launcher apps sorted by label, without this app, settings, system UI and home screens
    List<ResolveInfo> apps() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Set<String> hidden = new HashSet<>(Arrays.asList(getPackageName(),
            "com.android.settings", "com.android.systemui"));
        for (ResolveInfo home : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
            hidden.add(home.activityInfo.packageName);
        apps.sort(new ResolveInfo.DisplayNameComparator(pm));
        List<ResolveInfo> shown = new ArrayList<>();
        // HashSet.add returns false for a package already seen. Hidden packages are dropped, and a
        // package with several launcher activities keeps only its first entry in sorted order. For
        // example, one package with activities labelled Alpha and Beta shows only Alpha.
        for (ResolveInfo app : apps)
            if (hidden.add(app.activityInfo.packageName)) shown.add(app);
        return shown;
    }

    /* ---- parent dashboard ---- */

    void dashboard() {
        // Guards the dashboard so a callback cannot reach the parent screen after admin has been
        // cleared.
        if (!admin) { home(); return; }
        screen = "admin";
        page("מסך ההורה");
        Set<String> kids = b.set("kids");
        label("הילדים שלי", 18, MUTED);
        for (String kid : kids)
            btn(b.name(kid) + "  ·  " + b.limit(kid) + " דק׳ ביום"
                + "\nנוצל " + Book.clock(b.used(kid))
                + "   |   נותר " + Book.clock(b.left(kid)),
                false, () -> edit(kid));
        // An empty id opens edit in new-child mode.
        btn("הוספת ילד", true, () -> edit(""));
        btn("בחירת משחקים  ·  " + b.set("games").size(), false, this::games);
        // Shows one of three states: service absent, service present and tested, or service
        // present but not tested since the last change to the game selection.
        label(
            BaseGuard.live == null ? "דרושה גישה לנגישות"
                : b.p.getBoolean("tested", false) ? "החסימה פעילה"
                : "השירות מחובר · יש לבצע בדיקת חסימה",
            15, MUTED);
        btn("בדיקת חסימה", false, this::test);
        btn("סיום", false, this::home);
    }

    /**
     * text is the box's starting text, so existing names and limits appear prefilled and the code
     * box starts empty.
     */
    EditText field(String title, String text, int type) {
        label(title, 14, MUTED);
        EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.setInputType(type);
        edit.setText(text);
        edit.setGravity(Gravity.CENTER);
        list.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    /**
     * An empty kid value means a new profile. Its random UUID is created only after every check
     * passes.
     */
    void edit(String kid) {
        screen = "edit";
        page(kid.isEmpty() ? "ילד חדש" : "עריכת פרופיל");
        EditText name = field("שם הילד", b.name(kid), InputType.TYPE_CLASS_TEXT);
        EditText pin = field(kid.isEmpty()
            ? "קוד אישי בן 4 ספרות"
            : "קוד חדש · השאירו ריק לשמירת הקוד",
            "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText limit = field("דקות משחק ביום", String.valueOf(b.limit(kid)),
            InputType.TYPE_CLASS_NUMBER);
        btn("שמירה", true, () -> {
            String id = kid;
            String label = name.getText().toString().trim();
            String code = pin.getText().toString();
            // Starts as the stored hash, so an existing child keeps their code when the box is
            // left blank.
            String pinHash = b.val("pin/" + id);
            int minutes = 0;
            // Text that cannot be parsed leaves minutes at 0, which the range check rejects. For
            // example, a blank box or 1441 fails, while 90 passes.
            try { minutes = Integer.parseInt(limit.getText().toString()); }
            catch (Exception ignore) {}
            if (label.isEmpty() || minutes < 1 || minutes > 1440) {
                toast("יש להזין שם ומכסה של 1 עד 1440 דקות");
                return;
            }
            // A new child must set a code; an existing child's code is checked again only when a
            // new one is typed.
            if (!code.isEmpty() || id.isEmpty()) {
                if (!code.matches("[0-9]{4}")) {
                    toast("הקוד צריך להכיל ארבע ספרות");
                    return;
                }
                pinHash = b.hash(code);
                String owner = b.child(pinHash);
                // A code is refused if it hashes to the parent code or if the lookup returns
                // another child's id, so each code identifies one user. A child may keep their own
                // code.
                if (pinHash.equals(b.val("parent"))
                        || (!owner.isEmpty() && !owner.equals(id))) {
                    toast("הקוד כבר בשימוש");
                    return;
                }
            }
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            Set<String> kids = b.set("kids");
            kids.add(id);
            // All fields go into a single commit, so the kid list and its per-id entries change
            // together.
            b.p.edit()
                .putStringSet("kids", kids)
                .putString("name/" + id, label)
                .putString("pin/" + id, pinHash)
                .putInt("limit/" + id, minutes)
                .commit();
            dashboard();
        });
        btn("ביטול", false, this::dashboard);
    }

    void games() {
        screen = "games";
        page("בחירת משחקים");
        label("סמנו רק אפליקציות שדורשות קוד למשחק", 16, MUTED);
        // The checkbox listeners below edit this field directly, and nothing is written until the
        // save button is pressed.
        chosen = b.set("games");
        btn("שמירת הבחירה", true, () -> {
            // Changing the selection clears tested, so the dashboard asks for a new block test.
            b.p.edit().putStringSet("games", chosen).putBoolean("tested", false).commit();
            dashboard();
        });
        for (ResolveInfo info : apps()) {
            String id = info.activityInfo.packageName;
            CheckBox box = new CheckBox(this);
            box.setText(info.loadLabel(getPackageManager()));
            box.setChecked(chosen.contains(id));
            box.setMinHeight(dp(44));
            list.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            box.setOnCheckedChangeListener((v, on) -> {
                if (on) chosen.add(id); else chosen.remove(id);
            });
        }
    }

    void test() {
        screen = "test";
        page("בדיקת חסימה");
        if (BaseGuard.live == null) {
            label("כדי לזהות משחק שנפתח ולהציג את כפתור ההשהיה, הפעילו בהגדרות הנגישות "
                + "את ״זמן משחק״. לאחר החזרה היכנסו שוב בקוד ההורה.", 16, MUTED);
            // The parent must enable the service in system settings, then come back and enter the
            // parent code again, because onStop clears admin.
            btn("פתיחת הגדרות נגישות", true,
                () -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        } else {
            label(b.set("games").isEmpty()
                ? "יש לבחור תחילה משחק לבדיקה"
                : "בחרו משחק. הבדיקה תצליח רק אם מסך החסימה ייפתח מעליו.", 16, MUTED);
            for (ResolveInfo info : apps()) {
                String id = info.activityInfo.packageName;
                if (!b.set("games").contains(id)) continue;
                btn(info.loadLabel(getPackageManager()).toString(), true, () -> {
                    // Marks the game under test and clears the mark after 10 seconds unless
                    // another test has replaced it. The id check stops an older timer from wiping
                    // a newer test.
                    BaseGuard.live.test = id;
                    BaseGuard.live.handler.postDelayed(() -> {
                        if (BaseGuard.live != null && id.equals(BaseGuard.live.test))
                            BaseGuard.live.test = "";
                    }, 10000);
                    launch(id);
                });
            }
        }
        btn("חזרה", false, this::dashboard);
    }

    @Override
    public void onBackPressed() {
        // Back from a parent sub-screen returns to the dashboard. From the dashboard or any
        // non-parent screen it goes home, and only from home does it leave the activity.
        if (admin && !"admin".equals(screen)) dashboard();
        else if (!"home".equals(screen)) home();
        else super.onBackPressed();
    }
}
