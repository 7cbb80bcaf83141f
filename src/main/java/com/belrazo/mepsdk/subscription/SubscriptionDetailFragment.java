/*
 * Shows the details of one Page through the IconView callbacks. newInstance stores the Page in the
 * arguments, and onCreate gives it to a new IconPresenter as its model. onViewCreated then binds
 * every view and attaches this fragment, so the presenter can call the setters, and each setter
 * dereferences its view. The presenter is created in onCreate rather than per view, so it survives
 * view recreation: onDestroyView only detaches it, and onDestroy cleans it up and drops it.
 */
package com.belrazo.mepsdk.subscription;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import app.presenter.IconPresenter;
import app.presenter.IconView;
import app.ui.BaseFragment2;

import com.belrazo.binder.ui.webnote.MXWebView;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.util2.CountFormatter;

import java.util.List;

import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

public class SubscriptionDetailFragment extends BaseFragment2 implements IconView {
    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private TextView dateView;
    private TextView statusView;
    private MXWebView webView;

    private IconPresenter presenter;

    /**
     * Returns null when no arguments were set; the stored Page can also be null if newInstance got
     * one.
     */
    private Page getSubscriptionArgument() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getParcelable("data");
    }

    /**
     * Package-private so the hosting activity in this package can build it; the key "data" matches
     * getSubscriptionArgument.
     */
    static Fragment newInstance(Page page) {
        Bundle args = new Bundle();
        args.putParcelable("data", page);
        Fragment r = new SubscriptionDetailFragment();
        r.setArguments(args);
        return r;
    }

    @Override
    public void setOwnerName(String ownerName) {
        // The view is hidden for a null or empty name, but the text is still assigned, so the view
        // never shows stale text.
        descriptionView.setVisibility(!TextUtils.isEmpty(ownerName) ? View.VISIBLE : View.GONE);
        descriptionView.setText(ownerName);
    }

    @Override
    public void showIcon(String url) {
        // Loading through the application context ties the request to the application's lifecycle
        // rather than this fragment's; I0 shows while loading and when loading fails.
        com.bumptech.glide.Glide.with(ApplicationDelegate.getContext())
                .load(url).placeholder(ResourceIdsMain.I0).error(ResourceIdsMain.I0)
                .into(imageView);
    }

    @Override
    public void showParticipants(List<Page.KeyValue> participants, String description) {
        // Keys and values are HTML-encoded, and nulls show as the text "null". For example, key
        // "A&B" with value 3 gives "<span>A&amp;B: <b>3</b></span></br>". description is appended
        // as raw HTML, not encoded.
        StringBuffer s = new StringBuffer(100);
        // A null or empty list adds no paragraph at all, so only the description can fill the web
        // view.
        if (participants != null && !participants.isEmpty()) {
            s.append("<p>");
            for (Page.KeyValue p : participants) {
                s.append("<span>");
                s.append(TextUtils.htmlEncode(String.valueOf(p.getKey())));
                s.append(": <b>");
                s.append(TextUtils.htmlEncode(String.valueOf(p.getValue())));
                s.append("</b>");
                s.append("</span>");
                s.append("</br>");
            }
            s.append("</p>");
        }

        if (!TextUtils.isEmpty(description)) {
            s.append(description);
        }

        // The web view is hidden when neither participants nor description produced any text, and
        // it is loaded only when there is content.
        webView.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(s)) {
            // A null base URL means relative links in the HTML have no base to resolve against.
            webView.loadDataWithBaseURL(null, s.toString(), "text/html", "utf-8", null);
        }
    }

    @Override
    public void setTimestamp(long timestamp) {
        // A zero timestamp hides the date, but it is still formatted and set.
        dateView.setVisibility(timestamp != 0 ? View.VISIBLE : View.GONE);
        dateView.setText(CountFormatter.formatTime(timestamp));
    }

    @Override
    public void setTitle(String title) {
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model comes from the arguments and may be null; it is set before attachView so the
        // presenter has data once views exist.
        presenter = new IconPresenter();
        Page page = getSubscriptionArgument();
        presenter.setModel(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited rootView field while returning the inflated layout; it is not
        // attached to the container here, since the fragment manager attaches it.
        return rootView = inflater.inflate(LayoutRes.O1, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The view is detached before super tears the views down, so the presenter stops calling
        // setters on views that are about to go away.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(ViewIds.Of);
        dateView = view.findViewById(ViewIds.uE);
        titleView = view.findViewById(ViewIds.gG);
        subtitleView = view.findViewById(ViewIds.sB);
        webView = view.findViewById(ViewIds.II);
        descriptionView = view.findViewById(ViewIds.UA);
        statusView = view.findViewById(ViewIds.OF);

        // This must come after every findViewById above, because attaching can lead the presenter
        // to call setters that use these fields.
        presenter.attachView(this);
    }

    @Override
    public void setThumbnail(String thumbnail) {
        subtitleView.setVisibility(TextUtils.isEmpty(thumbnail) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(thumbnail)) {
            // The thumbnail is inserted as a format argument into string Nz rather than shown raw.
            subtitleView.setText(getString(StringRes.Nz, thumbnail));
        }
    }

    @Override
    public void setStatus(String status) {
        // As in setOwnerName, the view is hidden for empty input, but its text is always replaced.
        statusView.setVisibility(!TextUtils.isEmpty(status) ? View.VISIBLE : View.GONE);
        statusView.setText(status);
    }
}
