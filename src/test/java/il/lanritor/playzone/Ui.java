/*
 * Test helper: finds the views that the screens build in code, by their text, and works them.
 */
package il.lanritor.playzone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Ui {
    static List<View> all(View v,List<View> out){out.add(v);if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)all(((ViewGroup)v).getChildAt(i),out);return out;}
    static List<View> all(Activity a){return all(a.getWindow().getDecorView(),new ArrayList<>());}
    static TextView find(Activity a,String text){for(View v:all(a))if(v instanceof TextView&&text.equals(((TextView)v).getText().toString()))return (TextView)v;return null;}
    static boolean shown(Activity a,String text){return find(a,text)!=null;}
    static void click(Activity a,String text){TextView v=find(a,text);if(v==null)throw new AssertionError("no view "+text);v.performClick();}
    static void code(Activity a,String digits){for(char c:digits.toCharArray())click(a,""+c);}
}
