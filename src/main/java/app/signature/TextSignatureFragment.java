/*
 * Screen where the user types a full name and initials to make an e-signature before signing a
 * file. Each full-name edit renders the name in the chosen font into a bitmap preview, and tapping
 * the signature area opens an editor activity whose result sets the font id and a signature image
 * path kept in AppContext. The confirm button is enabled only when the full name, the initials and
 * a signature (stored path or live bitmap) are all present, and clicking it passes the name to the
 * presenter. The presenter reports back through the SignatureFileView callbacks, which save and
 * upload the signature, then open signing or finish the activity. The presenter is built in
 * onCreate and attached in onViewCreated once every view is bound, and onDestroyView removes the
 * watchers, recycles the bitmap, detaches the presenter and unregisters from EventBus.
 */
package app.signature;

import app.ui.BaseActivity;
import app.ui.BaseFragment2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.feed.model.ActionResult;
import app.feed2.ActionObjectSubscriber;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import core.AppContext;
import app.theme.ThemeColors;
import dialog.AlertDialogBuilder;
import signature2.SignatureModel;
import norbetor.SignatureDialog;
import norbetor.NorbeTorPresenter;
import norbetor.NorbeTorPresenterImpl;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The fragment's own TextWatcher methods serve the initials field, while full-name edits go to
 * nameWatcher; the focus listener and two of the watcher methods do nothing.
 */
