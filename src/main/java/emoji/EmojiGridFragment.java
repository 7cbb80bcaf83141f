/*
 * Shows one page of up to 32 emojis in an eight-column grid and forwards taps to its host.
 * newInstance stores the emoji type and array in the arguments bundle; onViewCreated builds a
 * 32-slot array padded with EMPTY_EMOJI and fills it from the passed array (type 0), from
 * Emojicon.getEmojiesByType, or from DefaultEmojicons.DATA when there are no arguments. onAttach
 * resolves both listeners from the host activity or parent fragment and throws if neither
 * implements them. Taps on empty cells are ignored, the delete cell goes to the backspace
 * listener, and any other cell goes to the emoji listener.
 */
package emoji;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.emojicon.Emojicon;

import java.util.Arrays;

import emoji.EmojiPagerFragment.OnBackspaceListener;
import app.resources.LayoutRes;
import app.resources.ViewIds;

public class EmojiGridFragment extends Fragment implements OnItemClickListener {
  /**
   * The page's 32 cells, rebuilt in onViewCreated and written out in onSaveInstanceState.
   */
  private Emojicon[]      emojis;
  private int             emojiType;
  private OnEmojiSelectedListener listener;
  private OnBackspaceListener     backspaceListener;
  /**
   * Set only through newInstance and not kept in the arguments, so a fragment recreated by the
   * framework through the public constructor has no callback.
   */
  private EmojiPageCallback callback;

  public interface OnEmojiSelectedListener {
    public void onEmojiSelected(Emojicon emoji);
  }

  /**
   * Type 0 tells onViewCreated to show the passed array as given instead of loading a type's
   * emojis.
   */
  protected static EmojiGridFragment newInstance(int emojioType, Emojicon[] emojis, EmojiPageCallback callback) {
    EmojiGridFragment fmEmojiconsRecent = new EmojiGridFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("emojiconType", emojioType);
    bundle.putParcelableArray("emojicons", emojis);
    fmEmojiconsRecent.setArguments(bundle);

    fmEmojiconsRecent.setCallback(callback);
    return fmEmojiconsRecent;
  }

  private void setCallback(EmojiPageCallback callback) {
    this.callback= callback;
  }

  /**
   * Sizes the grid to exactly four rows of the first cell's height, e.g. a 40 px cell gives 160
   * px; needs an adapter with at least one item, and returns without change when none is set.
   */
  public void setGridHeight(GridView grid) {
    Adapter adapter = grid.getAdapter();

    if (adapter == null) {
      return;
    }

    // measure(0, 0) passes UNSPECIFIED specs, so the cell reports its natural height.
    View item = adapter.getView(0, null, grid);
    item.measure(0, 0);
    int itemHeight = item.getMeasuredHeight();

    // the grid shows four rows
    int totalHeight = itemHeight * 4;

    ViewGroup.LayoutParams lp = grid.getLayoutParams();
    lp.height = totalHeight;
    grid.setLayoutParams(lp);
  }

  public EmojiGridFragment() {
  }

  @Override
  public void onAttach(Context activity)  {
    super.onAttach(activity);

    // The activity is checked first, so it wins over a parent fragment that also implements the
    // interface.
    if (activity instanceof OnEmojiSelectedListener) {
      listener= (OnEmojiSelectedListener) activity;
    } else if (getParentFragment() instanceof OnEmojiSelectedListener) {
      listener= (OnEmojiSelectedListener) getParentFragment();
    } else {
      throw new IllegalArgumentException(activity + " must implement interface " + OnEmojiSelectedListener.class.getSimpleName());
    }

    if (activity instanceof OnBackspaceListener) {
      backspaceListener= (OnBackspaceListener) getActivity();
    } else if (getParentFragment() instanceof OnBackspaceListener) {
      backspaceListener= (OnBackspaceListener) getParentFragment();
    } else {
      throw new IllegalArgumentException(activity + " must implement interface " + OnBackspaceListener.class.getSimpleName());
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(LayoutRes.emojiconGrid, container, false);

    return result;
  }

  @Override
  public void onDetach() {
    // Cleared so taps arriving after detach are dropped by the null checks in onItemClick.
    listener          = null;
    backspaceListener = null;
    super.onDetach();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Padding cells swallow taps without notifying anyone.
    if(EmojiAdapter.EMPTY_EMOJI.equals(parent.getItemAtPosition(position))) {
      return;
    }

    if(EmojiAdapter.DELETE_EMOJI.equals(parent.getItemAtPosition(position))) {
      if (this.backspaceListener != null) {
        this.backspaceListener.onBackspace(view);
      }
    } else {
      if (this.listener != null) {
        this.listener.onEmojiSelected((Emojicon) parent.getItemAtPosition(position));
      }
    }
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelableArray("emojicons", emojis);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    final GridView gridEmojicons = view.findViewById(ViewIds.emojiconGridView);

    // a page holds up to 32 emojis, unused cells stay empty
    emojis = new Emojicon[32];
    // For a last page of 5 emojis, slots 5 to 31 stay EMPTY_EMOJI, which the adapter draws blank.
    Arrays.fill(emojis, EmojiAdapter.EMPTY_EMOJI);

    Bundle arguments= getArguments();
    if(arguments == null) {
      emojiType = 0;
      Emojicon[] defaults = DefaultEmojicons.DATA;
      // Copies at most 32 defaults so the fixed array cannot overflow.
      System.arraycopy(defaults, 0, emojis, 0, defaults.length<32?defaults.length:32);
    }
    else {
      emojiType = arguments.getInt("emojiconType");
      if (emojiType == 0) {
        Parcelable[] p = arguments.getParcelableArray("emojicons");
        // Copies every passed element without a cap, so the array from newInstance must hold at
        // most 32 items; buildPages in the pager never passes more.
        for (int i=0 ; i<p.length; i++) {
          emojis[i] = (Emojicon) p[i];
        }
      } else {
        Emojicon[] typed = Emojicon.getEmojiesByType(emojiType);
        // Same 32-item cap as the defaults.
        System.arraycopy(typed, 0, emojis, 0, typed.length<32?typed.length:32);
      }
    }

    final BaseAdapter adapter = new EmojiAdapter(view.getContext(), emojis);
    gridEmojicons.setNumColumns(8);
    // The adapter must be set before setGridHeight, which measures a cell through it and does
    // nothing without one.
    gridEmojicons.setAdapter(adapter);
    gridEmojicons.setOnItemClickListener(this);

    setGridHeight(gridEmojicons);

    adapter.notifyDataSetChanged();
  }
}
