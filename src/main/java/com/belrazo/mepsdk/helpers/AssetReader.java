/*
 * Loads a bundled asset through the context's AssetManager and returns its text as one string with
 * the line breaks dropped. Any failure to open or read it prints the stack trace and yields an
 * empty string.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetReader {
    public static String readAssetAsString(Context context, String path) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(path));
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
