package com.belrazo.mepsdk.helpers;

import android.text.TextUtils;

import com.belrazo.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public final class UserOrder {
    private static final String TAG = "UserOrder";

    @SerializedName("orders")
    private Map<String, OrderGroup> ordersByBinderId;

    /**
     * Null when the map was never created, for example when the JSON had no orders field and
     * nothing was added since, or when the binder has no group.
     */
    public OrderGroup getOrderGroup(String binderId) {
        if (ordersByBinderId == null) {
            return null;
        }
        return ordersByBinderId.get(binderId);
    }

    /**
     * The map is created lazily, even when the call does nothing else. An empty or null binder id
     * is logged and ignored.
     */
    void addOrder(String binderId, Order order) {
        Log.d(TAG, "add: binderId={}, order={}", binderId, order);
        if (ordersByBinderId == null) {
            ordersByBinderId = new HashMap<>();
        }
        if (!TextUtils.isEmpty(binderId)) {
            OrderGroup orderGroup = ordersByBinderId.get(binderId);
            if (orderGroup == null) {
                orderGroup = new OrderGroup();
                ordersByBinderId.put(binderId, orderGroup);
            }
            orderGroup.setOrder(order);
        } else {
            Log.w(TAG, "add: empty user id!");
        }
    }

    public static final class OrderGroup {

        @SerializedName("file")
        private Order fileOrder;

        @SerializedName("todo")
        private Order todoOrder;

        @SerializedName("actions")
        private Order actionsOrder;

        public Order getActionsOrder() {
            return actionsOrder;
        }

        public Order getFileOrder() {
            return fileOrder;
        }

        void setOrder(Order order) {
            Log.d(TAG, "setOrder: order={}", order);
            switch (order.orderBy) {
                case "actions_due_date":
                    actionsOrder = order;
                    break;
                case "actions_alphabet":
                    actionsOrder = order;
                    break;
                case "date":
                case "name":
                case "type":
                    fileOrder = order;
                    break;
                case "assignee":
                case "due_date":
                case "alphabet":
                case "importance":
                    todoOrder = order;
                    break;
                case "creation_time":
                    actionsOrder = order;
                    break;
            }
        }
    }

    /**
     * The setters return this for chaining, and ascending starts as false. Example: new
     * Order().setOrderBy("name").setAscending() prints as Order by name asc, and setOrder puts it
     * in fileOrder.
     */
    public static final class Order {

        @SerializedName("order_by")
        private String orderBy;

        @SerializedName("asc")
        private boolean ascending;

        public Order setAscending() {
            this.ascending = true;
            return this;
        }

        public Order setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Order setDescending() {
            this.ascending = false;
            return this;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            return "Order by " + orderBy + " " + (ascending ? "asc" : "desc");
        }
    }
}
