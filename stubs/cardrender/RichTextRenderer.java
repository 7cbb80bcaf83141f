package cardrender;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.cards.Util.CardsDef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the card renderer that draws a message's card JSON as native views. It shows the
 * card's "text" in one text view, in the link colour when the card carries a "url", and a tap
 * opens that url through the listener.
 */
public final class RichTextRenderer {
    private static int linkColor;

    private RichTextRenderer() {
    }

    /** What a rendered card reports back to its host. */
    public interface RenderListener {
        void onViewClick(View view, String tag);

        void onImageClick(ImageView imageView, String url);

        void onButtonClick(CardsDef.ButtonType buttonType, String tag);

        void onUrlLinkClick(String url);
    }

    public static void setLinkColor(int color) {
        linkColor = color;
    }

    public static View render(Context context, String cardJson, boolean selectable, RenderListener listener) {
        TextView view = new TextView(context);
        view.setTextIsSelectable(selectable);
        try {
            JSONObject card = new JSONObject(cardJson);
            view.setText(card.optString("text", ""));
            String url = card.optString("url", "");
            if (!url.isEmpty()) {
                if (linkColor != 0) {
                    view.setTextColor(linkColor);
                }
                if (listener != null) {
                    view.setOnClickListener(v -> listener.onUrlLinkClick(url));
                }
            }
        } catch (JSONException e) {
            view.setText(cardJson);
        }
        return view;
    }
}
