/*
 * Wraps one private SharedPreferences file and shares a single editor across calls.
 */
package com.nordafen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore
{
    public final String name;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;


    public PrefsStore(Context context, String storeName)
    {
        name = storeName;
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    public final SharedPreferences getPrefs() { return prefs; }


    @SuppressLint("CommitPrefEdits")
    public final synchronized SharedPreferences.Editor getEditor()
    {
        // Created on first use and then reused, so edits from different callers collect in the
        // same editor.
        if (editor == null)
        {
            editor = prefs.edit();
        }
        return editor;
    }


    public final void clearAll()
    {
        getEditor().clear().commit();
    }


    public final synchronized void commitEdits()
    {
        // getEditor must have been called first, since editor stays null until then. The commit is
        // synchronous.
        editor.commit();
    }
}
