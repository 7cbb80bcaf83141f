/*
 * Adapts the library's TimePickerDialog.OnTimeSetListener to the simpler TimeSetCallback through a
 * Java dynamic proxy. createProxy returns an object implementing the listener, and each call on it
 * lands in invoke, which forwards only onTimeSet.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TimePickerProxy implements InvocationHandler {

    private TimeSetCallback listener;

    public TimePickerProxy(TimeSetCallback listener) {
        this.listener = listener;
    }

    public interface TimeSetCallback {

        /**
         * Called when the time is set.
         *
         * @param hour   The hour that was set.
         * @param minute The minute that was set.
         * @param second The second that was set.
         */
        void onTimeSet( int hour, int minute, int second);
    }

    public static Object createProxy(TimeSetCallback listener) {
        // The result is typed Object, so callers cast it to TimePickerDialog.OnTimeSetListener.
        return Proxy.newProxyInstance(TimePickerProxy.class.getClassLoader(), new Class[]{TimePickerDialog.OnTimeSetListener.class}, new TimePickerProxy(listener));
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.i("TimeSetListenerProxy", "invoke: method=" + method);
        String methodName = method.getName();
        // Arguments 1 to 3 hold hour, minute and second after the dialog itself, so at least four
        // are required; a null listener drops the call.
        if ("onTimeSet".equals(methodName) && args.length > 3 && listener != null) {

            // A non-Integer argument becomes 0.
            int hourOfDay = (args[1] instanceof Integer ? (Integer) args[1] : 0);
            int minute = (args[2] instanceof Integer ? (Integer) args[2] : 0);
            int second = (args[3] instanceof Integer ? (Integer) args[3] : 0);

            Log.i("TimeSetListenerProxy", "onTimeSet: hourOfDay={}, minute={}, second={}", hourOfDay, minute, second);
            listener.onTimeSet(hourOfDay, minute, second);
        }
        // Every method, forwarded or not, returns null.
        return null;
    }
}
