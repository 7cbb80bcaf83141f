/*
 * Supplies the fragments for the meet pager: each page index becomes a LivePageFragment, or a bare
 * Fragment when no page exists at that index. getItem also records the latest type-80 Page it
 * handled.
 */
package meet.page;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.util.Log;

import pagecontrol.PageControl;

/**
 * Pager adapter that shows each meet page as a {@link LivePageFragment}.
 */
public class MeetPagerAdapter extends CorePagerAdapter {
    private static final String TAG = MeetPagerAdapter.class.getSimpleName();
    /**
     * Written only by getItem and never read in this class.
     */
    private Page lastPage;

    public MeetPagerAdapter(FragmentManager fm, PageControl pageControl) {
        super(fm);
        // The PageControl (SharingPageFragment in this package) becomes the inherited
        // pageEventListener.
        this.pageEventListener = pageControl;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position=" + position);
        EntityBase pageVO = getPage(position);
        if (pageVO == null) {
            Log.e(TAG, "getItem fail to get Page!");
            // Returning an empty Fragment keeps getItem from returning null when getPage finds
            // nothing at this index.
            return new Fragment();
        }

        // Remembers the most recent type-80 Page that getItem was asked for.
        if (pageVO instanceof Page) {
            Page base = (Page)pageVO;
            if (base.isPageType80()) {
                lastPage = base;
            }
        }
        // The adapter position is what newInstance2 stores under the "position" key and what
        // LivePageFragment receives as its page type.
        return LivePageFragment.newInstance2(pageVO, position);
    }
}
