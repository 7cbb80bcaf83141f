/*
 * Holds one import entry for the picker: its id, label, icon resource, optional path and click
 * listener. FileImportAdapter reads these when it binds a row. No setters exist, so the values are
 * fixed at construction.
 */
package com.belrazo.mepsdk.addfile;

import android.view.View;

public final class AddFileEntry {
    private final int id;
    private String label;
    private int iconResId;
    private String path;
    private View.OnClickListener listener;

    /**
     * Always uses id 22 and no path. With a zero iconResId, the adapter then shows only the
     * placeholder and skips the remote image lookup.
     */
    public AddFileEntry(String label, int iconResId, View.OnClickListener listener) {
        this(22, label, iconResId, null, listener);
    }

    public String getPath() {
        return path;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "AddFileEntry{" +
                "mId=" + id +
                ", mLabel='" + label + '\'' +
                '}';
    }

    /**
     * Package-private full constructor for entries that need their own id or a path; the adapter
     * uses the text after the path's last slash to fetch a remote icon.
     */
    AddFileEntry(int id, String label, int iconResId, String path, View.OnClickListener listener) {
        this.id = id;
        this.label = label;
        this.iconResId = iconResId;
        this.path = path;
        this.listener = listener;
    }
}
