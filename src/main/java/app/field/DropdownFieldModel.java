package app.field;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An input field whose value is picked from a list ("Dropdown").
 */
public class DropdownFieldModel extends FieldChangeListener<String, DropdownFieldModel.DropdownOptions> {

    public static class DropdownOptions {
        @SerializedName("items")
        private List<String> items;

        public List<String> getItems() {
            return items;
        }
    }
}
