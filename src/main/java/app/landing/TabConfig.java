/*
 * Maps ViewPager tab positions to fragment classes and derives each tab's label, title, page
 * title, icon and fragment instance from the class stored at that position. setup must be called
 * first: it fills the position map from the lite flag, the FAB helper's saved calendar state and
 * the profile's meet setting. Every lookup method compares the stored class by identity, so a
 * position with no entry yields an empty string, a zero icon or a null fragment.
 */
package app.landing;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.mepsdk.contactlist.ContactsFragment;
import com.belrazo.mepsdk.header.ViewHidingFragment;
import com.belrazo.mepsdk.profile.ProfileFragment2;
import com.belrazo.mepsdk.timeline.TimelineFragment;

import app.ApplicationDelegate;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.search2.OverviewSearchFragment;

import com.belrazo.mepsdk.internal.landing.HomeFabHelper;

public class TabConfig {
    /**
     * Keyed by tab position, starting at 0 with no gaps as built by setup; SparseArray.get returns
     * null for an unknown position.
     */
    private SparseArray<Class<? extends Fragment>> tabClasses = new SparseArray<>(4);
    /**
     * Kept from setup so createFragment can pass it to the timeline tab.
     */
    private boolean isLite;

    public int getCount() {
        return tabClasses.size();
    }

    /**
     * Returns fixed English labels, unlike getTitle, which reads localized strings.
     */
    public String getTabName(int position) {
        String result = "";
        Class<? extends Fragment> fragmentClass = tabClasses.get(position);
        if (fragmentClass == TimelineFragment.class) {
            result = "Conversations";
        } else if (fragmentClass == ContactsFragment.class) {
            result = "Contacts";
        } else if (fragmentClass == CalendarFragment.class) {
            result = "Calendar";
        } else if (fragmentClass == ProfileFragment2.class) {
            result = "Settings";
        } else if (fragmentClass == OverviewSearchFragment.class) {
            result = "Overview";
        } else if (fragmentClass == ViewHidingFragment.class) {
            result = "Clients";
        }
        return result;
    }

    public String getTitle(Context context, int position) {
        String result = "";
        Class<? extends Fragment> fragmentClass = tabClasses.get(position);
        if (fragmentClass == TimelineFragment.class) {
            result = context.getString(StringRes.timeline_title);
        } else if (fragmentClass == ContactsFragment.class) {
            result = context.getString(StringRes.contacts_title);
        } else if (fragmentClass == CalendarFragment.class) {
            result = context.getString(StringRes.calendar_title);
        } else if (fragmentClass == ProfileFragment2.class) {
            result = context.getString(StringRes.settings_title);
        } else if (fragmentClass == OverviewSearchFragment.class) {
            result = context.getString(StringRes.overview_title);
        } else if (fragmentClass == ViewHidingFragment.class) {
            result = context.getString(StringRes.clients_title);
        }
        return result;
    }

    public void setup(boolean isLite, HomeFabHelper homeFabHelper) {
        this.isLite = isLite;

        // Tab states are saved before lastCalendarEnabled is read below, so the layout reflects
        // the helper's current state.
        homeFabHelper.saveTabStates();

        // Clearing first lets setup run again without stale positions from an earlier layout
        // surviving.
        tabClasses.clear();

        // A lite setup stops here with a single timeline tab. Otherwise the layout is timeline,
        // overview, then an optional calendar or contacts tab, then settings. For example, with
        // calendar off and meet enabled it is 0 timeline, 1 overview, 2 contacts, 3 settings,
        // count 4; with both off, settings lands at 2 and the count is 3.
        tabClasses.put(0, TimelineFragment.class);
        if (!isLite) {
            int nextPosition = 2;
            tabClasses.put(1, OverviewSearchFragment.class);

            // Calendar or Contacts
            if (homeFabHelper.lastCalendarEnabled) {
                // Calendar takes priority; contacts is only added when calendar is off and meet is
                // enabled, so at most one of them appears.
                tabClasses.put(nextPosition, CalendarFragment.class);
                nextPosition++;
            } else if (MyProfileInteractorImpl.getInstance().getSettings().isMeetEnabled()) {
                tabClasses.put(nextPosition, ContactsFragment.class);
                nextPosition++;
            }
            // Settings
            tabClasses.put(nextPosition, ProfileFragment2.class);
        }
    }

    /**
     * Same as getTitle, except that the timeline tab uses its own page-title string.
     */
    public CharSequence getPageTitle(Context context, int position) {
        String result = "";
        Class<? extends Fragment> fragmentClass = tabClasses.get(position);
        if (fragmentClass == TimelineFragment.class) {
            result = context.getString(StringRes.timeline_page_title);
        } else if (fragmentClass == ContactsFragment.class) {
            result = context.getString(StringRes.contacts_title);
        } else if (fragmentClass == CalendarFragment.class) {
            result = context.getString(StringRes.calendar_title);
        } else if (fragmentClass == ProfileFragment2.class) {
            result = context.getString(StringRes.settings_title);
        } else if (fragmentClass == OverviewSearchFragment.class) {
            result = context.getString(StringRes.overview_title);
        } else if (fragmentClass == ViewHidingFragment.class) {
            result = context.getString(StringRes.clients_title);
        }
        return result;
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        return tabClasses.get(position);
    }

    /**
     * Only the timeline fragment gets an argument bundle, carrying the lite flag; other tabs are
     * created with a null bundle.
     */
    public Fragment createFragment(int position) {
        Fragment result = null;
        Class<? extends Fragment> fragmentClass = tabClasses.get(position);
        if (fragmentClass != null) {
            Bundle bundle = null;
            if (fragmentClass == TimelineFragment.class) {
                bundle = new Bundle();
                bundle.putBoolean("is_lite", isLite);
            }
            result =
                    Fragment.instantiate(
                            ApplicationDelegate.getContext(), fragmentClass.getName(), bundle);
        }
        return result;
    }

    /**
     * Hook called by TabPagerAdapter for every instantiated page; does nothing here.
     */
    public void onFragmentInstantiated(Fragment fragment) {}

    public int getIconResId(int position) {
        // Zero means no icon; the contacts icon is shared by two fragment classes.
        int result = 0;
        Class<? extends Fragment> fragmentClass = tabClasses.get(position);
        if (fragmentClass == TimelineFragment.class) {
            result = ResourceIdsMain.ic_tab_timeline;
        } else if (fragmentClass == ContactsFragment.class
                || fragmentClass == ViewHidingFragment.class) {
            result = ResourceIdsMain.ic_tab_contacts;
        } else if (fragmentClass == CalendarFragment.class) {
            result = ResourceIdsMain.ic_tab_calendar;
        } else if (fragmentClass == ProfileFragment2.class) {
            result = ResourceIdsMain.ic_tab_settings;
        } else if (fragmentClass == OverviewSearchFragment.class) {
            result = ResourceIdsMain.ic_tab_overview;
        }
        return result;
    }
}
