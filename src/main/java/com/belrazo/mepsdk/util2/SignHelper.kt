/*
 * Prepares a signer's signature elements and opens the signing screen. getSignableElements picks
 * the elements that still lack text or an image. processElements pushes default or
 * template-resolved content for them through SignatureInteractorImpl, and getElementText derives
 * display text from each element's SVG markup by tag type. startSigning, signAsUser and
 * startSignActivity form an async chain: an optional setSigner2 call, then an optional member
 * invite, then the stack activity. When a step fails, a dialog offers to rerun that step.
 */
package com.belrazo.mepsdk.util2

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import com.annotation.svg.SvgTextElement
import com.annotation.svg.SvgImageElement
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.PageElementData
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.SignatureElement
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.SignatureInteractorImpl
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log
import org.parceler.Parcels
import app.signature.TextSignatureFragment
import svgparser.SvgParser
import template.TemplateResolver
import java.util.stream.Collectors

object SignHelper {
    @JvmStatic
    fun getSignableElements(signee: Signature): List<SignatureElement>? {
        // Returns null, not an empty list, when the signee has no elements, so callers must handle
        // both null and an empty filtered result.
        return signee.getElements().takeIf {
            it.isNotEmpty()
        }?.let { elements ->
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                elements.stream().filter {
                    it.isTextEmpty || it.isSignatureImageEmpty
                }.collect(Collectors.toList())
            } else {
                elements.filter {
                    it.isTextEmpty || it.isSignatureImageEmpty
                }.toList()
            }
        }
    }

    @JvmStatic
    fun processElements(elements: List<SignatureElement>) {
        val list: MutableList<PageElementData> = ArrayList()
        val signatureInteractor = SignatureInteractorImpl()
        // Elements are handled by tag type. Type 90 always goes through template resolution,
        // whatever its image state. Other types are updated only when their image is empty, and
        // the rest are left untouched.
        for (element in elements) {
            if (element.isSignatureImageEmpty && element.svgTagType != 90) {
                // Sends the element's own svgTag back unchanged as its content.
                signatureInteractor.updateSignatureElement3(element, element.svgTag, true, null)
            } else if (element.svgTagType == 90) {
                val pageElementData = PageElementData()
                pageElementData.pageId = element.currentSignaturePage
                pageElementData.elementId = element.id
                try {
                    // Assumes the first parsed SVG element is a text element. A parse error, an
                    // empty element list or a failed cast all land in the catch below.
                    val svg = SvgParser.parse(element.svgTag)
                    val textElement =
                        (svg.elements[0] as SvgTextElement).toTextFieldElement()
                    // The text is replaced by the resolver's output, keyed by the text element's
                    // id and the signature element's id, before displayText is read.
                    textElement.text =
                        TemplateResolver.resolve(
                            textElement.elementId,
                            textElement
                                .text,
                            element.id
                        )
                    pageElementData.svgTag = textElement.displayText
                } catch (e: Exception) {
                    // Falls back to the raw SVG markup so the element still receives content.
                    pageElementData.svgTag = element.svgTag
                }
                pageElementData.type = element.svgTagType
                list.add(pageElementData)
                // Passes the resolved display text, or the raw markup from the fallback.
                signatureInteractor.updateSignatureElement3(element, pageElementData.svgTag, true, null)
            }
        }
    }

    /**
     * Returns true only when the Page built from the element's page id and object id has a
     * non-null ddrs list with an entry whose id equals signerId. A null list gives false.
     */
    private fun hasSignerId(signerId: String, element: SignatureElement): Boolean {
        val page = Page().apply {
            id = element.currentSignaturePage
            objectId = element.objectId
        }
        page.ddrs?.let { ddrs ->
            val idList = ddrs.map { it.id }
            if (idList.contains(signerId)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun getElementText(element: SignatureElement): String {
        val elementType = element.svgTagType
        // Each known type parses the markup, takes its first element, converts it, clears its text
        // or href and returns displayText. An unknown type, or any exception along the way, yields
        // the raw svgTag. For example, a type 60 element whose markup fails to parse returns its
        // svgTag as is.
        return when (elementType) {
            110 -> {
                try {
                    val textElement = SvgParser.parse(element.svgTag).elements[0] as SvgTextElement
                    val textElement2 = textElement.toSvgTextElement2()
                    textElement2.text = ""
                    textElement2.displayText
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            60 -> {
                return try {
                    val imageElement = SvgParser.parse(element.svgTag).elements[0] as SvgImageElement
                    val radioElement = imageElement.toRadioElement()
                    radioElement.href = ""
                    radioElement.displayText
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            70 -> {
                return try {
                    val imageElement = SvgParser.parse(element.svgTag).elements[0] as SvgImageElement
                    val textFieldElement = imageElement.toTextFieldElement()
                    textFieldElement.href = ""
                    textFieldElement.displayText
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            90 -> {
                return try {
                    val textElement = SvgParser.parse(element.svgTag).elements[0] as SvgTextElement
                    val textElement2 = textElement.toTextFieldElement()
                    // Unlike the other types, the text is cleared only when hasSignerId finds the
                    // element's id among the page's ddrs. Otherwise displayText keeps the stored
                    // text.
                    if (hasSignerId(textElement2.elementId, element)) {
                        textElement2.text = ""
                    }
                    textElement2.displayText
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            120 -> {
                return try {
                    val imageElement = SvgParser.parse(element.svgTag).elements[0] as SvgImageElement
                    val comboElement = imageElement.toComboElement()
                    comboElement.href = ""
                    comboElement.displayText
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            else -> element.svgTag
        }
    }

    @JvmStatic
    fun startSigning(
        binderObject: BinderEntity, signatureFile: SignatureFile,
        feedSequence: Long, activity: Activity, finishActivity: Boolean
    ) {
        // A null signee leaves assignee null, so the is-check fails and the flow goes straight to
        // startSignActivity.
        val signee = signatureFile.currentSignee
        val assignee = signee?.actor
        if (assignee is BoardUser && assignee.isBoardMemberType) {
            val boardId = signatureFile.objectId
            val currentUserId = MyProfileInteractorImpl.getInstance().settings.userId

            // Reassigns the signee to the current user, passing the assignee's group id. Signing
            // continues only from onSuccess.
            SignatureInteractorImpl().setSigner2(boardId, signatureFile.id, signee, "", currentUserId, assignee.groupId, "", true, object : Callback<Void> {
                override fun onSuccess(aVoid: Void?) {
                    signAsUser(binderObject, signatureFile, feedSequence, activity, finishActivity, currentUserId)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        "doSignAction",
                        "errorCode=$errorCode, message=$message"
                    )
                    // The result of errorCode == 3000 is passed as the dialog's boolean flag.
                    // Confirming reruns the whole startSigning flow, including setSigner2.
                    AndroidUtils.showYesNoDialog(
                        activity, errorCode == 3000,
                        { _: DialogInterface?, _: Int ->
                            startSigning(binderObject, signatureFile, feedSequence, activity, finishActivity)
                        },
                        null
                    )
                }
            })
        } else {
            startSignActivity(binderObject, signatureFile, feedSequence, activity, finishActivity)
        }
    }

    private fun signAsUser(
        binderObject: BinderEntity, signatureFile: SignatureFile,
        feedSequence: Long, activity: Activity, finishActivity: Boolean,
        userId: String
    ) {
        // The user's board record decides whether an invite is needed, and a user not found in the
        // binder skips the invite.
        val assignee = binderObject.queryBoardUser(userId)
        if (assignee != null && assignee.isFromTeam) {
            val userList: MutableList<String> = ArrayList()
            userList.add(userId)
            val binderInteractor = BinderInteractorImpl(binderObject)
            // Invites only this one user, and the activity opens only after the invite succeeds.
            binderInteractor.inviteMembers(userList, true, true, true, object : Callback<Void> {
                override fun onSuccess(aVoid: Void?) {
                    startSignActivity(binderObject, signatureFile, feedSequence, activity, finishActivity)
                }

                override fun onError(errorCode: Int, message: String?) {
                    // Confirming retries only the invite step, not setSigner2.
                    AndroidUtils.showYesNoDialog(
                        activity, errorCode == 3000,
                        { _: DialogInterface?, _: Int ->
                            signAsUser(binderObject, signatureFile, feedSequence, activity, finishActivity, userId)
                        },
                        null
                    )
                }
            })
        } else {
            startSignActivity(binderObject, signatureFile, feedSequence, activity, finishActivity)
        }
    }

    private fun startSignActivity(
        binderObject: BinderEntity, signatureFile: SignatureFile,
        feedSequence: Long, activity: Activity, finishActivity: Boolean
    ) {
        // The entities are copied into VO objects and wrapped with Parcels so they can travel in
        // the Bundle. Any reader of this Bundle must use these same string keys.
        val binderObjectVO = BinderObjectVO()
        binderObjectVO.copyFrom(binderObject)
        val binderFileVO = BinderFileVO()
        binderFileVO.copyFrom(signatureFile)
        val args = Bundle()
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO))
        args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO))
        args.putBoolean("key_anonymous_sign", binderObject.isAnonymousBoard)
        args.putLong("file_page_feed_sequence", feedSequence)
        // Opens MXStackActivity hosting TextSignatureFragment, named by class name, with these
        // arguments.
        UiUtils.startStackActivity(activity, MXStackActivity::class.java, TextSignatureFragment::class.java.name, args)
        // The caller is finished only after the new activity has been started.
        if (finishActivity) {
            activity.finish()
        }
    }
}
