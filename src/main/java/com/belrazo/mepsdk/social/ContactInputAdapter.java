/*
 * Builds one row per ContactItem and tracks a single selected item that all holders share.
 * Clicking an enabled row makes it the selection, rebinds the old and new rows, then tells the
 * ItemClickListener. A selected row whose channel needs contact data the client lacks (hasEmail or
 * hasPhone false) shows an input. Each typed change is validated, stored on the item only when
 * valid, and reported through the InputListener. setForceEnabled locks clicks and input, and
 * errors set on items from outside show on the next bind.
 */
package com.belrazo.mepsdk.social;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.util2.StringHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel rows of SelectChannelFragment: one selectable row per channel type. A row whose
 * channel needs an email or a phone number the client lacks shows an input for it; what is typed
 * is checked and reported through the InputListener.
 */
public class ContactInputAdapter extends RecyclerView.Adapter<ContactInputAdapter.ItemHolder> {

    /**
     * Called after the adapter has already moved the selection and rebound the affected rows.
     */
    public interface ItemClickListener {
        void onItemClick(ContactItem item);
    }

    /**
     * Fired on every edit of a focused input with the trimmed text; isValid false means the item's
     * stored email or number was just set to null.
     */
    public interface InputListener {
        void onTextInput(ContactItem item, String input, boolean isValid);

        /**
         * number is null when the text could not be parsed, and may be non-null yet still invalid.
         */
        void onPhoneInput(ContactItem item, PhoneNumber number, boolean isValid);
    }

    /**
     * A channel choice. Type 0 is the app's own channel, 10 local, 20 inbox, 30 archive.
     */
    public static class ContactItem {
        public final int iconRes;
        public final int titleRes;
        public final int type;
        public final boolean enabled;
        /**
         * Email and phone number start from the constructor and are replaced by typed input: a
         * valid entry is kept, an invalid one sets the field to null.
         */
        private String email;
        private String phoneNumber;
        /**
         * The error shows only when errorVisible is set and error is non-empty; clicking or typing
         * in the row clears the flag but keeps the text.
         */
        private String error;
        private boolean errorVisible;

        public ContactItem(int iconRes, int titleRes, int type, boolean enabled, String email, String phoneNumber) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.type = type;
            this.enabled = enabled;
            this.email = email;
            this.phoneNumber = phoneNumber;
        }

