/*
 * Holds one list row and caches its child views by id in a SparseArray, so repeated lookups skip
 * findViewById; setText2 returns the holder for chaining.
 */
package participant;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ParticipantViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views = new SparseArray();

    public ParticipantViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * An id not found in the row is cached as null and looked up again next time.
     */
    public <T extends View> T findViewById(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public ParticipantViewHolder setText2(int id, String text) {
        TextView textView = findViewById(id);
        textView.setText(text);
        return this;
    }
}
