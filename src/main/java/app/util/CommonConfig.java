package app.util;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's common settings: the profile tags, as key to value.
 */
public class CommonConfig {

    private static final CommonConfig INSTANCE = new CommonConfig();

    public static CommonConfig getInstance() {
        return INSTANCE;
    }

    public abstract static class ConfigCallback {
        /** The one key wanted, or null for every key. */
        private final String key;

        public ConfigCallback(@Nullable String key) {
            this.key = key;
        }

        public abstract void onConfigLoaded(@Nullable Map<String, String> config);
    }

    /**
     * Answers at once from the tags the profile holds.
     */
    public void fetch(ConfigCallback callback) {
        Map<String, String> config = new LinkedHashMap<>();
        for (Tag tag : MyProfileInteractorImpl.getInstance().getTags()) {
            if (callback.key == null || callback.key.equals(tag.getKey())) {
                config.put(tag.getKey(), tag.getValue());
            }
        }
        callback.onConfigLoaded(config);
    }
}
