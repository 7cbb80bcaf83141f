/*
 * Inflates the preview layout, then in onViewCreated fills its toolbar and PDF view from the
 * fragment arguments. The toolbar's navigation button finishes the host activity.
 */
package app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;

import app.resources.LayoutRes;
import app.resources.ViewIds;

/**
 * Shows a local PDF full screen: the file at "PDFPath", titled "PDFName". The page view opens it
 * only after the password in "PDFPwd" has been checked.
 */
public class PdfViewerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_doc_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing arguments bundle is swapped for an empty one, so each getString below yields
        // null instead of throwing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);
        // With no "PDFName" the toolbar is given a null title.
        toolbar.setTitle(args.getString("PDFName"));
        toolbar.setNavigationOnClickListener(v -> requireActivity().finish());
        String path = args.getString("PDFPath");
        // Without a "PDFPath" the PDF view is left empty and only the toolbar shows.
        if (path != null) {
            PDFView pdfView = view.findViewById(ViewIds.pdf_view);
            // The password is passed as null when "PDFPwd" is absent, and swiping between pages is
            // turned on.
            pdfView.fromFile(new File(path)).password(args.getString("PDFPwd")).enableSwipe(true).load();
        }
    }
}
