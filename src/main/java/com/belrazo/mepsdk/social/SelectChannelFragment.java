/*
 * A fragment that lets the user pick a channel for reaching a client and then asks
 * ChannelPresenter to create it. The client is either an existing one passed as a parcelled
 * UserObjectVO or a new one described by string arguments. onViewCreated reads the contact data,
 * builds the channel rows for ContactInputAdapter and attaches the presenter, and clicks or valid
 * input then set selectedItem. submit picks an email lookup, a phone lookup or a direct invite,
 * and onMemberChecked can block the invite with an error on the row. The presenter lives from
 * onCreate to onDestroy, while its view is attached between onViewCreated and onDestroyView.
 */
package com.belrazo.mepsdk.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.channel.ChannelPresenter;
import app.channel.ChannelView;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import app.util.NameFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import java.util.ArrayList;
import java.util.List;

public class SelectChannelFragment extends BaseFragment2 implements ChannelSelector, ChannelView {
    private ContactInputAdapter adapter;
    private View bottomView;
    private String email;
    private ChannelSelector.ChannelSelectorListener listener;
    private TextInputEditText nameInput;
    /**
     * This is read only from new-client arguments. When true, onChannelOpened shows the client's
     * profile instead of the chat.
     */
    private boolean openProfile = false;
    private ChannelPresenter presenter;
    private RecyclerView recyclerView;
    private String phoneNumber;
    /**
     * These are set only from new-client arguments and passed to createChannelFromForm; they stay
     * null for an existing client.
     */
    private String firstName;
    private String lastName;
    private String name;
    /**
     * This is the current row. It is set by a click through selectItem or by text or phone input
     * reported valid, and it is read by submit, inviteClient and onMemberChecked.
     */
    private ContactInputAdapter.ContactItem selectedItem;
    private TextView titleView;
    private TextView contactView;

    /**
     * Rebuilds the client from the "client" argument written by newInstanceForClient. It returns
     * null for fragments made by newInstanceFromBundle, and the rest of the class uses that null
     * to tell a new client from an existing one.
     */
    private User2 getClient() {
        if (getArguments() == null) {
            return null;
        }
        UserObjectVO clients = (UserObjectVO) Parcels.unwrap(getArguments().getParcelable("client"));
        if (clients == null) {
            return null;
        }
        return clients.toUserObject();
    }

