/*
 * Base activity that builds its screens in code. page() swaps in a scrolling right-to-left column,
 * and label, btn, credit and ring append views to that column, so page must run before them. pin()
 * builds a four-digit keypad whose taps and hardware digit keys both go through key(), which
 * passes a finished code to the stored action. A null action turns keypad input off, and page()
 * clears it, so ordinary screens ignore digit keys.
 */
package il.lanritor.playzone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

abstract class Page extends Activity {
static final int TEAL=0xFF00695E,INK=0xFF15382F,MUTED=0xFF506960,PAPER=0xFFF4F7F3;
/**
 * list is the column of the current page; digits, dots, warning and action are only set by pin, so
 * invalid assumes pin has run.
 */
Book b;LinearLayout list;StringBuilder digits;TextView dots,warning;Consumer<String>action;
@Override protected void onCreate(Bundle s){super.onCreate(s);b=new Book(this);
 getWindow().setStatusBarColor(PAPER);getWindow().setNavigationBarColor(INK);
 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}
/**
 * Converts density-independent units to pixels: at density 2.0, dp(16) gives 32.
 */
int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
/**
 * Clearing action first makes key presses on a non-keypad page do nothing until pin sets a new
 * action.
 */
void page(String title){action=null;ScrollView s=new ScrollView(this);s.setFillViewport(true);s.setBackgroundColor(PAPER);
s.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);
list.setGravity(Gravity.CENTER_HORIZONTAL);list.setPadding(dp(16),dp(12),dp(16),dp(14));
s.addView(list);setContentView(s);label(title,24,INK);}
/**
 * Text of 22sp or more gets the medium face, so the 24sp title and the 22sp keypad dots stand out.
 */
TextView label(String t,int sp,int c){TextView x=new TextView(this);x.setText(t);x.setTextSize(sp);x.setTextColor(c);x.setGravity(Gravity.CENTER);x.setPadding(0,dp(3),0,dp(4));if(sp>=22)x.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));list.addView(x);return x;}
/**
 * A stroke of 0 means no border.
 */
GradientDrawable shape(int fill,int stroke){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(dp(13));if(stroke!=0)g.setStroke(dp(3),stroke);return g;}
/**
 * The focused state is added first because a StateListDrawable uses the first state that matches,
 * and the empty state set matches every state.
 */
Button button(String t,boolean primary,Runnable on){Button x=new Button(this);x.setText(t);x.setAllCaps(false);x.setTextSize(16);x.setTextColor(primary?0xFFFFFFFF:INK);x.setMinHeight(dp(46));x.setMinimumHeight(dp(46));x.setPadding(dp(5),0,dp(5),0);StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},shape(primary?TEAL:0xFFD4EAE0,0xFF368E7E));d.addState(new int[]{},shape(primary?TEAL:0xFFFFFFFF,0));x.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4446A992),d,null));x.setOnClickListener(v->on.run());return x;}
/**
 * Buttons span the width of the column.
 */
void btn(String t,boolean primary,Runnable on){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.topMargin=dp(7);list.addView(button(t,primary,on),p);}
/**
 * The weight-1, zero-height view takes the leftover height, so with fillViewport the credit sits
 * at the bottom of a short page. A missing browser gives a toast instead of a crash.
 */
void credit(){list.addView(new View(this),new LinearLayout.LayoutParams(1,0,1));TextView t=label("@Studio Maker",13,MUTED);t.setTextDirection(View.TEXT_DIRECTION_LTR);t.setPadding(dp(10),dp(16),dp(10),dp(10));t.setFocusable(true);t.setBackgroundResource(android.R.drawable.list_selector_background);t.setOnClickListener(v->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://maker.example/user/studio-maker")));}catch(ActivityNotFoundException e){toast("אין דפדפן זמין בנגן");}});}
void toast(String m){Toast.makeText(this,m,Toast.LENGTH_SHORT).show();}
/**
 * Each row is forced left-to-right so 1-2-3 reads in keypad order on the RTL page. Key r*3+i fills
 * the grid row by row, and the back key calls onBackPressed instead of key.
 */
void pin(String title,String why,Consumer<String>done){page(title);label(why,15,MUTED);digits=new StringBuilder();action=done;dots=label("○   ○   ○   ○",22,TEAL);warning=label("",14,MUTED);warning.setVisibility(View.GONE);String[]k={"1","2","3","4","5","6","7","8","9","⌫","0","חזרה"};for(int r=0;r<4;r++){LinearLayout row=new LinearLayout(this);row.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);list.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));for(int i=0;i<3;i++){String item=k[r*3+i];Button x=button(item,false,()->{if(item.equals("חזרה"))onBackPressed();else key(item);});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(44),1);p.setMargins(dp(2),dp(2),dp(2),dp(2));row.addView(x,p);}}}
// a complete four-digit entry clears the dots and is handed to the action
void key(String d){if(action==null)return;if(d.equals("⌫")){if(digits.length()>0)digits.deleteCharAt(digits.length()-1);}else digits.append(d);String v=digits.toString();if(v.length()==4)digits.setLength(0);StringBuilder s=new StringBuilder();for(int i=0;i<4;i++)s.append(i<digits.length()?"●   ":"○   ");dots.setText(s);if(v.length()==4)action.accept(v);}
void invalid(){warning.setVisibility(View.VISIBLE);warning.setText("הקוד לא זוהה. נסו שוב");}
/**
 * Physical digits and the delete key reach the same path as on-screen taps, and they are consumed
 * only while a keypad action is set.
 */
@Override public boolean onKeyUp(int key,KeyEvent e){char ch=(char)e.getUnicodeChar();String d=null;if(action!=null&&ch>='0'&&ch<='9')d=""+ch;else if(action!=null&&key==KeyEvent.KEYCODE_DEL)d="⌫";if(d!=null){key(d);return true;}return super.onKeyUp(key,e);}
/**
 * The arc starts at the top and sweeps left*360/total degrees, so 30 of 120 left draws a quarter
 * ring. The content description gives screen readers the time, which is drawn only as pixels.
 */
void ring(long left,long total){View c=new View(this){Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);@Override protected void onDraw(Canvas g){float w=getWidth(),h=getHeight(),r=Math.min(w,h)/2-dp(5),cx=w/2,cy=h/2;RectF oval=new RectF(cx-r,cy-r,cx+r,cy+r);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(5));p.setColor(0xFFD5E3DC);g.drawOval(oval,p);p.setColor(TEAL);p.setStrokeCap(Paint.Cap.ROUND);g.drawArc(oval,-90,left*360f/total,false,p);p.setStyle(Paint.Style.FILL);p.setTextAlign(Paint.Align.CENTER);p.setTypeface(Typeface.create("monospace",Typeface.BOLD));p.setTextSize(dp(30));p.setColor(INK);g.drawText(Book.clock(left),cx,cy+dp(3),p);p.setTextSize(dp(13));p.setTypeface(Typeface.DEFAULT);g.drawText("נותרו להיום",cx,cy+dp(24),p);}};c.setContentDescription("נותרו להיום "+Book.clock(left));list.addView(c,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(140)));}
/**
 * Opens the home screen in a new task.
 */
void launcher(){startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}
}
