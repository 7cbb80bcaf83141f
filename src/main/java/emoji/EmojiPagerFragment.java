/*
 * Hosts a ViewPager of emoji grid pages for five emoji types, each reachable from its own tab.
 * onCreateView splits each type into pages with buildPages, concatenates them, records each type's
 * page count and derives pageStarts, the pager index of each type's first page. Tabs jump to those
 * starts, onPageSelected maps a page back to its tab to highlight it, and the inner adapter
 * reports each type's page count and start through DimensionProvider. The static helpers
 * insertEmoji and deleteBackward edit an EditText, and the backspace button forwards to an
 * OnBackspaceListener taken from the activity or parent fragment.
 */
package emoji;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.widget.CustomViewPager;
import com.belrazo.binder.ui.widget.EmojIconPageIndicator;
import com.belrazo.mepsdk.emojicon.Emojicon;

import java.util.ArrayList;
import java.util.List;

import app.ui2.DimensionProvider;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class EmojiPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, EmojiPageCallback {

  /**
   * Grid pages require their host to implement this; taps on the delete cell and the pager's
   * backspace button both end up here.
   */
  public interface OnBackspaceListener {
    public void onBackspace(View v);
  }

  private CustomViewPager viewPager;

  private EmojIconPageIndicator pageIndicator;

  private PagerAdapter pagerAdapter;
  /**
   * Holds whichever host, activity or parent fragment, implements OnBackspaceListener; stays null
   * otherwise, and backspace taps then do nothing.
   */
  private OnBackspaceListener gridFragment;

  /**
   * Index of the highlighted tab; -1 until the first onPageSelected, so that call has nothing to
   * deselect.
   */
  private int currentPage= -1;
  private int smileyCount= 0;
  private int peopleCount= 0;
  private int natureCount= 0;
  private int placesCount= 0;
  private int symbolsCount= 0;

  /**
   * With 3 smiley, 2 people, 4 nature and 1 places pages this becomes {0, 3, 5, 9, 10}, and
   * symbols pages start at 10.
   */
  protected int[] pageStarts= new int[5];
  private View[] tabViews;

  // splits the emojis of one type into pages of at most 32
  private List<EmojiGridFragment> buildPages(int emojioType) {
    // An empty type yields null, leaving that type's count at 0 in onCreateView.
    Emojicon[] emojies = Emojicon.getEmojiesByType(emojioType);
    if(emojies.length <= 0)
      return null;

    List<EmojiGridFragment> pages = new ArrayList<>();
    // Ceiling division: 70 emojis give 2 full pages plus 1, sized 32, 32 and 6.
    int pageCount = emojies.length/32;
    if(emojies.length % 32 != 0)
      pageCount += 1;

    int start = 0;
    for(int i=0; i<pageCount; i++) {
      Emojicon[] pageEmojies;
      // Only the last page can be shorter, holding the remainder.
      if(emojies.length - start < 32) {
        pageEmojies = new Emojicon[emojies.length - start];
      } else {
        pageEmojies = new Emojicon[32];
      }

      System.arraycopy(emojies, start, pageEmojies, 0, pageEmojies.length);
      // Type 0 makes the grid show exactly this slice; the pager passes itself as the
      // EmojiPageCallback.
      EmojiGridFragment fragment = EmojiGridFragment.newInstance(0, pageEmojies, this);
      pages.add(fragment);
      start += 32;
      if(start > emojies.length) {
        break;
      }
    }

    return pages;
  }

  public static EmojiPagerFragment newInstance() {
    EmojiPagerFragment pef = new EmojiPagerFragment();
    Bundle bundle = new Bundle();
    pef.setArguments(bundle);
    return pef;
  }

  private void onTabClicked(int i, View v) {
    // Goes to the first page of the tab's type; the page change then calls onPageSelected, which
    // moves the highlight.
    viewPager.setCurrentItem(pageStarts[i]);
  }

  /**
   * Sends a backspace key event to the given text field.
   * 
   */
  public static void deleteBackward(EditText editText) {
    // Only a key-down event (action 0) with KEYCODE_DEL is dispatched, with zero times, repeat,
    // meta and device; no key-up follows.
    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
    editText.dispatchKeyEvent(event);
  }

  public static void insertEmoji(EditText editText, Emojicon emojicon) {
    if(editText == null || emojicon == null)
      return;

    int start = editText.getSelectionStart();
    int end = editText.getSelectionEnd();
    // A negative selection start means the field has no cursor, so the emoji goes at the end.
    if (start < 0) {
      editText.append(emojicon.getEmoji());
    } else {
      // min and max let a backward selection work: start 5 and end 2 replace characters 2 to 5
      // with the emoji.
      editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
    }
  }

  private void onBackspaceClicked(View v) {
    if (this.gridFragment != null) {
      this.gridFragment.onBackspace(v);
    }
  }

  @Override
  public void onPageSelected(int position) {
    int tabIndex;
    // An empty type collapses its range: with no smiley pages pageStarts[0] and [1] are both 0, so
    // page 0 falls through to tab 1; any position past places lands on tab 4.
    if (position >= pageStarts[0] && position< pageStarts[1]) {
      tabIndex= 0;
    } else if (position >= pageStarts[1] && position< pageStarts[2]) {
      tabIndex= 1;
    } else if (position >= pageStarts[2] && position< pageStarts[3]) {
      tabIndex= 2;
    } else if (position >= pageStarts[3] && position< pageStarts[4]) {
      tabIndex= 3;
    } else {
      tabIndex=4;
    }

    if (tabIndex ==0 || tabIndex==1 || tabIndex==2 || tabIndex==3 || tabIndex==4) {
      // Skips deselection on the first call, when currentPage is still -1.
      if (currentPage >=0 && currentPage< tabViews.length) {
        tabViews[currentPage].setSelected(false);
      }
      tabViews[tabIndex].setSelected(true);

      currentPage= tabIndex;
    }

    return;
  }

  @Override
  public void onPageScrollStateChanged(int status) {

  }

  public void onAttach (Context activity) { 
    super.onAttach(activity); 

    // Unlike the grid fragment this does not throw; with no implementing host the listener stays
    // null.
    if (getActivity() instanceof OnBackspaceListener) {
      gridFragment= (OnBackspaceListener) getActivity();
    } else if (getParentFragment() instanceof OnBackspaceListener) {
      gridFragment= (OnBackspaceListener) getParentFragment();
    }
  } 

  @Override
  public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {
  }

  public void onCreate (Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result= inflater.inflate(LayoutRes.emojiconPager, container, false);

    viewPager= result.findViewById(ViewIds.emojisPager);
    // The listener is added before onPageSelected(0) is called at the end, and removed again in
    // onDestroy.
    viewPager.addOnPageChangeListener(this);
    viewPager.setAutoAdjust(true);
    pageIndicator= result.findViewById(ViewIds.emojisPageIndicator);

    List<EmojiGridFragment> pages = new ArrayList<>();

    // Types 1 to 5 are built in this fixed order, which the tabs and pageStarts assume.
    List<EmojiGridFragment> smilePages= buildPages(1);
    if (smilePages != null) {
      smileyCount= smilePages.size();
      pages.addAll(smilePages);
    }
    List<EmojiGridFragment> peoplePages= buildPages(2);
    if (peoplePages != null) {
      peopleCount= peoplePages.size();
      pages.addAll(peoplePages);
    }

    List<EmojiGridFragment> naturePages= buildPages(3);
    if (naturePages != null) {
      natureCount= naturePages.size();
      pages.addAll(naturePages);
    }

    List<EmojiGridFragment> placePages= buildPages(4);
    if (placePages != null) {
      placesCount= placePages.size();
      pages.addAll(placePages);
    }

    List<EmojiGridFragment> symbolsPages= buildPages(5);
    if (symbolsPages != null) {
      symbolsCount= symbolsPages.size();
      pages.addAll(symbolsPages);
    }

    pagerAdapter= new EmojiPagerAdapter(getFragmentManager(), pages);
    viewPager.setAdapter(pagerAdapter);

    tabViews= new View[5];

    // each tab jumps to the first page of its emoji type
    tabViews[0]= result.findViewById(ViewIds.emojisTab0);
    pageStarts[0]=0;
    
    tabViews[1]= result.findViewById(ViewIds.emojisTab1);
    // pageStarts can only be filled after every buildPages call, since each start sums the counts
    // before it.
    pageStarts[1]=smileyCount;

    tabViews[2]= result.findViewById(ViewIds.emojisTab2);
    pageStarts[2]=pageStarts[1]+peopleCount;
    
    tabViews[3]= result.findViewById(ViewIds.emojisTab3);
    pageStarts[3]=pageStarts[2]+natureCount;
    
    tabViews[4]= result.findViewById(ViewIds.emojisTab4);
    pageStarts[4]=pageStarts[3]+placesCount;

    for (int i=0; i<tabViews.length; i++) {
      // A per-iteration copy, so each lambda captures its own tab index.
      final int index= i;
      tabViews[i].setOnClickListener((View v) -> {
          onTabClicked(index, v);
        });
    }

    View v= result.findViewById(ViewIds.emojisBackspace);
    // The backspace button is optional in the layout.
    if (v != null) {
      v.setOnClickListener((View v2) -> {
          onBackspaceClicked(v2);
        });
    }
    pageIndicator.setViewPager(viewPager);   

    // Called directly so tab 0 is highlighted as soon as the view is built, without any swipe.
    onPageSelected(0);
    return result;
  }

  public void onDestroy() {
    if(viewPager != null) {
      viewPager.removeOnPageChangeListener(this);
    }
    super.onDestroy();
  }

  public void onDetach () {
    gridFragment = null;
    super.onDetach();
  }

  private class EmojiPagerAdapter extends FragmentStatePagerAdapter implements DimensionProvider {
    private List<EmojiGridFragment> pages;

    public EmojiPagerAdapter(FragmentManager fm, List<EmojiGridFragment> pages) {
      super(fm);
      this.pages = pages;
    }

    @Override
    public int getCount() {
      // Returns the total page count across all five types.
      return pages.size();
    }

    @Override
    public int getSize(int position) {
      int size;
      if (position >= pageStarts[0] && position<pageStarts[1]) {
        size= smileyCount;
      } else if (position >= pageStarts[1] && position< pageStarts[2]) {
        size= peopleCount;
      } else if (position >= pageStarts[2] && position< pageStarts[3]) {
        size= natureCount;        
      } else if (position >= pageStarts[3] && position< pageStarts[4]) {
        size= placesCount;
      } else {
        size= symbolsCount;
      }

      return size;
    }

    @Override
    public int getOffset(int position) {
      // The same offset is returned for every page.
      return ResourceIdsMain.emojiPageOffset;
    }

    @Override
    public int getMargin(int position) {
      int margin;
      if (position >= pageStarts[0] && position<pageStarts[1]) {
        margin= pageStarts[0];
      } else if (position >= pageStarts[1] && position< pageStarts[2]) {
        margin= pageStarts[1];
      } else if (position >= pageStarts[2] && position< pageStarts[3]) {
        margin=  pageStarts[2];        
      } else if (position >= pageStarts[3] && position< pageStarts[4]) {
        margin= pageStarts[3];
      } else {
        margin= pageStarts[4];        
      }

      return margin;
    }

    @Override
    public Fragment getItem(int position) {
      return pages.get(position);
    }

  }
}
