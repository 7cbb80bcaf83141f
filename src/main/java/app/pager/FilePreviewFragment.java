/*
 * Fragment that previews a file's pages. onCreate rebuilds a Document2, or a SignatureFile for
 * signature files, from the "vo" argument and initializes a FilePagesPresenterImpl with it.
 * onViewCreated wires the toolbar, page container and action button, then attaches itself so the
 * presenter fills the pages. Opening a page posts it on the EventBus and finishes the activity;
 * the action button finishes it without posting, and toolbar navigation goes back instead.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.feed.model.ActionResult;
import app.files.EntityListAdapter;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import org.greenrobot.eventbus.EventBus;

import org.parceler.Parcels;

import java.util.List;

public class FilePreviewFragment extends BaseFragment2 implements FilePagesView, EntityListAdapter.EntityActionListener, View.OnClickListener {

    private FilePagesPresenter presenter;
    private Document2 binderFile;
    private MultiPagesContainer multiPagesContainer;

    private BinderFileVO getFileVO() {
        if (getArguments() == null)
            return null;

        // The "vo" parcelable is unwrapped with Parceler into a BinderFileVO.
        return (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("vo"));
    }

    @Override
    public void onClick(View v) {
        UiUtils.finishActivity(getActivity());
    }

    private void onBackClicked(View v) {
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the argument check, so the presenter exists even when no arguments were
        // given.
        presenter = new FilePagesPresenterImpl();

        BinderFileVO binderFileVO = getFileVO();
        if (binderFileVO == null) {
            // Without arguments binderFile stays null and the presenter is never initialized.
            return;
        }
        if (binderFileVO.isSignFile()) {
            binderFile = new SignatureFile();
        } else {
            binderFile = new Document2();
        }
        // Only the id and object id are copied from the value object.
        binderFile.setId(binderFileVO.getItemId());
        binderFile.setObjectId(binderFileVO.getObjectId());
        presenter.initialize(binderFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.FRAGMENT_FILE_PREVIEW, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds.TOOLBAR);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        // Relies on onCreate having set binderFile.
        toolbar.setTitle(binderFile.getName());

        multiPagesContainer = view.findViewById(ViewIds.MULTI_PAGES_CONTAINER);
        multiPagesContainer.setOnPreviewClickListener(this);

        // Must follow the container lookup, because attachView calls setListItems, which writes
        // into multiPagesContainer.
        presenter.attachView(this);

        view.findViewById(ViewIds.ACTION_BUTTON).setOnClickListener(this);
    }

    @Override
    public void onItemChecked(Page item, boolean checked) {
    }

    @Override
    public void onItemOpened(Page item) {
        // Wraps the page with the fixed code 169 before posting it.
        ActionResult navigation= new ActionResult(item, 169);
        EventBus.getDefault().post(navigation);
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void setListItems(List<Page> items) {
        multiPagesContainer.setListItems(items);
    }
}
