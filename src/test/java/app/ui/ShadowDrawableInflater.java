package app.ui;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * On Android the system class loader loads the framework's own classes, so a drawable file whose
 * root tag names one (the Material spinner's AnimationScaleListDrawable) inflates through
 * resources made with the public Resources constructor, as LocalizedResources is. Under
 * Robolectric the JVM's system loader would load that class outside the sandbox; the inflater
 * takes the sandbox's loader in its place (robolectric.properties names this shadow).
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {
    @RealObject
    private DrawableInflater realObject;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        ClassLoader loader = classLoader == ClassLoader.getSystemClassLoader() ? DrawableInflater.class.getClassLoader() : classLoader;
        Shadow.invokeConstructor(DrawableInflater.class, realObject,
                ClassParameter.from(Resources.class, res), ClassParameter.from(ClassLoader.class, loader));
    }
}
