/*
 * Keeps the known tool ids, each with an enabled flag, and stores the enabled ids as one string in
 * the annotation_tools preferences file. loadTools overlays the stored ids on the known ids and
 * returns one item per id in ascending order; saveTools writes the ids back. attach must be called
 * before saveTools.
 */
package app.annotation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ToolsPreferenceRepository is the implementation of ToolsRepository
 * and saves annotation tools' selection through SharedPreferences.
 */
public class ToolsPreferenceRepository implements ToolsRepository {
    private static final String TAG = "d";
    /**
     * The map is static, so all instances share it. Each constructor call resets ids 0 to 5 to
     * enabled, the defaults used when nothing is stored.
     */
    private static SparseBooleanArray enabledTools = new SparseBooleanArray(); // Default
    private Context context;

    public ToolsPreferenceRepository() {
        enabledTools.put(0, true);
        enabledTools.put(1, true);
        enabledTools.put(2, true);
        enabledTools.put(3, true);
        enabledTools.put(4, true);
        enabledTools.put(5, true);
    }

    @Override
    public List<ToolItem> loadTools() {
        List<ToolItem> items = new ArrayList<>();
        String saved = context == null ? null : context.getSharedPreferences(
                "annotation_tools", Context.MODE_PRIVATE).getString("ids", null);
        if (saved != null) {
            // An id counts as enabled only if it is listed. For example, a stored "0;2;" enables 0
            // and 2 and disables 1, 3, 4 and 5. Stored ids that are not in the map are ignored.
            List<String> ids = Arrays.asList(saved.split(";"));
            for (int i = 0; i < enabledTools.size(); i++) {
                int id = enabledTools.keyAt(i);
                enabledTools.put(id, ids.contains(String.valueOf(id)));
            }
        }
        for (int i = 0; i < enabledTools.size(); i++) {
            items.add(new ToolItem(enabledTools.keyAt(i), enabledTools.valueAt(i)));
        }
        return items;
    }

    @Override
    public void release() {
        context = null;
    }


    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void saveTools(List<ToolItem> tools) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "annotation_tools", Context.MODE_PRIVATE);
        if (sharedPref == null || tools == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        StringBuffer buffer = new StringBuffer();
        for (ToolItem tool : tools) {
            if (tool.isEnabled()) {
                // Each enabled id is followed by ';', giving for example "1;4;", which loadTools
                // splits back into 1 and 4.
                buffer.append(tool.getId()).append(";");
            }
        }
        Log.d(TAG, "save(), ids = " + buffer);
        // An empty list is stored as "-1", which matches no known id, so every tool then loads as
        // disabled.
        if (tools.isEmpty()) {
            buffer.append(-1);
        }
        editor.putString("ids", buffer.toString());
        editor.commit();
    }
}
