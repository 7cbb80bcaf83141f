/*
 * Lets a user give the form fields and signature elements of a signature file to signees, through
 * a signee picker screen opened for a result. On view creation the fragment unwraps its
 * BinderFileVO argument into signatureFile and calls setupViews. It then offers to convert form
 * fields when a non-readonly field has no value and no signee owns elements yet. Confirming that
 * offer, or tapping the reassign button, launches SigneeSelectFragment inside MXStackActivity
 * through signeeLauncher, and onSigneeResult branches on the returned type and element id. The
 * convert branch colors the chosen signee, turns the sorted form fields into page elements, saves
 * them, and only then attaches the returned element ids to that signee, each step running in the
 * previous call's success callback.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.activity.result.ActivityResult

import app.ApplicationDelegate
import app.pdf.form.PdfFormData
import app.pdf.form.PdfFormData.PdfFormFieldMap
import app.pdf.form.PdfFormData.PdfFormFieldProperties
import app.res.AttrIds
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.signature.SigneeSelectFragment
import app.util2.StringUtils

import com.google.gson.Gson
import com.belrazo.binder.model.entity.PageElementData
import com.belrazo.binder.model.entity.SignatureElement
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.SigneeElements
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.SignatureInteractorImpl
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.page.image.ImagePageView
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.FormFieldSvg
import com.belrazo.mepsdk.util2.SignHelper
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.util.Log

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult

import core.AppContext

import dialog.AlertDialogBuilder

import org.parceler.Parcels

import java.util.UUID

open class SignBaseFragment : PageViewFragment() {
    /**
     * Registered as a field initializer, so registration happens before the fragment starts, as
     * the Activity Result API requires. The convert flow and the reassign flow share this
     * launcher, and onSigneeResult tells them apart by the "type" extra of the returned intent.
     */
    private val signeeLauncher = registerForActivityResult(StartActivityForResult()) { result: ActivityResult? ->
        onSigneeResult(result)
    }

    /**
     * Set in onViewCreated from the BinderFileVO argument; reading it earlier, for example from
     * onClick or hasMultipleSignees, throws UninitializedPropertyAccessException.
     */
    protected lateinit var signatureFile: SignatureFile

    /** The current page's view. */
    private val pageView: ImagePageView
        get() = pageFragment.pageView as ImagePageView
    /**
     * Color strings loaded from the signee_colors resource on first use in assignSigneeColor and
     * kept for the lifetime of the fragment.
     */
    private var signeeColors: Array<String>? = null
    /**
     * Builds unsaved page elements for the form fields the signee should fill. Pages without a
     * card are skipped; each card is parsed from JSON and only the first entry of its data.pages
     * list is read. Fields are visited in reading order, and a field is skipped when it has no
     * properties, is readonly or already has a default value. Each element gets the page id, its
     * SVG tag and type, and a fresh random clientUuid.
     */
    private fun collectFormFields(signatureFile: SignatureFile): List<PageElementData> {
        val pages = signatureFile.pages
        val ret: MutableList<PageElementData> = ArrayList()
        for (page in pages) {
            if (!page.hasCard()) {
                continue
            }
            val formData: PdfFormData? = Gson().fromJson(page.card, PdfFormData::class.java)
            // A null at any step of data, pages or fields skips the whole page through continue.
            val fields = formData?.data?.pages?.let { it[0] } ?.fields?: continue
            val sortedFields = sortFormFields(fields) ?: continue
            for (field: PdfFormFieldMap in sortedFields) {
                val properties = field.properties
                if (properties == null || properties.readonly == true || hasNonEmptyElement(properties)) {
                    continue
                }

                // A null result skips the field; a non-null list may hold several elements for one
                // field.
                var elementsData = FormFieldSvg.buildSvgFieldData(field) ?: continue
                for (data in elementsData) {
                    val pageElementData = PageElementData()
                    pageElementData.pageId = page.id
                    pageElementData.svgTag = data.svgTag
                    pageElementData.type = data.dataType
                    pageElementData.clientUuid = UUID.randomUUID().toString()
                    ret.add(pageElementData)
                }
            }
        }
        return ret
    }

    /**
     * Picks the color from the signee's position in the file's signee list and wraps around the
     * palette: with five colors, position 7 gets colors[7 % 5], which is colors[2]. It also sets
     * the signee's orderNumber to the actor's initials, publishes the signee and its color through
     * AppContext, shows the assignment snackbar, and then starts saving the collected form fields
     * for that signee.
     */
    private fun assignSigneeColor(signatureFile: SignatureFile, signee: Signature) {
        // color seed
        val signees = signatureFile.fetchSignees()
        val key = signees.indexOf(signee)
        // Selects the signee in the page adapter; the returned position is not used here.
        pageAdapter.selectMember(signee)

        if (signeeColors == null) {
            signeeColors = ApplicationDelegate.getContext().resources.getStringArray(AttrIds.signee_colors)
        }
        val color = signeeColors!![key % signeeColors!!.size]
        // Color.parseColor throws IllegalArgumentException if a palette entry is not a valid color
        // string.
        val signeeColor = Color.parseColor(color)
        signee.color = signeeColor
        signee.orderNumber = ActorNames.getInitialsOnly(signee.actor)
        AppContext.getInstance().signee = signee
        AppContext.getInstance().signeeColor = signeeColor
        val infoView = layoutInflater.inflate(LayoutRes.assignment_snackbar_layout, null)
        SnackbarUtils.makeSnackbarWithCustomView(pageContainer, 0, pageContainer.height, infoView)

        val pageElements = collectFormFields(signatureFile)
        saveFormFields(signatureFile, pageElements, signee)
    }

    /**
     * First step of saving: creates the page elements. Their element ids are known only once
     * updatePageElements reports success, so the signee assignment is started from onCompleted and
     * not in parallel.
     */
    private fun saveFormFields(signatureFile: SignatureFile, pageElements: List<PageElementData>, signee: Signature) {
        SignatureInteractorImpl().updatePageElements(signatureFile, pageElements, null, null, object : Callback<List<PageElementData>> {
            // A failure ends the chain here, so the signee update is never attempted.
            override fun onError(errorCode: Int, message: String?) {
                SnackbarUtils.showSnackbarWithBottomMargin(pageContainer, StringRes.update_failed, -1, pageContainer.height).show()
            }

            override fun onCompleted(data: List<PageElementData>?) {
                // Builds a single SigneeElements entry from the signee's id and orderNumber, sets
                // userId and teamId only when the actor has them, and adds the elementId of each
                // saved element. If data is null, elements stays null.
                val signeeElements = ArrayList<SigneeElements>()
                val signeeElement = SigneeElements()
                signeeElement.orderNumber = signee.orderNumber
                signee.actor?.userId?.let { signeeElement.userId = it }
                signee.actor?.groupId?.let { signeeElement.teamId = it }
                signeeElement.signeeId = signee.id
                signeeElement.elements = data?.map { it.elementId }
                signeeElements.add(signeeElement)
                updateSignees(signatureFile, signeeElements, signee)
            }
        })
    }

    /**
     * Second step of saving: attaches the element ids to the signee, then reports the outcome in a
     * snackbar and refreshes the pages.
     */
    private fun updateSignees(signatureFile: SignatureFile, signeeElements: List<SigneeElements>, signee: Signature) {
        SignatureInteractorImpl().updateSigneeElements(signatureFile, null, signeeElements, null, object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                SnackbarUtils.showSnackbarWithBottomMargin(pageContainer, StringRes.update_failed, -1, pageContainer.height).show()
            }

            override fun onCompleted(data: Void?) {
                SnackbarUtils.showSnackbarWithBottomMargin(pageContainer, StringRes.update_succeeded, -1, pageContainer.height).show()
                pageAdapter.refreshSilently()
                // Only when the AppContext mode equals 4 does the signee become currentSignee and
                // have its signable elements processed; elementsChanged is set only if
                // getSignableElements returned a list.
                if (AppContext.getInstance().mode == 4) {
                    AppContext.getInstance().currentSignee = signee
                    val elements = SignHelper.getSignableElements(signee)
                    if (elements != null) {
                        SignHelper.processElements(elements)
                        pageView.elementsChanged = true
                    }
                }
            }
        })
    }

    /**
     * Entry point of the convert flow: ignores a null signee and colors it against its own
     * currentSignature, not the fragment's signatureFile.
     */
    private fun signSignee(signee: Signature?) {
        if (signee == null) {
            return
        }
        // colorize signature file elements
        val signatureFile = signee.currentSignature
        assignSigneeColor(signatureFile, signee)
    }

    /**
     * Hook for subclasses, called from onViewCreated after signatureFile is set and before the
     * convert check.
     */
    open fun setupViews() {}

    /**
     * Returns null for null input, which makes collectFormFields skip the page; sortedWith returns
     * a new list and leaves the input unchanged.
     */
    private fun sortFormFields(formFields: List<PdfFormFieldMap>?): List<PdfFormFieldMap>? {
        return formFields?.sortedWith { d1: PdfFormFieldMap, d2: PdfFormFieldMap ->
            compareFormFields(d1, d2)
        }
    }

    // Fields on the same row are ordered left to right, other fields top to bottom.
    private fun compareFormFields(d1: PdfFormFieldMap, d2: PdfFormFieldMap): Int {
        // Each field becomes a band 0 to 100 wide, running from yPosition to yPosition plus height
        // of its first pdfFormFieldSpecifics entry, so both fields need properties with at least
        // one entry. Equal yPositions or overlapping bands count as one row and are ordered by
        // xPosition. Example: A at y 10 with height 20 and B at y 25 overlap, so the smaller x
        // comes first; C at y 30 only touches A's band, RectF.intersect needs a strict overlap, so
        // C sorts after A.
        val r1 = RectF(0f, d1.properties!!.pdfFormFieldSpecifics[0].yPosition,
                100f, d1.properties!!.pdfFormFieldSpecifics[0].yPosition + d1.properties!!.pdfFormFieldSpecifics[0].height)
        val r2 = RectF(0f, d2.properties!!.pdfFormFieldSpecifics[0].yPosition,
                100f, d2.properties!!.pdfFormFieldSpecifics[0].yPosition + d2.properties!!.pdfFormFieldSpecifics[0].height)
        if (d1.properties!!.pdfFormFieldSpecifics[0].yPosition == d2.properties!!.pdfFormFieldSpecifics[0].yPosition
                || r1.intersect(r2)) {
            return if (d1.properties!!.pdfFormFieldSpecifics[0].xPosition > d2.properties!!.pdfFormFieldSpecifics[0].xPosition) {
                1
            } else if (d1.properties!!.pdfFormFieldSpecifics[0].xPosition < d2.properties!!.pdfFormFieldSpecifics[0].xPosition) {
                -1
            } else 0
        } else if (d1.properties!!.pdfFormFieldSpecifics[0].yPosition > d2.properties!!.pdfFormFieldSpecifics[0].yPosition) {
            return 1
        }
        return -1
    }

    /**
     * True when the file has two or more signees.
     */
    fun hasMultipleSignees() : Boolean{
        return signatureFile.fetchSignees().size > 1
    }

    /**
     * Acts only on RESULT_OK with an intent. A "type_pdf_convert_element" result runs the convert
     * flow. For any other type, a missing or empty element_id means a plain signee choice: the
     * signee is selected, position -1 becomes 0, and the page is redrawn. A non-empty element_id
     * reassigns that element.
     */
    private fun onSigneeResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK && result.data != null) {
            val data = result.data
            val parcelable: Parcelable? = if (data != null) {
                // Android 13 (API 33) added the typed getParcelableExtra; older releases use the
                // deprecated untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    data.getParcelableExtra("BinderSigneeVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data.getParcelableExtra<Parcelable>("BinderSigneeVO")
                }
            } else {
                null
            }
            // The extra holds a Parceler wrapper, so it is unwrapped back into a BinderSigneeVO;
            // signee stays null when the VO is null.
            val signeeVO = Parcels.unwrap<BinderSigneeVO>(parcelable)
            val signee = signeeVO?.toBinderSignee()
            val elementId = data?.getStringExtra("element_id")
            when (data?.getStringExtra("type")) {
                "type_pdf_convert_element" -> {
                    signSignee(signee)
                }
                else -> {
                    if (StringUtils.isNullOrEmpty(elementId)) {
                        val selectPosition = pageAdapter.selectMember(signee)
                        onMemberSelected(signee, if (selectPosition == -1) 0 else selectPosition, false)
                        pageView.refreshPage()
                        pageAdapter.refreshSilently()
                    } else {
                        // reassign mode
                        reassignSignee(signee, elementId)
                    }
                }
            }

        }
    }

    /**
     * Handles only the reassign button, after the base class has processed the click. With an
     * element selected, its owner is looked up through a SignatureElement built from the element
     * id and the file's objectId; otherwise the signee last stored in AppContext is passed to the
     * picker.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        if (view != null && view.id == ViewIds.btn_reassign_signee) {
            val vo = BinderFileVO()
            vo.copyFrom(signatureFile)

            val selectedElementId = pageView.selectedElementId
            val signee = if (selectedElementId != null) {
                val selectedElement: SignatureElement = SignatureElement()
                selectedElement.setId(pageView.getSelectedElementId())
                selectedElement.setObjectId(signatureFile.objectId)
                selectedElement.getSignee()
            } else {
                AppContext.getInstance().signee
            }
            val intent = createSigneeIntent(vo, selectedElementId, signee, "type_reassign_signee", binder?.entityId)
            signeeLauncher.launch(intent)
        }
    }

    /**
     * Builds the intent that opens SigneeSelectFragment inside MXStackActivity, passing its
     * arguments as a nested bundle. element_id is added only when non-empty, so the convert flow's
     * empty string leaves it out; the signee is wrapped only when non-null, while
     * original_binder_id is always written, possibly as null.
     */
    private fun createSigneeIntent(vo: BinderFileVO, elementId: String?, signee: Signature?, type: String, originalBinderId: String?): Intent {
        val intent = Intent(requireActivity(), MXStackActivity::class.java)
        intent.putExtra("primary_fragment_clazz", SigneeSelectFragment::class.java.name)
        val args = Bundle()
        args.putParcelable("BinderFileVO", Parcels.wrap(vo))
        if (!StringUtils.isNullOrEmpty(elementId)) {
            args.putString("element_id", elementId)
        }

        args.putString("type", type)
        if (signee != null) {
            val signeeVO = BinderSigneeVO()
            signeeVO.copyFrom(signee)
            args.putParcelable("BinderSigneeVO", Parcels.wrap(signeeVO))
        }
        args.putString("original_binder_id", originalBinderId)
        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        val parcelable: Parcelable? = if (args != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("BinderFileVO")
            }
        } else {
            null
        }
        val vo = Parcels.unwrap<BinderFileVO>(parcelable)
        // The fragment needs a BinderFileVO argument that converts to a SignatureFile; a null at
        // either step throws NullPointerException through !!.
        signatureFile = vo!!.toSignatureFile()!!
        // setupViews runs before the convert check, so subclasses already see signatureFile; the
        // dialog is offered on each call of onViewCreated while hasUnfilledFormField holds.
        setupViews()
        if (hasUnfilledFormField(signatureFile)) {
            showConvertDialog(vo)
        }
    }

    /**
     * Cancel only closes the dialog; Convert opens the signee picker in convert mode.
     */
    private fun showConvertDialog(vo: BinderFileVO) {
        val context = requireContext()
        AlertDialogBuilder(context)
                .setTitle(StringRes.convert_dialog_title)
                .setMessage(StringRes.convert_dialog_message)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.convert
                ) { dialog: DialogInterface?, which: Int -> onConvertConfirmed(vo, dialog, which) }
                .show()
    }

    private fun onConvertConfirmed(vo: BinderFileVO, dialog1: DialogInterface?, which: Int) {
        // Passes an empty element id and no signee, so the picker gets only the file, the type and
        // the binder id.
        val intent = createSigneeIntent(vo, "", null, "type_pdf_convert_element", binder?.entityId)
        signeeLauncher.launch(intent)
    }

    /**
     * True when any pdfFormFieldSpecifics entry has a non-empty defaultValue; null properties or a
     * null specifics list count as having no value.
     */
    private fun hasNonEmptyElement(properties: PdfFormFieldProperties?): Boolean {
        if (properties != null) {
            val formFieldSpecifics = properties.pdfFormFieldSpecifics
            if (formFieldSpecifics != null) {
                for (s in formFieldSpecifics) {
                    if (!StringUtils.isNullOrEmpty(s.defaultValue)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Decides whether to offer converting form fields. It returns false in edit mode, when there
     * is no file, or when any signee already owns elements. It returns true once any text, choice,
     * checkbox or radio field is not marked readonly and has no default value.
     */
    private fun hasUnfilledFormField(signatureFile: SignatureFile?): Boolean {
        val args = arguments
        if (args != null) {
            if (args.getBoolean("e_sign_is_edit", false)) {
                return false
            }
        }

        if (signatureFile == null) {
            return false
        }
        val signees = signatureFile.fetchSignees()

        // 1) check signees
        for (signee in signees) {
            if (signee.elementsCount > 0) {
                return false
            }
        }

        // 2) check form fields
        var unfilledFormField: PdfFormFieldMap? = null
        val pages = signatureFile.pages
        for (page in pages) {
            val formFields = page.card
            val formData: PdfFormData? = Gson().fromJson(formFields, PdfFormData::class.java)
            if (formData != null) {
                val fields = formData.data?.pages?.let { it[0] } ?.fields
                if (fields != null) {
                    for (field in fields) {
                        if (field.type == FormFieldSvg.FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.value
                                || field.type == FormFieldSvg.FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.value
                                || field.type == FormFieldSvg.FormFieldType.FORM_FIELD_TYPE_CHOICE.value
                                || field.type == FormFieldSvg.FormFieldType.FORM_FIELD_TYPE_CHECKBOX.value
                                || field.type == FormFieldSvg.FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.value) {
                            val properties = field.properties
                            // Only readonly == true skips the field here, as in
                            // collectFormFields.
                            if (properties?.readonly == true) {
                                continue
                            }
                            if (!hasNonEmptyElement(properties)) {
                                unfilledFormField = field
                                // break leaves only the field loop; the check below then stops the
                                // page loop, so the first matching field ends the search.
                                break
                            }
                        }
                    }
                    if (unfilledFormField != null) {
                        break
                    }
                }
            }
        }

        return unfilledFormField != null
    }

    /**
     * Moves elements from their current owner to toSignee in one updateSigneeElements call with up
     * to two entries. The owner is found through a SignatureElement built from elementId and
     * toSignee's objectId, and a reassignment to the same signee does nothing. If the page view
     * has svgElements, all their uniqueIds move; otherwise only elementId moves. Example: the
     * owner holds a, b and c, toSignee holds d, svgElements is null and b is selected, so the
     * owner is sent a and c and toSignee gets d and b.
     */
    private fun reassignSignee(toSignee: Signature?, elementId: String?) {
        if (toSignee == null) {
            return
        }
        // 1. clear original signee for this signature element
        val selectedElement = SignatureElement()
        selectedElement.id = elementId
        selectedElement.objectId = toSignee.objectId
        val fromSignee = selectedElement.signee
        val elements = pageView.svgElements
        val signeeElements = ArrayList<SigneeElements>()
        var signeeElement = SigneeElements()
        if (fromSignee != null) {
            if (fromSignee.id == toSignee.id) {
                return
            }
            signeeElement.signeeId = fromSignee.id
            signeeElement.userId = fromSignee.actor?.userId
            val elementIds: MutableList<String> = ArrayList()
            elementIds.addAll(fromSignee.elements.map { it.id })
            if (elements != null) {
                elementIds.removeAll(elements.map { it.uniqueId })
            } else {
                elementIds.remove(selectedElement.id)
            }
            signeeElement.elements = elementIds
            signeeElement.orderNumber = fromSignee.orderNumber
            signeeElements.add(signeeElement)
        }

        // 2. rebuild signee elements info
        signeeElement = SigneeElements()
        signeeElement.signeeId = toSignee.id
        toSignee.actor?.userId?.let { signeeElement.userId = it }
        toSignee.actor?.groupId?.let { signeeElement.teamId = it }
        var elementIds: MutableList<String> = ArrayList()
        elementIds.addAll(toSignee.elements.map { it.id })
        if (elements != null) {
            elementIds.addAll(elements.map { it.uniqueId })
        } else {
            elementIds.add(selectedElement.id)
        }
        signeeElement.elements = elementIds
        signeeElement.orderNumber = toSignee.orderNumber
        signeeElements.add(signeeElement)

        // 3. update signee elements
        val interactor = SignatureInteractorImpl()
        // A failure is only logged; on success the page shows the signing-done state and
        // refreshes.
        interactor.updateSigneeElements(signatureFile, null, signeeElements, null, object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                Log.i("onSigneeChanged", "reassign Failed")
            }

            override fun onCompleted(data: Void?) {
                pageView.showSigningDone()
                pageAdapter.refreshSilently()
                Log.i("onSigneeChanged", "reassign success")
            }
        })
    }
}
