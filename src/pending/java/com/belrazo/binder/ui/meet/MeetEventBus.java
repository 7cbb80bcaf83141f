package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.SessionRoster;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Static facade over one shared bus instance. It keeps its own list of subscribers so that
 * register and unregister can be repeated safely.
 */
public final class MeetEventBus {

    private static final EventBus eventBus = EventBus.getDefault();

    // Subscribers registered through register(Object)
    private static ArrayList<Object> pendingEvents = new ArrayList<Object>();

    private static EventBus getEventBus() {
        return eventBus;
    }

    public static void post(Object event) {
        getEventBus().post(event);
    }

    /**
     * Registers only when the subscriber is in neither the local list nor the bus itself. Repeated
     * calls are ignored.
     */
    public static void register(Object subscriber) {
        if (!pendingEvents.contains(subscriber) && !getEventBus().isRegistered(subscriber)) {
            getEventBus().register(subscriber);
            pendingEvents.add(subscriber);
        }
    }

    /**
     * Only subscribers added through register are removed. Unknown ones are ignored.
     */
    public static void unregister(Object subscriber) {
        if (pendingEvents.contains(subscriber)) {
            getEventBus().unregister(subscriber);
            pendingEvents.remove(subscriber);
        }
    }

    /**
     * Base for all events. The code is fixed at construction, and the payload is optional and
     * starts as null.
     */
    private static class BaseEvent {

        private int code;
        private Object payload;

        protected BaseEvent(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        public Object getPayload() {
            return payload;
        }
    }

    public static class DualEvent extends BaseEvent {

        public Object first;
        public Object second;

        public DualEvent(int c) {
            super(c);
        }
    }

    public static class QuadEvent extends BaseEvent {

        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public QuadEvent(int c) {
            super(c);
        }
    }

    public static class ReadyEvent extends BaseEvent {

        public ReadyEvent(int c) {
            super(c);
        }
    }

    public static class DataEvent extends BaseEvent {

        public Object value;

        public DataEvent(int c) {
            super(c);
        }
    }

    public static class ValueEvent extends BaseEvent {

        public Object value;

        public ValueEvent(int c) {
            super(c);
        }
    }

    public static class CodeEvent extends BaseEvent {

        public CodeEvent(int c) {
            super(c);
        }
    }

    public static class BinderEvent extends BaseEvent {

        public Object value;
        public SessionRoster binder;

        public BinderEvent(int c) {
            super(c);
        }
    }

    public static class PairEvent extends BaseEvent {

        public Object first;
        public Object second;

        /**
         * Protected constructor, so PairEvent can only be created within this package or by
         * subclasses.
         */
        protected PairEvent(int c) {
            super(c);
        }
    }
}
