/*
 * Wraps the process-wide default greenrobot EventBus for the meeting screens and defines the event
 * classes posted on it. register and unregister keep a static list of the subscribers they added,
 * so a duplicate register is ignored and unregister only removes subscribers that came through
 * register. Every event extends BaseEvent, which fixes an int code at construction and carries an
 * optional payload. Subclasses add public fields for the values each kind carries, and subscribers
 * tell events apart by class and then by code.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.SessionRoster;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public final class MeetEventBus {

    /**
     * Shared by every caller; events posted here reach any subscriber of the default bus,
     * including ones registered outside this class.
     */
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
     * Skipped when the subscriber is already tracked or already on the bus. A subscriber
     * registered on the default bus directly is therefore never tracked, and unregister here
     * leaves it registered.
     */
    public static void register(Object subscriber) {
        if (!pendingEvents.contains(subscriber) && !getEventBus().isRegistered(subscriber)) {
            getEventBus().register(subscriber);
            pendingEvents.add(subscriber);
        }
    }

    /**
     * Only tracked subscribers are unregistered, so a call for an unknown or already removed
     * subscriber does nothing instead of reaching the bus.
     */
    public static void unregister(Object subscriber) {
        if (pendingEvents.contains(subscriber)) {
            getEventBus().unregister(subscriber);
            pendingEvents.remove(subscriber);
        }
    }

    /**
     * code is set once by the constructor and has no setter; the payload stays null until
     * setPayload is called.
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

    /**
     * Four untyped public fields; ShareEvent reuses them for its values.
     */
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

        /** The roster the event is about (the binder field). */
        public SessionRoster getRoster() {
            return binder;
        }
    }

    /**
     * Same two open fields as DualEvent, but the constructor is protected, so outside the package
     * only a subclass can create one.
     */
    public static class PairEvent extends BaseEvent {

        public Object first;
        public Object second;

        protected PairEvent(int c) {
            super(c);
        }
    }

    /** A plain coded event, heard by the subscribers of ReadyEvent too. */
    public static class Event extends ReadyEvent {
        public Event(int c) {
            super(c);
        }
    }

    /** The session's life: 257 ended, 265 ready, 267 a session flag changed (data: Boolean). */
    public static class SessionEvent extends BaseEvent {
        public Object data;
        public SessionRoster roster;

        public SessionEvent(int c) {
            super(c);
        }
    }

    /** A participant entered, left or changed (roster). */
    public static class RosterEvent extends BaseEvent {
        public SessionRoster roster;
        public Object value;

        public RosterEvent(int c) {
            super(c);
        }
    }

    /** The recording state changed: code 1281 with the new MeetSession2.RecordingState. */
    public static class RecordingEvent extends BaseEvent {
        /**
         * The value goes into the base payload, so getValue and getPayload return the same object.
         */
        public RecordingEvent(int c, Object value) {
            super(c);
            setPayload(value);
        }

        public Object getValue() {
            return getPayload();
        }
    }

    /** Sharing (screen, file, co-browse) started, changed or stopped. */
    public static class ShareEvent extends QuadEvent {
        public ShareEvent(int c) {
            super(c);
        }
    }

    /** The meeting's audio changed (data: what changed). */
    public static class AudioEvent extends BaseEvent {
        public Object data;

        public AudioEvent(int c) {
            super(c);
        }
    }

    /** The meeting chat changed (data: what changed). */
    public static class ChatEvent extends BaseEvent {
        public Object data;

        public ChatEvent(int c) {
            super(c);
        }
    }

    /** A chat message of the meeting arrived (data: the message). */
    public static class ChatMessageEvent extends BaseEvent {
        public Object data;

        public ChatMessageEvent(int c) {
            super(c);
        }
    }

    /** The remote control panel was shown or hidden. */
    public static class ControlEvent extends BaseEvent {
        public ControlEvent(int c) {
            super(c);
        }
    }
}
