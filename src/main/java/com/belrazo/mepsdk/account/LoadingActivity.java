/*
 * Splash screen shown while the user's profile loads. It displays the account passed in the
 * "AccountVO" extra, then opens the default window through ClientInternal. onStart checks the load
 * state of MyProfileInteractorImpl: it either waits for userLoadListener to get onClosed or, when
 * nothing is loading, opens the window after a one-second delay. onStop unregisters the listener.
 * showAccount draws an initials avatar first and swaps in the remote logo once Glide delivers it.
 */
package com.belrazo.mepsdk.account;

import app.ui.ThemedActivity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.AccountVO;
import com.belrazo.mepsdk.helpers.AvatarDrawableFactory;
import com.belrazo.util.Log;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class LoadingActivity extends ThemedActivity {
    private ImageView logoView;
    private TextView titleView;
    private TextView messageView;

    /**
     * Picks the logo URL by theme. On Android 10 (Q) and up in dark mode it uses getOrgUrl,
     * otherwise getAbsoluteUrl, so below Q dark mode is never consulted.
     */
    private void showAccount(Account account) {
        String logoUrl;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                AndroidUtils.isDarkMode(this)) {
            logoUrl = account.getOrgUrl();
        } else {
            logoUrl = account.getAbsoluteUrl();
        }
        Log.d("LoadingAccountActivity", "logoUrl={}", logoUrl);
        messageView.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);

        messageView.setText(account.getTags());
        logoView.setBackground(AvatarDrawableFactory.createCircleBackground(this, logoView));
        // The initials drawable on a circle background serves as the placeholder. It stays on
        // screen when the URL is empty or the load never completes.
        logoView.setImageDrawable(AvatarDrawableFactory.createInitialsDrawable(LoadingActivity.this, account.getGroupObject()));

        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(this).load(logoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Drawable>() {
                        // Left empty, so a cleared load leaves whatever drawable the view already
                        // holds.
                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }
                        @Override
                        public void onResourceReady(final Drawable drawable,
                                      Transition<? super Drawable> transition) {
                            // Clears the circle background so it does not show behind the loaded
                            // logo.
                            logoView.setBackgroundColor(Color.TRANSPARENT);
                            logoView.invalidate();
                            logoView.setImageDrawable(drawable);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_loading);

        logoView = findViewById(ViewIds.logo_image);
        titleView = findViewById(ViewIds.title_text);
        messageView = findViewById(ViewIds.message_text);

        // When accountVO is null, neither branch below runs and only the title is shown.
        AccountVO accountVO = org.parceler.Parcels.unwrap(getIntent().getParcelableExtra("AccountVO"));
        Log.d("LoadingAccountActivity", "onCreate: accountVO={}", accountVO);
        if(accountVO != null) {
            Account existAccount = accountVO.toAccount();
            if(existAccount != null) {
                showAccount(existAccount);
            } else {
                messageView.setText(StringRes.account_not_found);
            }
        }

        titleView.setText(StringRes.Loading_account);
    }

    /**
     * Only onUpdated and onClosed act. onClosed marks the end of the profile load and moves on to
     * the default window when onStart found the load still running.
     */
    BinderSettingsInteractor.StateListener userLoadListener = new BinderSettingsInteractor.StateListener() {
        @Override
        public void onInfoChanged(BinderEntity binderEntity) {

        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadFinished() {

        }

        @Override
        public void onLoadFailed() {

        }

        @Override
        public void onSaved() {

        }

        @Override
        public void onDeleted() {

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onUpdated() {
            Log.d("LoadingAccountActivity", "onUserLoading()");
        }

        @Override
        public void onClosed() {
            Log.d("LoadingAccountActivity", "onUserLoadCompleted()");
            ClientInternal.showDefaultWindow(LoadingActivity.this);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        BinderSettingsInteractor.LoadState state = MyProfileInteractorImpl.getInstance().getLoadState();
        Log.d("LoadingAccountActivity", "user load status: {}", state);
        // Only LOADING waits for the listener. Any other state is treated as finished, and the
        // default window opens after 1000 ms, so the account stays on screen for about a second
        // first.
        if(state == BinderSettingsInteractor.LoadState.LOADING) {
            MyProfileInteractorImpl.getInstance().addStateListener(userLoadListener);
        } else {
            // The Handler binds to the looper of the thread running onStart, the main thread, so
            // the runnable runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ClientInternal.showDefaultWindow(LoadingActivity.this);
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with addStateListener in onStart, so the listener does not fire while the activity
        // is stopped.
        MyProfileInteractorImpl.getInstance().removeStateListener(userLoadListener);
    }

    /**
     * Back is swallowed, so the user cannot leave this screen until the default window replaces
     * it.
     */
    @Override
    public void onBackPressed() {
        // DO Nothing
    }
}
