/*
 * Hosts a screen for drawing a signature or initials, or for picking one of four typed previews of
 * the user's name. onCreate reads the arguments, builds a SignatureModel and the presenter and
 * initializes it; onCreateView wires the buttons and previews; onViewCreated restores the font
 * choice and attaches the presenter, which calls back showSignature with the current image. Done
 * either saves the pad image to a new file or, for an empty pad, returns the stored path or
 * deletes it. The result goes back as the activity result under KEY_SIGN_FILE_PATH, and the
 * hosting activity is finished.
 */
package norbetor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.ResourceIdsB;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.ActorNames;

import core.AppContext;

import java.io.File;

import signature2.SignatureModel;

public class SignatureDialog extends BaseFragment3<NorbeTorPresenter> implements SignatureView, View.OnClickListener {

    private View rootView;

    private SignaturePad signaturePad;
    /**
     * The four previews each carry their font resource id as a tag, keyed by their own view id;
     * restoreFontSelection and putFontId read it back.
     */
    private TextView fontTextView1;
    private TextView fontTextView2;
    private TextView fontTextView3;
    private TextView fontTextView4;

    private SignatureModel signatureModel;
    /**
     * From KEY_IS_INITIAL_EDIT; true switches the model's file suffix, the presenter mode and
     * every AppContext path access to initials.
     */
    private boolean isInitialEdit = false;
    /**
     * Set only by Clear; on Done with an empty pad, false returns the stored path, while true
     * deletes it.
     */
    private boolean isEdited = false;
    /**
     * Copy of the isAnonymous argument; the signature branches of onSaveClicked use it, while its
     * initials save branch reads AppContext.isAnonymous instead.
     */
    private boolean isAnonymous;

    /**
     * Last rendered text image; it is recycled before a new one replaces it.
     */
    private Bitmap textBitmap;

    private Uri tempSignatureUri;
    //init signature filePath
    private String lastSignaturePath;
    /**
     * Font resource id from the last_font_id argument, or 0 when there are no arguments; it is
     * matched against the preview tags.
     */
    private int lastFontId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave both flags at their defaults, which means a non-anonymous
        // signature edit.
        if (getArguments() != null && getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
            isInitialEdit = true;
        }
        if (getArguments() != null && getArguments().getBoolean("isAnonymous", false)) {
            isAnonymous = true;
            // Setting the global anonymous flag also changes which branch the presenter takes in
            // attachView.
            AppContext.getInstance().setAnonymous(true);
        }
        // Read on every creation, so the temporary image is kept after recreation.
        tempSignatureUri = getTempSignatureUri();
        lastFontId = getLastFontId();
        // The model picks its working file name in its constructor, so every save during this
        // fragment's life reuses that one name.
        signatureModel = new SignatureModel(ApplicationDelegate.getBinderDataPath(),isInitialEdit);
        // create presenter
        presenter = new NorbeTorPresenterImpl();
        // This must precede attachView in onViewCreated because it sets the presenter's interactor.
        presenter.initialize(isInitialEdit);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container here; the returned root is attached
        // by the framework.
        rootView = inflater.inflate(LayoutRes.fragment_signature, container, false);

        rootView.findViewById(ViewIds.btn_clear).setOnClickListener(this);
        rootView.findViewById(ViewIds.btn_cancel).setOnClickListener(this);
        rootView.findViewById(ViewIds.btn_done).setOnClickListener(this);

