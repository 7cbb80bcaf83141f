/*
 * Non-cancelable dialog showing elapsed time as mm:ss. The count is driven by a main-looper
 * Handler that re-posts one message per second. Showing restarts the count at 00:00, and hiding or
 * dismissing removes the pending message, which ends the chain.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.res.StyleIds;
import app.resources.ViewIds;

import util.TimeUtils;

public class TimerDialog extends Dialog {

    /**
     * Message code for the pending tick, used to cancel it.
     */
    private static final int WHAT_TIME_CHANGE = 0x11;

    private TextView timeView;

    private long elapsedSeconds = 0;

    private Handler handler;

    public TimerDialog(Context context, int themeResId) {
        super(context, themeResId);

        initHandler(context);
    }

    public static  TimerDialog create(Context context) {
        TimerDialog dlg = new TimerDialog(context, StyleIds.TimerDialogTheme);
        dlg.setTitle("");
        dlg.setContentView(LayoutRes.timer_dialog);
        dlg.setTime("00:00");
        dlg.setCancelable(false);
        //decrease the amount of opacity when dimming.
        dlg.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        // getAttributes returns the window's live params, so the gravity set above is also carried
        // through setAttributes.
        params.dimAmount = 0.2f;
        dlg.getWindow().setAttributes(params);

        return dlg;
    }

    private void initHandler(Context context) {
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Each tick schedules the next, so a single pending message keeps the count
                // running; at 75 seconds, 75000 ms is passed for formatting.
                elapsedSeconds++;
                setTime(TimeUtils.format(elapsedSeconds * 1000, "mm:ss"));
                handler.sendMessageDelayed(obtainMessage(WHAT_TIME_CHANGE), 1000);
            }
        };
    }

    public void start() {
        // Clearing first keeps a repeated show from running two chains that would count twice as
        // fast.
        handler.removeMessages(WHAT_TIME_CHANGE);
        elapsedSeconds = 0;
        setTime("00:00");
        handler.sendMessageDelayed(handler.obtainMessage(WHAT_TIME_CHANGE), 1000);
    }

    public void setTime(CharSequence time) {
        if (timeView == null) {
            // The view is looked up lazily, so the content view must be set before the first call;
            // create sets it before calling setTime.
            timeView = findViewById(ViewIds.timer_text);
        }
        timeView.setText(time);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeMessages(WHAT_TIME_CHANGE);
    }

    @Override
    public void hide() {
        super.hide();
        handler.removeMessages(WHAT_TIME_CHANGE);
    }

    @Override
    public void show() {
        super.show();
        start();
    }
}