    /**
     * Locks the form while the request runs: the adapter is forced enabled, the message field is
     * disabled and the bottom area is dimmed to 0.4. onError undoes each of these.
     */
    private void inviteClient() {
        ContactInputAdapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            currentAdapter.setForceEnabled(true);
        }
        View view = this.bottomView;
        if (view != null) {
            view.setAlpha(0.4f);
        }
        String message = ApplicationDelegate.getStringById(StringRes.default_invitation_message);
        TextInputEditText textInputEditText = this.nameInput;
        if (textInputEditText != null) {
            textInputEditText.setEnabled(false);
            // A blank or whitespace-only message falls back to default_invitation_message. With no
            // message field, the default is sent unchanged.
            message = this.nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                message = ApplicationDelegate.getStringById(StringRes.default_invitation_message);
            }
        }
        if (this.presenter != null) {
            String phone = null;
            ContactInputAdapter.ContactItem contactItem = this.selectedItem;
            String value = contactItem != null ? contactItem.getValue() : null;
            ContactInputAdapter.ContactItem contactItem2 = this.selectedItem;
            if (contactItem2 != null) {
                phone = contactItem2.getPhoneNumber();
            }
            ContactInputAdapter.ContactItem contactItem3 = this.selectedItem;
            // With no selection, the value and phone are null and type is 0, the type of the
            // app-channel row.
            int type = contactItem3 != null ? contactItem3.type : 0;
            // A new client has no User2, so the form fields and the selected row's contact data go
            // to createChannelFromForm; an existing client is sent whole.
            if (getClient() == null) {
                this.presenter.createChannelFromForm(this.name, this.firstName, this.lastName, value, phone, type, message);
            } else {
                this.presenter.createChannel(getClient(), type, message);
            }
        }
    }

    private boolean shouldShowAppChannel() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("show_belrazo_channel", false);
    }

    /**
     * Writes the flag into the caller's bundle and uses that same bundle as the arguments, so the
     * bundle must already carry the is_new_client_* and open_profile keys read in onViewCreated.
     */
    public static Fragment newInstanceFromBundle(Bundle bundle, boolean showAppChannel) {
        SelectChannelFragment selectChannelFragment = new SelectChannelFragment();
        bundle.putBoolean("show_belrazo_channel", showAppChannel);
        selectChannelFragment.setArguments(bundle);
        return selectChannelFragment;
    }

    /**
     * The client is stored as a Parceler-wrapped UserObjectVO copy under "client", which getClient
     * unwraps.
     */
    public static Fragment newInstanceForClient(User2 client, boolean showAppChannel) {
        SelectChannelFragment selectChannelFragment = new SelectChannelFragment();
        Bundle bundle = new Bundle();
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.copyFrom(client);
        bundle.putParcelable("client", Parcels.wrap(userObjectVO));
        bundle.putBoolean("show_belrazo_channel", showAppChannel);
        selectChannelFragment.setArguments(bundle);
        return selectChannelFragment;
    }

    /**
     * Turns loading back on before resubmitting, because onError turned it off.
     */
    private void onRetryClicked(DialogInterface dialogInterface, int which) {
        ChannelSelector.ChannelSelectorListener callback = this.listener;
        if (callback != null) {
            callback.setLoading(true);
        }
        submit();
    }

    private void onItemSelected(ContactInputAdapter.ContactItem contactItem) {
        selectItem(contactItem);
    }

    /**
     * Rows appear in a fixed order: first the app channel (type 0, added only when the flag is
     * set, and always passed true), then types 20, 10 and 30, each added only when the current
     * group reports the matching integration. Types 20 and 10 are passed hasEmail. Type 30 is
     * passed true for a new client, and otherwise only when a phone is present and valid and an
     * email is present. Example: an existing client with an email but an invalid phone gets false
     * for type 30.
     */
    private List<ContactInputAdapter.ContactItem> buildChannelItems(boolean hasPhone, boolean hasEmail, boolean isNewClient, boolean phoneValid) {
        List<ContactInputAdapter.ContactItem> arrayList = new ArrayList<>();
        if (shouldShowAppChannel()) {
            arrayList.add(new ContactInputAdapter.ContactItem(-1, -1, 0, true, this.email, this.phoneNumber));
        }
        if (CoreManager.getInstance().getUserManager().getCurrentGroup().hasLineIntegration()) {
            arrayList.add(new ContactInputAdapter.ContactItem(ResourceIdsMain.ic_inbox_channel, StringRes.inbox_channel, 20, hasEmail, this.email, this.phoneNumber));
        }
        if (CoreManager.getInstance().getUserManager().getCurrentGroup().hasWechatIntegration()) {
            arrayList.add(new ContactInputAdapter.ContactItem(ResourceIdsMain.ic_local_channel, StringRes.local_channel, 10, hasEmail, this.email, this.phoneNumber));
        }
        if (CoreManager.getInstance().getUserManager().getCurrentGroup().hasWhatsappIntegration()) {
            arrayList.add(new ContactInputAdapter.ContactItem(ResourceIdsMain.ic_archive_channel, StringRes.archive_channel, 30, isNewClient || (hasPhone && phoneValid && hasEmail), this.email, this.phoneNumber));
        }
        return arrayList;
    }

    /**
     * Only a row click takes this path, which updates the message area and notifies
     * onSelectionChanged. Valid typed input sets selectedItem without doing either.
     */
    private void selectItem(ContactInputAdapter.ContactItem contactItem) {
        this.selectedItem = contactItem;
        updateVisibility(contactItem.type == 0);
        ChannelSelector.ChannelSelectorListener callback = this.listener;
        if (callback != null) {
            callback.onSelectionChanged(contactItem);
        }
    }

    private void setupAdapter(boolean hasPhone, boolean hasEmail) {
        ContactInputAdapter contactInputAdapter = new ContactInputAdapter(getParentFragmentManager(), hasEmail, hasPhone);
        this.adapter = contactInputAdapter;
        contactInputAdapter.setItemClickListener(item -> onItemSelected(item));
        // Invalid input disables Done but keeps the previous selection, so selectedItem can still
        // point at an earlier row.
        this.adapter.setInputListener(new ContactInputAdapter.InputListener() {
            @Override
            public void onTextInput(ContactInputAdapter.ContactItem item, String input, boolean isValid) {
                if (isValid) {
                    SelectChannelFragment.this.selectedItem = item;
                }
                if (SelectChannelFragment.this.listener != null) {
                    SelectChannelFragment.this.listener.setDoneEnabled(isValid);
                }
            }

            @Override
            public void onPhoneInput(ContactInputAdapter.ContactItem item, PhoneNumber number, boolean isValid) {
                if (isValid) {
                    SelectChannelFragment.this.selectedItem = item;
                }
                if (SelectChannelFragment.this.listener != null) {
                    SelectChannelFragment.this.listener.setDoneEnabled(isValid);
                }
            }
        });
    }

    /**
     * bottomView is assigned in onViewCreated, so this must not run before the view exists.
     */
    private void updateVisibility(boolean visible) {
        boolean show = false;
        // The message area is shown only for type 0 when the org has welcome messages on.
        if (visible && CoreManager.getInstance().getUserManager().getCurrentGroup().isWelcomeMessageEnabled()) {
            show = true;
        }
        this.bottomView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * An email wins when present; a null or empty phone is returned unchanged.
     */
    private String formatContact(String emailAddress, String phoneNum) {
        if (!TextUtils.isEmpty(emailAddress)) {
            return emailAddress;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            return phoneNum;
        }
        try {
            // With a null default region, only numbers written with a leading + and a country code
            // parse. Any other input throws and is shown as typed.
            PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(phoneNum, null);
            return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return phoneNum;
        }
    }

    @Override
    public void onMemberChecked(BizGroupMember existedMember) {
        // The admin check comes first, so a member who is both admin and pending gets
        // already_admin_error. A null member, or one that is neither admin nor pending, gives no
        // error.
        String error = (existedMember == null || !existedMember.isGroupAdmin()) ? (existedMember == null || !existedMember.isPending()) ? null : getResources().getString(StringRes.pending_member_error) : getResources().getString(StringRes.already_admin_error);
        ContactInputAdapter.ContactItem contactItem = this.selectedItem;
        // With no selection or no error, the invitation goes ahead.
        if (contactItem == null || error == null) {
            inviteClient();
            return;
        }
        // The row shows the error and loading stops. No invitation is sent, so the user has to
        // change the input and submit again.
        contactItem.setErrorVisible(true);
        this.selectedItem.setError(error);
        this.adapter.updateItem(this.selectedItem);
        this.listener.setLoading(false);
    }

    @Override
    public void submit() {
        // There are three paths. A row reporting isValid triggers an email registration check on
        // its value. No row, or a row that is neither valid nor verified, invites at once. A
        // verified row that is not valid triggers a phone check on its phone number.
        ContactInputAdapter.ContactItem contactItem = this.selectedItem;
        if (contactItem != null && contactItem.isValid()) {
            this.presenter.checkEmailRegistered(this.selectedItem.getValue());
        } else if (this.selectedItem == null || !this.selectedItem.isVerified()) {
            inviteClient();
        } else {
            this.presenter.checkPhoneRegistered(this.selectedItem.getPhoneNumber());
        }
    }

    @Override
    public void setListener(ChannelSelector.ChannelSelectorListener callback) {
        this.listener = callback;
    }

    @Override
    public void onChannelUpdated() {
        // Skipped when nothing is selected, since updateVisibility needs the row's type.
        if (this.selectedItem != null) {
            updateVisibility(this.selectedItem.type == 0);
        }
    }

    @Override
    public void onChannelOpened(UserBinder channel) {
        // The broadcast goes to local receivers of action_close_activity first; this activity
        // finishes only after the chat or profile is started.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action_close_activity"));
        if (this.openProfile) {
            // The profile opens only when a relation for the channel is found. Otherwise nothing
            // opens, and the activity still finishes.
            UserRelation findRelation = CoreManager.getInstance().getSyncStatus().findRelationOf(channel);
            if (findRelation != null) {
                startActivity(ProfileDetailsActivity.createIntent(getActivity(), findRelation));
            }
        } else {
            new OpenChat(getContext(), null).openChat(channel);
        }
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created once per fragment instance, not per view; the view is attached
        // in onViewCreated.
        ChannelPresenter channelPresenter = new ChannelPresenter();
        this.presenter = channelPresenter;
        channelPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(LayoutRes.fragment_select_channel, viewGroup, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // The presenter is cleaned up and nulled here, and inviteClient checks for that null
        // before using it.
        ChannelPresenter channelPresenter = this.presenter;
        if (channelPresenter != null) {
            channelPresenter.cleanup();
            this.presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only detaches, so the same presenter serves a recreated view until onDestroy cleans it
        // up.
        ChannelPresenter channelPresenter = this.presenter;
        if (channelPresenter != null) {
            channelPresenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        User2 client = getClient();
        MXCoverView mXCoverView = view.findViewById(ViewIds.cover_view);
        TextView textView = view.findViewById(ViewIds.title_text);
        this.titleView = textView;
        this.contactView = view.findViewById(ViewIds.contact_text);
        boolean hasPhone;
        boolean phoneValid;
        boolean hasEmail;
        boolean isNewClient;
        // Existing client: contact data comes from the User2, and phoneValid is checked with
        // CommonUtils.
        if (client != null) {
            this.phoneNumber = client.getPhoneNumber();
            this.email = client.getEmail();
            hasPhone = !TextUtils.isEmpty(this.phoneNumber);
            phoneValid = hasPhone && CommonUtils.isValidPhoneNumber(this.phoneNumber);
            hasEmail = !TextUtils.isEmpty(this.email);
            CoverViews.showMemberAvatarOrSelf(mXCoverView, client, false);
            this.titleView.setText(ActorNames.getNameOrEmpty(client));
            this.contactView.setText(formatContact(this.email, this.phoneNumber));
            isNewClient = false;
        } else {
            // New client: everything comes from string arguments, the avatar uses an empty User2,
            // and the title is built from the first name, last name and email.
            Bundle arguments = getArguments();
            if (arguments != null) {
                this.phoneNumber = arguments.getString("is_new_client_phone_num");
                this.name = arguments.getString("is_new_client_name");
                this.firstName = arguments.getString("is_new_client_first_name");
                this.lastName = arguments.getString("is_new_client_last_name");
                this.email = arguments.getString("is_new_client_email");
                this.openProfile = arguments.getBoolean("open_profile", false);
                arguments.getString("is_new_client_format_phone_num");
                hasEmail = !TextUtils.isEmpty(this.email);
                hasPhone = !TextUtils.isEmpty(this.phoneNumber);
                User2 user2 = new User2();
                CoverViews.showMemberAvatarOrSelf(mXCoverView, user2, false);
                String formatDisplayName = NameFormatter.formatDisplayName(this.firstName, this.lastName, this.email, "");
                this.titleView.setText(formatDisplayName);
                this.contactView.setText(formatContact(this.email, this.phoneNumber));
                isNewClient = true;
            } else {
                isNewClient = true;
                hasEmail = false;
                hasPhone = false;
            }
            // phoneValid is forced true for new clients, so buildChannelItems and the hint chain
            // never treat their phone as invalid.
            phoneValid = true;
        }
        this.recyclerView = view.findViewById(ViewIds.channel_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before setItems. Its constructor takes hasEmail before hasPhone,
        // the reverse of setupAdapter's parameters.
        setupAdapter(hasPhone, hasEmail);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setItems(buildChannelItems(hasPhone, hasEmail, isNewClient, phoneValid));
        this.bottomView = view.findViewById(ViewIds.bottom_layout);
        TextView textView4 = view.findViewById(ViewIds.hint_text);
        // Hint priority: no contact at all comes first, then a missing phone with the type-30
        // integration, then a missing email with the type-10 or type-30 integration. A present but
        // invalid phone hides the hint, and when no branch matches, the layout's own visibility
        // stays.
        if (!hasEmail && !hasPhone) {
            textView4.setText(StringRes.email_missing_hint);
            textView4.setVisibility(View.VISIBLE);
        } else if (!hasPhone && CoreManager.getInstance().getUserManager().getCurrentGroup().hasWhatsappIntegration()) {
            textView4.setText(StringRes.phone_missing_hint);
            textView4.setVisibility(View.VISIBLE);
        } else if (!hasEmail && (CoreManager.getInstance().getUserManager().getCurrentGroup().hasWechatIntegration() || CoreManager.getInstance().getUserManager().getCurrentGroup().hasWhatsappIntegration())) {
            textView4.setText(StringRes.email_missing_hint);
            textView4.setVisibility(View.VISIBLE);
        } else if (hasPhone && !phoneValid) {
            textView4.setVisibility(View.GONE);
        }
        this.nameInput = view.findViewById(ViewIds.message_input);
        // The presenter is attached last, so its callbacks such as showInvitationMessage find the
        // views already bound.
        this.presenter.attachView(this);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("SelectChannelFragment", "errorCode=" + errorCode + ",errorMessage=" + errorMessage);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        // Error code 3000 gets its own title and message; every other code gets the generic pair.
        if (errorCode == 3000) {
            alertDialogBuilder.setTitle(StringRes.error_3000_title).setMessage(StringRes.error_3000_message);
        } else {
            alertDialogBuilder.setTitle(StringRes.error_title).setMessage(StringRes.error_message);
        }
        // Retry reruns submit with the same selection.
        alertDialogBuilder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.retry, (dialog, which) -> onRetryClicked(dialog, which)).show();
        // This and the steps below undo inviteClient's lock, so the user can edit the form and
        // retry.
        ChannelSelector.ChannelSelectorListener callback = this.listener;
        if (callback != null) {
            callback.setLoading(false);
        }
        ContactInputAdapter contactInputAdapter = this.adapter;
        if (contactInputAdapter != null) {
            contactInputAdapter.setForceEnabled(false);
        }
        TextInputEditText textInputEditText = this.nameInput;
        if (textInputEditText != null) {
            textInputEditText.setEnabled(true);
        }
        View view = this.bottomView;
        if (view != null) {
            view.setAlpha(1.0f);
        }
    }

    @Override
    public void showInvitationMessage(String defaultText) {
        // Prefills the message field, which inviteClient reads and trims on submit.
        TextInputEditText textInputEditText = this.nameInput;
        if (textInputEditText != null) {
            textInputEditText.setText(defaultText);
        }
    }
}
