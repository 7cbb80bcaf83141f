package richtext;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image child of a rich text. gravity is the alignment code of the tag around it: 100 centre,
 * 101 start, 102 end.
 */
public class ImageItemView extends AppCompatImageView {
    public int gravity = 101;

    public ImageItemView(Context context) {
        super(context);
    }
}
