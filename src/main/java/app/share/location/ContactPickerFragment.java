/*
 * Shows the call-in entries as a list and returns the tapped one to the calling screen. onCreate
 * reads the current location and number from the arguments and creates the presenter.
 * onViewCreated builds the adapter with that selection and only then attaches the presenter, whose
 * attachView pushes the entries back through setListItems. A tap finishes the activity with the
 * entry's email as the location and its name as the number.
 */
package app.share.location;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.List;

public class ContactPickerFragment extends BaseFragment2 implements
        ContactPickerView, AdapterView.OnItemClickListener,
        View.OnClickListener {
    private ListView listView;
    private ContactAdapter adapter;
    private ContactPickerPresenter presenter;
    private String location;
    private String number;

    private void onNavigationClicked(View v) {
        goBack();
    }

    private void goBack(){
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        location = (String) super.getArguments().get("extra_key_location");
        number = (String) super.getArguments().get("extra_key_number");
        presenter = new ContactPickerPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_contact_picker, container, false);
        return rootView;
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
        if (presenter != null) {
            // The presenter object lives on until onDestroy calls cleanup. A new view attaches
            // again in onViewCreated with a fresh adapter, so the list is not added twice.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SignInfo signInfo = adapter.getItem(position);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // These are the same extra keys as the arguments read in onCreate, so the caller reads the
        // result with the keys it used for the request.
        bundle.putString("extra_key_location", signInfo.getEmail());
        bundle.putString("extra_key_number", signInfo.getName());
        intent.putExtras(bundle);
        UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.picker_toolbar);
        toolbar.setNavigationOnClickListener(v->onNavigationClicked(v));
        listView = rootView.findViewById(android.R.id.list);
        // The adapter must exist before attachView below, because setListItems drops the items
        // while adapter is null.
        adapter = new ContactAdapter(getActivity(), location, number);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<SignInfo> items) {
        if (adapter != null) {
            adapter.addAll(items);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
