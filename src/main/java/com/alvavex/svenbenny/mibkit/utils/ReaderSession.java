/*
 * Wraps private preferences for the reader's session. status is worked out once in the
 * constructor: 1 when a non-empty session id is stored, 0 otherwise. After that, only clearSession
 * changes it. Every constructor call replaces the object getInstance returns, which is null until
 * the first one is made.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The reader's session, kept in preferences: the logged session id, the user, and a one-time flag
 * that skips the next session check. status is 1 while a session is logged. getInstance returns the
 * session last created.
 */
public class ReaderSession {

    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_USER = "user";
    private static final String KEY_SKIP_CHECK = "skip_session_check";

    private static ReaderSession instance;

    public int status;

    private final SharedPreferences prefs;

    public ReaderSession(Context context) {
        prefs = context.getSharedPreferences("reader_session", Context.MODE_PRIVATE);
        status = TextUtils.isEmpty(getSessionId()) ? 0 : 1;
        instance = this;
    }

    public static ReaderSession getInstance() {
        return instance;
    }

    public String getSessionId() {
        return prefs.getString(KEY_SESSION_ID, null);
    }

    public void clearSession() {
        // apply writes in the background but updates the in-memory preferences at once, so
        // getSessionId returns null right after this.
        prefs.edit().remove(KEY_SESSION_ID).apply();
        status = 0;
    }

    /**
     * Leaves the session id and status untouched.
     */
    public void clearUser() {
        prefs.edit().remove(KEY_USER).apply();
    }

    public boolean isSkipSessionCheck() {
        return prefs.getBoolean(KEY_SKIP_CHECK, false);
    }

    public void setSkipSessionCheck(boolean skip) {
        prefs.edit().putBoolean(KEY_SKIP_CHECK, skip).apply();
    }
}
