/*
 * Test helper: finds the views that the screens build in code by their text and works them, puts
 * launcher apps into the package manager, and writes a child's profile.
 */
package il.lanritor.playzone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Ui {
    static List<View> all(View v,List<View> out){out.add(v);if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)all(((ViewGroup)v).getChildAt(i),out);return out;}
    static List<View> all(Activity a){return all(a.getWindow().getDecorView(),new ArrayList<>());}
    static TextView find(Activity a,String text){for(View v:all(a))if(v instanceof TextView&&text.equals(((TextView)v).getText().toString()))return (TextView)v;return null;}
    static boolean shown(Activity a,String text){return find(a,text)!=null;}
    static void click(Activity a,String text){TextView v=find(a,text);if(v==null)throw new AssertionError("no view "+text);v.performClick();}
    /** The next activity that the app started, or null. */
    static Intent started(){return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();}
    /** Guard, bound as the system binds it. */
    static Guard guard(){Guard g=Robolectric.buildService(Guard.class).create().get();g.onServiceConnected();return g;}
    static void code(Activity a,String digits){for(char c:digits.toCharArray())click(a,""+c);}
    /** Types the texts into the screen's EditTexts in their order. */
    static void type(Activity a,String... texts){int i=0;for(View v:all(a))if(v instanceof EditText)((EditText)v).setText(texts[i++]);}
    /** A launcher (or, with CATEGORY_HOME, a home) activity of package pkg, labelled label. */
    static void app(String pkg,String cls,String label,String category){
        ShadowPackageManager pm=shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn=new ComponentName(pkg,cls);
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel=label;
        IntentFilter f=new IntentFilter(Intent.ACTION_MAIN);f.addCategory(category);
        pm.addIntentFilterForActivity(cn,f);
    }
    static void game(String pkg,String label){app(pkg,pkg+".Main",label,Intent.CATEGORY_LAUNCHER);}
    /** Writes a child as the profile screen saves one, and chooses the games. */
    static Book kid(String id,String name,String pin,int minutes,String... games){
        Book b=new Book(RuntimeEnvironment.getApplication());
        java.util.Set<String> kids=b.set("kids");kids.add(id);java.util.Set<String> g=b.set("games");Collections.addAll(g,games);
        b.p.edit().putStringSet("kids",kids).putString("name/"+id,name).putString("pin/"+id,b.hash(pin)).putInt("limit/"+id,minutes).putStringSet("games",g).commit();
        return b;
    }
}