        signaturePad = (SignaturePad) rootView.findViewById(ViewIds.signature_pad);
        // Every callback is empty, so drawing changes no state; whether the pad has content is
        // read only through isEmpty in onSaveClicked.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });
        // Looked up once and written into all four previews; an empty name leaves the text from
        // the layout.
        String fullName = getFullName();
        //fonts
        fontTextView1 = (TextView) rootView.findViewById(ViewIds.tv_font_1);
        // The tag key is the view's own id, and the value is the same font resource that supplies
        // the typeface on the next line.
        fontTextView1.setTag(ViewIds.tv_font_1, ResourceIdsB.signature_font_1);
        fontTextView1.setTypeface(ResourcesCompat.getFont(getContext(), ResourceIdsB.signature_font_1));
        fontTextView1.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) fontTextView1.setText(fullName);
        //fonts
        fontTextView2 = (TextView) rootView.findViewById(ViewIds.tv_font_2);
        fontTextView2.setTag(ViewIds.tv_font_2, ResourceIdsB.signature_font_2);
        fontTextView2.setTypeface(ResourcesCompat.getFont(getContext(), ResourceIdsB.signature_font_2));
        fontTextView2.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) fontTextView2.setText(fullName);
        //fonts
        fontTextView3 = (TextView) rootView.findViewById(ViewIds.tv_font_3);
        fontTextView3.setTag(ViewIds.tv_font_3, ResourceIdsB.signature_font_3);
        fontTextView3.setTypeface(ResourcesCompat.getFont(getContext(), ResourceIdsB.signature_font_3));
        fontTextView3.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) fontTextView3.setText(fullName);
        //fonts
        fontTextView4 = (TextView) rootView.findViewById(ViewIds.tv_font_4);
        fontTextView4.setTag(ViewIds.tv_font_4, ResourceIdsB.signature_font_4);
        fontTextView4.setTypeface(ResourcesCompat.getFont(getContext(), ResourceIdsB.signature_font_4));
        fontTextView4.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullName)) fontTextView4.setText(fullName);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This needs the previews found in onCreateView; attachView then calls showSignature on
        // this fragment.
        restoreFontSelection();
        presenter.attachView(this);
    }

    private void updateFontSelection(int optionId) {
        // Only the preview whose view id equals optionId is selected, so any other value, such as
        // -1, clears all four.
        fontTextView1.setSelected(optionId == ViewIds.tv_font_1);
        fontTextView2.setSelected(optionId == ViewIds.tv_font_2);
        fontTextView3.setSelected(optionId == ViewIds.tv_font_3);
        fontTextView4.setSelected(optionId == ViewIds.tv_font_4);
    }

    private int getLastFontId() {
        return getArguments() == null ? 0 : getArguments().getInt("last_font_id", 0);
    }

    private Uri getTempSignatureUri() {
        // Null when there are no arguments or no temp_text_signature_uri entry; showSignature then
        // uses the presenter's path.
        return getArguments() == null ? null : (Uri) getArguments().getParcelable("temp_text_signature_uri");
    }

    private boolean isFontSelected() {
        return fontTextView1.isSelected() || fontTextView2.isSelected() || fontTextView3.isSelected() || fontTextView4.isSelected();
    }

    private void showEmptySignature() {
    }

    private void showSignatureFile(String filePath) {
        // The pad is disabled even when filePath is empty, in which case nothing is drawn.
        signaturePad.setEnabled(false);
        if (!TextUtils.isEmpty(filePath)) signaturePad.setSignatureBitmap(BitmapFactory.decodeFile(filePath));
    }

    private void restoreFontSelection() {
        // Each tag is an Integer compared with the boxed lastFontId; when no tag matches,
        // updateFontSelection(-1) clears every selection.
        if (fontTextView1.getTag(ViewIds.tv_font_1).equals(lastFontId)) {
            updateFontSelection(ViewIds.tv_font_1);
        } else if (fontTextView2.getTag(ViewIds.tv_font_2).equals(lastFontId)) {
            updateFontSelection(ViewIds.tv_font_2);
        }  else if (fontTextView3.getTag(ViewIds.tv_font_3).equals(lastFontId)) {
            updateFontSelection(ViewIds.tv_font_3);
        }  else if (fontTextView4.getTag(ViewIds.tv_font_4).equals(lastFontId)) {
            updateFontSelection(ViewIds.tv_font_4);
        } else {
            updateFontSelection(-1);
        }
    }

    /**
     * font_id is added only when a preview is selected; a hand-drawn signature leaves the extra
     * out.
     */
    private void putFontId(Intent intent) {
        if (fontTextView1.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView1.getTag(ViewIds.tv_font_1));
        } else if (fontTextView2.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView2.getTag(ViewIds.tv_font_2));
        } else if (fontTextView3.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView3.getTag(ViewIds.tv_font_3));
        } else if (fontTextView4.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView4.getTag(ViewIds.tv_font_4));
        }
    }

    private void renderTextSignature(String text, Typeface selectedTypeface) {
        // The previous image is recycled first, so repeated font clicks do not keep old bitmaps.
        if (null != textBitmap) {
            textBitmap.recycle();
            textBitmap = null;
        }
        textBitmap = SignatureModel.createTextBitmap(text, selectedTypeface);
        // As in showSignatureFile, the pad is disabled while it shows a fixed image; Clear enables
        // it again.
        signaturePad.setEnabled(false);
        signaturePad.setSignatureBitmap(textBitmap);
    }

    /**
     * The full_name argument wins when it is non-empty; otherwise the profile name is used, and,
     * when that is empty, the fallback name built from the profile settings.
     */
    private String getFullName() {
        String result = MyProfileInteractorImpl.getInstance().getProfileName();
        if (TextUtils.isEmpty(result)) {
            result = ActorNames.getFallbackName(MyProfileInteractorImpl.getInstance().getSettings());
        }
        if (getArguments() == null) {
            return result;
        }
        String fullName = getArguments().getString("full_name");
        return TextUtils.isEmpty(fullName) ? result : fullName;
    }


    @Override
    public void showSignature(String filePath) {
        // A temporary image wins over everything. Anonymous mode shows filePath only when
        // AppContext has the matching initials or signature path.
        if (null != tempSignatureUri) {
            showSignatureFile(tempSignatureUri.getPath());
        } else if (this.isAnonymous) {
            // In anonymous mode, filePath comes from the same AppContext path checked here, so an
            // empty stored path shows nothing.
            if (TextUtils.isEmpty(isInitialEdit ? AppContext.getInstance().getInitialsPath() : AppContext.getInstance().getSignaturePath())) {
                showEmptySignature();
            } else {
                showSignatureFile(filePath);
            }
        } else if (TextUtils.isEmpty(filePath)) {
            showEmptySignature();
        } else {
            // Only the non-anonymous path is remembered; onSaveClicked falls back to it when
            // AppContext holds no signature path.
            lastSignaturePath = filePath;
            showSignatureFile(filePath);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_cancel) {
            dismiss();
        } else if (id == ViewIds.btn_done) {
            onSaveClicked();
        } else if (id == ViewIds.btn_clear) {
            // Clear marks the edit, re-enables drawing, drops any font choice and empties the pad,
            // so a later Done with an empty pad deletes.
            isEdited = true;
            signaturePad.setEnabled(true);
            updateFontSelection(-1);
            signaturePad.clear();
        } else if (id == ViewIds.tv_font_1) {
            updateFontSelection(id);
            // The preview's own text and typeface are rendered, so the saved image matches what
            // the user tapped.
            renderTextSignature(fontTextView1.getText().toString(), fontTextView1.getTypeface());
        } else if (id == ViewIds.tv_font_2) {
            updateFontSelection(id);
            renderTextSignature(fontTextView2.getText().toString(), fontTextView2.getTypeface());
        } else if (id == ViewIds.tv_font_3) {
            updateFontSelection(id);
            renderTextSignature(fontTextView3.getText().toString(), fontTextView3.getTypeface());
        } else if (id == ViewIds.tv_font_4) {
            updateFontSelection(id);
            renderTextSignature(fontTextView4.getText().toString(), fontTextView4.getTypeface());
        }
    }


    protected void dismiss() {
        // This finishes the hosting activity, not only the fragment, so the result set before it
        // is what the caller receives.
        getActivity().finish();
    }

    protected void onSaveClicked() {
        // When isEmpty() is false, the pad image is saved and returned. Otherwise the stored path is
        // returned or deleted.
        if (!signaturePad.isEmpty()) {
            // saveBitmap writes the pad image and copies it into the model's working file;
            // copyToUniqueFile then copies that to a new UUID name, so each save yields its own
            // path.
            signatureModel.saveBitmap(signaturePad.getTransparentSignatureBitmap());
            String copyFileName = signatureModel.copyToUniqueFile();
            if (!TextUtils.isEmpty(copyFileName)) {
                File file = new File(copyFileName);
                // The result is set only when the copy exists; otherwise the activity still
                // finishes below with no result set here.
                if (file.isFile() && file.exists()) {
                    if (isInitialEdit) {
                        if(AppContext.getInstance().isAnonymous()) {
                            AppContext.getInstance().setInitialsPath(copyFileName);
                        } else {
                            presenter.updateInitials(copyFileName);
                        }
                    } else {
                        if (isAnonymous) {
                            AppContext.getInstance().setSignaturePath(copyFileName);
                        } else {
                            // 10 marks a typed font signature and 20 a drawn one.
                            presenter.updateSignature(copyFileName, isFontSelected() ? 10 : 20);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SIGN_FILE_PATH", copyFileName);
                    putFontId(intent);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
            }
            // The dialog closes whether or not the copy succeeded.
            dismiss();
        } else {
            Intent intent = new Intent();
            // Without a Clear the stored image is still in use, so its path is returned; for a
            // signature, an empty AppContext path falls back to lastSignaturePath.
            if (!isEdited) {
                String filePath;
                if (isInitialEdit) {
                    filePath = AppContext.getInstance().getInitialsPath();
                } else {
                    filePath = AppContext.getInstance().getSignaturePath();
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = lastSignaturePath;
                    }
                }
                intent.putExtra("KEY_SIGN_FILE_PATH", filePath);
                getActivity().setResult(Activity.RESULT_OK, intent);
                dismiss();
            } else {
                // Anonymous deletes are local: the AppContext path is cleared and an empty path is
                // returned at once.
                if (isAnonymous) {
                    if (isInitialEdit) {
                        AppContext.getInstance().setInitialsPath(null);
                    } else {
                        AppContext.getInstance().setSignaturePath(null);
                    }
                    intent.putExtra("KEY_SIGN_FILE_PATH", "");
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    dismiss();
                } else {
                    // The path is cleared and the dialog closed only after the server delete
                    // succeeds; onError is empty, so on failure the dialog stays open while the
                    // presenter shows the error.
                    Callback<Void> callback = new Callback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            if (isInitialEdit) {
                                AppContext.getInstance().setInitialsPath(null);
                            } else {
                                AppContext.getInstance().setSignaturePath(null);
                            }
                            intent.putExtra("KEY_SIGN_FILE_PATH", "");
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            dismiss();
                        }

                        @Override
                        public void onError(int code, String message) {
                        }
                    };
                    if (isInitialEdit) {
                        presenter.deleteInitials(callback);
                    } else {
                        presenter.deleteSignature(callback);
                    }
                }
            }
        }
    }

}
