/*
 * Shows an invite link screen and lets the user copy it, share it, refresh it or send an
 * invitation. onCreate reads the internal flag from the arguments and creates the presenter.
 * onViewCreated binds the views and then attaches itself as the presenter's view, which starts the
 * link load. The presenter calls back through showLoading, showLink, onInviteSent and showError,
 * and these drive the shared loading flag and the refresh line under the link. Each share path
 * builds its subject and body from the presenter's user, company and account names plus the link
 * currently shown.
 */
package invite;

import app.ui.BaseFragment3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.clientgroup.QrScannerFragment;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;

import app.feed.CoreManager;

import app.ApplicationDelegate;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DrawableIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import dialog.AlertDialogBuilder;
import theme.ThemeColors;

public class InviteFragment extends BaseFragment3<InviteContract> implements View.OnClickListener, InviteView {
    private static final String TAG = "c";

    private TextView linkText;
    private Button copyLinkButton;
    private TextView subtitleText;
    private TextView descriptionText;
    private ProgressBar progressBar;

    private View shareContainer;

    private RecyclerView shareList;
    private TextView footerText;
    private View inviteButton;
    private View qrCodeButton;

    private View anchorView;

    /**
     * Set once in onCreate from arg_invite_is_internal, and false when there are no arguments. It
     * picks the internal or client wording, analytics category, toolbar title and which views are
     * visible.
     */
    private boolean isInternal;
    /**
     * True from setLoading(true) until showLink. While it is set, share grid taps are ignored and
     * the link and copy button are hidden behind the progress bar.
     */
    private boolean loading;

    /**
     * Finishes the host activity when the local "action_close_activity" broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_close_activity".equals(action)) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                getActivity().finish();
            }
        }
    };

    /**
     * Builds the message body from the text currently in linkText, so it reflects whatever
     * showLink last set. The internal and client variants each switch to a company form when the
     * presenter's company name is non-empty, and that form takes the company name in place of the
     * user name.
     */
    private String getShareText() {
        String userName = presenter.getUserName();
        String companyName = presenter.getCompanyName();

        if (isInternal) {
            if (TextUtils.isEmpty(companyName)) {
                return getString(StringRes.share_text_internal, userName, linkText.getText());
            }

            return getString(StringRes.share_text_internal_with_company, companyName, linkText.getText());
        }

        if (TextUtils.isEmpty(companyName)) {
            return getString(StringRes.share_text_client, userName, linkText.getText());
        }

        return getString(StringRes.share_text_client_with_company, companyName, linkText.getText());

    }

    /**
     * Chooses among four subject formats in the same way as getShareText. Both client forms lead
     * with the presenter's account name. The internal company form keeps both the user and company
     * names, while the client company form drops the user name.
     */
    private String getShareSubject() {
        String userName = presenter.getUserName();
        String companyName = presenter.getCompanyName();

        if (isInternal) {
            if (TextUtils.isEmpty(companyName)) {
                return getString(StringRes.share_subject_internal, userName);
            }

            return getString(StringRes.share_subject_internal_with_company, userName, companyName);
        }

        if (TextUtils.isEmpty(companyName)) {
            return getString(StringRes.share_subject_client, presenter.getAccountName(), userName);
        }

        return getString(StringRes.share_subject_client_with_company, presenter.getAccountName(), companyName);

    }

    /**
     * Builds the share grid in a fixed order. Email and SMS appear only when some app resolves the
     * mailto: or smsto: scheme, WhatsApp and WeChat only when their packages are installed, and
     * the generic option always comes last. A device with none of these gets a single cell. The
     * keys set here are the ones ShareAdapter.onShareClick matches, so the two must stay in step.
     */
    private void setupShareOptions() {
        List<ShareOption> options = new ArrayList<>();

        if (AndroidUtils.canHandleMailto(getContext(), "mailto:")) {
            options.add(new ShareOption(ApplicationDelegate.getStringById(StringRes.email), DrawableIds.ic_share_email, "email"));
        }

        if (AndroidUtils.canHandleMailto(getContext(), "smsto:")) {
            options.add(new ShareOption(ApplicationDelegate.getStringById(StringRes.sms), DrawableIds.ic_share_sms, "sms"));
        }

        if (AndroidUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
            options.add(new ShareOption(ApplicationDelegate.getStringById(StringRes.whatsapp), DrawableIds.ic_share_whatsapp, "whatsapp"));
        }

        if (AndroidUtils.isPackageInstalled(getContext(), "com.tencent.mm")) {
            options.add(new ShareOption(ApplicationDelegate.getStringById(StringRes.wechat), DrawableIds.ic_share_wechat, "wechat"));
        }

        options.add(new ShareOption(ApplicationDelegate.getStringById(StringRes.more_options), DrawableIds.ic_share_more, "more_options"));

        // With three columns, five options fill one row of three and a second row of two.
        shareList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        ShareAdapter adapter = new ShareAdapter();
        adapter.setItems(options);
        shareList.setAdapter(adapter);
    }

