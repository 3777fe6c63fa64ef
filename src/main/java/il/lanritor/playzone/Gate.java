/*
 * Lock screen that the accessibility service starts over a game. render() reads the pkg, id and
 * mode extras and picks a screen: setup-check confirmation, end of day, pause, or PIN entry. A
 * matching PIN leads to ready(), which grants the service a permit for that child and game and
 * then launches the game. The static visible flag tells the service whether this screen is
 * showing, and needsPin makes the PIN prompt return after the screen has been stopped.
 */
package il.lanritor.playzone;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class Gate extends Page {
    static boolean visible;
    String id="",pkg;
    boolean needsPin;

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        // FLAG_SECURE keeps the screen out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        render(getIntent());
    }

    @Override protected void onNewIntent(Intent i){
        super.onNewIntent(i);
        setIntent(i);
        render(i);
    }

    @Override protected void onStart(){
        super.onStart();
        visible=true;
        // A screen that was stopped and then returned to asks for the PIN again instead of
        // reopening an unlocked view.
        if(needsPin){
            needsPin=false;
            entry();
        }
    }

    @Override protected void onStop(){
        visible=false;
        needsPin=true;
        super.onStop();
    }

    void render(Intent i){
        // Cleared here because onNewIntent runs before onStart, so the new intent's screen is not
        // replaced by the PIN prompt.
        needsPin=false;
        pkg=i.getStringExtra("pkg");
        id=i.getStringExtra("id");
        String mode=i.getStringExtra("mode");
        BaseGuard s=BaseGuard.live;
        // The service sets test to a package during the setup check; a gate for that package
        // proves blocking works, so "tested" is recorded.
        if(s!=null&&pkg!=null&&pkg.equals(s.test)){
            s.test="";
            b.p.edit().putBoolean("tested", true).commit();
            page("החסימה פעילה");
            label("המשחק שנבחר נפתח ומסך החסימה הופיע.", 17, MUTED);
            btn("חזרה לנגן", true, this::exit);
            return;
        }
        if("end".equals(mode)) end();
        else if("pause".equals(mode)){
            page("המשחק בהשהיה");
            label(b.name(id),18,MUTED);
            ring(b.left(id),b.limit(id)*60000L);
            btn("חזרה לנגן",true,this::exit);
            btn("המשך עם קוד",false,this::entry);
        }
        else entry();
    }

    void entry(){
        pin("זמן משחק","הכניסו את הקוד האישי", p -> {
            id=b.child(b.hash(p));
            if(id.isEmpty()) invalid(); else ready();
        });
    }

    void ready(){
        long left=b.left(id);
        // With no time left, the child goes straight to the end screen.
        if(left==0){end();return;}
        page(b.name(id));
        ring(left,b.limit(id)*60000L);
        btn(b.used(id)==0?"התחל לשחק":"המשך לשחק",true,()->{
            BaseGuard s=BaseGuard.live;
            // The game launches only while the service is running and the package is still a
            // listed game. allow() runs first so the permit is already set when the game's window
            // event arrives.
            if(s!=null&&b.set("games").contains(pkg)){
                Intent g=getPackageManager().getLaunchIntentForPackage(pkg);
                if(g==null) exit();
                else{
                    s.allow(id,pkg);
                    g.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(g);finishAndRemoveTask();
                }
            }else exit();
        });
        btn("חזרה לנגן",false,this::exit);
    }

    void end(){
        page("הזמן להיום הסתיים");
        label("אופססס נראה שאבא החליט שתלך לישון! \uD83D\uDE02",25,INK);
        btn("חזרה לנגן",true,this::exit);
        btn("החלפת ילד",false,this::entry);
        credit();
    }

    void exit(){
        // Clearing gatePkg lets the service show the gate again the next time a game opens.
        if(BaseGuard.live!=null) BaseGuard.live.gatePkg="";
        launcher();
        finishAndRemoveTask();
    }

    @Override public void onBackPressed(){exit();}
}
