/*
 * Hosts one page-view fragment and builds the launch intents that drive it. The static builders
 * pack the binder id, the opened item wrapped as a file or page value object, and mode flags into
 * an intent for the class the navigator returns. On a first launch, onCreate hands all of those
 * extras to the fragment as its arguments. On every resume and on each new intent,
 * handleIntentExtras reads the mode flags, calls the matching fragment action and removes most
 * flags so they do not fire again. The fragment is held as the base type and cast to
 * PageViewFragment at each call, and a local broadcast can close the activity.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.util2.StringUtils;

public class PagerActivity extends BaseActivity {
    private static final String TAG = "PagerActivity";
    /**
     * Set in onCreate, either newly created or found again in the container after recreation.
     * Every later use casts it to PageViewFragment, so the fragment placed in that container must
     * be of that type.
     */
    private PageViewBase pageView;

    /**
     * Builds an intent that opens the item and asks the page view to open a web document for
     * editing. A null binder throws IllegalArgumentException. A null item, or one that is neither
     * a Document2 nor a Page, leaves out the "entity" extra, so handleIntentExtras resolves no
     * page and calls nothing on the fragment even though the flag is present.
     */
    public static Intent getEditWebDocIntent(Context context, BinderEntity binder, ObjectRef item, boolean newWebDoc) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        // The target class is looked up through Navigator rather than named directly, so every
        // builder here opens whatever class it returns for that key.
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            // Document2 is tested before Page. A file becomes a BinderFileVO and a page a
            // BinderPageVO, each carrying only the object id and item id, so the receiving side
            // rebuilds lightweight entities from these two ids alone.
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        intent.putExtra("autoEditWebDoc", true);
        // Starting an activity from an Application context, which has no task of its own, needs
        // FLAG_ACTIVITY_NEW_TASK; activity contexts launch into their current task.
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Opens the item with a feed sequence of -1 and no destination binder id. -1 is also the
     * default handleIntentExtras uses, so the page view receives -1 whether the extra is absent or
     * set this way.
     */
    public static Intent getBinderIntent(Context context, BinderEntity binder, ObjectRef item) {
        return getPageFeedIntent(context, binder, item, -1, null);
    }

    /**
     * Unlike the builders that throw, this one logs a warning and returns null when the binder,
     * the transaction or the item is null, so callers must check the result before starting it.
     * The six booleans are stored under their own keys and, on a first launch, reach the fragment
     * with the other extras as its arguments.
     */
    public static Intent getTransactionStartIntent(Context context, BinderEntity binder, BinderTransaction workflow, ObjectRef item,
                                                   MandatoryReadAttachmentVO mandatoryReadAttachmentVO, boolean justShowThisFile,
                                                   boolean isViewOnly, boolean mIsTransactionTc, boolean mIsFromTransactionOverview, boolean isShowMoreButton, boolean mCanDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (workflow == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        }
        if (item == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item instanceof Document2) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setObjectId(item.getObjectId());
            fileVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(fileVO));
        } else if (item instanceof Page) {
            BinderPageVO pageVO = new BinderPageVO();
            pageVO.setObjectId(item.getObjectId());
            pageVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(pageVO));
        }
        // The transaction entity itself is not put in the intent; a BinderTransactionVO copied
        // from it is wrapped with Parcels instead.
        BinderTransactionVO workflowVO = new BinderTransactionVO();
        workflowVO.copyFrom(workflow);
        intent.putExtra("transaction", Parcels.wrap(workflowVO));
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", mIsTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", mIsFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", mCanDoPositionComments);
        // Added only when given, and stored as is rather than wrapped with Parcels like the other
        // value objects.
        if (mandatoryReadAttachmentVO != null) {
            intent.putExtra("MandatoryReadAttachmentVO.KEY", mandatoryReadAttachmentVO);
        }

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Runs from onResume and from onNewIntent, so it repeats every time the activity returns to
     * the foreground. Each block acts on one flag in the current intent, and most blocks remove
     * their flag so the same request is not replayed on the next resume. The removals change the
     * intent returned by getIntent, which setIntent in onNewIntent keeps current.
     */
    private void handleIntentExtras() {
        Intent intent = super.getIntent();
        if (intent != null) {
            ((PageViewFragment) pageView).setLastPageId(intent.getLongExtra("file_page_feed_sequence", -1));

            // refresh request for the page carried in "entity"
            if (intent.hasExtra("@pageview_refresh@") && intent.getBooleanExtra("@pageview_refresh@", false)) {
                // Only a BinderPageVO or BinderFileVO parcel yields an entity. A page value object
                // is rebuilt as a Page from its two ids. A file value object is rebuilt as a
                // Document2 whose first page is used, and that page may be null, which skips the
                // fragment calls.
                Object parcel = Parcels.unwrap(intent.getParcelableExtra("entity"));
                Page entity = null;
                if (parcel instanceof BinderPageVO) {
                    BinderPageVO old = (BinderPageVO) parcel;
                    entity = new Page();
                    entity.setId(old.getItemId());
                    entity.setObjectId(old.getObjectId());
                } else if (parcel instanceof BinderFileVO) {
                    BinderFileVO old = (BinderFileVO) parcel;
                    Document2 document = new Document2();
                    document.setId(old.getItemId());
                    document.setObjectId(old.getObjectId());
                    entity = document.getFirstPage();
                }
                if (entity != null) {
                    ((PageViewFragment) pageView).setLastPageId(intent.getLongExtra("file_page_feed_sequence", -1));
                    ((PageViewFragment) pageView).showPageRemoved(entity);
                }
                // Removed whether or not an entity was found, so a refresh request with an
                // unusable "entity" is dropped rather than retried.
                intent.removeExtra("@pageview_refresh@");
            }

            // Only the presence of the key is checked, not its boolean value.
            if (intent.hasExtra("createTempWhiteBoard")) {
                if (pageView != null) {
                    ((PageViewFragment) pageView).showWhiteBoardAnnotationTray();
                }
            }

            if (intent.hasExtra("autoEnableAnno")) {
                // The value is read before the flag is removed, so a false value still clears the
                // flag without enabling the annotation tray.
                boolean auto = intent.getBooleanExtra("autoEnableAnno", false);
                intent.removeExtra("autoEnableAnno");
                if (auto && pageView != null) {
                    ((PageViewFragment) pageView).switchToAnnotationTray2(true);
                }
            }

            if (intent.hasExtra("my_turn_to_sign")) {
                boolean myTurnToSign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");
                if (myTurnToSign && pageView != null) {
                    // The sign builders store the item under "entity_file" or "entity_page" rather
                    // than "entity". A file is converted to a signature file and a page to a
                    // binder page before signing starts; with neither key nothing starts.
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO entity = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageView).startMySign(entity.toSignatureFile());
                    } else if (intent.hasExtra("entity_page")) {
                        BinderPageVO entity = (BinderPageVO) Parcels.unwrap(intent.getParcelableExtra("entity_page"));
                        ((PageViewFragment) pageView).startMySign(entity.toBinderPage());
                    }
                }
                intent.removeExtra("my_turn_to_sign");
            }

            if (intent.hasExtra("continue_prep_sign")) {
                boolean continuePrep = intent.getBooleanExtra("continue_prep_sign", false);
                if (continuePrep && pageView != null) {
                    // Only "entity_file" is handled here, so a preparing request built for a Page
                    // item, which carries "entity_page", is consumed without opening anything.
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO entity = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageView).showSignatureFile(entity.toSignatureFile());
                    }
                }
                intent.removeExtra("continue_prep_sign");
            }

            if (intent.hasExtra("view_sign_file")) {
                boolean viewFile = intent.getBooleanExtra("view_sign_file", false);
                if (viewFile && pageView != null) {
                    // As in the preparing branch, only a file item starts the sign flow, and the
                    // flag is cleared either way.
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO fileVO = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageView).startSignFlow(fileVO.toSignatureFile());
                    }
                }
                intent.removeExtra("view_sign_file");
            }

            if (intent.hasExtra("autoEditWebDoc")) {
                // Removed first so the edit is attempted at most once. The "entity" extra is
                // resolved to a page in this branch.
                intent.removeExtra("autoEditWebDoc");
                Page page = null;
                if (intent.hasExtra("entity")) {
                    Object parcel = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if (parcel instanceof BinderPageVO) {
                        // A page value object converts directly. A file value object is resolved
                        // to its first page through a temporary Document2 built from its two ids,
                        // and a null result leaves the fragment untouched.
                        page = ((BinderPageVO) parcel).toBinderPage();
                    } else if (parcel instanceof BinderFileVO) {
                        BinderFileVO old = (BinderFileVO) parcel;
                        Document2 document = new Document2();
                        document.setId(old.getItemId());
                        document.setObjectId(old.getObjectId());
                        page = document.getFirstPage();
                    }
                }
                if (page != null) {
                    ((PageViewFragment) pageView).notifyEntityChanged(page);
                }
            }
        }
    }

    /**
     * Uses the same entity packing as the other builders with "startRecording" set to true.
     * handleIntentExtras does not read that key; within this activity it is passed on only through
     * the fragment arguments built in onCreate.
     */
    public static Intent getRecordingIntent(Context context, BinderEntity binder, ObjectRef item) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        intent.putExtra("startRecording", true);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Short form of buildFeedIntent that does not restrict the view to this file and adds no
     * folder or extra arguments.
     */
    public static Intent getPageFeedIntent(Context context, BinderEntity binder, ObjectRef item, long feedSequence,
                                           String dstBinderId) {
        return buildFeedIntent(context, binder, item, feedSequence, dstBinderId, false, null, null);
    }
    /**
     * The feed sequence is always stored. The destination binder id is added only when non-empty,
     * and the folder only when non-null. Example: feedSequence 42 with an empty destination id
     * yields "file_page_feed_sequence" = 42 and no "extra_args_content_library_dst_binder_id" key.
     */
    public static Intent buildFeedIntent(Context context, BinderEntity binder, ObjectRef item, long feedSequence,
                                         String contentLibraryDstBinderId, boolean justShowThisFile, BinderFolderVO mBinderFolderVO, Bundle args) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        intent.putExtra("file_page_feed_sequence", feedSequence);
        if (!StringUtils.isNullOrEmpty(contentLibraryDstBinderId)) {
            intent.putExtra("extra_args_content_library_dst_binder_id", contentLibraryDstBinderId);
        }
        if (mBinderFolderVO != null) {
            intent.putExtra("BinderFolderVO", Parcels.wrap(mBinderFolderVO));
        }
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        if (item != null) {
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(pageVO));
            }
        }

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Merged last, so any key in args replaces the value set above. For example, args holding
        // "extra_just_show_this_file" = true override a false justShowThisFile argument.
        if (null != args) {
            intent.putExtras(args);
        }

        return intent;
    }

    /**
     * Chooses which single flag buildSignIntent sets; handleIntentExtras then runs the branch
     * matching that flag.
     */
    public enum SignMode {
        PREPARING,  // continue preparing a sign file
        SIGN,       // start sign flow
        VIEW        // view a sign file
    }

    /**
     * Uses a root sequence of -1, the same value handleIntentExtras falls back to when
     * "file_page_feed_sequence" is missing.
     */
    public static Intent getSignIntent(Context context, BinderEntity binder, ObjectRef item, SignMode mode, boolean callerAnnotationSDK, boolean autoEnableComment, Bundle args) {
        return buildSignIntent(context, binder, item, mode, callerAnnotationSDK, autoEnableComment, args, -1);
    }

    /**
     * Stores the item under "entity_file" for a Document2 or "entity_page" for a Page, the keys
     * the sign branches of handleIntentExtras look for. A null item adds no item extra, and a null
     * mode adds no flag. Example: mode VIEW with a Document2 item yields "entity_file" plus
     * "view_sign_file" = true.
     */
    public static Intent buildSignIntent(Context context, BinderEntity binder, ObjectRef item, SignMode mode, boolean callerAnnotationSDK, boolean autoEnableComment, Bundle args, long rootSequence) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity_file", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity_page", Parcels.wrap(pageVO));
            }
        }
        if (mode == SignMode.PREPARING)
            intent.putExtra("continue_prep_sign", true);
        else if (mode == SignMode.SIGN)
            intent.putExtra("my_turn_to_sign", true);
        else if (mode == SignMode.VIEW)
            intent.putExtra("view_sign_file", true);
        intent.putExtra("caller_annotation_sdk", callerAnnotationSDK);
        // The intent launches without the transition animation when the caller is the annotation
        // SDK; the boolean itself is stored either way.
        if (callerAnnotationSDK) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // handleIntentExtras passes this value to setLastPageId on each of its runs.
        intent.putExtra("file_page_feed_sequence", rootSequence);
        intent.putExtra("autoEnableComment", autoEnableComment);

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null != args) {
            intent.putExtras(args);
        }
        return intent;
    }

    /**
     * Sets "autoEnableAnno", so the next handleIntentExtras run switches the fragment to its
     * annotation tray once. Unlike several other builders, it takes no extra arguments bundle.
     */
    public static Intent getAnnotationIntent(Context context, BinderEntity binder, ObjectRef item, boolean callerAnnotationSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        intent.putExtra("autoEnableAnno", true);
        intent.putExtra("caller_annotation_sdk", callerAnnotationSDK);
        if (callerAnnotationSDK) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Returns null with a warning for a null binder or item instead of throwing. No mode flag and
     * no feed sequence are set, so handleIntentExtras only passes the default -1 page id for this
     * intent.
     */
    public static Intent getViewIntent(Context context, BinderEntity binder, ObjectRef item, boolean justShowThisFile, boolean isViewOnly, boolean mCanDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }

        if (item == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item instanceof Document2) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setObjectId(item.getObjectId());
            fileVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(fileVO));
        } else if (item instanceof Page) {
            BinderPageVO pageVO = new BinderPageVO();
            pageVO.setObjectId(item.getObjectId());
            pageVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(pageVO));
        }
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_can_do_position_comments", mCanDoPositionComments);

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * The folder is copied into a BinderFolderVO under "folder". An args bundle holding
     * "autoEnableComment" replaces the forced true value below, because args are merged last.
     */
    public static Intent getFolderIntent(Context context, BinderEntity binder, Folder folder, ObjectRef item, Bundle args) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVO));
        }
        if (item != null) {
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        intent.putExtra("autoEnableComment", true);    // always enable comment by default

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null != args) {
            intent.putExtras(args);
        }

        return intent;
    }

    /**
     * Uses the same null handling as getTransactionStartIntent. The signature file is copied into
     * a BinderFileVO under "signatureFile", separate from the "entity" extra that describes the
     * opened item.
     */
    public static Intent getSignatureFileIntent(Context context, BinderEntity binder,
                                                SignatureFile signatureFile, ObjectRef item,
                                                boolean justShowThisFile, boolean isViewOnly, boolean mIsTransactionTc, boolean mIsFromTransactionOverview, boolean isShowMoreButton, boolean mCanDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }

        if (signatureFile == null) {
            Log.w(TAG, "getStartIntent: no signatureFile object!");
            return null;
        }

        if (item == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());

        if (item instanceof Document2) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setObjectId(item.getObjectId());
            fileVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(fileVO));
        } else if (item instanceof Page) {
            BinderPageVO pageVO = new BinderPageVO();
            pageVO.setObjectId(item.getObjectId());
            pageVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(pageVO));
        }

        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(signatureFile);
        intent.putExtra("signatureFile", Parcels.wrap(binderFileVO));

        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", mIsTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", mIsFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", mCanDoPositionComments);

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Identifies the binder by its board id rather than its object id, marks the intent with
     * "binder-clip" and carries no item, so handleIntentExtras has no entity to resolve.
     */
    public static Intent getBinderClipIntent(Context context, UserBinder binder, Folder folder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getBoardId());
        intent.putExtra("binder-clip", true);
        if (folder != null) {
            BinderFolderVO fileVO = new BinderFolderVO();
            fileVO.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(fileVO));
        }

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }


    public static Intent getTodoIntent(Context context, BinderEntity binder, Task todo, ObjectRef item,
                                       boolean justShowThisFile,
                                       boolean isViewOnly, boolean mIsTransactionTc, boolean mIsFromTransactionOverview, boolean isShowMoreButton, boolean mCanDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (todo == null) {
            Log.w(TAG, "getStartIntent: no todo object!");
            return null;
        }
        if (item == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }

        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item instanceof Document2) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setObjectId(item.getObjectId());
            fileVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(fileVO));
        } else if (item instanceof Page) {
            BinderPageVO pageVO = new BinderPageVO();
            pageVO.setObjectId(item.getObjectId());
            pageVO.setItemId(item.getId());
            intent.putExtra("entity", Parcels.wrap(pageVO));
        }
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todo);
        intent.putExtra("todo", Parcels.wrap(todoVO));
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", mIsTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", mIsFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", mCanDoPositionComments);

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Sets "createTempWhiteBoard", which handleIntentExtras turns into a request for the
     * whiteboard annotation tray when the page view exists.
     */
    public static Intent getWhiteBoardIntent(Context context, BinderEntity binder, ObjectRef item) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, Navigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setObjectId(item.getObjectId());
                fileVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(fileVO));
            } else if (item instanceof Page) {
                BinderPageVO pageVO = new BinderPageVO();
                pageVO.setObjectId(item.getObjectId());
                pageVO.setItemId(item.getId());
                intent.putExtra("entity", Parcels.wrap(pageVO));
            }
        }
        intent.putExtra("createTempWhiteBoard", true);

        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: the mention input is hidden, a visible overlay is replaced by
        // the empty state, and then the fragment may consume the event. The activity closes only
        // when none of these apply and no annotation is active. With no page view, or with an
        // active annotation, the press does nothing here.
        if (pageView != null) {
            ((PageViewFragment) pageView).hideMentionInput();
            if (((PageViewFragment) pageView).isOverlayVisible()) {
                ((PageViewFragment) pageView).showEmptyState();
                return;
            }
            if (pageView.handleBackPressed()) {
                return;
            }
            if (!((PageViewFragment) pageView).isAnnotationActive()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_pager);
        // The receiver is registered before the fragment is set up and paired with the unregister
        // call in onDestroy. closeReceiver is a field initialized at construction, so it already
        // exists here.
        IntentFilter intentFilter = new IntentFilter("action_close_page_from_content_library");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
        // On a first launch, a new PageViewFragment receives every intent extra as its arguments.
        // After recreation the fragment manager has restored the old fragment, so it is looked up
        // in the container instead of adding a duplicate.
        if (savedInstanceState == null) {
            pageView = (PageViewBase) Fragment.instantiate(this, PageViewFragment.class.getName());
            Intent intent = getIntent();
            // A null intent gives the fragment null arguments.
            Bundle args = (intent != null) ? intent.getExtras() : null;
            FragmentDialogHelper.addFragment(getSupportFragmentManager(), pageView, args, "PageView", ViewIds.page_view_container);
        } else {
            // Restore fragments
            pageView = (PageViewBase) FragmentDialogHelper.findFragment(getSupportFragmentManager(), ViewIds.page_view_container);
        }
    }

    /**
     * Finishes the activity when a local broadcast with the close action arrives. The action is
     * checked again here, although the filter registered in onCreate already limits delivery to
     * that action.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_close_page_from_content_library".equals(action)) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY");
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. Without it, the local broadcast manager would keep
        // a reference to this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so handleIntentExtras and later resumes
        // read its extras instead of those of the launch intent.
        setIntent(intent);
        // An intent carrying "flow" or "content_library" is relaunched as a fresh start and this
        // instance finishes, instead of the intent being applied to the current page view.
        if (intent != null && (intent.hasExtra("flow") || intent.hasExtra("content_library"))) {
            startActivity(intent);
            finish();
        } else {
            handleIntentExtras();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onResume after onNewIntent, so a new intent is processed here a second
        // time. Flags removed on the first pass do not fire again.
        handleIntentExtras();
    }

    /**
     * Overrides the BaseActivity hook with a constant true, whatever intent opened the page.
     */
    @Override
    protected boolean isLandscapeLocked() {
        return true;
    }
}
