/*
 * Shows a user's profile or account pages as a stack of fragments in one container. The first page
 * is chosen from the extras that the static create*Intent methods write. Each page gets a listener
 * held in a field, and those listeners push further pages (binder list, edit form, account page),
 * each tagged and added to the back stack. onCreate hands restored fragments this instance's
 * listeners. After every stack change, the topmost known page is shown and the one under it
 * hidden. Back presses pop pages until one entry remains, and then the activity finishes.
 */
package com.belrazo.mepsdk.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.AnimRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.profile.ProfileEditFragment;
import app.ooo.ui.UserBindersFragment;
import app.ui.BaseActivity;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.clientgroup.ClientGroupProfileFragment;
import com.belrazo.mepsdk.clientgroup.ToolbarFragment;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class ProfileDetailsActivity extends BaseActivity {
    /**
     * Tags are the classes' simple names. popDetailFragment treats only fragments carrying one of
     * these six tags as pages.
     */
    private final static String detailsTag = UserProfileFragment.class.getSimpleName();
    private final static String contactTag = ProfileEditFragment.class.getSimpleName();
    private final static String clientSettingsTag = MyClientProfileFragment.class.getSimpleName();
    private final static String chatTag = UserBindersFragment.class.getSimpleName();
    private final static String accountSettingsTag = ProfileFragment.class.getSimpleName();
    private final static String externalSettingsTag = ProfileDetailFragment.class.getSimpleName();

    /**
     * Closing the binder list goes back one page through onBackPressed.
     */
    private final UserBindersFragment.CloseListener chatListener = () -> goBack();
    private final MyClientProfileFragment.ProfileNavigationListener clientSettingsListener =
            new MyClientProfileFragment.ProfileNavigationListener() {
                @Override
                public void onUpClicked() {
                    onBackPressed();
                }

                @Override
                public void onProfileSelected() {
                    // The new page is added, not replaced, so the settings page stays beneath it.
                    // The back-stack listener then hides the settings page.
                    ProfileFragment fragment = ProfileFragment.newInstance(false, true);
                    fragment.setListener(accountListener);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(ViewIds.profileDetailsContainer, fragment, accountSettingsTag)
                            .addToBackStack(null)
                            .commit();
                }
            };
    private final ProfileFragment.Listener accountListener = new ProfileFragment.Listener() {
        @Override
        public void onNavigateUp() {
            onBackPressed();
        }

        @Override
        public void onAddClicked() {
            // Unlike the other ways to open the edit form, this push sets no custom animations.
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setNavigationListener(contactListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(ViewIds.profileDetailsContainer, fragment, contactTag)
                    .addToBackStack(null)
                    .commit();
        }
    };
    private final UserProfileFragment.ProfileListener detailsListener = new UserProfileFragment.ProfileListener() {
        @Override
        public void onBackClicked() {
            onBackPressed();
        }

        @Override
        public void onViewAllClicked() {
            UserBindersFragment fragment = new UserBindersFragment();
            fragment.setCloseListener(chatListener);
            // The binder list receives the activity's launching extras unchanged, including the
            // "user" parcel and any hide flags.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(AnimRes.slideInRight,
                            AnimRes.slideOutLeft,
                            AnimRes.slideInRight,
                            AnimRes.slideOutLeft)
                    .add(ViewIds.profileDetailsContainer, fragment, chatTag)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onEditProfile() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setNavigationListener(contactListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(AnimRes.slideInRight,
                            AnimRes.slideOutLeft,
                            AnimRes.slideInRight,
                            AnimRes.slideOutLeft)
                    .add(ViewIds.profileDetailsContainer, fragment, contactTag)
                    .addToBackStack(null)
                    .commit();
        }
    };
    private final ProfileEditFragment.NavigationListener contactListener = new ProfileEditFragment.NavigationListener() {
        @Override
        public void onProfileUpdated() {
            // The snackbar needs the root content view. If that view is missing, the update is not
            // announced.
            View view = findViewById(android.R.id.content);
            if (view == null) {
                return;
            }
            SnackbarUtils.showSnackbarFromResId(view, StringRes.groupEdited, 0);
        }

        @Override
        public void onClose() {
            onBackPressed();
        }
    };
    private final ProfileDetailFragment.NavigationListener externalListener = new ProfileDetailFragment.NavigationListener() {
        @Override
        public void onBack() {
            onBackPressed();
        }

        @Override
        public void onAction() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setNavigationListener(contactListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(AnimRes.slideInRight,
                            AnimRes.slideOutLeft,
                            AnimRes.slideInRight,
                            AnimRes.slideOutLeft)
                    .add(ViewIds.profileDetailsContainer, fragment, contactTag)
                    .addToBackStack(null)
                    .commit();
        }
    };
    /**
     * Runs after every push or pop, including the first page added in onCreate.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> popDetailFragment();

    /**
     * Any tag outside the six page tags counts as "other", and so does a null tag, since no equals
     * call matches null.
     */
    private static boolean isOtherFragmentTag(String tag) {
        if (detailsTag.equals(tag)) {
            return false;
        }
        if (clientSettingsTag.equals(tag)) {
            return false;
        }
        if (chatTag.equals(tag)) {
            return false;
        }
        if (contactTag.equals(tag)) {
            return false;
        }
        if (externalSettingsTag.equals(tag)) {
            return false;
        }
        if (accountSettingsTag.equals(tag)) {
            return false;
        }
        return true;
    }

    /**
     * Filters a copy so the manager's own list is left alone. It keeps only page fragments and
     * treats the last one in the list as the top page. Example: details then edit form pushed
     * gives [details, edit], so edit is shown and details hidden. Popping the edit form leaves
     * [details], which is shown alone.
     */
    private void popDetailFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final List<Fragment> fragments = new ArrayList<>(fragmentManager.getFragments());

        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            String tag = fragment.getTag();
            if (isOtherFragmentTag(tag)) {
                iterator.remove();
            }
        }
        int size = fragments.size();
        // With no page left, for example after a pop that removed the only page, the activity
        // finishes.
        if (size == 0) {
            finish();
        } else {
            Fragment fragment = fragments.get(size - 1);
            if (size > 1) {
                // Only the page directly beneath the top is hidden. Pages deeper in the stack keep
                // whatever visibility they already had.
                fragmentManager.beginTransaction().show(fragment).hide(fragments.get(size - 2)).commit();
            } else {
                fragmentManager.beginTransaction().show(fragment).commit();
            }
        }
    }

    private Fragment createClientAcctSettings() {
        Log.d("ProfileDetailsActivity", "createClientAcctSettings: ");
        // The client settings page gets clientSettingsListener so it can push the account page and
        // navigate up.
        MyClientProfileFragment fragment = new MyClientProfileFragment();
        fragment.setNavigationListener(clientSettingsListener);
        return fragment;
    }

    private Fragment createInternalAcctSettings() {
        Log.d("ProfileDetailsActivity", "createInternalAcctSettings: ");
        // The ToolbarFragment gets no listener, and onCreate has no rewiring branch for it after
        // recreation.
        return new ToolbarFragment();
    }

    private void goBack() {
        onBackPressed();
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @return - the intent
     */
    public static Intent createIntent(Context context, User2 userObject) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        // An Application context has no activity task to join, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = new Bundle();
        // A UserRelation is copied into a UserRelationVO so onCreate can rebuild a UserRelation.
        // Every other user goes as a UserObjectVO. Both are stored under "user" through Parceler.
        if (userObject instanceof UserRelation) {
            UserRelationVO relationVO = new UserRelationVO();
            relationVO.copyFrom((UserRelation) userObject);
            args.putParcelable("user", Parcels.wrap(relationVO));
        } else {
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom(userObject);
            args.putParcelable("user", Parcels.wrap(userObjectVO));
        }
        intent.putExtras(args);
        return intent;
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @param binderObject - you can show the user details from the user team object in the binder.
     * @param hideChatMeet - a flag to indicate hide Chat or meet button
     * @param hideEditButton - a flag to indicate hide or show the edit button
     * @return - the intent
     */
    public static Intent createBinderObjectIntent(Context context, User2 userObject, BinderEntity binderObject, boolean hideChatMeet, boolean hideEditButton) {
        // Because this builds on createIntent, the "user" extra is always present. The binder
        // extra is added only when binderObject is non-null, and only the not-myself branch of
        // onCreate reads it.
        Intent intent = createIntent(context, userObject);

        if (binderObject != null) {
            intent.putExtra("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderObject)));
        }
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @param hideChatMeet - a flag to indicate hide Chat or meet button
     * @return - the intent
     */
    public static Intent createChatMeetIntent(Context context, User2 userObject, boolean hideChatMeet) {
        Intent intent = createIntent(context, userObject);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        return intent;
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @param hideChatMeet - a flag to indicate hide Chat or meet button
     * @param hideEditButton - a flag to indicate hide or show the edit button
     * @return - the intent
     */
    public static Intent createChatMeetEditIntent(Context context, User2 userObject, boolean hideChatMeet, boolean hideEditButton) {
        Intent intent = createIntent(context, userObject);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @return - the intent
     */
    public static Intent createAccountSettingsIntent(Context context, User2 userObject) {
        Intent intent = createIntent(context, userObject);
        // Read only when the user isMyself. onCreate then opens client settings for a client user
        // and the toolbar page otherwise.
        intent.putExtra("account_settings", true);
        return intent;
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @param hidePassword - a flag to indicate hide or show the change password button
     * @return - the intent
     */
    public static Intent createChangePasswordIntent(Context context, User2 userObject, boolean hidePassword) {
        Intent intent = createIntent(context, userObject);
        intent.putExtra("hide_change_password", hidePassword);
        // For the user's own profile, from_account is checked first and opens
        // ProfileDetailFragment, ahead of show_external and account_settings.
        intent.putExtra("from_account", true);
        return intent;
    }

    /**
     * Create a intent that you can use to start {@link ProfileDetailsActivity} for specified userObject.
     * @param context - the context
     * @param userObject - you can show the user details from the userObject.
     * @return - the intent
     */
    public static Intent createExternalIntent(Context context, User2 userObject) {
        Intent intent = createIntent(context, userObject);
        // For the user's own profile, this opens the client settings page whether or not the user
        // is a client.
        intent.putExtra("show_external", true);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Every first page is itself added with addToBackStack. Popping that last entry would
        // empty the container, so the activity finishes instead. Example: details plus binder list
        // gives a count of 2, so one pop leaves 1, and the next back press finishes.
        if (count <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.contentFrame);

        FragmentManager fm = getSupportFragmentManager();
        // Registered before any transaction so the first page's commit also triggers
        // popDetailFragment.
        fm.addOnBackStackChangedListener(backStackListener);

        // After recreation, the restored fragments hold no listeners from this instance, so each
        // known page type is rewired. A ClientGroupProfileFragment gets none.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MyClientProfileFragment) {
                    ((MyClientProfileFragment) fragment).setNavigationListener(clientSettingsListener);
                } else if (fragment instanceof ProfileEditFragment) {
                    ((ProfileEditFragment) fragment).setNavigationListener(contactListener);
                } else if (fragment instanceof UserBindersFragment) {
                    ((UserBindersFragment) fragment).setCloseListener(chatListener);
                } else if (fragment instanceof UserProfileFragment) {
                    ((UserProfileFragment) fragment).setListener(detailsListener);
                } else if (fragment instanceof ProfileDetailFragment) {
                    ((ProfileDetailFragment) fragment).setNavigationListener(externalListener);
                } else if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).setListener(accountListener);
                } else if (fragment instanceof ClientGroupProfileFragment) {
                    // do nothing
                }
            }
        }

        // Details page
        int containerId = ViewIds.profileDetailsContainer;
        // A fragment already in the container means state was restored, and adding a first page
        // again would stack a duplicate.
        Fragment fragment = fm.findFragmentById(containerId);
        if (fragment != null) {
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without a "user" extra, or when it unwraps to null, nothing is added and the container
        // stays empty.
        if (extras != null && extras.containsKey("user")) {
            Parcelable parcelable = extras.getParcelable("user");

            Object vo = Parcels.unwrap(parcelable);
            if (vo == null) {
                return;
            }
            boolean showExternal = extras.getBoolean("show_external", false);
            boolean showAccountSettings = extras.getBoolean("account_settings", false);
            User2 user;
            // Anything that is not a UserRelationVO is cast to UserObjectVO.
            if (vo instanceof UserRelationVO) {
                user = ((UserRelationVO) vo).toUserRelation();
            } else {
                user = ((UserObjectVO) vo).toUserObject();
            }

            // For the user's own profile the checks run in order: from_account, show_external,
            // account_settings, isExternal, isClient, then the plain profile. Example:
            // createAccountSettingsIntent for a client user reaches the third check and opens
            // client settings.
            if (user.isMyself()) {
                if (extras.getBoolean("from_account", false)) {
                    ProfileDetailFragment detailFragment = ProfileDetailFragment.newInstance(false, true);
                    detailFragment.setNavigationListener(externalListener);
                    fm.beginTransaction().add(containerId, detailFragment, externalSettingsTag).addToBackStack(null).commit();
                } else if (showExternal) {
                    fragment = createClientAcctSettings();
                    fm.beginTransaction().add(containerId, fragment, clientSettingsTag).addToBackStack(null).commit();
                } else if (showAccountSettings) {
                    if (user.isClient()) {
                        fragment = createClientAcctSettings();
                    } else {
                        fragment = createInternalAcctSettings();
                    }
                    // Both settings variants, including the toolbar page, use clientSettingsTag,
                    // so popDetailFragment counts either as a page.
                    fm.beginTransaction().add(containerId, fragment, clientSettingsTag).addToBackStack(null).commit();
                } else if (user.isExternal()) {
                    ProfileDetailFragment detailFragment = ProfileDetailFragment.newOutsideInstance(true);
                    detailFragment.setNavigationListener(externalListener);
                    fm.beginTransaction().add(containerId, detailFragment, externalSettingsTag).addToBackStack(null).commit();
                } else if (user.isClient()) {
                    ProfileFragment accountFragment = ProfileFragment.newInstanceFromOutside(true);
                    accountFragment.setListener(accountListener);
                    fm.beginTransaction().add(containerId, accountFragment, accountSettingsTag).addToBackStack(null).commit();
                } else {
                    // This branch passes no binder object, even if the intent carries one.
                    UserProfileFragment profileFragment = UserProfileFragment.newInstance(user,
                            null,
                            extras.getBoolean("hide_chat_meet", false),
                            extras.getBoolean("hide_edit_button", false),
                            extras.getBoolean("hide_change_password", true));
                    profileFragment.setListener(detailsListener);
                    fm.beginTransaction().add(containerId, profileFragment, detailsTag).addToBackStack(null).commit();
                }
            } else {
                boolean hideChatMeet = extras.getBoolean("hide_chat_meet", false);
                boolean hideEditButton = extras.getBoolean("hide_edit_button", false);
                // A missing hide_change_password extra reads as true in both profile branches.
                boolean hideChangePassword = extras.getBoolean("hide_change_password", true);

                // The binder extra is unwrapped only when present, and null is passed otherwise.
                UserProfileFragment profileFragment = UserProfileFragment.newInstance(user,
                        extras.containsKey("BinderObjectVO") ? ((BinderObjectVO) Parcels.unwrap(extras.getParcelable("BinderObjectVO"))).toBinderObject() : null,
                        hideChatMeet,
                        hideEditButton,
                        hideChangePassword);
                profileFragment.setListener(detailsListener);
                fm.beginTransaction().add(containerId, profileFragment, detailsTag).addToBackStack(null).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FragmentManager fm = getSupportFragmentManager();
        // Removes the listener registered in onCreate so later stack changes do not call into this
        // destroyed instance.
        fm.removeOnBackStackChangedListener(backStackListener);
    }

}
