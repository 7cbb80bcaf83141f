/*
 * Shows the quick links as a full list under a toolbar and hands a tapped link to the client's
 * action handler. Local links are read synchronously before the remote fetch starts. They are then
 * shown appended to the fetched links, or on their own if the fetch fails.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;
import com.belrazo.mepsdk.helpers.QuickLinksUtil;
import com.belrazo.util.Log;

import java.util.List;

import app.ui.BaseFragment2;
import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.ViewIds;

public class QuickLinkListFragment extends BaseFragment2 implements ContactAdapter.ContactClickListener {

    private RecyclerView recyclerView;
    private ContactAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before the view; onViewCreated attaches it to the list.
        adapter = new ContactAdapter(getActivity(), 2, this);
        adapter.setBottomSpacing(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.FRAGMENT_QUICK_LINK_LIST, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener((v) -> {
            onNavigationClick(v);
        });

        String label = DashboardSectionHelper.getSectionLabel("quicklink");
        // The toolbar keeps its layout title unless a quick-link section label is configured.
        if (!label.isEmpty()) {
            toolbar.setTitle(label);
        }

        recyclerView = view.findViewById(ViewIds.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadQuickLinks();
    }

    private void loadQuickLinks() {
        List<WebApp> localQuickLinks = QuickLinksUtil.getQuickLinks(1);

        QuickLinksUtil.fetchAllQuickLinks(new Callback<List<WebApp>>() {
            @Override
            public void onSuccess(List<WebApp> webApps) {
                // Local links go after the remote ones; if the fetch returns null, the list is
                // hidden and the local links are not shown.
                if (webApps != null) {
                    webApps.addAll(localQuickLinks);
                }
                showQuickLinks(webApps);
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e("QuickLinkListFragment", "onError: errorCode={}, message={}", errorCode, message);
                // On failure only the local links are shown.
                showQuickLinks(localQuickLinks);
            }
        });
    }

    private void onNavigationClick(View view) {
        requireActivity().finish();
    }

    public void showQuickLinks(List<WebApp> webApps) {
        // An empty or null list only hides the RecyclerView; the adapter keeps its previous
        // contacts.
        if (webApps == null || webApps.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            adapter.setContacts(webApps);
        }
    }

    @Override
    public void onContactClick(@NonNull WebApp webApp) {
        // Without a registered action handler the tap does nothing.
        ClientInternal.ChatActionHandler actionHandler = ClientInternal.getActionHandler();
        if (actionHandler != null) {
            actionHandler.onAction(null, null, webApp, null);
        }
    }
}
