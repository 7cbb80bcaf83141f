package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base RecyclerView holder: the adapter calls bind(position) from onBindViewHolder; a clickable
 * holder forwards clicks on its item view to onItemClick with its current adapter position.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        this(itemView, true);
    }

    public BaseViewHolder(View itemView, boolean clickable) {
        super(itemView);
        if (clickable) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) once the item left the adapter.
            itemView.setOnClickListener(view -> onItemClick(view, getAdapterPosition()));
        }
    }

    public abstract void bind(int position);

    /** Called with the item view and its position after it was bound; holders may adjust it. */
    public void onPostBind(View itemView, int position) {
    }

    /** An item view click; holders that act on it override this. */
    public void onItemClick(View view, int position) {
    }
}
