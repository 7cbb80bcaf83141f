/*
 * Finds the first removable storage volume reported by the system and returns either its mount
 * path or its UUID. Both methods reach StorageManager.getVolumeList and StorageVolume's getPath,
 * getUuid and isRemovable through reflection, walk the returned array in order and stop at the
 * first volume marked removable.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeUtils {

    public static String getRemovableStoragePath(Context ctx){

        // Stays null when no volume is removable or any reflective step fails.
        String path = null;

        StorageManager storageManager = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            // Methods are looked up by name at runtime; if one is absent, NoSuchMethodException is
            // caught and null returned.
            final Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            final Method getPath = storageVolumeClazz.getMethod("getPath");
            final Method isRemovable = storageVolumeClazz.getMethod ("isRemovable");


            Object result = getVolumeList.invoke(storageManager);
            // Array.getLength and Array.get read the result as an array whatever its declared
            // component type.
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(result, i);
                final String sVolPath = (String) getPath.invoke(storageVolumeElement);
                // The path is read before the removable check, so it is fetched for every volume
                // up to the match.
                final boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

                if(removable){
                    path = sVolPath;
                    break;
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return path;
    }

    public static String getRemovableStorageUuid(Context ctx){

        // Null when no volume is removable or reflection fails; otherwise whatever getUuid returns
        // for the first removable volume.
        String uuid = null;

        StorageManager storageManager = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            final Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            final Method getUuid = storageVolumeClazz.getMethod("getUuid");
            final Method isRemovable = storageVolumeClazz.getMethod ("isRemovable");


            Object result = getVolumeList.invoke(storageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(result, i);
                final String sVolUuid = (String) getUuid.invoke(storageVolumeElement);
                final boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

                if(removable){
                    uuid = sVolUuid;
                    break;
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return uuid;
    }
}