    /**
     * Sends a plain-text ACTION_SEND carrying the subject and body. An empty package leaves the
     * target open to any app that accepts text. A non-empty package restricts the intent to that
     * app, and for WeChat it also names an explicit activity inside it.
     */
    private void shareToPackage(String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getShareSubject());
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getShareText());
        if (!TextUtils.isEmpty(packageName)) {
            share.setPackage(packageName);
            if (packageName.equals("com.tencent.mm")) {
                share.setComponent(new ComponentName(packageName,
                        "com.tencent.mm.ui.tools.ShareImgUI"));
            }
        }

        // Starts nothing when no activity resolves the intent, so the tap is then silently
        // dropped. When an activity does resolve, the chooser is shown with the
        // share_chooser_title string as its title.
        if (share.resolveActivity(getActivity().getPackageManager()) != null) {
            Intent shareIntent = Intent.createChooser(share, getString(StringRes.share_chooser_title));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shareIntent);
        }
    }

    /**
     * Returns early when the fragment is detached, because the clipboard service is taken from the
     * activity.
     */
    private void copyLink() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        AnalyticsTracker.getInstance().trackEvent(isInternal ? "invite_internal_modal" : "invite_client_modal", "copy_link");

        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the link exactly as linkText shows it, under the fixed clip label given here.
        ClipData clipData = ClipData.newPlainText("MEP", linkText.getText());
        clipboardManager.setPrimaryClip(clipData);
        // The snackbar confirms the copy only when the clipboard reports a primary clip after it
        // has been set.
        if (clipboardManager.hasPrimaryClip()) {
            SnackbarUtils.showSnackbar(anchorView, ApplicationDelegate.getStringById(StringRes.link_copied), 0);
        }
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a bare mailto: URI, so only mail apps match
     * and no recipient is filled in. The subject and body are the same ones the other share paths
     * use.
     */
    private void shareViaEmail() {
        AnalyticsTracker.getInstance().trackEvent(isInternal ? "invite_internal_modal" : "invite_client_modal","share_link_via_email");

        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, getShareSubject());
        i.putExtra(Intent.EXTRA_TEXT, getShareText());

        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }
    }

    /**
     * Reuses shareToPackage with an empty package, so the system chooser lists every app that
     * accepts plain text.
     */
    private void shareViaMore() {
        AnalyticsTracker.getInstance().trackEvent(isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_more");

        shareToPackage("");
    }

    /**
     * Always logs under the client category. The button that calls this is visible only on client
     * screens where the presenter reports QR codes enabled.
     */
    private void openQrCode() {
        AnalyticsTracker.getInstance().trackEvent("invite_client_modal", "view_qr_code");

        Navigator.navigateToFullscreenFragment(getActivity(), QrScannerFragment.class, null);
    }

    /**
     * Passes the body in the sms_body extra rather than EXTRA_TEXT, and sends no subject.
     */
    private void shareViaSms() {
        AnalyticsTracker.getInstance().trackEvent(isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_sms");

        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("smsto:"));
        i.putExtra("sms_body", getShareText());
        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }
    }

    /**
     * Does nothing without fragment arguments, even on internal screens whose intent does not read
     * them. A client invite carries the timeline and contact-only flags from the arguments, and
     * each is false when absent. Group clients also get extra_email_off set to true.
     */
    private void sendInvitation() {
        if (getArguments() == null) {
            return;
        }

        if (isInternal) {
            startActivity(SendInvitationActivity.createInternalUserIntent(getContext()));
        } else {
            boolean fromTimeline = getArguments().getBoolean("arg_invite_client_from_timeline");
            boolean contactOnly = getArguments().getBoolean("invite_contact_only");

            Intent sIntent = SendInvitationActivity.createSendInviteIntent(getContext(), fromTimeline);
            sIntent.putExtra("invite_contact_only", contactOnly);
            if (ClientInternal.isGroupClient()) {
                sIntent.putExtra("extra_email_off", true);
            }
            startActivity(sIntent);
        }
    }

    /**
     * Goes through shareToPackage, which for this package also pins the WeChat share activity.
     */
    private void shareViaWeChat() {
        AnalyticsTracker.getInstance().trackEvent(isInternal ? "invite_internal_modal" : "invite_client_modal","share_link_via_wechat");

        shareToPackage("com.tencent.mm");
    }

    /**
     * Targets WhatsApp by package only. If WhatsApp cannot take the intent, nothing opens.
     */
    private void shareViaWhatsApp() {
        AnalyticsTracker.getInstance().trackEvent(isInternal ? "invite_internal_modal" : "invite_client_modal", "share_link_via_whatsapp");

        shareToPackage("com.whatsapp");
    }

    /**
     * Asks before replacing the invite token. Only the positive button triggers a refresh, and
     * cancel just dismisses the dialog.
     */
    private void showConfirmDialog() {
        new AlertDialogBuilder(requireContext())
            .setTitleRes(StringRes.refresh_link_dialog_title)
            .setMessageRes(StringRes.refresh_link_dialog_message)
            .setPositiveButton(StringRes.refresh, this::onConfirmClicked)
            .setNegativeButton(StringRes.cancel, null)
            .showDialog();
    }

    /**
     * The dialog arguments are unused. The presenter call shows loading and then creates a new
     * token.
     */
    private void onConfirmClicked(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.refreshInviteToken();
        }
    }

    /**
     * Grid entry holding the label shown under the icon, the icon drawable, and the key that
     * onShareClick dispatches on.
     */
    static class ShareOption {
        private String label;
        private int iconRes;
        private String key;

        public ShareOption(String label, int iconRes, String key) {
            this.label = label;
            this.iconRes = iconRes;
            this.key = key;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Declared as a non-static inner class, so clicks reach the fragment's loading flag and share
     * methods directly. setItems swaps the list reference without notifying, so it is called
     * before the adapter is set on the RecyclerView, as setupShareOptions does.
     */
    class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {
        private List<ShareOption> items = new ArrayList<>();

        public void setItems(List<ShareOption> items) {
            this.items = items;
        }

        /**
         * Drops taps while a load is in progress, because the share text is built from linkText. A
         * key that matches none of the branches does nothing.
         */
        private void onShareClick(ShareOption option, View v) {
            if (loading) {
                return;
            }

            if (option.getKey().equals("email")) {
                shareViaEmail();
            } else if (option.getKey().equals("sms")) {
                shareViaSms();
            } else if (option.getKey().equals("whatsapp")) {
                shareViaWhatsApp();
            } else if (option.getKey().equals("wechat")) {
                shareViaWeChat();
            } else if (option.getKey().equals("more_options")) {
                shareViaMore();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int position) {
            ShareOption option = items.get(position);
            holder.icon.setImageResource(option.getIconRes());
            String label = option.getLabel();
            holder.label.setText(label);

            // Tints only the email, SMS and generic icons with the theme tint, matching them by
            // comparing the label with the localized strings. The WhatsApp and WeChat icons keep
            // their own colors.
            if (label.equals(ApplicationDelegate.getStringById(StringRes.email)) || label.equals(ApplicationDelegate.getStringById(StringRes.sms)) || label.equals(ApplicationDelegate.getStringById(StringRes.more_options))) {
                holder.icon.setColorFilter(ThemeColors.resolveColor(holder.icon, ColorIds.tintColor));
            }

            // The listener captures the option for this position, so each rebind replaces it.
            holder.itemView.setOnClickListener(v -> onShareClick(option, v));
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_share_option, parent, false);
            ShareViewHolder vh = new ShareViewHolder(view);
            return vh;
        }

        class ShareViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView label;

            public ShareViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(ViewIds.iv_share_icon);
                label = itemView.findViewById(ViewIds.tv_share_label);
            }
        }
    }

    /**
     * Handles the positive choice in the error dialog by retrying the step that failed. It creates
     * a new token when the failure came from a refresh, and otherwise reloads the link from the
     * start.
     */
    private void onDialogChoice(boolean isCreateInviteToken, DialogInterface dialog, int which) {
        if (isCreateInviteToken) {
            if (presenter != null) {
                presenter.refreshInviteToken();
            }
        } else {
            if (presenter != null) {
                presenter.loadInviteLink();
            }
        }
    }

    /**
     * On cancel, a client screen is left unchanged. An internal screen enters the loading state
     * and stays there, and setLoading disables the refresh line. After a failed refresh the line
     * is redrawn as enabled, so the user can try again.
     */
    private void onDialogCancel(boolean isCreateInviteToken, DialogInterface dialog, int which) {
        if (isInternal) {
            setLoading(true);
            if (isCreateInviteToken) {
                updateLinkText(true);
            }
        }
    }

    /**
     * Acts as the single switch for the loading state. It stores the flag, disables the refresh
     * line while loading, and swaps the link and copy button for the progress bar.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        updateLinkText(!loading);

        if (linkText != null) {
            linkText.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        if (copyLinkButton != null) {
            copyLinkButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the description line under the link. Without an invitation token in the sync
     * manager it shows the plain description. With one, it uses a variant carrying the token's
     * last update time as formatted by CountFormatter. The refresh label is then appended by
     * setClickableText.
     */
    private void updateLinkText(boolean linkEnabled) {
        String linkSubtext;
        if (!presenter.hasInviteLink()) {
            linkSubtext = ApplicationDelegate.getStringById(StringRes.invite_link_description);
        } else {
            linkSubtext = String.format(ApplicationDelegate.getStringById(StringRes.invite_link_description_with_time), CountFormatter.format(CoreManager.getInstance().getUserManager().getSyncManager().getInvitationTokenLastUpdatedTime(), false, true));
        }

        setClickableText(ApplicationDelegate.getStringById(StringRes.refresh_link), linkSubtext, linkEnabled);
    }

    /**
     * Renders a view that was never attached to a window. It measures the view unconstrained so it
     * takes its natural size, lays it out at that size, and returns the drawing-cache bitmap.
     */
    private Bitmap viewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0 /*any*/,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    @Override
    public void showLoading() {
        setLoading(true);
    }

    /**
     * Redraws the description so its time matches the new token. The snackbar appears only for a
     * user-requested refresh, not for updates that arrive from group sync.
     */
    @Override
    public void onInviteSent(boolean showSnackbar) {
        updateLinkText(true);
        if (showSnackbar) {
            SnackbarUtils.showSnackbar(anchorView, ApplicationDelegate.getStringById(StringRes.link_refreshed), 0);
        }
    }

    /**
     * Appends clickableText to subText and makes that tail both clickable and drawn as an image of
     * a TextView, so it shows in the tint or disabled color. When linkEnabled is false, a tap does
     * nothing. For example, with subText "Created 2h ago. " and clickableText "Refresh", the spans
     * cover indices 16 to 23.
     */
    public void setClickableText(String clickableText, String subText, boolean linkEnabled) {
        StringBuffer fullText = new StringBuffer(subText);
        fullText.append(clickableText);
        Spannable spannable = new SpannableString(fullText);

        TextView textView = new TextView(getContext());
        textView.setText(clickableText);
        textView.setTextColor(linkEnabled ? ThemeColors.resolveColor(textView, ColorIds.tintColor) : ApplicationDelegate.getColor2(ColorRes.disabled_text));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        // The clickable span uses the first occurrence of clickableText in the full text, while
        // the image span below always covers the last clickableText.length() characters.
        spannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                if (linkEnabled) {
                    showConfirmDialog();
                }
            }
        }, fullText.indexOf(clickableText), fullText.indexOf(clickableText) + clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Bitmap b = viewToBitmap(textView);
        Drawable drawable = new BitmapDrawable(b);
        // The bounds come from the laid-out TextView, so the image keeps the label's natural size.
        drawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());
        ImageSpan imageSpan = new ImageSpan(drawable);
        spannable.setSpan(imageSpan, fullText.length() - clickableText.length(), fullText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        descriptionText.setText(spannable);
        // The transparent highlight hides the press color on the span. LinkMovementMethod is what
        // lets the ClickableSpan receive taps.
        descriptionText.setHighlightColor(Color.TRANSPARENT);
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Ends the loading state before setting the text, so later share and copy actions read the new
     * link.
     */
    @Override
    public void showLink(String link) {
        setLoading(false);

        if (linkText != null) {
            linkText.setText(link);
        }
    }

    /**
     * Offers a retry dialog for a failed load or refresh. Whether errorCode equals 3000 is passed
     * to showYesNoDialog as a flag, and both outcomes are routed by whether the failure came from
     * a refresh.
     */
    @Override
    public void showError(int errorCode, boolean isCreateInviteToken) {
        AndroidUtils.showYesNoDialog(getActivity(),
                errorCode == 3000,
                (dialog, which) -> onDialogChoice(isCreateInviteToken, dialog, which),
                (dialog, which) -> onDialogCancel(isCreateInviteToken, dialog, which));
    }

    /**
     * Shared listener for the copy, QR and send-invitation buttons, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.btn_copy_link) {
            copyLink();
        } else if (v.getId() == ViewIds.btn_qr_code) {
            openQrCode();
        } else if (v.getId() == ViewIds.btn_send_invitation) {
            sendInvitation();
        }
    }

    /**
     * The close receiver registered here stays registered for the fragment's lifetime, until
     * onDestroy unregisters it. The presenter is created and initialised here, before any view
     * exists, but it starts loading only once onViewCreated attaches the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_close_activity");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeReceiver, filter);

        if (getArguments() != null) {
            isInternal = getArguments().getBoolean("arg_invite_is_internal", false);
        }

        presenter = new InvitePresenter();
        presenter.init(isInternal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_invite, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow behaves like the back button. The event is consumed even when no
     * activity is attached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds views in the order the helpers need. descriptionText must exist before updateLinkText
     * runs, and every link view must exist before attachView, whose load calls back into
     * setLoading and showLink.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolbar);

        toolbar.setTitle(isInternal ? StringRes.invite_internal_title : StringRes.invite_client_title);

        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        anchorView = view.findViewById(ViewIds.root_layout);
        shareContainer = view.findViewById(ViewIds.share_layout);
        // Visibility is set here and again below with the same condition; only the later branch
        // also builds the options.
        shareContainer.setVisibility(presenter.isShareEnabled() ? View.VISIBLE : View.GONE);

        copyLinkButton = (Button) view.findViewById(ViewIds.btn_copy_link);
        copyLinkButton.setOnClickListener(this);
        linkText = (TextView) view.findViewById(ViewIds.tv_invite_link);
        subtitleText = (TextView) view.findViewById(ViewIds.tv_subtitle);
        subtitleText.setVisibility(isInternal ? View.VISIBLE : View.GONE);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progress_bar);

        descriptionText = (TextView) view.findViewById(ViewIds.tv_description);
        descriptionText.setVisibility(isInternal ? View.VISIBLE : View.GONE);

        // Draws the refresh line as enabled before any token is loaded. The attach at the end soon
        // switches it through setLoading.
        updateLinkText(true);

        shareList = view.findViewById(ViewIds.share_list);

        if (presenter.isShareEnabled()) {
            shareContainer.setVisibility(View.VISIBLE);
            setupShareOptions();
        } else {
            shareContainer.setVisibility(View.GONE);
        }

        inviteButton = view.findViewById(ViewIds.btn_send_invitation);
        inviteButton.setOnClickListener(this);

        footerText = (TextView) view.findViewById(ViewIds.tv_footer);
        footerText.setText(ApplicationDelegate.getStringById(StringRes.send_invitation_hint));

        qrCodeButton = view.findViewById(ViewIds.btn_qr_code);
        // The QR button appears only for client invites, and only when the presenter reports QR
        // codes enabled.
        qrCodeButton.setVisibility(presenter.isAdminUser() && !isInternal ? View.VISIBLE : View.GONE);
        qrCodeButton.setOnClickListener(this);

        // Attaching last ensures every view the callbacks touch is already bound. attachView
        // starts loadInviteLink at once.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }
}
