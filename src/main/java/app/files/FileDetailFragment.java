/*
 * Shows the details of one file passed in the fragment arguments. onCreate unwraps the parceled
 * value object, turns it into a Document2 and hands it to a new presenter. onViewCreated sets up
 * the toolbar and text views, then attaches itself to that presenter. Attaching makes the
 * presenter call showFile at once, so every view must be looked up before attachView runs. The
 * size row is always hidden, and the toolbar's back arrow finishes the hosting activity.
 */
package app.files;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import org.parceler.Parcels;

import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.util.MXKtxKt;

public class FileDetailFragment extends BaseFragment3<FileDetailPresenter> implements FileDetailView {


    private TextView descriptionView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView dateView;
    private TextView sizeView;

    /**
     * Reads the parceled value object stored under the "vo" argument key. A signing value object
     * becomes a signature file and any other becomes a binder file. Returns null when there are no
     * arguments or the unwrapped object is null.
     */
    private Document2 loadFileArgument() {
        if (null == getArguments()) {
            return null;
        }
        Parcelable parcel = getArguments().getParcelable("vo");
        BinderFileVO vo = Parcels.unwrap(parcel);
        if (null != vo) {
            if (vo.isSignFile()) {
                return vo.toSignatureFile();
            } else {
                return vo.toBinderFile();
            }
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Document2 document2 = loadFileArgument();
        // The presenter is created and given the file here, before any view exists, so it already
        // holds the file when onViewCreated attaches the view.
        presenter = new FileDetailPresenterImpl();
        presenter.initialize(document2);
    }

    private void onBackClicked(View view) {
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_file_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.file_details)));
        toolbar.setNavigationIcon(ResourceIdsMain.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        titleView = view.findViewById(ViewIds.file_name);
        subtitleView = view.findViewById(ViewIds.file_creator);
        descriptionView = view.findViewById(ViewIds.file_description);
        dateView = view.findViewById(ViewIds.file_date);
        sizeView = view.findViewById(ViewIds.file_size);
        // showFile never fills in the size, so its row is hidden from the start.
        sizeView.setVisibility(View.GONE);
        // Must stay last, because attaching triggers showFile, which writes into the views found
        // above.
        presenter.attachView(this);
    }

    @Override
    public void showFile(@NonNull Document2 file) {
        titleView.setText(BinderFileUtil.getEntityName(file));

        // Without a creator the subtitle is cleared. Otherwise the creator's name is resolved
        // against a binder entity built from the file's board id.
        if (null != file.getCreator()) {
            BinderEntity binderEntity = new BinderEntity(file.getBoardId());
            subtitleView.setText(ActorNames.getNameForContextual(file.getCreator(), binderEntity));
        } else {
            subtitleView.setText("");
        }

        String description = BinderFileUtil.getEntityTitle(file);
        // A null or empty title falls back to the no-description string resource.
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
        } else {
            descriptionView.setText(StringRes.no_description);
        }

        dateView.setText(DateFormatter.formatTodayShortcut(file.getCreatedTime()));
    }

}
