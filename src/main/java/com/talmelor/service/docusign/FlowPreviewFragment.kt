/*
 * Displays a local PDF file in a PDFView, taking the file path, title and a mode flag from the
 * fragment arguments that newInstance packs. The getters re-read those arguments on each access
 * and fall back to defaults when a key is absent. In create mode the fragment joins the options
 * menu only to empty it, and hides its toolbar. Otherwise the toolbar becomes the activity's
 * action bar, titled with docName, and its navigation button closes the activity. Once the views
 * are bound, showDocument loads the file, and load or page errors only print their stack traces.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log
import java.io.File

class FlowPreviewFragment : BaseFragment2() {

    private val filePath: String?
        get() = arguments?.getString("file_path", "")

    val docName: String?
        get() = arguments?.getString("doc_name", "")

    private val docFromCreate : Boolean?
        get() = arguments?.getBoolean("doc_from_create", false)


    private lateinit var toolbar: MaterialToolbar
    private lateinit var pdfView: PDFView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle yields null here, which the comparison treats as false.
        val docFromCreate = this.docFromCreate == true
        if(docFromCreate) setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // This runs only when onCreate enabled the menu, so in create mode every item already in
        // the menu is removed.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_doc_preview, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(ViewIds.toolbar)
        pdfView = view.findViewById(ViewIds.pdf_view)

        val docFromCreate = this.docFromCreate == true
        if (docFromCreate) {
            toolbar.visibility = View.GONE
        } else {
            activity?.let {
                // The host must be an AppCompatActivity, otherwise this cast throws.
                it as AppCompatActivity
                it.setSupportActionBar(toolbar)
                it.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                it.supportActionBar!!.title = docName
            }


            toolbar.setNavigationOnClickListener { v: View? ->
                activity?.finish()
            }
        }

        showDocument(filePath)
    }

    private fun showDocument(filePath: String?) {
        Log.d("DocPreviewFragment", "showDocument: ")
        // TextUtils.isEmpty counts null as empty, so a null or empty path leaves the viewer blank
        // and the assertion below never sees null.
        if (!TextUtils.isEmpty(filePath)) {

            pdfView.fromFile(File(filePath!!))
                .enableSwipe(true)
                .onError(::onLoadError)
                .onPageError { page, error -> onPageError(page, error) }
                .load()

        }
    }

    private fun onLoadError(error: Throwable) {
        error.printStackTrace()
    }


    private fun onPageError(page: Int, error: Throwable) {
        error.printStackTrace()
    }

    companion object {
        /**
         * The keys written here must match the keys the getters read back.
         */
        fun newInstance(filePath: String, docName: String, docFromCreate: Boolean): FlowPreviewFragment {
            val bundle = Bundle()
            bundle.putString("file_path", filePath)
            bundle.putString("doc_name", docName)
            bundle.putBoolean("doc_from_create", docFromCreate)
            val instance = FlowPreviewFragment()
            instance.arguments = bundle
            return instance
        }
    }
}
