/*
 * Binds an array of Emojicon items to grid cells, reusing recycled cells through a ViewHolder kept
 * in each view's tag. Two sentinel entries, matched by equals, stand apart from real emojis: the
 * empty one draws a blank cell, the delete one shows only its image, and every other entry shows
 * its emoji text.
 */
package emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.mepsdk.emojicon.Emojicon;

import app.resources.LayoutRes;
import app.resources.ViewIds;

/**
 * Customized grid view adapter to adapt emoji Icons
 *
 */

class EmojiAdapter extends ArrayAdapter<Emojicon> {
  /**
   * Shared sentinels; the grid fragment pads unused cells with EMPTY_EMOJI and treats a tap on
   * DELETE_EMOJI as backspace.
   */
  public static Emojicon EMPTY_EMOJI = new Emojicon("Emoji_empty");
  public static Emojicon DELETE_EMOJI = new Emojicon("Emoji_delete");

  static class ViewHolder {
    EmojiconTextView emojiText;
    ImageView emojiImage;
  }

  public EmojiAdapter(Context context, Emojicon[] data) {
    super(context, LayoutRes.emojiconItem, data);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    ViewHolder holder;

    // A fresh cell is inflated and its child views looked up once; a recycled cell reuses the
    // holder stored in its tag, skipping findViewById.
    if (convertView == null) {
      v = View.inflate(getContext(), LayoutRes.emojiconItem, null);

      holder = new ViewHolder();
      holder.emojiText = v.findViewById(ViewIds.emojiconText);
      holder.emojiImage = v.findViewById(ViewIds.emojiconImage);

      v.setTag(holder);
    } else {
      holder = (ViewHolder) v.getTag();
    }

    Emojicon emoji = getItem(position);

    if (emoji.equals(EMPTY_EMOJI) || emoji.equals(DELETE_EMOJI)) {
      holder.emojiText.setVisibility(View.INVISIBLE);
      // INVISIBLE rather than GONE keeps the cell's size, so blank and delete cells line up with
      // the rest of the grid.
      holder.emojiImage.setVisibility(emoji.equals(DELETE_EMOJI) ? View.VISIBLE : View.INVISIBLE);
    } else {
      holder.emojiText.setVisibility(View.VISIBLE);
      holder.emojiText.setText(emoji.getEmoji());

      // GONE drops the image from layout so the text alone fills a normal cell.
      holder.emojiImage.setVisibility(View.GONE);
    }

    return v;
  }
}
