/*
 * Hosts one primary fragment, named in the launching intent, inside a shared stack layout, and
 * routes touches and the back key through it. onCreate inflates the layout and calls
 * initPrimaryFragment, which builds the fragment from the class-name and argument extras on a
 * fresh start or restores it by tag after recreation. dispatchTouchEvent passes each event to
 * every TouchListener in the list first and, when the primary arguments ask for it, hides the soft
 * keyboard on touch down. onBackPressed lets a BackPressHandler fragment consume the key before
 * popping the back stack or finishing.
 */
package com.belrazo.binder.ui.common;

import app.resources.LayoutRes;
import app.res.StyleIds;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;

import java.util.ArrayList;

public class MXStackActivity extends BaseActivity {
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * The flag is read from the nested primary_fragment_args bundle, not from the top-level
     * extras; it is false when the intent or that bundle is absent.
     */
    private boolean hasClearFocusExtra() {
        Intent intent = super.getIntent();
        if (intent != null) {
            Bundle primaryFragmentArgs = intent.getBundleExtra("primary_fragment_args");
            if (primaryFragmentArgs != null) {
                return primaryFragmentArgs.getBoolean("extra_need_clear_focus_for_edittext", false);
            }
        }
        return false;
    }

    /**
     * Subclasses can override this to change which fragment onBackPressed offers the key to.
     */
    protected Fragment getPrimaryFragment() {
        return findFragmentById(ViewIds.fragment_container);
    }

    /**
     * True only when the intent carries force_fullscreen set to true; onCreate also requires a
     * tablet before switching theme.
     */
    protected boolean isForceFullscreen() {
        Intent intent = super.getIntent();
        return intent != null && intent.getBooleanExtra("force_fullscreen", false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Listeners only observe the event: their return values are ignored and they cannot stop
        // dispatch.
        for (TouchListener touchListener : touchListeners) {
            touchListener.handleTouchEvent(event);
        }

        // hide the keyboard on a touch down when the focused view should lose focus
        if (hasClearFocusExtra()) {
            // On ACTION_DOWN the keyboard is hidden before normal dispatch, and only if
            // shouldClearFocus approves the focused view, which may be null.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View view = getCurrentFocus();
                if (shouldClearFocus(view, event))
                    AndroidUtils.hideSoftKeyboard2(MXStackActivity.this, view);

                return super.dispatchTouchEvent(event);
            } else {
                // Other actions go straight to the window and fall back to onTouchEvent when no
                // view consumes them, bypassing any superclass dispatchTouchEvent override.
                Window window = getWindow();
                if (window.superDispatchTouchEvent(event)) {
                    return true;
                }
                return onTouchEvent(event);
            }
        } else {
            return super.dispatchTouchEvent(event);

        }
    }

    @Override
    protected void onBackStackUpdated() {
        // Forwards back stack changes to the fragment in the container only if it implements
        // BackStackListener.
        Fragment primaryFragment = getSupportFragmentManager()
                .findFragmentById(ViewIds.fragment_container);
        if (primaryFragment instanceof BackStackListener) {
            BackStackListener backPressHandler = (BackStackListener) primaryFragment;
            backPressHandler.onBackStackChanged();
        }
    }

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        Fragment primaryFragment = getPrimaryFragment();
        if (primaryFragment instanceof BackPressHandler) {
            BackPressHandler backPressHandler = (BackPressHandler) primaryFragment;
            consumed = backPressHandler.consumeBackPress();
        }

        // With more than one entry the top one is popped synchronously; with one or none the
        // activity finishes instead, so back never removes the last entry.
        if (!consumed) {
            FragmentManager fm = super.getSupportFragmentManager();
            if (fm != null) {
                if (fm.getBackStackEntryCount() > 1) {
                    fm.popBackStackImmediate();
                } else {
                    super.finish();
                    // On tablets both exit animations are suppressed by passing zero.
                    if (AndroidUtils.isTablet(this)) {
                        super.overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to apply to the window being created.
        if (isForceFullscreen() && AndroidUtils.isTablet(this)) {
            super.setTheme(StyleIds.styleV2);
        }
        super.onCreate(savedInstanceState);
        super.setFinishOnTouchOutside(false);

        LayoutInflater inflater = super.getLayoutInflater();
        // contentView and contentStub are inherited fields; the stub can only be found after
        // setContentView, since it lives in the inflated layout.
        contentView = inflater.inflate(LayoutRes.activityStack, null);
        super.setContentView(contentView);
        contentStub = (ViewStub) super.findViewById(ViewIds.contentStub);

        initPrimaryFragment(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void initPrimaryFragment(Bundle savedInstanceState) {
        // On a fresh start the fragment is instantiated reflectively from primary_fragment_clazz
        // with primary_fragment_args, and an empty class name leaves the container empty; after
        // recreation the fragment manager already holds it, so it is only restored by tag rather
        // than added a second time.
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String primaryName = intent.getStringExtra("primary_fragment_clazz");
                Bundle primaryFragmentArgs = intent.getBundleExtra("primary_fragment_args");
                if (!TextUtils.isEmpty(primaryName)) {
                    Fragment primary = Fragment.instantiate(this, primaryName, primaryFragmentArgs);
                    super.showFragment(primary, "fragment_tag_primary");
                }
            }
        } else {
            FragmentDialogHelper.restoreFragment(getSupportFragmentManager(), "fragment_tag_primary");
        }
    }

    /**
     * The default returns false, so no keyboard is hidden unless a subclass overrides this per
     * view and event.
     */
    public boolean shouldClearFocus(View view, MotionEvent event) {
        return false;
    }

    /**
     * Receives every event dispatched to the activity before the activity handles it.
     */
    public interface TouchListener {
        boolean handleTouchEvent(MotionEvent event);
    }


}