public class TextSignatureFragment extends BaseFragment2
        implements SignatureFileView, View.OnClickListener,
        TextWatcher, View.OnFocusChangeListener, BaseActivity.BackPressHandler {

    private static final String TAG = "m";
    private SignatureFileActions presenter;
    private NorbeTorPresenter settingsPresenter;

    private TextInputEditText fullNameEditText;
    private TextInputEditText initialsEditText;
    private ImageView signaturePreview;
    private MaterialButton confirmButton;

    /**
     * Time of the last editor launch, used to ignore taps that come within 2000 ms of it.
     */
    private long lastLaunchTime = 0;
    /**
     * Font resource id returned by the editor; 0 means no font yet, and then no text bitmap is
     * rendered. It is kept across recreation under the key "mLastFontId".
     */
    int fontId = 0;

    /**
     * Read from "key_anonymous_sign"; when true the initials are not prefilled and a saved
     * signature path goes only to AppContext, not to the profile settings.
     */
    private boolean anonymous;

    private BinderEntity binderObject;
    private SignatureFile signatureFile;
    /**
     * Read from "key_sign_now"; it changes back-press handling, suppresses the signature-required
     * dialog and picks the screen opened after upload.
     */
    private boolean signNow;

    private ActionObjectSubscriber signatureLoader;
    private SignatureModel textSignatureGenerator;
    /**
     * Owned here: it is recycled and set to null before each re-render, after an editor result and
     * in onDestroyView, so hasTextSignature checks both null and recycled.
     */
    private Bitmap textSignatureBitmap;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result));

    /**
     * Watches only the full-name field: each change re-renders the text signature from the whole
     * field and re-checks the confirm button.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (presenter != null) {
                presenter.getSignaturePath();
            }
            final String name = fullNameEditText.getText().toString();
            createTextSignature(name);
            updateConfirmButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Whitespace-only input counts as empty. For example, full name "Ann Lee", initials "AL" and a
     * rendered bitmap with no stored path enable the button, while initials " " disable it.
     */
    private void updateConfirmButton() {
        boolean fullNameValid = fullNameEditText != null &&
                !TextUtils.isEmpty(fullNameEditText.getText().toString().trim());
        boolean initialsValid = initialsEditText != null &&
                !TextUtils.isEmpty(initialsEditText.getText().toString().trim());
        boolean signatureValid = !TextUtils.isEmpty(AppContext.getInstance().getSignaturePath())
                || hasTextSignature();

        if (confirmButton != null) {
            boolean allValid = initialsValid && signatureValid && fullNameValid;
            confirmButton.setEnabled(allValid);
        }
    }

    /**
     * Writes the current bitmap as a PNG at quality 100 to one fixed cache file that is
     * overwritten each time. It returns null when there is no bitmap or when writing fails. The
     * Uri is parsed from the absolute path, so it carries no scheme.
     */
    private Uri createTempSignatureUri() {
        if (textSignatureBitmap == null) {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        File dir = getContext().getCacheDir();
        File tempFile = new File(dir, "temp_text_signature.png");
        // Save the PNG image in the temp directory.
        try {
            if (!tempFile.exists()) {
                boolean re = tempFile.createNewFile();
                Log.e(TAG, "createNewFile ={}", re);
            }
            // A recycled bitmap cannot be compressed, so the file keeps its earlier contents and
            // the Uri is still returned.
            if (!textSignatureBitmap.isRecycled()) {
                FileOutputStream out = new FileOutputStream(tempFile);
                textSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Return the URI to the saved image.
        return Uri.parse(tempFile.getAbsolutePath());
    }

    /**
     * Taps within 2000 ms of the previous launch are dropped: a tap 1500 ms after a launch does
     * nothing, and one at 2100 ms opens the editor again.
     */
    private void launchSignatureActivity() {
        if (System.currentTimeMillis() - lastLaunchTime > 2000) {
            Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymous);
            args.putString("full_name", fullNameEditText.getText().toString());
            // A font id is sent only once one has been chosen, so the editor gets no
            // "last_font_id" key on a first edit.
            if (fontId != 0) {
                args.putInt("last_font_id", fontId);
            }

            // Also provide the URI of the temporary signature.
            Uri uri = createTempSignatureUri();
            if (uri != null) {
                args.putParcelable("temp_text_signature_uri", uri);
            }

            UiUtils.launchStackActivity(getActivity(), editLauncher, MXSignActivity.class,
                    SignatureDialog.class.getName(), args);
            // The time is taken after the launch call, so the 2000 ms window counts from the
            // moment the editor was started.
            lastLaunchTime = System.currentTimeMillis();
        }
    }


    private boolean hasTextSignature() {
        return textSignatureBitmap != null && !textSignatureBitmap.isRecycled();
    }


    /**
     * Create the temp signature from the current name <code>name</code>.
     *
     * @param name The name to create a signature.
     */
    private void createTextSignature(String name) {
        // Recycle the text signature first
        recycleTextSignature();

        // The old bitmap is already recycled at this point, so an early return leaves no text
        // signature and the confirm button then depends on the stored path alone.
        Log.i(TAG, "createTextSignature: mLastFontId={}", fontId);

        if (fontId == 0) {
            return;
        }

        // An empty field falls back to the presenter's display name, so clearing the name still
        // shows a signature once a font is chosen.
        if (TextUtils.isEmpty(name)) {
            if (null != presenter) {
                name = presenter.getDisplayName();
            }
        }

        // Create a new temp signature.
        Typeface typeface = ResourcesCompat.getFont(requireContext(), fontId);
        // The preview shows the fresh bitmap at once, and it replaces any image loaded from a
        // path.
        textSignatureBitmap = SignatureModel.createTextBitmap(name, typeface);
        signaturePreview.setImageBitmap(textSignatureBitmap);
    }

    /**
     * Not cancelable, so the user must press OK, which posts ActionResult 222 and closes the
     * activity.
     */
    private void showSignatureRemovedDialog() {
        new AlertDialogBuilder(getContext())
                .setTitle(StringRes.Signature_Removed)
                .setMessage(StringRes.Your_e_signature_has_been_removed_in_the_file)
                .setCancelable(false)
                .setPositiveButton(StringRes.OK, (dialog, which) -> finishWithResult(dialog, which))
                .show();
    }

    /**
     * Strips one leading title and one trailing suffix, then takes the first letter of the first
     * and last words. For example, "Dr. John Paul Smith Jr" becomes "John Paul Smith" and gives
     * "JS", while "Cher" gives "C".
     */
    private String getInitials(String name) {
        final String titlePrefixPattern = "^(Dr\\. |Dr |Mr |Mr\\. |Mrs |Mrs\\. |Miss |Miss\\. |Ms |Ms\\. )";
        final String nameSuffixPattern = "(\\sSr|\\sSr\\.|\\sJr|\\sJr\\.|\\sII|\\sIII|\\sIV)$";
        // The patterns are case-sensitive and each prefix needs its trailing space, so "dr. John"
        // keeps "dr." and gives "dJ".
        name = name.trim().replaceAll(titlePrefixPattern, "").replaceAll(nameSuffixPattern, "").trim();
        // Only the first and last words count. Trimming keeps the first and last words non-empty;
        // an empty name gives no initials.
        String[] names = name.split(" ");
        StringBuilder initials = new StringBuilder();
        if (names.length == 1 && !names[0].isEmpty()) {
            initials.append(names[0].charAt(0));
        } else if (names.length > 1) {
            initials.append(names[0].charAt(0));
            int partNumber = names.length - 1;
            initials.append(names[partNumber].charAt(0));
        }
        return initials.toString();
    }

    /**
     * Frees the temp image created for the signature so memory can be reclaimed.
     */
    private void recycleTextSignature() {
        if (hasTextSignature()) {
            textSignatureBitmap.recycle();
            textSignatureBitmap = null;
        }
    }

    /**
     * During sign-now this dialog is skipped entirely; otherwise OK closes the activity.
     */
    private void showSignatureRequiredDialog() {
        if (signNow) {
            return;
        }
        new AlertDialogBuilder(requireContext())
                .setTitle(getString(StringRes.You_have_not_got_an_e_signature, getString(StringRes.binder_invitee)))
                .setMessage(StringRes.Without_one_you_will_be_unable_to_complete_eSign_actions)
                .setNegativeButton(StringRes.OK, (dialog, which) -> finishOnNegative(dialog, which))
                .show();
    }

    /**
     * Shown by updateSignaturePath for user-type binders; OK closes the activity.
     */
    private void showConfirmDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.You_have_not_register_an_e_signature_yet)
                .setMessage(StringRes.You_will_be_unable_to_use_it_later)
                .setNegativeButton(StringRes.OK, (dialog, which) -> finishOnCancel(dialog, which))
                .show();
    }

    /**
     * Handler for the Discard button in the sign-now back-press dialog.
     */
    private void discardSignature(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.deleteSignature();
        }
    }

    /**
     * Only RESULT_OK with data is handled. The font id is replaced, becoming 0 if the extra is
     * missing, and the returned path is stored globally before the preview reloads.
     */
    private void onEditResult(ActivityResult result) {
        Log.d(TAG, "mEditSignatureLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                fontId = data.getIntExtra("font_id", 0);
                String path = data.getStringExtra("KEY_SIGN_FILE_PATH");
                AppContext.getInstance().setSignaturePath(path);

                if (signaturePreview != null) {
                    signaturePreview.setImageDrawable(null);
                }
                // The editor's image replaces the typed one, so after this hasTextSignature is
                // false and validity rests on the stored path.
                recycleTextSignature();

                if (signaturePreview != null) {
                    // Loads at the preview's current measured size; the confirm button is
                    // re-checked only when the preview exists.
                    ImageLoader.loadImageWithSize(path, 0, 0,
                            signaturePreview.getWidth(), signaturePreview.getHeight(),
                            signaturePreview);
                    updateConfirmButton();
                }
            }
        }
    }

    /**
     * Compares raw screen coordinates with the initials field's bounds on screen. The comparisons
     * are strict, so a touch exactly on an edge counts as outside. With no field, it returns false
     * and the keyboard stays open.
     */
    private boolean isTouchOutsideView(MotionEvent ev) {
        boolean isOutsideView = false;
        if (initialsEditText != null) {
            int[] loc = {0, 0};
            initialsEditText.getLocationOnScreen(loc);

            int left = loc[0];
            int top = loc[1];
            int bottom = top + initialsEditText.getHeight();
            int right = left + initialsEditText.getWidth();

            final boolean touchingAree = ev.getRawX() > left && ev.getRawX() < right
                    && ev.getRawY() > top && ev.getRawY() < bottom;
            isOutsideView = !touchingAree;
        }
        return isOutsideView;
    }

    /**
     * Returns false so the touch still reaches the views and listeners below.
     */
    private boolean onRootTouch(View v, MotionEvent ev) {
        if (isTouchOutsideView(ev)) {
            // Hide the keyboard
            UiUtils.hideActivityKeyboard(getActivity());
        }

        // Don't consume touch
        return false;
    }

    private void finishWithResult(DialogInterface dialog, int which) {
        // The 222 result goes out on the default EventBus before the activity finishes, so
        // subscribers see it first.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(222));
        getActivity().finish();
    }

    private void finishOnNegative(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void finishOnDismiss(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void finishOnCancel(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * The message depends on whether the binder is a user type. The dialog is not cancelable, and
     * OK closes the activity.
     */
    private void showSignatureStatusDialog(final BinderEntity binder) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        String message = getString(binder.isTypeUser() ? StringRes.the_file_could_not_be_added_to_your_document_as_it_is_already_incomplete
                : StringRes.the_file_could_not_be_added_to_the_chat_as_it_is_no_longer_valid);
        builder.setTitle(
                getString(StringRes.Your_e_signature_can_not_be_found,
                        getString(StringRes.binder_invitee)))
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(StringRes.OK, (dialog, which) -> finishOnDismiss(dialog, which));

        builder.show();
    }

    /**
     * Empty input falls back to initials built from the profile name, so "Mary Ann Jones" gives
     * "MJ". The cursor moves to the end only when there is text.
     */
    public void setInitials(String name) {
        if (initialsEditText != null) {
            if (TextUtils.isEmpty(name)) {
                // Empty initials fall back to initials built from the profile name.
                name = getInitials(MyProfileInteractorImpl.getInstance().getSettings().getName());
            }
            initialsEditText.setText(name);
            if (!TextUtils.isEmpty(name)) {
                initialsEditText.setSelection(name.length());
            }
        }
    }

    @Override
    public void showSignaturePath(String path) {
        // The path is stored globally even when the preview is not bound, so the confirm check
        // below can still see it.
        AppContext.getInstance().setSignaturePath(path);
        if (signaturePreview != null) {
            Glide.with(this)
                    .load(path)
                    .into(signaturePreview);
        }

        updateConfirmButton();
    }

    @Override
    public void onSignatureBinderChanged() {
        showSignatureStatusDialog(binderObject);
    }

    /**
     * The confirm button renames the signature; the signature views open the signature editor.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The confirm button sends the full name untrimmed; the other ids all open the signature
        // editor.
        if (v.getId() == ViewIds.btn_confirm) {
            presenter.renameSignature(fullNameEditText.getText().toString());
        } else if (v.getId() == ViewIds.iv_signature
                || v.getId() == ViewIds.iv_edit_signature
                || v.getId() == ViewIds.layout_signature) {
            launchSignatureActivity();
        }
    }

    /**
     * Expects non-null arguments; a missing parcel leaves binderObject or signatureFile null. The
     * presenter gets the file and binder here, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        BinderObjectVO vo = Parcels.unwrap(args.getParcelable("BinderObjectVO"));
        if (vo != null) {
            binderObject = vo.toBinderObject();
        }
        BinderFileVO file = Parcels.unwrap(args.getParcelable("BinderFileVO"));
        if (file != null) {
            signatureFile = file.toSignatureFile();
        }
        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymous = getArguments().getBoolean("key_anonymous_sign", false);

        // Restore the value of LAST_FONT_ID if needed.
        if (savedInstanceState != null) {
            // Restores the font so a recreated fragment renders the name in the same typeface.
            fontId = savedInstanceState.getInt("mLastFontId");
        }

        // Writes under the binder data path; onNameChanged uses it to save the typed bitmap and
        // copy it to a unique file.
        textSignatureGenerator = new SignatureModel(ApplicationDelegate.getBinderDataPath(), false);

        presenter = new SignatureFilePresenter();
        presenter.initialize(signatureFile);
        presenter.loadFile(binderObject);
        settingsPresenter = new NorbeTorPresenterImpl();
        settingsPresenter.initialize(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_text_signature, container, false);
        // Lets a tap anywhere outside the initials field hide the keyboard.
        rootView.setOnTouchListener((v, ev) -> onRootTouch(v, ev));
        return rootView;
    }

    /**
     * The presenter lives as long as the fragment, so cleanup happens here while detachView
     * happens in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the watchers first keeps text changes during teardown from re-rendering or
        // calling the presenter.
        initialsEditText.removeTextChangedListener(this);
        fullNameEditText.removeTextChangedListener(nameWatcher);

        recycleTextSignature();

        if (presenter != null) {
            presenter.detachView();
        }
        // Clean up the subscriber
        if (signatureLoader != null) {
            signatureLoader.cleanup();
            signatureLoader = null;
        }

        // Matches the register call in onViewCreated.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mLastFontId", fontId);
    }


    /************************************* Event handler *************************************************/

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ActionResult event) {
        // Show the removed dialog when the event refers to the current signature file.
        final int statusCode = event.getCode();
        // Code 227 applies only when the payload is this exact SignatureFile instance, because ==
        // compares references, not contents.
        if (statusCode == 227
                && event.getPayload() == signatureFile) {
            showSignatureRemovedDialog();
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An initials edit only asks the presenter for the signature path; it does not re-render
        // the text signature.
        if (presenter != null) {
            presenter.getSignaturePath();
        }
    }

    /**
     * When a live text bitmap exists, it is saved and copied to a unique file. That path goes to
     * the profile settings with the profile version, or only to AppContext when anonymous. The
     * upload with the initials runs either way.
     */
    @Override
    public void onNameChanged() {
        // Check that we have a valid text signature.
        if (hasTextSignature() && textSignatureGenerator != null &&
                settingsPresenter != null) {
            textSignatureGenerator.saveBitmap(textSignatureBitmap);
            // Copy the signature to a unique file.
            final String path = textSignatureGenerator.copyToUniqueFile();
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                // Only a path that names an existing regular file is stored, so a failed copy
                // leaves the earlier signature path in place.
                if (file.isFile() && file.exists()) {
                    // Store the signature path
                    if (anonymous) {
                        AppContext.getInstance().setSignaturePath(path);
                    } else {
                        settingsPresenter.updateSignature(path, MyProfileInteractorImpl.getInstance().getVersion());
                    }
                }
            }
        }

        presenter.uploadSignature(initialsEditText.getText().toString(),
                MyProfileInteractorImpl.getInstance().getVersion(),
                anonymous);
    }

    /**
     * Back is consumed only during sign-now, after the discard prompt is shown; Cancel just closes
     * the prompt, and false lets other back handling continue.
     */
    @Override
    public boolean consumeBackPress() {
        if (signNow) {
            // We are signing now so confirm discarding the signature.
            new AlertDialogBuilder(requireActivity())
                    .setTitle(StringRes.Changes_not_saved)
                    .setMessage(StringRes.You_will_not_be_able_to_use_your_e_signature_until_you_have_saved_it)
                    .setPositiveButton(StringRes.Discard, (dialog, which) -> discardSignature(dialog, which))
                    .setNegativeButton(StringRes.Cancel, null)
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public void onSignatureChanged() {
        requireActivity().finish();
    }


    /**
     * Empty names are ignored so that existing text is kept. Setting the text fires nameWatcher,
     * which re-renders the preview.
     */
    @Override
    public void showName(String name) {
        if (!TextUtils.isEmpty(name)) {
            fullNameEditText.setText(name);
        }
    }

    @Override
    public void updateSignaturePath(String path) {
        // User-type binders get the confirm dialog; others get the signature-required dialog,
        // which sign-now suppresses.
        if (binderObject.isTypeUser()) {
            showConfirmDialog();
        } else {
            showSignatureRequiredDialog();
        }
    }

    @Override
    public void onSignatureUploaded() {
        // Sign-now opens ESignActivity with type 3 and leaves this activity open. Otherwise the
        // file opens for signing at the feed sequence from the arguments (default 0) and this
        // activity finishes.
        if (signNow) {
            startActivity(ESignActivity.newIntentWithType(requireContext(),
                    binderObject.getObjectId(), signatureFile, 3));
        } else {
            Navigator.navigateToSignAtFileForSigning(getActivity(), binderObject,
                    signatureFile, false,
                    getArguments().getLong("file_page_feed_sequence", 0L));
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        initialsEditText = rootView.findViewById(ViewIds.et_initials);
        initialsEditText.addTextChangedListener(this);

        fullNameEditText = rootView.findViewById(ViewIds.et_full_name);
        fullNameEditText.addTextChangedListener(nameWatcher);
        ConstraintLayout layout =
                rootView.findViewById(ViewIds.layout_signature);

        // The window-unfocused state uses one drawable, and the focused state uses a gradient
        // recolored for the theme. Any failure is only logged, and the layout keeps its default
        // background.
        try {
            // Set the background depending on if the layout has focus or not.
            final StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-android.R.attr.state_window_focused},
                    getResources().getDrawable(ResourceIdsMain.bg_signature_unfocused));

            GradientDrawable unfocused = (GradientDrawable) getResources().getDrawable(ResourceIdsMain.bg_signature_focused);
            // The dark background color is used only on Android Q and later with dark mode on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                unfocused.setColor(ThemeColors.getColor(layout, ColorIds.signature_bg_dark));
            } else {
                unfocused.setColor(ThemeColors.getColor(layout, ColorIds.signature_bg));
            }
            unfocused.setStroke(ApplicationDelegate.getDimensionPixelSize2(DimenRes.signature_border_width),
                    ThemeColors.getColor(layout, ColorIds.signature_border));
            drawable.addState(new int[]{android.R.attr.state_focused}, unfocused);

            layout.setBackground(drawable);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }
        layout.setOnClickListener(this);
        layout.setOnFocusChangeListener(this);

        signaturePreview = rootView.findViewById(ViewIds.iv_signature);
        signaturePreview.setOnClickListener(this);

        ImageView editSignatureIcon = rootView.findViewById(ViewIds.iv_edit_signature);
        editSignatureIcon.setOnClickListener(this);

        confirmButton = rootView.findViewById(ViewIds.btn_confirm);
        confirmButton.setOnClickListener(this);

        // The presenter is attached only after every view field is bound, because its callbacks
        // write to those views.
        if (presenter != null) {
            presenter.attachView(this);
            // Anonymous signers get no prefilled initials and no path lookup.
            if (!anonymous) {
                setInitials(presenter.getSignerName());
                presenter.getSignaturePath();
            }
            updateConfirmButton();
        }

        // Start observing the signature file.
        signatureLoader = new ActionObjectSubscriber();
        signatureLoader.subscribeBaseObject(signatureFile);
    }

    private void onNavigationClick(View view) {
        if (getActivity() != null) {
            // Routes toolbar navigation through the activity's back handling.
            getActivity().onBackPressed();
        }
    }


    @Override
    public void showError() {
        // When the current signee is someone other than this user, the status dialog closes the
        // activity. In every other case a toast says the signature process is already complete.
        if (signatureFile.getCurrentSignee() != null) {
            User2 user = signatureFile.getCurrentSignee().getActor();
            if (user != null && !user.isMyself2()) {
                showSignatureStatusDialog(binderObject);
                return;
            }
        }
        Toast.makeText(ApplicationDelegate.getContext(),
                StringRes.The_signature_process_is_already_complete, Toast.LENGTH_LONG).show();
    }
}
