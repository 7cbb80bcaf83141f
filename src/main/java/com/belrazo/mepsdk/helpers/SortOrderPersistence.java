/*
 * Stores per-user binder sort orders as one JSON map from user id to UserOrder, in sort_order.json
 * under the app's cache directory. Each save or removal reads the whole map through loadOrders,
 * changes it in memory and writes the full map back through writeOrders.
 */
package com.belrazo.mepsdk.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.ApplicationDelegate;
import com.google.gson.reflect.TypeToken;

public class SortOrderPersistence {
    private static final String TAG = "SortOrderPersistentUtils";

    public static UserOrder getUserOrder(String userId) {
        // An empty id logs and returns null. A valid id with no stored entry also returns null.
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "getUserOrder: invalid user id!");
            return null;
        }
        return loadOrders().get(userId);
    }

    /**
     * Never returns null: a missing file, or JSON that parses to null, yields an empty mutable
     * map. Only IOException is caught, so parse errors reach the caller.
     */
    private static Map<String, UserOrder> loadOrders() {
        File file = new File(ApplicationDelegate.getInstance().getApplication().getCacheDir(), "sort_order.json");
        Map<String, UserOrder> config = null;
        if (file.exists()) {
            Gson gson = new GsonBuilder().create();
            try (FileReader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<String, UserOrder>>() {
                }.getType();
                config = gson.fromJson(reader, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null == config ? new HashMap<String, UserOrder>() : config;
    }

    public static void saveBinderOrder(String userId, String binderId, UserOrder.Order order) {
        // Empty ids throw instead of returning quietly. The user's entry is created on first save,
        // and the change is written to disk right away.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        final Map<String, UserOrder> orders = loadOrders();
        UserOrder userOrder = orders.get(userId);
        if (null == userOrder) {
            userOrder = new UserOrder();
            orders.put(userId, userOrder);
        }

        userOrder.addOrder(binderId, order);
        writeOrders(orders);
    }

    private static void writeOrders(Map<String, UserOrder> orders) {
        Gson gson = new GsonBuilder().create();
        File file = new File(ApplicationDelegate.getInstance().getApplication().getCacheDir(), "sort_order.json");
        // IO failures are only printed, so callers get no sign that a write failed. FileWriter
        // replaces any earlier file content rather than appending.
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            final String newJson = gson.toJson(orders);
            try (Writer writer = new FileWriter(file)) {
                writer.write(newJson);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public static void removeUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Invalid user id");
        }

        final Map<String, UserOrder> orders = loadOrders();
        // loadOrders never returns null, so removed is true only when the user had a non-null
        // entry. When nothing was removed, the file is left untouched.
        boolean removed = (null != orders && null != orders.remove(userId));
        Log.d(TAG, "removeUserOrder: removed={}", removed);
        if (removed) {
            writeOrders(orders);
        }
    }

}
