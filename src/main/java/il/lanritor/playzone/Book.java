/*
 * Keeps the family's play-time records in a private SharedPreferences file named "family": child
 * names, daily limits in minutes (default 30), per-day usage in milliseconds, PIN hashes, and the
 * "kids" and "games" sets. left() derives today's remaining time from the limit and the usage
 * stored under today's key. charge() adds a played span to the days it covers. hash() turns a PIN
 * into a PBKDF2 value, and child() matches that value against each child's stored "pin/" entry to
 * find who entered it.
 */
package il.lanritor.playzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Book {
    final SharedPreferences p;

    Book(Context c){
        p=c.getSharedPreferences("family", Context.MODE_PRIVATE);
    }

    /**
     * Wraps the stored set in a new HashSet, so callers can change the result without touching the
     * preferences; a missing key gives an empty set.
     */
    Set<String> set(String k){
        return new HashSet<>(p.getStringSet(k, Collections.emptySet()));
    }

    String val(String k){
        return p.getString(k, "");
    }

    String name(String id){
        return val("name/"+id);
    }

    int limit(String id){
        return p.getInt("limit/"+id, 30);
    }

    LocalDate today(){
        return LocalDate.now();
    }

    /**
     * LocalDate prints in ISO year-month-day form, so each child gets one usage entry per calendar
     * day.
     */
    String key(String id, LocalDate day){
        return "used/"+id+"/"+day;
    }

    long used(String id){
        return p.getLong(key(id, today()),0);
    }

    /**
     * Minutes become milliseconds: a 30-minute limit is 1,800,000 ms, and with 2,000,000 ms used
     * the result clamps to 0 instead of going negative.
     */
    long left(String id){
        return Math.max(0, limit(id)*60000L - used(id));
    }

    void charge(String id, long play, long endTime){
        SharedPreferences.Editor e=p.edit();
        ZoneId zone=ZoneId.systemDefault();
        // split the played span at midnight so each day is charged its own share
        for(long s=endTime-play;s<endTime;){
            LocalDate day=Instant.ofEpochMilli(s).atZone(zone).toLocalDate();
            long next=Math.min(endTime,day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli());
            String k=key(id, day);
            // Each day's total is capped at its limit, so stored usage never exceeds the limit.
            e.putLong(k, Math.min(limit(id)*60000L,p.getLong(k,0)+next-s));
            s=next;
        }
        // A single commit writes every day's entry together.
        e.commit();
    }

    String hash(String pin){
        try{
            String salt=val("salt");
            // The salt is made once and stored, so every PIN is hashed with the same salt and
            // hashes stay comparable.
            if(salt.isEmpty()){
                byte[] s=new byte[24];
                new SecureRandom().nextBytes(s);
                salt=Base64.encodeToString(s, Base64.NO_WRAP);
                p.edit().putString("salt", salt).commit();
            }
            SecretKeyFactory f=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] h=f.generateSecret(new PBEKeySpec(pin.toCharArray(), Base64.decode(salt, Base64.NO_WRAP),20000,256)).getEncoded();
            return Base64.encodeToString(h, Base64.NO_WRAP);
        }catch(GeneralSecurityException e){throw new IllegalStateException(e);}
    }

    /**
     * Scans every child and returns the first whose stored hash equals h; an empty string means no
     * child matched.
     */
    String child(String h){
        for(String id:set("kids"))
            if(val("pin/"+id).equals(h))
                return id;
        return "";
    }

    static String clock(long m){
        // Milliseconds round up to whole seconds, so 59,001 ms shows "01:00". Minutes do not wrap
        // at 60, so 90 minutes shows "90:00".
        return String.format(Locale.US,"%02d:%02d",((m+999)/1000)/60,((m+999)/1000)%60);
    }
}
