package app.field;

import com.google.gson.annotations.SerializedName;

/**
 * One input field of an integration's input list, as the server describes it: its key, label,
 * type ("TextInput", "Dropdown", ...), current value and type-specific options. The input views
 * hand an edited value back through onValueChanged.
 */
public abstract class FieldChangeListener<V, O> {
    @SerializedName("key")
    private String key;

    @SerializedName("label")
    private String label;

    @SerializedName("type")
    private String type;

    @SerializedName("value")
    private V value;

    @SerializedName("options")
    private O options;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public O getOptions() {
        return options;
    }

    public void onValueChanged(V value) {
        setValue(value);
    }
}
