/*
 * Shows one contact parsed from a vCard binder file. onCreate unwraps the file from the fragment
 * arguments. onViewCreated sets up the toolbar, looks up the widgets and then starts
 * loadContactCard, which parses the file's content path on the AsyncTask thread pool. The callback
 * bindCard fills the avatar, name, organization and one row per phone, email and address, then
 * hides the progress bar. The parsed card is kept for the share action, and onDestroy cancels a
 * parse that has not finished.
 */
package com.belrazo.mepsdk.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.ContactVCardUtils;

import app.contact.vcard.VCardParseTask;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.ListProperty;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;

import org.parceler.Parcels;

/**
 * Contact detail page.
 */
public class ContactDetailFragment extends BaseFragment2 implements View.OnClickListener {
    private ProgressBar progressBar;
    private MXAvatarImageView avatarView;
    private ImageView avatarImage;
    private TextView nameView;
    private TextView organizationView;
    private LinearLayout phonesContainer;
    private LinearLayout emailsContainer;
    private LinearLayout addressesContainer;

    /**
     * Kept so that onDestroy can cancel a parse that is still running.
     */
    private VCardParseTask loadTask;
    private Document2 binderFile;
    /**
     * Set only when bindCard accepts a parsed card; until then, sharing does nothing.
     */
    private VCard vCard;

    private void exportContact() {
        if (vCard == null) {
            return;
        }
        // Hands the parsed card to ContactVCardUtils, with the host activity, for sharing.
        ContactVCardUtils.shareVCard(getActivity(), vCard);
    }

    /**
     * Returns without starting a parse if the file, its original resource or its content path is
     * missing; the progress bar then stays visible.
     */
    private void loadContactCard() {
        if (binderFile == null) {
            return;
        }
        Resource fileItem = binderFile.getOriginalResource();
        if (fileItem == null) {
            return;
        }
        String path = fileItem.getContentPath();
        if (path == null) {
            return;
        }
        // The first argument is true only for content longer than 64000 bytes: a length of 70000
        // gives true, and exactly 64000 gives false.
        loadTask = new VCardParseTask(fileItem.getContentLength() > 64000L, card -> onCardLoaded(card));
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * Inflates one title/content row and appends it to the given container. Rows are only ever
     * added, never cleared.
     */
    private void addDetailRow(ViewGroup parent, String title, String content) {
        // Inflated without a parent, so the row root's own layout attributes are not applied, and
        // addView gives it default layout params.
        View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.contact_detail_row, null, false);

        TextView titleView = view.findViewById(ViewIds.row_title);
        TextView contentView = view.findViewById(ViewIds.row_content);
        if (titleView != null) {
            titleView.setText(title);
        }
        if (contentView != null) {
            contentView.setText(content);
        }
        parent.addView(view);
    }

    private void onCardLoaded(VCard card) {
        bindCard(card);
    }

