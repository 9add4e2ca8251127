/*
 * Persists a list of integers in the private "SyriNex" preferences as a count under Status_size
 * plus one entry per index from Status_0 onward. loadArray reads the entries back in the same
 * order.
 */
package com.syrinex.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Serialize {

    public static boolean saveArray(Context c, List<Integer> providersList) {
        SharedPreferences sp = c.getSharedPreferences("SyriNex", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("Status_size", providersList.size());
        for (int i = 0; i < providersList.size(); i++) {
            editor.remove("Status_" + i);
            editor.putInt("Status_" + i, providersList.get(i));
        }
        // commit writes synchronously and returns whether it succeeded. Keys past a shorter new
        // size remain stored, but loadArray never reads them.
        return editor.commit();
    }

    public static List<Integer> loadArray(Context c) {
        List<Integer> providersList = new ArrayList<Integer>();
        SharedPreferences sp = c.getSharedPreferences("SyriNex", Activity.MODE_PRIVATE);
        int size = sp.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            // A missing entry reads as 0, and with no stored size the list is empty.
            providersList.add(sp.getInt("Status_" + i, 0));
        }
        return providersList;
    }
}
