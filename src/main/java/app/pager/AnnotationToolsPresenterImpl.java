/*
 * Loads annotation tools from a preference-backed repository, shows them on an attached view, and
 * keeps the view current by listening to the "annotation_tools" shared preferences. initialize
 * builds the repository and registers the listener, so it must run before attachView or
 * detachView. attachView pushes the stored tools, and a change to the "ids" key rebuilds the list.
 * detachView unregisters the listener, and cleanup releases the repository.
 */
package app.pager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.annotation.ToolItem;
import app.annotation.ToolsPreferenceRepository;
import app.annotation.ToolsRepository;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
   private static final String TAG = "c";
   private AnnotationToolsView view;
   private Context context;
   private ToolsRepository toolStore;

   @Override
   public void detachView() {
      this.view = null;
      // Uses the Context saved by initialize, so detaching before initialize throws.
      SharedPreferences preferences = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
      if (preferences != null) {
         preferences.unregisterOnSharedPreferenceChangeListener(this);
      }

   }

   @Override
   public List<ToolItem> getTools() {
      // toolStore is null after cleanup, so call only between initialize and cleanup.
      return this.toolStore.loadTools();
   }

   @Override
   public void cleanup() {
      if (this.toolStore != null) {
         this.toolStore.release();
         this.toolStore = null;
      }

   }

   @Override
   public void initialize(Context context) {
      this.context = context;
      this.toolStore = new ToolsPreferenceRepository();
      this.toolStore.attach(context);
      SharedPreferences preferences = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
      if (preferences != null) {
         // Each initialize registers this listener again; pair it with detachView.
         preferences.registerOnSharedPreferenceChangeListener(this);
      }
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
      Log.d(TAG, "onSharedPreferenceChanged(), key={}", new Object[]{key});
      // Every other key in this preference file is ignored.
      if ("ids".equals(key)) {
         List<ToolItem> tools = new ArrayList<>();
         // A missing or empty value yields an empty list, which still reaches the view and clears
         // its active tools.
         String value = preferences.getString(key, "");
         if (!TextUtils.isEmpty(value)) {
            // active tool ids are stored as a ';'-separated list
            String[] ids = value.split(";");
            if (ids != null && ids.length > 0) {
               for (String id : ids) {
                  // Each entry must parse as an int or NumberFormatException escapes; for "3;7"
                  // the view gets tools 3 and 7, both marked active.
                  tools.add(new ToolItem(Integer.parseInt(id), true));
               }
            }
         }

         if (this.view != null) {
            this.view.setActiveTools(tools);
         }
      }

   }

   @Override
   public void attachView(AnnotationToolsView view) {
      this.view = view;
      List<ToolItem> tools = this.toolStore.loadTools();
      this.view.setActiveTools(tools);
   }
}
