// Stand-in for React Native's com.facebook.react.bridge.CatalystInstance (react-android): the
// registry of a context's native modules. JS reaches a module by its getName() and calls its
// @ReactMethod methods by name with JS values; callMethod does that call here, turning each
// argument given as text into the method's parameter type (String, boolean, int, double).
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalystInstance {
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();

    public CatalystInstance(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return mModules.get(moduleName);
    }

    public Collection<NativeModule> getNativeModules() {
        return mModules.values();
    }

    /** Calls module.method(args) as JS would; returns what the method returns. */
    public Object callMethod(String moduleName, String methodName, String... args)
            throws InvocationTargetException, IllegalAccessException {
        NativeModule module = mModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module named " + moduleName
                    + "; registered: " + mModules.keySet());
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = fromJs(types[i], args[i]);
                }
                return method.invoke(module, values);
            }
        }
        throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + methodName
                + " taking " + args.length + " argument(s)");
    }

    private static Object fromJs(Class<?> type, String value) {
        if (value == null || type == String.class) return value;
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        throw new IllegalArgumentException("JS can't pass text as " + type.getName());
    }
}
