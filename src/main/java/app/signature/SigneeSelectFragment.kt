/*
 * Hosts a screen where the user picks one signee for a signature file and returns it to the
 * calling activity. onViewCreated reads the file, an optional preselected signee and a binder id
 * from the fragment arguments. It shows a warning when no signee was passed and fills a
 * SigneeAdapter with the file's signees. The toolbar's Done button wraps the adapter's current
 * selection in a BinderSigneeVO, passes back element_id and type when present, sets RESULT_OK and
 * finishes the activity; the home button finishes without setting a result.
 */
package app.signature

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseFragment2
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import org.parceler.Parcels

class SigneeSelectFragment : BaseFragment2() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private var menuButton: Button? = null
    private var adapter: SigneeAdapter? = null
    private lateinit var warningLayout: View
    private var signee: Signature? = null

    /**
     * Runs only while attached; the cast requires the host to be an AppCompatActivity.
     */
    private fun setupToolbar() {
        if (activity != null) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(toolbar)
            appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Tied to viewLifecycleOwner, so the provider is removed with the view; this is why it is
     * called from onViewCreated, once a view exists.
     */
    private fun setupMenu() {
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.menu_signee_select, menu)
                val spinnerMenu = menu.findItem(ViewIds.menu_action)
                val menuView = spinnerMenu.actionView
                // Done lives in the menu item's action view, so its own click listener handles it
                // rather than onMenuItemSelected.
                menuButton = menuView!!.findViewById<Button?>(ViewIds.btn_action)?.apply {
                    setText(getText(StringRes.done))
                    setOnClickListener {
                        val intent = Intent()
                        val vo = BinderSigneeVO()
                        // Reads the selection at tap time, so it reflects the last row tapped or
                        // the starting pick from setSignees.
                        vo.copyFrom(adapter?.selectedSignee)
                        // Wrapped with Parcels under the same key this fragment reads its own
                        // signee argument from, so the caller unwraps it the same way.
                        intent.putExtra("BinderSigneeVO", Parcels.wrap(vo))
                        if (arguments != null && arguments!!.containsKey("element_id")) {
                            intent.putExtra("element_id", arguments?.getString("element_id"))
                        }
                        if (arguments != null && arguments!!.containsKey("type")) {
                            intent.putExtra("type", arguments?.getString("type"))
                        }
                        activity?.setResult(Activity.RESULT_OK, intent)
                        activity?.finish()
                    }
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // The up arrow closes the activity without setting a result here.
                if (menuItem.itemId == android.R.id.home) {
                    activity?.finish()
                    return true
                }
                return false
            }
        }, viewLifecycleOwner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_signee_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar must be assigned before setupToolbar uses it.
        toolbar = view.findViewById(ViewIds.toolbar)
        setupToolbar()
        setupMenu()

        // get file
        val vo =
            Parcels.unwrap(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and above use the typed getParcelable; older versions use the
                    // deprecated untyped call. The file argument is required, because the later
                    // vo!! throws if BinderFileVO is absent.
                    arguments?.getParcelable("BinderFileVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments?.getParcelable<Parcelable>("BinderFileVO")
                }
            ) as BinderFileVO?
        val signatureFile = vo!!.toSignatureFile()

        // get extra data
        val signeeVo =
            Parcels.unwrap(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The preselected signee is optional; when absent, signee stays null and the
                    // adapter selects the first signee instead.
                    arguments?.getParcelable("BinderSigneeVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments?.getParcelable<Parcelable>("BinderSigneeVO")
                }
            ) as BinderSigneeVO?
        signeeVo?.let {
            signee = it.toBinderSignee()
        }

        // display the warning information
        warningLayout = view.findViewById<View>(ViewIds.warning_layout).apply {
            // The warning shows only when no signee was passed in, even though the adapter still
            // preselects the first row.
            visibility = if (signee == null) View.VISIBLE else View.GONE
        }

        recyclerView = view.findViewById(ViewIds.signees_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = SigneeAdapter(requireContext())
        // Loaded before setSignees so bound rows can resolve contacts and roles against this
        // binder.
        adapter!!.loadBinder(arguments?.getString("original_binder_id"))
        recyclerView.adapter = adapter

        // only update signees if adapter is not null
        adapter?.setSignees(signatureFile.fetchSignees(), signee)
    }

    companion object
}
