package cardview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.cards.entity.ComponentEntity;

import java.util.List;

/**
 * Stand-in for the card library's view factory, which lays out a card's components as native
 * views. It stacks one text view per component, showing the component's label; a tap on the
 * card goes to the listener when the card is clickable and has one; else it reaches the row holding the card.
 */
public final class CardViewFactory {
    private CardViewFactory() {
    }

    public static View buildView(Context context, List<ComponentEntity> components, boolean clickable,
                                 View.OnClickListener listener) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        for (ComponentEntity component : components) {
            TextView text = new TextView(context);
            text.setText(component.getLabel());
            card.addView(text);
        }
        if (clickable && listener != null) {
            card.setOnClickListener(listener);
        }
        return card;
    }
}