        /**
         * The email, or the phone number when there is no email.
         */
        public String getValue() {
            // For example, email "" with phoneNumber "+15550100" gives the phone number; an empty
            // email counts as absent just like null.
            return TextUtils.isEmpty(email) ? phoneNumber : email;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * An enabled item with an email or a phone number to send to.
         */
        public boolean isValid() {
            // A disabled item is never valid, whatever it holds.
            return enabled && !TextUtils.isEmpty(getValue());
        }

        /**
         * Whether the phone number is a valid one.
         */
        public boolean isVerified() {
            return CommonUtils.isValidPhoneNumber(phoneNumber);
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setErrorVisible(boolean errorVisible) {
            this.errorVisible = errorVisible;
        }
    }

    /**
     * Fixed at construction; together with the item type they decide which rows need an input.
     */
    private final boolean hasEmail;
    private final boolean hasPhone;
    private final List<ContactItem> items = new ArrayList<>();
    /**
     * Compared by identity in bind, so after setItems only a row holding the very same object
     * stays checked.
     */
    private ContactItem selected;
    /**
     * True locks every row; false leaves clicks to each item's enabled flag.
     */
    private boolean forceEnabled;
    private ItemClickListener itemClickListener;
    private InputListener inputListener;

    /**
     * The fragment manager is the host's; rows open no dialogs of their own.
     */
    public ContactInputAdapter(FragmentManager fragmentManager, boolean hasEmail, boolean hasPhone) {
        this.hasEmail = hasEmail;
        this.hasPhone = hasPhone;
    }

    public void setItems(List<ContactItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void updateItem(ContactItem item) {
        // indexOf uses equals, which ContactItem does not override, so only the same object from
        // the list is found; any other item is ignored.
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * While set, the rows are locked: no selection changes and no input, as during a request.
     */
    public void setForceEnabled(boolean forceEnabled) {
        // Rebinds every row so the new lock state reaches each itemView and input.
        this.forceEnabled = forceEnabled;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_contact_input, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * An archive row needs a phone number, local and inbox rows an email; the app channel needs
     * neither.
     */
    private boolean needsPhoneInput(ContactItem item) {
        return item.type == 30 && !hasPhone;
    }

    private boolean needsEmailInput(ContactItem item) {
        return (item.type == 10 || item.type == 20) && !hasEmail;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private final RadioButton radio;
        private final ImageView icon;
        private final TextView title;
        private final EditText input;
        private final TextView errorText;
        private ContactItem item;

        ItemHolder(View itemView) {
            super(itemView);
            radio = itemView.findViewById(ViewIds.channel_radio);
            icon = itemView.findViewById(ViewIds.channel_icon);
            title = itemView.findViewById(ViewIds.channel_title);
            input = itemView.findViewById(ViewIds.channel_input);
            errorText = itemView.findViewById(ViewIds.channel_error);
            // The listener reads the holder's current item, so a recycled holder acts on whatever
            // was bound to it last.
            itemView.setOnClickListener(v -> onClicked());
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only edits made while the field has focus count, so text changes not made at
                    // the focused field trigger no validation or listener call.
                    if (input.hasFocus()) {
                        onInput(s.toString().trim());
                    }
                }
            });
        }

        void bind(ContactItem item) {
            this.item = item;
            // Clicks need the item enabled and no lock, but only a disabled item is dimmed; a
            // locked row keeps full opacity.
            boolean clickable = item.enabled && !forceEnabled;
            itemView.setEnabled(clickable);
            itemView.setAlpha(item.enabled ? 1.0f : 0.4f);
            radio.setChecked(item == selected);
            if (item.iconRes > 0) {
                icon.setImageResource(item.iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            // A titleRes of 0 or less falls back to the app name.
            title.setText(item.titleRes > 0 ? item.titleRes : StringRes.app_name);
            // The input appears only on the selected row, and only for local, inbox or archive
            // channels whose contact data is missing.
            boolean showInput = item == selected && (needsEmailInput(item) || needsPhoneInput(item));
            input.setVisibility(showInput ? View.VISIBLE : View.GONE);
            input.setEnabled(!forceEnabled);
            // Set even while hidden: a phone pad for archive rows, email text for the others.
            input.setInputType(needsPhoneInput(item) ? InputType.TYPE_CLASS_PHONE
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            boolean showError = item.errorVisible && !TextUtils.isEmpty(item.error);
            errorText.setText(showError ? item.error : null);
            errorText.setVisibility(showError ? View.VISIBLE : View.GONE);
        }

        private void onClicked() {
            // Ignores clicks before the first bind and on disabled or locked rows.
            if (item == null || !item.enabled || forceEnabled) {
                return;
            }
            ContactItem previous = selected;
            selected = item;
            // Clearing the flag here lets the rebind below hide any shown error.
            item.errorVisible = false;
            // The previous row is rebound so its radio unchecks and its input hides; a click on
            // the row already selected rebinds it once.
            if (previous != null && previous != item) {
                updateItem(previous);
            }
            updateItem(item);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        }

        private void onInput(String text) {
            item.errorVisible = false;
            // Hidden at once on the view because no rebind follows an edit.
            errorText.setVisibility(View.GONE);
            if (needsPhoneInput(item)) {
                PhoneNumber number = null;
                boolean valid = false;
                try {
                    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                    // With no default region, only text in international form (a leading plus and
                    // country code) parses; other text throws NumberParseException, leaving number
                    // null and valid false.
                    number = util.parse(text, null);
                    valid = util.isValidNumber(number);
                } catch (NumberParseException ignored) {
                }
                // The trimmed text as typed is stored, not a formatted number.
                item.phoneNumber = valid ? text : null;
                if (inputListener != null) {
                    inputListener.onPhoneInput(item, number, valid);
                }
            } else {
                boolean valid = StringHelper.isEmail(text);
                item.email = valid ? text : null;
                if (inputListener != null) {
                    inputListener.onTextInput(item, text, valid);
                }
            }
        }
    }
}
