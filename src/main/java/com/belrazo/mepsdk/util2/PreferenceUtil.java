/*
 * Stores and reads typed values in a single private SharedPreferences file. The typed getter or
 * putter is chosen from the runtime type of the value. Writes go through EditorCompat, which
 * prefers apply and falls back to commit.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper for the SharedPreferences
 */
public class PreferenceUtil {

    /**
     * All methods share the "belrazo_share_data" file in private mode. The runtime type of the
     * default selects the getter. A null default or an unsupported type returns null without
     * reading. A key stored under a different type makes SharedPreferences throw
     * ClassCastException.
     */
    public static Object getPreference(Context context, String key, Object defaultvalue) {
        SharedPreferences shared = context.getSharedPreferences("belrazo_share_data", 0);
        if (defaultvalue instanceof String) {
            return shared.getString(key, (String) defaultvalue);
        } else if (defaultvalue instanceof Integer) {
            return shared.getInt(key, (Integer) defaultvalue);
        } else if (defaultvalue instanceof Boolean) {
            return shared.getBoolean(key, (Boolean) defaultvalue);
        } else if (defaultvalue instanceof Float) {
            return shared.getFloat(key, (Float) defaultvalue);
        } else if (defaultvalue instanceof Long) {
            return shared.getLong(key, (Long) defaultvalue);
        } else {
            return null;
        }
    }

    public static void removePreference(Context context, String key) {
        // Uses the same file and the same apply-or-commit path as putPreference.
        SharedPreferences preference = context.getSharedPreferences("belrazo_share_data", 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(key);
        EditorCompat.applyOrCommit(editor);
    }

    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences preference = context.getSharedPreferences("belrazo_share_data", 0);
        SharedPreferences.Editor editor = preference.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is stored as its toString text, so reading it back needs a String
            // default. A null value throws NullPointerException here.
            editor.putString(key, value.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    private static class EditorCompat {
        /**
         * Resolved once, when EditorCompat is first used; it is null if the Editor class has no
         * apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            Method m = null;
            try {
                m = SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {}
            return m;
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            // apply writes to disk asynchronously. If apply is missing or invoking it fails,
            // commit writes synchronously instead.
            try {
                if (null != applyMethod) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}

            editor.commit();
        }
    }
}
