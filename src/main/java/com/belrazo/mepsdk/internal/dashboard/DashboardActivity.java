/*
 * Hosts the dashboard screen: onCreate builds a collapsing app bar with a logo or a brand-name
 * title, an optional header image, and a DashboardFragment in the content container. Three local
 * broadcasts, registered in onCreate and unregistered in onDestroy, let other components close the
 * screen, restyle and reload the logo, or switch the badge area to a my-team unread marker. Header
 * geometry is shared state: layoutListener records appBarBottom, the fragment's height listener
 * records contentInset, and updateHeaderLayout sizes the header only once both are nonzero, after
 * which scrolling fades the app bar background in. While the activity is started and badges are
 * enabled, a task scheduled at a fixed rate with a 10-second argument refreshes the badge count.
 */
package com.belrazo.mepsdk.internal.dashboard;

import app.ApplicationDelegate;
import badge.BadgeHelper;
import app.feed.CoreManager;
import listeners.Observer;
import app.livechat.MEPClientDelegate;
import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import kotlin.Unit;
import app.settings.AppSettings;
import app.share.ShareIntentHandler;
import app.share.ViewIntentHandler;
import app.ui3.LogReportHelper;
import app.ui3.UpgradeDialogHelper;
import theme.ThemeColors;
import app.ui.BaseActivity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.branding.widget.AdaptionSizeTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.dashboard.DashboardFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.ForegroundTracker;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import org.parceler.Parcels;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class DashboardActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = "DashboardActivity";
    private AdaptionSizeTextView nameTextView;
    private ImageButton profileButton;
    private ExtBadgeView badgeView;
    /**
     * Written by myTeamUnreadReceiver and read by refreshBadgeCount, so that in hidden-team mode
     * the unread marker stays visible even when the queried badge count is 0.
     */
    private boolean hasMyTeamUnread = false;
    /**
     * Finishes the activity when the hide-window broadcast arrives; the action is checked again
     * inside onReceive even though the filter registered in onCreate admits only that action.
     */
    private BroadcastReceiver hideWindowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_HIDE_MAIN_WINDOW".equals(intent.getAction())) {
                Log.i(DashboardActivity.TAG, "onReceive: ACTION_HIDE_MAIN_WINDOW");
                DashboardActivity.this.finish();
            }
        }
    };
    /**
     * A true extra hides the numeric badge and shows the unread marker at once. A false or missing
     * extra (the default is false) defers to refreshBadgeCount, which decides from the queried
     * count and the stored flag.
     */
    private BroadcastReceiver myTeamUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_SHOW_MY_TEAM_UNREAD_COUNT".equals(intent.getAction())) {
                Log.i(DashboardActivity.TAG, "onReceive: ACTION_SHOW_MY_TEAM_UNREAD_COUNT");
                boolean hasUnread = intent.getBooleanExtra("key_my_team_unread_count", false);
                DashboardActivity.this.hasMyTeamUnread = hasUnread;
                if (hasUnread) {
                    if (DashboardActivity.this.badgeView != null) {
                        DashboardActivity.this.badgeView.setVisibility(View.GONE);
                    }
                    if (DashboardActivity.this.myTeamUnreadView != null) {
                        DashboardActivity.this.myTeamUnreadView.setVisibility(View.VISIBLE);
                    }
                } else {
                    DashboardActivity.this.refreshBadgeCount();
                }
            }
        }
    };
    /**
     * Applies the same logo and name styling that onCreate applies for the current group's billing
     * mode, then reloads the logo and the title, so a change of group settings after creation is
     * reflected.
     */
    private BroadcastReceiver colorLogoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_SHOW_COLOR_MAIN_LOGO".equals(intent.getAction())) {
                Log.i(DashboardActivity.TAG, "onReceive: ACTION_SHOW_COLOR_MAIN_LOGO==" + CoreManager.getInstance().getUserManager().getCurrentGroup().isOnlineBilling());
                if (CoreManager.getInstance().getUserManager().getCurrentGroup().isOnlineBilling()) {
                    DashboardActivity.this.styleLogoImage(DashboardActivity.this.rectLogoView, 8, 4);
                    DashboardActivity.this.styleLogoImage(DashboardActivity.this.coloredLogoView, 16, 10);
                    DashboardActivity.this.styleNameText(DashboardActivity.this.nameTextView);
                } else {
                    DashboardActivity.this.nameTextView.setTextColor(AndroidUtils.getPrimaryThemeColor(DashboardActivity.this, 0));
                }
                DashboardActivity.this.loadMainLogo();
                DashboardActivity.this.updateLogoOrTitle();
            }
        }
    };
    private NestedScrollView scrollView;
    private ImageView headerImage;
    private View headerPlaceholderView;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    /**
     * Header geometry in pixels. appBarBottom comes from layoutListener, contentInset from the
     * fragment's height listener, totalHeight is their sum, and imageHeight is the height given to
     * the header image; a value of 0 means not yet measured.
     */
    private int imageHeight = 0;
    private int totalHeight = 0;
    private int appBarBottom = 0;
    /**
     * Decided once in onCreate; it controls whether the scroll listener and the fragment height
     * listener are attached and whether the app bar starts transparent.
     */
    private boolean hasHeaderImage = false;
    private int contentInset = 0;
    private ImageView rectLogoView;
    private ImageView coloredLogoView;
    private View coloredLogoContainer;
    private View myTeamUnreadView;
    /**
     * Kept so that onStop can cancel the periodic task started in onStart.
     */
    private ThreadHelper.Task<Void> badgeTask;
    /**
     * Created lazily and reused on later loadMainLogo calls; it reaches the activity only through
     * a WeakReference.
     */
    private EntityBase.PropertyListener logoListener;

    /**
     * Used for online-billing groups: 16dp horizontal and 10dp vertical padding around the text, a
     * background resource, and the secondary theme color for the text.
     */
    private void styleNameText(TextView textView) {
        int horizontalPadding = UiUtils.dpToPx(this, 16.0f);
        int verticalPadding = UiUtils.dpToPx(this, 10.0f);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setBackgroundResource(ResourceIdsMain.u4);
        textView.setTextColor(AndroidUtils.getSecondaryThemeColor(this, 0));
    }

    /**
     * cropToPadding keeps the bitmap from drawing over the padded background; adjustViewBounds
     * together with the 263dp by 64dp maximum caps the view size while keeping the image's aspect
     * ratio.
     */
    private void styleLogoImage(ImageView imageView, int horizontalPaddingDp, int verticalPaddingDp) {
        imageView.setCropToPadding(true);
        int horizontalPadding = UiUtils.dpToPx(this, horizontalPaddingDp);
        int verticalPadding = UiUtils.dpToPx(this, verticalPaddingDp);
        imageView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        imageView.setBackgroundResource(ResourceIdsMain.u4);
        imageView.setMaxWidth(UiUtils.dpToPx(this, 263.0f));
        imageView.setMaxHeight(UiUtils.dpToPx(this, 64.0f));
        imageView.setAdjustViewBounds(true);
    }

    /**
     * The scroll arguments are not used; updateHeaderTransparency reads the position from the
     * scroll view itself.
     */
    private void onHeaderScroll(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateHeaderTransparency();
    }

    // True when the bitmap's aspect ratio is closer to the first reference ratio than to the second
    private boolean isWideLogo(Bitmap bitmap) {
        // Example: a 300x100 bitmap has ratio 3.0, at distance 0.40 from the first reference and
        // 5.18 from the second, so it counts as wide. A zero-height bitmap gives an infinite or
        // NaN ratio, both comparisons fail, and the result is false.
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        return Math.abs(aspectRatio - 2.6034484f) < Math.abs(aspectRatio - 8.178572f);
    }

    /**
     * BitmapFactory.decodeFile returns null for a file it cannot decode; showLogoBitmap then only
     * re-registers the layout listener and leaves the logo views unchanged.
     */
    private void showLogoFromFile(String path) {
        showLogoBitmap(BitmapFactory.decodeFile(path));
    }

    /**
     * Called from the fragment's height listener; it stores the inset and retries the header
     * layout, which does nothing until appBarBottom has been measured as well.
     */
    private void updateHeaderOffset(int inset) {
        this.contentInset = inset;
        updateHeaderLayout();
    }

    private void updateHeaderTransparency() {
        // Moving the header image up by the scroll amount makes it scroll away together with the
        // content below it.
        int scrollY = this.scrollView.getScrollY();
        this.headerImage.setTranslationY(-scrollY);
        // Only a positive scroll fades the bar in. Example: totalHeight 600 and appBarBottom 200
        // leave 400 px of fade range; scrollY 100 gives 25% and alpha round(0.25 * 255) = 64,
        // while scrollY 500 gives 125%, which is clamped to 100% and alpha 255.
        if ((-scrollY) < 0) {
            int scrolledPercent = (int) (Math.abs((float) scrollY / (this.totalHeight - this.appBarBottom)) * 100.0f);
            int alpha = Math.round(((scrolledPercent > 100 ? 100 : scrolledPercent) / 100.0f) * 255.0f);
            int secondaryThemeColor = AndroidUtils.getSecondaryThemeColor(this, 0);
            // The background is reset to the opaque secondary color on every call, and only then
            // is the drawable's alpha lowered, so the alpha never builds up across calls.
            this.appBarLayout.setBackgroundColor(secondaryThemeColor);
            this.appBarLayout.getBackground().setAlpha(alpha);
            return;
        }
        // At the very top the background is removed entirely, so the header image shows through
        // the app bar.
        this.appBarLayout.setBackground(null);
    }

    /**
     * The string from AppSettings.getRegion() is used as the logo file path. When it is empty,
     * online-billing groups hide both logo views, and the listener is registered with AppSettings
     * so the logo appears once a path is delivered.
     */
    private void loadMainLogo() {
        String logoPath = AppSettings.getInstance().getRegion();
        if (TextUtils.isEmpty(logoPath)) {
            if (CoreManager.getInstance().getUserManager().getCurrentGroup().isOnlineBilling()) {
                View view = this.coloredLogoContainer;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                ImageView imageView = this.rectLogoView;
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
            if (this.logoListener == null) {
                this.logoListener = createLogoListener(new WeakReference<>(this));
            }
            AppSettings.getInstance().addObserver(this.logoListener);
            return;
        }
        showLogoFromFile(logoPath);
    }

    /**
     * Static, so the anonymous listener holds no implicit reference to an activity; the singleton
     * AppSettings observer reaches the activity only through the weak reference and skips it once
     * it is collected or destroyed. The int callback is the error path and falls back to
     * updateLogoOrTitle, the string callback carries the downloaded file path, and long updates
     * are ignored.
     */
    private static EntityBase.PropertyListener createLogoListener(final WeakReference<DashboardActivity> ref) {
        return new EntityBase.PropertyListener() {
            @Override
            public void onIntProperty(String property, int errorCode, String errorMessage) {
                Log.e(DashboardActivity.TAG, "downloadColoredRectMainLogo errorCode=" + errorCode + ",errorMessage=" + errorMessage);
                DashboardActivity activity = ref.get();
                if (activity != null && !activity.isDestroyed()) {
                    activity.updateLogoOrTitle();
                }
            }

            @Override
            public void onStringProperty(String property, String path) {
                DashboardActivity activity = ref.get();
                if (path != null && activity != null && !activity.isDestroyed()) {
                    activity.showLogoFromFile(path);
                }
            }

            @Override
            public void onLongProperty(String property, long unused, long sequence) {
            }
        };
    }

    /**
     * Notifies the delegate's meet-link listener only when ForegroundTracker reports the app is
     * not in the foreground and the current intent came from the splash screen.
     */
    private void checkPendingShare(Context context) {
        if (!ForegroundTracker.getInstance().isInForeground() && CommonUtils.isFromSplash(getIntent())) {
            Observer<Activity> meetLinkDetectedListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getMeetLinkDetectedListener();
            if (meetLinkDetectedListener != null) {
                meetLinkDetectedListener.onChanged(this);
            }
        }
    }

    private int getScaledImageHeight(Drawable drawable) {
        // Height of the drawable when scaled to the full screen width. Example: a 1200x400
        // drawable on a 1080 px wide screen gives 1080 * 400 / 1200 = 360.
        return (int) (((float) getResources().getDisplayMetrics().widthPixels * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth());
    }

    /**
     * Asynchronous: errors are ignored and leave the views as they are. In hidden-team mode the
     * numeric badge is hidden and the unread marker is shown when the count is above 0 or the
     * broadcast flag is set; otherwise the marker is hidden and the count goes to badgeView.
     */
    private void refreshBadgeCount() {
        com.belrazo.mepsdk.account.AccountManager.getInstance().queryTotalInactiveBadgeNumber(new Callback<Integer>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
            }

            @Override
            public void onSuccess(Integer badgeCount) {
                Log.v(DashboardActivity.TAG, "Update badge number {}", badgeCount);
                if (CoreManager.getInstance().getUserManager().getCurrentGroup().isHideTeamInDashboard()) {
                    if (DashboardActivity.this.badgeView != null) {
                        DashboardActivity.this.badgeView.setVisibility(View.GONE);
                    }
                    if (DashboardActivity.this.myTeamUnreadView != null) {
                        DashboardActivity.this.myTeamUnreadView.setVisibility((badgeCount.intValue() > 0 || DashboardActivity.this.hasMyTeamUnread) ? View.VISIBLE : View.GONE);
                        return;
                    }
                    return;
                }
                if (DashboardActivity.this.myTeamUnreadView != null) {
                    DashboardActivity.this.myTeamUnreadView.setVisibility(View.GONE);
                }
                if (DashboardActivity.this.badgeView != null) {
                    DashboardActivity.this.badgeView.setBadgeCount(badgeCount);
                }
            }
        });
    }

    // Sizes the header image so it covers at least the app bar plus the content inset
    private void updateHeaderLayout() {
        // Returns early until both measurements exist, so it does not matter whether
        // layoutListener or the fragment height listener reports first.
        if (this.appBarBottom == 0 || this.contentInset == 0) {
            return;
        }
        this.totalHeight = this.appBarBottom + this.contentInset;
        int scaledImageHeight = getScaledImageHeight(this.headerImage.getDrawable());
        if (scaledImageHeight > this.totalHeight) {
            this.imageHeight = scaledImageHeight;
        } else {
            this.imageHeight = this.totalHeight;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.imageHeight);
        // A negative top margin (totalHeight - imageHeight) lines up the bottom of a taller image
        // with the bottom of the covered area. Example: totalHeight 600 and a scaled height of 900
        // give imageHeight 900 and a margin of -300; a scaled height of 360 gives 600 and a margin
        // of 0.
        layoutParams.setMargins(0, this.totalHeight - this.imageHeight, 0, 0);
        this.headerImage.setLayoutParams(layoutParams);
        this.headerImage.invalidate();
    }

    /**
     * Without a white rectangle logo, online-billing groups get the brand name drawn into a
     * bitmap, with 174 as the size argument and the secondary theme color, shown like a logo;
     * other groups hide both logo views and show the name as plain text. With a logo set, only the
     * text is hidden and the logo views keep the state loadMainLogo gave them.
     */
    private void updateLogoOrTitle() {
        GroupObject currentGroup = CoreManager.getInstance().getUserManager().getCurrentGroup();
        if (TextUtils.isEmpty(currentGroup.getMainWhiteRectangleLogo())) {
            if (currentGroup.isOnlineBilling()) {
                showLogoBitmap(BitmapUtils.createTextBitmap(174.0f, AndroidUtils.getSecondaryThemeColor(this, 0), currentGroup.getOrgConfigBrandNameOrName()));
                return;
            }
            View view = this.coloredLogoContainer;
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            ImageView imageView = this.rectLogoView;
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            this.nameTextView.setVisibility(View.VISIBLE);
            this.nameTextView.setText(currentGroup.getOrgConfigBrandNameOrName());
            return;
        }
        this.nameTextView.setVisibility(View.GONE);
    }

    private void showLogoBitmap(Bitmap bitmap) {
        // Registered again so appBarBottom is measured afresh after the logo changes the app bar's
        // height; the listener removes itself after one pass.
        this.appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        if (bitmap != null) {
            // A logo that is not wide goes into rectLogoView, except for online-billing groups;
            // every other logo goes into coloredLogoView, the view that onOffsetChanged scales.
            if (!isWideLogo(bitmap) && !CoreManager.getInstance().getUserManager().getCurrentGroup().isOnlineBilling()) {
                ImageView imageView = this.rectLogoView;
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    this.rectLogoView.setImageBitmap(bitmap);
                }
                View view = this.coloredLogoContainer;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            ImageView imageView2 = this.rectLogoView;
            if (imageView2 != null) {
                imageView2.setVisibility(View.GONE);
            }
            this.coloredLogoContainer.setVisibility(View.VISIBLE);
            ImageView imageView3 = this.coloredLogoView;
            if (imageView3 != null) {
                imageView3.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Takes the app bar's top y in window coordinates plus its height as appBarBottom. It
     * unregisters itself so each registration yields exactly one measurement, then retries the
     * header layout.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int[] location = new int[2];
            DashboardActivity.this.appBarLayout.getLocationInWindow(location);
            DashboardActivity.this.appBarBottom = location[1] + DashboardActivity.this.appBarLayout.getHeight();
            DashboardActivity.this.appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            DashboardActivity.this.updateHeaderLayout();
        }
    };

    public static Intent createIntent(Context context) {
        // Shortcut with no template intent and an empty extras bundle.
        return createIntent(context, null, new Bundle());
    }

    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // Because onCreate turns off decor fitting, the status-bar height is added as top padding
        // on the app bar while its other paddings are kept; returning CONSUMED stops these insets
        // from being dispatched further.
        androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int paddingLeft = this.appBarLayout.getPaddingLeft();
        this.appBarLayout.setPadding(paddingLeft, systemBars.top, this.appBarLayout.getPaddingRight(), this.appBarLayout.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * A given intent is copied, keeping its action, data and extras, and retargeted to whichever
     * class Navigator.resolveActivityClass returns. Starting from an Application context requires
     * FLAG_ACTIVITY_NEW_TASK, since there is no calling task to join.
     */
    public static Intent createIntent(Context context, Intent intent, Bundle bundle) {
        Intent dashboardIntent;
        if (intent == null) {
            dashboardIntent = new Intent(context, Navigator.resolveActivityClass(DashboardActivity.class));
        } else {
            dashboardIntent = new Intent(intent);
            dashboardIntent.setClass(context, Navigator.resolveActivityClass(DashboardActivity.class));
        }
        if (context instanceof Application) {
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        dashboardIntent.putExtras(bundle);
        return dashboardIntent;
    }

    private static void handleNotificationPermissionResult(int result) {
        ClientInternal.onNotificationPermissionResult();
    }

    /**
     * Reads the share text and the parceled binder from the result intent and opens the chat share
     * screen only if a binder was unwrapped. It returns null to satisfy the Unit-returning
     * callback.
     */
    private Unit openChatFromShare(Intent intent, Boolean bool) {
        String shareText = intent.getStringExtra("extra_open_in_share_text");
        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(intent.getParcelableExtra("extra_open_in_binder"));
        if (userBinderVO != null) {
            startActivity(OpenChat.ChatActivity.getShareIntent(this, userBinderVO, shareText));
        }
        return null;
    }

    /**
     * Color 0 is fully transparent, which lets a header image run behind the status bar. When
     * matching is requested, light status-bar appearance, meaning dark icons, is turned on only
     * for a light color.
     */
    private void setStatusBar(int color, boolean matchIconsToColor) {
        Window window = getWindow();
        window.setStatusBarColor(color);
        if (matchIconsToColor) {
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(ThemeColors.isLight(color));
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Shrinks the colored logo as the bar collapses, down to half size. Example: a scroll
        // range of 200 and an offset of -100 give 1 - (0.5 / 2) = 0.75; full collapse gives
        // exactly 0.5, which is also the floor. A range of 0 returns early to avoid dividing by
        // zero.
        int abs = Math.abs(verticalOffset);
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        if (totalScrollRange == 0) {
            return;
        }
        float scale = 1.0f - (((float) abs / totalScrollRange) / 2.0f);
        if (!(scale > 0.5d)) {
            scale = 0.5f;
        }
        this.coloredLogoView.setScaleX(scale);
        this.coloredLogoView.setScaleY(scale);
    }

    /** An ongoing meet card appeared in the dashboard: scroll back up so it is seen. */
    public void onOngoingMeetShown() {
        // Jumping to the top keeps the newly shown meet card in view.
        NestedScrollView nestedScrollView = this.scrollView;
        if (nestedScrollView != null) {
            nestedScrollView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 9 is the request code onCreate passes to the view and share intent handlers. The
        // dashboard finishes after any result for that code; only an OK result with data goes on
        // to the permission check and then opens the chat.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                MyProfileInteractorImpl.getInstance().checkPermission(bool -> openChatFromShare(intent, bool));
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // When the client delegate provides a close listener, it receives the toolbar and decides
        // what happens; in that case the activity does not finish on its own.
        listeners.Callback<Void> closeButtonListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getCloseButtonListener();
        if (closeButtonListener != null) {
            closeButtonListener.call(this.toolbar, null);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The close button goes through onBackPressed so it follows the same delegate rule as the
        // back key; the profile id opens the profile details, and either of the two search ids
        // starts a global search.
        int id = view.getId();
        if (id == ViewIds.G2) {
            Log.i(TAG, "onClick: close button tapped");
            onBackPressed();
        } else if (id == ViewIds.a4) {
            startActivity(ProfileDetailsActivity.createExternalIntent(this, MyProfileInteractorImpl.getInstance().getSettings()));
        } else if (id == ViewIds.l4 || id == ViewIds.n4) {
            new OpenGlobalSearch(this, null).execute(null);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // During a data upgrade the upgrading screen is launched on top, but the dashboard still
        // finishes its own creation underneath.
        if (MyProfileInteractorImpl.getInstance().getUpgradeState() == BinderSettingsInteractor.UpgradeState.UPGRADING) {
            startActivity(DataUpgradingActivity.newIntent(this));
        }
        super.onCreate(bundle);
        // Local broadcasts reach only receivers in this process; all three receivers are
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.hideWindowReceiver, new IntentFilter("com.belrazo.ACTION_HIDE_MAIN_WINDOW"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.colorLogoReceiver, new IntentFilter("ACTION_SHOW_COLOR_MAIN_LOGO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.myTeamUnreadReceiver, new IntentFilter("com.belrazo.ACTION_SHOW_MY_TEAM_UNREAD_COUNT"));
        UpgradeDialogHelper.getInstance().registerUpdateReceiver();
        // Draws edge to edge; applyWindowInsets then adds the status-bar height back as app bar
        // padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.setContentView(LayoutRes.yc);
        this.rectLogoView = findViewById(ViewIds.sg);
        this.nameTextView = findViewById(ViewIds.MA);
        this.coloredLogoContainer = findViewById(ViewIds.pj);
        this.headerPlaceholderView = findViewById(ViewIds.wd);
        this.coloredLogoView = findViewById(ViewIds.tg);
        GroupObject currentGroup = CoreManager.getInstance().getUserManager().getCurrentGroup();
        if (currentGroup != null && currentGroup.isOnlineBilling()) {
            styleLogoImage(this.rectLogoView, 8, 4);
            styleLogoImage(this.coloredLogoView, 16, 10);
            styleNameText(this.nameTextView);
        } else {
            this.nameTextView.setTextColor(AndroidUtils.getPrimaryThemeColor(this, 0));
        }
        AppBarLayout appBarLayout = findViewById(ViewIds.K0);
        this.appBarLayout = appBarLayout;
        appBarLayout.addOnOffsetChangedListener(this);
        // First measurement of appBarBottom; showLogoBitmap registers the same listener again
        // whenever a logo is shown.
        this.appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        loadMainLogo();
        // Runs after loadMainLogo so the title logic can hide the name text or fall back to it,
        // depending on whether the group has a rectangle logo.
        updateLogoOrTitle();
        this.collapsingToolbar = findViewById(ViewIds.p6);
        Toolbar toolbar = findViewById(ViewIds.ry);
        this.toolbar = toolbar;
        // An empty title keeps the toolbar from showing the default activity label next to the
        // custom logo views.
        toolbar.setTitle("");
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ImageButton closeButton = findViewById(ViewIds.G2);
        View view = findViewById(ViewIds.l4);
        ImageButton searchButton = findViewById(ViewIds.n4);
        this.profileButton = findViewById(ViewIds.a4);
        this.badgeView = findViewById(ViewIds.Mz);
        this.myTeamUnreadView = findViewById(ViewIds.Rz);
        int primaryThemeColor = AndroidUtils.getPrimaryThemeColor(this, 0);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setColorFilter(primaryThemeColor);
        closeButton.setOnClickListener(this);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setColorFilter(primaryThemeColor);
        searchButton.setOnClickListener(this);
        // Only the close and search buttons start visible; the badge views stay hidden until
        // refreshBadgeCount or the unread broadcast shows them.
        view.setVisibility(View.GONE);
        this.profileButton.setVisibility(View.GONE);
        this.badgeView.setVisibility(View.GONE);
        this.myTeamUnreadView.setVisibility(View.GONE);
        this.headerImage = findViewById(ViewIds.Mh);
        Drawable drawable;
        // When site names are enabled there is no header image. Otherwise ResourceIdsMain.j0 is
        // used unless it is a placeholder, and on API 29+ in dark mode ResourceIdsMain.k0 replaces
        // it when k0 is not a placeholder.
        if (!AndroidUtils.isSiteNameEnabled(this)) {
            if (!AndroidUtils.isPlaceholderResource(this, ResourceIdsMain.j0)) {
                drawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.j0, null);
                this.hasHeaderImage = true;
            } else {
                drawable = null;
                this.hasHeaderImage = false;
            }
            if (this.hasHeaderImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this) && !AndroidUtils.isPlaceholderResource(this, ResourceIdsMain.k0)) {
                drawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.k0, null);
            }
        } else {
            drawable = null;
        }
        NestedScrollView nestedScrollView = findViewById(ViewIds.gu);
        this.scrollView = nestedScrollView;
        // With a header image the app bar and collapsing scrim are cleared so the image shows
        // behind them, scrolling drives the fade, and the status bar is transparent. Without one,
        // the app bar and the status bar both use the secondary theme color, with icons chosen to
        // contrast with it.
        if (this.hasHeaderImage) {
            this.appBarLayout.setBackground(null);
            this.collapsingToolbar.setContentScrim(null);
            this.headerImage.setImageDrawable(drawable);
            this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView2, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    DashboardActivity.this.onHeaderScroll(nestedScrollView2, scrollX, scrollY, oldScrollX, oldScrollY);
                }
            });
            setStatusBar(0, false);
        } else {
            int secondaryThemeColor = AndroidUtils.getSecondaryThemeColor(this, 0);
            this.appBarLayout.setBackgroundColor(secondaryThemeColor);
            setStatusBar(secondaryThemeColor, true);
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.rk), (view2, insets) -> applyWindowInsets(view2, insets));
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        int containerId = ViewIds.wj;
        // After recreation the fragment manager restores the fragment, so it is looked up first to
        // avoid adding a second DashboardFragment to the container.
        Fragment fragment = supportFragmentManager.findFragmentById(containerId);
        if (fragment == null) {
            boolean fromSignup = false;
            Intent intent = getIntent();
            // Only a from_tag extra equal to "signup" sets the first flag passed to
            // DashboardFragment.newInstance.
            if (intent != null && "signup".equals(intent.getStringExtra("from_tag"))) {
                fromSignup = true;
            }
            fragment = DashboardFragment.newInstance(fromSignup, true, false);
            getSupportFragmentManager().beginTransaction().add(containerId, fragment, DashboardFragment.TAG).addToBackStack(null).commit();
        }
        // The fragment's height becomes contentInset, the second input updateHeaderLayout waits
        // for; this listener is attached only when a header image is shown.
        if (this.hasHeaderImage) {
            ((DashboardFragment) fragment).setHeightListener(height -> updateHeaderOffset(height));
        }
        UpgradeDialogHelper.getInstance().checkUpgrade(this);
        // Both handlers use request code 9, which onActivityResult answers by opening the shared
        // chat and finishing.
        ViewIntentHandler.handleViewIntent(this, 9, getIntent());
        ShareIntentHandler.handleShareIntent(this, 9, getIntent());
        // On Android 13 and later, notification permission is requested when notifications are not
        // enabled for the package name the SDK reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AndroidUtils.areNotificationsEnabled(this, ApplicationDelegate.getInstance().getPackageNameForSdk())) {
            NotificationPermissionHelper.request(this, 20300, result -> handleNotificationPermissionResult(result));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.hideWindowReceiver);
        UpgradeDialogHelper.getInstance().unregisterUpdateReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.colorLogoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.myTeamUnreadReceiver);
        // Removes the offset listener added in onCreate, after the three receivers and the upgrade
        // receiver have been released.
        this.appBarLayout.removeOnOffsetChangedListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        LogReportHelper.sendLogs(this);
        // Returning false leaves the long click unconsumed after the logs are sent.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent() calls, such as the splash check in
        // onResume, see the newest intent.
        super.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the meet-link listener can fire again for a new intent
        // delivered while the screen was paused.
        checkPendingShare(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background step does nothing; the task exists so its onSuccess refreshes the badge
        // on each scheduled run. It is started here and cancelled in onStop, so refreshes happen
        // only while the screen is started.
        if (BadgeHelper.isEnabled(this)) {
            ThreadHelper.Task<Void> task = new ThreadHelper.Task<Void>() {
                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFail(Throwable th) {
                }

                @Override
                public void onSuccess(Void result) {
                    DashboardActivity.this.refreshBadgeCount();
                }
            };
            this.badgeTask = task;
            ThreadHelper.executeByCpuAtFixRate(task, 10L, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (BadgeHelper.isEnabled(this)) {
            // The same BadgeHelper check as in onStart decides whether a task is cancelled here.
            ThreadHelper.cancel(this.badgeTask);
        }
    }
}
