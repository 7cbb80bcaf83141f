/*
 * Context wrapper that applies the locale to its base through LocaleHelper when built, and serves
 * resources through a LocalizedResources wrapper made on first use. Configuration contexts it
 * creates are wrapped again. wrap passes each new wrapper through ContextWrappers.wrap.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.context.ContextWrappers;

public class LocaleContextWrapper extends ContextWrapper {
    private Resources resources;
    private androidx.appcompat.app.AppCompatActivity appCompatDelegate;

    public LocaleContextWrapper(Context base, androidx.appcompat.app.AppCompatActivity appCompatDelegate) {
        super(base);
        LocaleHelper.applyLocale(base);
        this.appCompatDelegate = appCompatDelegate;
    }

    public static ContextWrapper wrap(Context context, androidx.appcompat.app.AppCompatActivity appCompatDelegate) {
        return ContextWrappers.wrap(new LocaleContextWrapper(context, appCompatDelegate));
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        Context context = super.createConfigurationContext(overrideConfiguration);
        // Without re-wrapping, a context made for a new configuration would return plain,
        // unlocalized resources.
        return wrap(context, appCompatDelegate);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            resources = new LocalizedResources(super.getResources());
        }
        return resources;
    }

}
