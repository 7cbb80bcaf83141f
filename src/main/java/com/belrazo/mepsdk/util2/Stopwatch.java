/*
 * Reports the whole seconds elapsed since a start time, read from SystemClock.elapsedRealtime, to
 * a listener as hours, minutes and seconds. A stopwatch starts counting at creation, but it only
 * pushes updates while started. startTimer schedules a handler message that ticks and reschedules
 * itself each second, and stopTimer removes it. The handler is built with the no-argument
 * constructor, so create must run on a thread with a Looper, and ticks arrive on that thread.
 */
package com.belrazo.mepsdk.util2;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class Stopwatch {
    private long startTime;
    private long hours,minutes,seconds;
    private String name;
    private StringBuilder nameBuilder;
    private Object[] formatArgs;
    private StringBuilder timeBuilder;
    private TickListener listener;
    private boolean running;
    /**
     * handlerActive tracks whether the tick chain is scheduled, and running is the requested
     * state; updateTimerState reconciles the two.
     */
    private boolean handlerActive;

    private Handler handler;

    private interface MessageCodes {
        int TICK = 2;
    }

    public interface TickListener {
        void onTick(long hours, long minutes, long seconds);
    }

    private Stopwatch() {
        formatArgs = new Object[1];
        timeBuilder = new StringBuilder(8);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A message delivered after stopping does nothing and does not reschedule.
                if (handlerActive) {

                    tick(SystemClock.elapsedRealtime());

                    sendMessageDelayed(Message.obtain(this, MessageCodes.TICK),
                            1000L);
                }
            }
        };

        setName(null);
        markStart();
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    private void updateDisplay(long seconds) {
        // Example: 3725 seconds gives 1 hour, leaving 125, which gives 2 minutes and 5 seconds.
        hours = minutes = this.seconds = 0;

        if (seconds >= 3600L) {
            hours = seconds / 3600L;
            seconds -= hours * 3600L;
        }

        if (seconds >= 60L) {
            minutes = seconds / 60L;
            seconds -= minutes * 60L;
        }

        this.seconds = seconds;

        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    private void markStart() {
        startTime = SystemClock.elapsedRealtime();
        tick(startTime);
    }

    private synchronized void tick(long now) {
        updateDisplay((now - startTime) / 1000);
    }

    private void updateTimerState() {
        // Acting only on a change keeps repeated startTimer calls from scheduling a second tick
        // chain.
        if (running != handlerActive) {
            if (running) {
                // Start
                tick(SystemClock.elapsedRealtime());

                handler.sendMessageDelayed(Message.obtain(handler, MessageCodes.TICK),
                        1000L);

            } else {
                // Stop
                handler.removeMessages(MessageCodes.TICK);
            }
            handlerActive = running;
        }
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
        if (listener != null) {
            // A new listener gets the current values at once, rather than waiting for the next
            // tick.
            listener.onTick(hours,minutes,seconds);
        }
    }

    public void setName(String name) {
        this.name = name;
        if (name != null && nameBuilder == null) {
            nameBuilder = new StringBuilder(name.length() * 2);
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // The display is recomputed immediately against the new start time.
        tick(SystemClock.elapsedRealtime());
    }

    public void reset() {
        setStartTime(SystemClock.elapsedRealtime());
        stopTimer();
    }

    public void startTimer(){
        running = true;
        updateTimerState();
    }

    public void stopTimer() {
        running = false;
        updateTimerState();
    }
}