    /**
     * Binds a parsed card into the widgets found in onViewCreated. Any early return leaves the
     * progress bar showing.
     */
    private void bindCard(VCard card) {
        if (card == null) {
            return;
        }
        // The parse finishes asynchronously, so binding is skipped if the host activity has
        // already been destroyed.
        if (getActivity().isDestroyed()) {
            return;
        }
        // Stored before any widget is filled, so sharing is possible as soon as a card is
        // accepted.
        vCard = card;

        // These default to empty strings, so a card with no formatted name shows an empty name.
        String displayName = "";
        String firstName = "";
        String lastName = "";
        SimpleProperty<String> formattedNameProperty = card.getFormattedName();
        if (formattedNameProperty != null) {
            displayName = formattedNameProperty.getValue();
        }
        StructuredName structuredName = card.getStructuredName();
        if (structuredName != null) {
            firstName = structuredName.getGiven();
            lastName = structuredName.getFamily();
        }

        // Only the first photo is used, and only if it has data. The same bytes go to avatarView
        // with initials, and a decoded bitmap goes to avatarImage.
        List<Photo> photoList = card.getPhotos();
        if (photoList != null && !photoList.isEmpty() && photoList.get(0).getData() != null) {
            byte[] imageBytes = photoList.get(0).getData();
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (avatarView != null) {
                avatarView.setAvatarPictureBytes(imageBytes, ActorNames.buildInitials(firstName, lastName));
            }
            if (avatarImage != null) {
                avatarImage.setImageBitmap(bitmap);
            }
        } else {
            // With no usable photo, the avatar shows only initials built from the given and family
            // names.
            if (avatarView != null) {
                avatarView.setAvatarPictureWithInitials(null, ActorNames.buildInitials(firstName, lastName));
            }
        }

        if (nameView != null) {
            nameView.setText(displayName);
        }

        // Only the first organization value is shown.
        ListProperty<String> organizationListProperty = card.getOrganization();
        if (organizationListProperty != null) {
            List<String> list = organizationListProperty.getValues();
            if (list != null && !list.isEmpty() && organizationView != null) {
                organizationView.setText(list.get(0).toString());
            }
        }

        // A phone gets a row only if it has at least one type. The label comes from the first
        // type: CELL gives mobile, WORK gives work phone, HOME gives home, and anything else gives
        // other.
        List<Telephone> telephoneList = card.getTelephoneNumbers();
        if (telephoneList != null) {
            String type;
            for (Telephone telephone : telephoneList) {
                if (telephone.getTypes() != null && telephone.getTypes().size() > 0) {
                    if (telephone.getTypes().get(0) == TelephoneType.CELL) {
                        type = getString(StringRes.mobile);
                    } else if (telephone.getTypes().get(0) == TelephoneType.WORK) {
                        type = getString(StringRes.work_phone);
                    } else if (telephone.getTypes().get(0) == TelephoneType.HOME) {
                        type = getString(StringRes.home);
                    } else {
                        type = getString(StringRes.other);
                    }
                    addDetailRow(phonesContainer, type, telephone.getText());
                }
            }
        }


        // Every email gets a row. Its first type picks the label, and an email with no types is
        // labelled other.
        List<Email> emailList = card.getEmails();
        if (emailList != null) {
            String type;
            for (Email email : emailList) {
                List<EmailType> emailTypes = email.getTypes();
                if (emailTypes != null && emailTypes.size() > 0) {
                    EmailType emailType = emailTypes.get(0);
                    if (emailType == EmailType.HOME) {
                        type = getString(StringRes.home);
                    } else if (emailType == EmailType.WORK) {
                        type = getString(StringRes.work);
                    } else {
                        type = getString(StringRes.other);
                    }
                } else {
                    type = getString(StringRes.other);
                }

                addDetailRow(emailsContainer, type, email.getValue());
            }
        }

        // Each address shows only its street address. An empty type list maps to null, which falls
        // through to the other label.
        List<Address> addressList = card.getAddresses();
        if (addressList != null) {
            String type;
            for (Address address : addressList) {
                List<AddressType> addressTypes = address.getTypes();
                AddressType addressType = addressTypes.isEmpty() ? null : addressTypes.get(0);
                if (addressType == AddressType.HOME) {
                    type = getString(StringRes.home);
                } else if (addressType == AddressType.WORK) {
                    type = getString(StringRes.work);
                } else {
                    type = getString(StringRes.other);
                }
                addDetailRow(addressesContainer, type, address.getStreetAddress());
            }
        }
        // The progress bar is hidden only after every row has been added.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the file under the "BinderFileVO" key, the key FilePageView uses when it opens this
     * fragment. The value was wrapped with Parceler, so it is unwrapped the same way.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            BinderFileVO binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            binderFile = binderFileVO.toBinderFile();
        }
    }

    /**
     * Replaces the share item's view with a text action view. Taps on a custom action view do not
     * reach onOptionsItemSelected, so the listener calls exportContact directly.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_contact_detail, menu);
        MenuItem shareItem = menu.findItem(ViewIds.menu_share);
        ActionTextView textView = new ActionTextView(getContext());
        textView.setText(getString(StringRes.share));
        textView.setOnClickListener(view -> onShareClicked(view));
        shareItem.setActionView(textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because onViewCreated looks up every widget through it.
        rootView = inflater.inflate(LayoutRes.fragment_contact_detail, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            // Passing true lets the running parse be interrupted.
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == ViewIds.menu_share) {
            exportContact();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the toolbar as the action bar with an up arrow. The options menu is enabled only
     * when an action bar exists.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity appCompatActivity =
                (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.toolbar);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(view1 -> onBackClicked(view1));
        }
        // Widgets are looked up before loadContactCard runs, because bindCard writes to these
        // fields when the parse completes.
        progressBar = rootView.findViewById(ViewIds.progress_bar);
        avatarView = rootView.findViewById(ViewIds.contact_avatar_view);
        avatarImage = rootView.findViewById(ViewIds.contact_avatar_image);
        nameView = rootView.findViewById(ViewIds.contact_name);
        organizationView = rootView.findViewById(ViewIds.subtitle);
        phonesContainer = rootView.findViewById(ViewIds.phones_container);
        emailsContainer = rootView.findViewById(ViewIds.emails_container);
        addressesContainer = rootView.findViewById(ViewIds.addresses_container);

        loadContactCard();
    }

    private void onShareClicked(View view) {
        exportContact();
    }

    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

    }
}
