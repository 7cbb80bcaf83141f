/*
 * Contract for listing components by name and setting a component's state, reporting failures as
 * ComponentException.
 */
package app.component;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentEnabler {
    List<String> listComponents();
    void setComponentState(Context context, ComponentName component, int state) throws ComponentException;
}
