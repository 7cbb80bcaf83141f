/*
 * Turns binder items, files, signature files, meets and calls into started screens, either as
 * ready-built intents from PagerActivity, LiveMeetActivity and CallActivity or as fragments hosted
 * by a stack activity. Many public entry points first call MyProfileInteractorImpl.checkPermission
 * and finish in a private Unit-returning callback, which mostly funnels into navigateToFlow or
 * openHalfFlowDetail. Most page-viewer starts go through check2FA, which may hold the start until
 * a ChatController listener cached for that binder id answers. Scheduling, call-now, instant-meet
 * and meet-edit paths branch on a service type; for "SERVICE_ZOOM" (or vendor type 1) they show
 * progress, fetch client tokens in the activity's lifecycle scope, and the callbacks dismiss
 * progress before opening a page. Shared state is the static activityClasses table plus
 * SharedCache lookups keyed by binder id.
 */
package com.belrazo.mepsdk.alerts;

import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import app.binder.file.BinderFileFragment;
import app.binder.support.SharedCache;
import listeners.Callback;
import app.callback.ResultCallback;
import app.call3.CallActivity;
import app.call3.CallManager;
import app.call4.AbstractCallActivity;
import app.binder.controller.ChatController;
import app.resources.ClientInternal;
import kotlin.Unit;
import app.feed.CoreManager;
import app.ApplicationDelegate;
import app.esign.SignFlowDetailsFragment;
import binder.file.FileDetailFragment;
import app.files.BinderListAdapter;
import app.message.MessageDetailFragment;
import app.calrizo.CalriZoFragment;
import app.meet.call.RingCallManager;
import app.todo2.TodoDetailsFragment;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.ExitActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.meetflow.MeetFlowEditFragment;
import com.belrazo.mepsdk.schedule.CallNowFragment;
import com.belrazo.mepsdk.schedule.MemberListScreen;
import com.belrazo.mepsdk.token.ClientToken;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.zoom.EditMeetFragment;
import com.belrazo.mepsdk.zoom.InstantCallFragment;
import com.belrazo.mepsdk.zoom.ZoomCallNowFragment;
import com.belrazo.mepsdk.zoom.ZoomMeetingApi;
import com.belrazo.mepsdk.zoom.ZoomScheduleFragment;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from the static id-to-class table, so every member is static and may be called
 * from any context-holding caller; most methods silently do nothing when the context is null.
 */
public class Navigator {

    private static final String TAG = "Navigator";

    // activity classes by numeric id, resolved via getActivityClass()
    private static SparseArray<Class> activityClasses = new SparseArray<>();

    static {
        // Ids 8 and 25 both resolve to MXStackActivity; id 8 is the one used in this class
        // whenever a fragment is hosted by class name through "primary_fragment_clazz".
        activityClasses.put(4, LiveMeetActivity.class);
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(7, PagerActivity.class);
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        activityClasses.put(17, CallActivity.class);
        // AbstractCallActivity.createIntent asks for 22 when the ring names an account.
        activityClasses.put(22, MultiMeetRingActivity.class);
        activityClasses.put(25, MXStackActivity.class);
    }

    /**
     * Thin delegate so callers leave the app through ExitActivity instead of finishing activities
     * themselves.
     */
    public static void exitApp(Context context) {
        ExitActivity.exit(context);
    }

    /**
     * Starts from the application context rather than a caller's context, so
     * FLAG_ACTIVITY_NEW_TASK is required by Android; CLEAR_TOP brings an existing LiveMeetActivity
     * forward and removes the activities above it instead of stacking a second one.
     */
    public static void openLiveMeet() {
        Intent intent = new Intent(ApplicationDelegate.getContext(), LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ApplicationDelegate.getContext().startActivity(intent);
    }

    /**
     * Modes 0, 1 and 2 differ only in the last int passed to createIntentWithOrientation; all
     * three ignore a null context without logging.
     */
    public static void openLiveMeetMode0(Context context, Bundle args, int meetServiceType) {
        if (context != null) {
            context.startActivity(
                    LiveMeetActivity.createIntentWithOrientation(context, args, meetServiceType, 0));
        }
    }

    public static void openLiveMeetMode1(Context context, Bundle args, int meetServiceType) {
        if (context != null) {
            context.startActivity(
                    LiveMeetActivity.createIntentWithOrientation(context, args, meetServiceType, 1));
        }
    }

    /**
     * Unlike the other mode-2 variant this one passes no service type and uses the plain
     * createIntent overload.
     */
    public static void openLiveMeetMode2Default(Context context, Bundle args) {
        if (context != null) {
            context.startActivity(LiveMeetActivity.createIntent(context, args, 2));
        }
    }

    public static void openLiveMeetMode2(Context context, Bundle args, int meetServiceType) {
        if (context != null) {
            context.startActivity(LiveMeetActivity.createIntentWithOrientation(context, args,
                    meetServiceType, 2));
        }
    }

    /**
     * Opens a flow in the half-height HalfFlowDetailActivity; the actual start waits for the
     * permission check and then happens in openHalfFlowDetail.
     */
    public static void navigateToHalfFlow(Context context, BoardItem boardItem, Bundle args) {
        Log.i(TAG, "navigateToHalfFlow");
        if (boardItem == null) {
            Log.w(TAG, "navigateToHalfFlow: no binder flow object!");
            return;
        }
        // A fresh bundle is filled from args so the caller's bundle is never modified by the keys
        // added below.
        Bundle halfArgs = new Bundle();
        if (args != null) {
            halfArgs.putAll(args);
        }
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(boardItem);
        // openHalfFlowDetail reads only getId and the base object type from the BoardItem itself;
        // everything the hosted fragment needs travels in this bundle as a Parceler-wrapped
        // BinderFlowVO plus the half-mode flags.
        halfArgs.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        halfArgs.putBoolean("arg_flow_show_base_info", false);
        halfArgs.putBoolean("extra_need_clear_focus_for_edittext", true);
        halfArgs.putBoolean("arg_flow_show_is_half", true);

        // The lambda captures boardItem, halfArgs and context; nothing opens until checkPermission
        // invokes it.
        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> openHalfFlowDetail(boardItem, halfArgs, context, result));
    }

    /**
     * Uses LiveMeetActivity mode 1; the CallRecord is added under "call_item" only when present,
     * so a null call still opens the screen with just the extras.
     */
    public static void openLiveMeetCall(Context context, CallRecord call, Bundle extras) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, extras, 1);
            if (call != null) {
                intent.putExtra("call_item", call);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Builds the scheduler arguments, then picks the screen by the current group's session service
     * type: "SERVICE_ZOOM" fetches client tokens before opening ZoomScheduleFragment, any other
     * value opens MemberListScreen in MXStackActivity directly.
     */
    public static void navigateToMeetScheduler(Context context, UserBinder binder,
                                               List<BoardUser> attendees, long time) {
        Log.d(TAG, "navigateToMeetScheduler: originalBinder={}", binder);

        Bundle extras = new Bundle();
        // Zero means no preset time, so the "schedule_time" key is left out entirely rather than
        // stored as 0.
        if (time != 0) {
            extras.putLong("schedule_time", time);
        }

        // A non-null binder marks the schedule as type 1 and ships the binder as a UserBinderVO;
        // with a null binder neither key is set.
        if (binder != null) {
            extras.putInt("schedule_type", 1);

            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            extras.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }

        // Each enabled attendee becomes a BinderMemberVO holding only its object id and item id.
        // The list is put even when every attendee was disabled, so three disabled users yield an
        // empty "invitees" list, not a missing key.
        if (attendees != null) {
            List<EntityVO> boardUserVOS = new ArrayList<>();
            for (BoardUser m : attendees) {
                if (m.isDisabled()) { // NOT show the disabled users
                    continue;
                }

                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(m.getObjectId());
                vo.setItemId(m.getId());
                boardUserVOS.add(vo);
            }
            extras.putParcelable("invitees", Parcels.wrap(boardUserVOS));
        }

        // The service type string drives a string switch, which needs a non-null value; any value
        // other than "SERVICE_ZOOM" takes the default branch.
        final String meetServiceType = CoreManager.getInstance().getUserManager().getCurrentGroup().getSessionServiceType();
        Log.d(TAG, "navigateToMeetScheduler: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM": {
                // Progress is shown before the asynchronous token request; both the success
                // callback and the error callback dismiss it again.
                ProgressHelper.showSimple(context);
                // The context must be an AppCompatActivity on this branch, since its lifecycle
                // scope hosts the token request; any other Context type fails the cast with
                // ClassCastException.
                LifecycleCoroutineScope ls = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomMeetingApi.INSTANCE.getClientTokens(ls,
                        "zoom",
                        token -> openZoomClientPage(extras, context, token),
                        (code, error) -> openZoomMeetingError(context, code, error));
                break;
            }
            // The default branch starts synchronously with no progress indicator and no token.
            default: {
                UiUtils.startFragmentActivity(context, MXStackActivity.class, MemberListScreen.class,
                        extras);
                break;
            }
        }
    }

    /**
     * Shortcut for a scheduler with no binder and no attendees, so only "schedule_time" (when
     * non-zero) is set before the service-type branch.
     */
    public static void navigateToMeetSchedulerAtTime(Context context, long time) {
        Log.d(TAG, "navigateToMeetScheduler: ");
        navigateToMeetScheduler(context, null, null, time);
    }

    /**
     * Waits for the permission check, then calls navigateToFlow with checkPermission true, so file
     * flows of type 20 or 70 are redirected to the comment viewer.
     */
    public static void navigateToFlowWhenReady(Context context, BoardItem boardItem, Bundle bundle) {
        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> navigateToFlowOnCheck(context, boardItem, bundle, result));
    }

    /**
     * The BoardItem comes from feed.getFlow(); only feeds of type 102 also attach their
     * BinderFeedVO, and the keyboard flag is always stored under "arg_flow_detail_show_keyboard".
     */
    public static void navigateToFlowFromFeed(Context context, BinderFeed feed, boolean keyboard) {
        Bundle extras = new Bundle();
        BoardItem boardItem = feed.getFlow();
        // For a feed of any other type the bundle carries just the keyboard flag.
        if (feed.getType() == 102) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            extras.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
        }
        extras.putBoolean("arg_flow_detail_show_keyboard", keyboard);

        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> openFlowAfterCheck(context, boardItem, extras, result));
    }

    /**
     * Central flow opener. With checkPermission true, types 20 and 70 leave early for
     * navigateToComment; otherwise the base object type picks a fragment class name, which
     * MXStackActivity hosts, while type 60 is handed to a meet callback or the service callback
     * instead. Group conversations and types that map to no fragment open nothing.
     */
    private static void navigateToFlow(Context context, BoardItem boardItem, Bundle bundle,
                                       boolean checkPermission) {
        Log.i(TAG, "navigateToFlow");
        if (boardItem == null) {
            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return;
        }

        // Read once and reused for the comment redirect, the fragment switch, the type 60 branch
        // and the choice of whether to go through check2FA.
        int type = boardItem.getBaseObjectType();
        if (checkPermission) {
            // 文件类型的flow，打开评论页面
            if (type == 20 || type == 70) {
                // The comment viewer is keyed by a BinderEntity holding only the binder id. The
                // file is the page's parent file for a Page, or the base object itself when it is
                // a Document2; its parent folder gets the same binder id.
                BinderEntity binderObject = new BinderEntity();
                binderObject.setObjectId(boardItem.getBinderId());
                EntityBase baseItem = boardItem.getBaseObject();
                Document2 file = null;
                if (baseItem instanceof Page) {
                    file = ((Page) baseItem).getFile();
                } else if (baseItem instanceof Document2) {
                    file = (Document2) baseItem;
                }

                Folder folder = null;
                if (file != null) {
                    folder = file.getParent();
                    if (folder != null) {
                        folder.setObjectId(boardItem.getBinderId());
                    }
                }
                // The base object itself is also given the binder id before being passed on;
                // navigateToComment then returns without starting anything unless it is a Page or
                // Document2.
                baseItem.setObjectId(boardItem.getBinderId());
                navigateToComment(context, binderObject, folder, baseItem, bundle);
                return;
            }
        }
        String fragment;
        // A throwaway BinderEntity with only the binder id, built just so
        // BinderUtil.isGroupConversation can test it.
        final BinderEntity binder = new BinderEntity();
        binder.setObjectId(boardItem.getBinderId());
        if (BinderUtil.isGroupConversation(binder)) {
            // do not open flows in a group conversation
            return;
        }
        switch (type) {
            case 20: {
                fragment = BinderFileFragment.class.getName();
                break;
            }
            case 10: {
                fragment = MessageDetailFragment.class.getName();
                break;
            }
            case 50: {
                fragment = SignFlowDetailsFragment.class.getName();
                break;
            }
            case 40: {
                fragment = TodoDetailsFragment.class.getName();
                break;
            }
            case 70: {
                fragment = FileDetailFragment.class.getName();
                break;
            }
            case 30: {
                fragment = CalriZoFragment.class.getName();
                break;
            }
            // A transaction base object with type 0, or a base object that is not a transaction,
            // gets no fragment, so nothing opens.
            case 80: {
                // Only a BinderTransaction whose own type is non-zero selects
                // ActionDetailsFragment.
                EntityBase baseItem = boardItem.getBaseObject();
                if (baseItem instanceof BinderTransaction) {
                    BinderTransaction transaction = (BinderTransaction) baseItem;
                    if (transaction.getType() != 0) {
                        fragment = ActionDetailsFragment.class.getName();
                    } else {
                        fragment = null;
                    }
                } else {
                    fragment = null;
                }
                break;
            }
            default: {
                fragment = null;
                break;
            }
        }
        // 如果没有ID，按照新页面取flow
        if (TextUtils.isEmpty(boardItem.getId()) && bundle != null && bundle.containsKey("x")) {
            // Applies only when the item has an empty id and the caller's bundle contains "x"; it
            // replaces whatever the switch chose, so a type 10 item with no id and "x" opens
            // CalriZoFragment. A null bundle never takes this path.
            fragment = CalriZoFragment.class.getName();
        }

        // When the caller passed a bundle it is modified in place: BinderFlowVO and the focus flag
        // are added to the caller's own object, not to a copy.
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(boardItem);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        // Type 60 is tested before the fragment check, so it is handled here even though the
        // switch gave it no fragment.
        if (type == 60) {
            final EntityBase baseObject = boardItem.getBaseObject();
            // The meet listener lives in SharedCache under a null id with key "MeetViewListener";
            // when it is present and the base object is a UserBinder, the listener receives a
            // MeetItem built from it and no activity is started here.
            Callback meetCallback =
                    (Callback) SharedCache.getInstance().get(null,
                            "MeetViewListener");
            if (meetCallback != null && baseObject instanceof UserBinder) {
                Log.i(TAG, "Show meet detail: notify callback");
                meetCallback.onResult(null, new MeetItem(((UserBinder) baseObject)));
            } else {
                // Without a usable listener, the bundle (already holding BinderFlowVO) is passed
                // to the application's service callback; if none is registered, nothing happens.
                if (ApplicationDelegate.getInstance().getServiceCallback() != null) {
                    ApplicationDelegate.getInstance().getServiceCallback().launch(context, bundle);
                }
            }
        } else if (fragment != null) {
            // Only reached for a non-null class name, so the emptiness test below is always passed
            // here.
            final Intent intent =
                    new Intent(context, getActivityClass(8));
            if (!TextUtils.isEmpty(fragment)) {
                intent.putExtra("primary_fragment_clazz", fragment);
            }
            intent.putExtra("primary_fragment_args", bundle);
            // An Application context has no task of its own, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it; activity contexts keep the
            // default task.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Types 20, 70 and 30 go through check2FA; when checkPermission was true, 20 and 70
            // already left through the comment path, so in that case only type 30 reaches this
            // test as true.
            if (type == 20 || type == 70 || type == 30) {
                check2FA(context, boardItem.getBinderId(), intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Same route as navigateToFlowWhenReady but with a new bundle holding only the keyboard flag,
     * so the caller's extras are never touched.
     */
    public static void navigateToFlowWithKeyboard(Context context, BoardItem boardItem,
                                                  boolean keyboard) {
        Bundle extras = new Bundle();
        extras.putBoolean("arg_flow_detail_show_keyboard", keyboard);

        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> navigateToFlowDetailWithKeyboard(context, boardItem, extras, result));
    }

    /**
     * Runs two permission checks in sequence: this one, then the one inside
     * navigateToFlowWithBinderName, which is called with isShowBinderName false and isHalf in its
     * open position.
     */
    public static void navigateToFlowWithOptions(Context context, BoardItem boardItem,
                                                 boolean keyboard, final boolean isHalf) {
        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> navigateToFlowWithOptionsOnCheck(context, boardItem, keyboard, isHalf, result));
    }

    /**
     * The open flag becomes navigateToFlow's checkPermission argument, so open false skips the
     * comment redirect for types 20 and 70 and opens their detail fragments instead.
     */
    public static void navigateToFlowWithBinderName(Context context, BoardItem boardItem,
                                                    boolean showKeyboard, boolean open,
                                                    boolean isShowBinderName) {
        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        args.putBoolean("arg_flow_detail_show_binder_name", isShowBinderName);

        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> navigateToFlowWithArgs(context, boardItem, args, open, result));
    }

    /**
     * Opens PagerActivity with no sorting, refresh on and no extra bundle, which makes the sorted
     * variant write "sortType" -1.
     */
    public static void navigateToPageViewSimple(Context context, BinderEntity binderObject,
                                                EntityBase openedPage) {
        Navigator.navigateToPageViewSorted(context, binderObject, openedPage, null, null, true,
                null);
    }

    /**
     * Like the other page-view entry points, this accepts only a Page or Document2 and logs and
     * returns otherwise; the binder object must be non-null because its object id keys the
     * check2FA lookup.
     */
    public static void navigateToPageViewSorted(Context context, BinderEntity binderObject,
                                                EntityBase openedPage, BinderListAdapter.SortField field,
                                                BinderListAdapter.SortOrder order,
                                                boolean refresh, Bundle bundle) {

        Log.i(TAG, "navigateToPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "openedPage need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getBinderIntent(context, binderObject, openedPage);
            // Sort keys: a field writes its code as "sortType" plus "sortOrdering" (the order's
            // code, or 0 when order is null); no field writes "sortType" -1 and no ordering key at
            // all.
            if (field != null) {
                intent.putExtra("sortType", field.getCode());
                if (order != null) {
                    intent.putExtra("sortOrdering", order.getCode());
                } else {
                    intent.putExtra("sortOrdering", 0);
                }
            } else {
                intent.putExtra("sortType", -1);
            }
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            // Added last, so keys in the caller's bundle overwrite the sort and refresh extras set
            // above, because Intent.putExtras replaces existing keys.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    public static void navigateToPageView(Context context, BinderEntity binderObject,
                                           EntityBase openedPage, boolean refresh) {
        Log.i(TAG, "navigateToPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "openedPage need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getBinderIntent(context, binderObject, openedPage);
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Builds a feed intent with sequence -1 and the given file id and folder, passing true and the
     * extra bundle through to PagerActivity.buildFeedIntent.
     */
    public static void navigateToPageViewInFolderWithArgs(Context context,
                                                          BinderEntity binderObject,
                                                          EntityBase openedPage,
                                                          boolean refresh,
                                                          String fileId,
                                                          BinderFolderVO binderFolderVO,
                                                          Bundle extra) {
        Log.i(TAG, "navigateToPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "openedPage need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.buildFeedIntent(context, binderObject, openedPage, -1L,
                    fileId, true, binderFolderVO, extra);
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Counterpart of the method above that passes a real feed sequence, no file id, false and no
     * extra bundle.
     */
    public static void navigateToPageViewInFolder(Context context,
                                                  BinderEntity binderObject,
                                                  EntityBase openedPage, boolean refresh,
                                                  long sequence,
                                                  BinderFolderVO binderFolderVO) {
        Log.i(TAG, "navigateToPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "openedPage need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent =
                    PagerActivity.buildFeedIntent(context, binderObject, openedPage, sequence,
                            null, false, binderFolderVO, null);
            if (refresh) {
                intent.putExtra("@pageview_refresh@", true);
            }
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * The refresh, migration and page-viewer flags are all handed to PagerActivity.getViewIntent
     * instead of being set here as extras.
     */
    public static void navigateToPageViewWithOptions(Context context,
                                                     BinderEntity binderObject,
                                                     EntityBase openedPage,
                                                     boolean refresh,
                                                     boolean migrationMode,
                                                     boolean pageViewerMode) {
        Log.i(TAG, "navigateToPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "openedPage need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getViewIntent(context, binderObject, openedPage, refresh,
                    migrationMode, pageViewerMode);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Convenience overload with no extra bundle.
     */
    public static void navigateToComment(Context context, BinderEntity binderObject,
                                         Folder parent, EntityBase openedPage) {
        navigateToComment(context, binderObject, parent, openedPage, null);
    }

    /**
     * Reached from navigateToFlow's comment redirect as well as directly; the parent folder may be
     * null, which happens there when the file has no parent or the base object is neither a Page
     * nor a Document2.
     */
    public static void navigateToComment(Context context, BinderEntity binderObject,
                                         Folder parent, EntityBase openedPage,
                                         Bundle bundle) {
        Log.i(TAG, "navigateToCommentAtPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "entity need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent =
                    PagerActivity.getFolderIntent(context, binderObject, parent, openedPage, bundle);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Same validation and check2FA path as the other page views, using PagerActivity's recording
     * intent.
     */
    public static void navigateToAutoRecordingAtPageView(Context context,
                                                          BinderEntity binderObject,
                                                          EntityBase openedPage) {
        Log.i(TAG, "navigateToAutoRecordingAtPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "entity need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getRecordingIntent(context, binderObject, openedPage);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Fixed flags for a to-do attachment: no refresh, no editing, no comment, no edit refresh,
     * with mandatory-read and signature-file refresh on.
     */
    public static void navigateToAttachments(Context context,
                                             BinderEntity binderObject, Task todo,
                                             EntityBase openedAttachment) {
        navigateToAttachmentsPageView(context, binderObject, todo, openedAttachment, false, false,
                false, false, true, true);
    }

    /**
     * The six booleans are passed through positionally to PagerActivity.getTodoIntent.
     */
    public static void navigateToAttachmentsPageView(Context context,
                                                      BinderEntity binderObject, Task todo,
                                                      EntityBase openedAttachment,
                                                      boolean refresh,
                                                      boolean isAllowEditAttachment,
                                                      boolean isComment,
                                                      boolean refreshAttachmentEdit,
                                                      boolean refreshAttachmentMandatoryRead,
                                                      boolean refreshEdittingSignatureFile) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof Page || openedAttachment instanceof Document2)) {
            Log.w(TAG,
                    "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getTodoIntent(context, binderObject, todo,
                    openedAttachment, refresh, isAllowEditAttachment, isComment,
                    refreshAttachmentEdit, refreshAttachmentMandatoryRead,
                    refreshEdittingSignatureFile);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Annotation view that forwards refresh to PagerActivity.getAnnotationIntent.
     */
    public static void navigateToAnnotationAtPageView(Context context,
                                                       BinderEntity binderObject,
                                                       EntityBase openedAnnotation,
                                                       boolean refresh) {
        Log.i(TAG, "navigateToAnnotationAtPageView()");

        if (!(openedAnnotation instanceof Page || openedAnnotation instanceof Document2)) {
            Log.w(TAG, "entity need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getAnnotationIntent(context, binderObject,
                    openedAnnotation, refresh);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Opens the whiteboard intent; needJumpToBoard is accepted but not passed on to
     * PagerActivity.getWhiteBoardIntent.
     */
    public static void navigateToAnnotationAtPageViewWithoutFlag(Context context,
                                                                 BinderEntity binderObject,
                                                                 EntityBase openedAnnotation,
                                                                 boolean needJumpToBoard) {
        Log.i(TAG, "navigateToAnnotationAtPageView()");

        if (!(openedAnnotation instanceof Page || openedAnnotation instanceof Document2)) {
            Log.w(TAG, "entity need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getWhiteBoardIntent(context, binderObject,
                    openedAnnotation);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Transaction attachment view where every flag and the mandatory-read VO come from the caller;
     * the VO may be null, as navigateToTransactionAttachments passes.
     */
    public static void navigateToAttachmentsPageWithOptions(Context context,
                                                            BinderEntity binderObject,
                                                            BinderTransaction transaction,
                                                            EntityBase openedAttachment,
                                                            MandatoryReadAttachmentVO mandatoryReadAttachmentVO,
                                                            boolean refresh,
                                                            boolean isAllowEditAttachment,
                                                            boolean isComment,
                                                            boolean refreshAttachmentEdit,
                                                            boolean refreshAttachmentMandatoryRead,
                                                            boolean refreshEdittingSignatureFile) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof Page || openedAttachment instanceof Document2)) {
            Log.w(TAG,
                    "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getTransactionStartIntent(context, binderObject,
                    transaction, openedAttachment, mandatoryReadAttachmentVO, refresh,
                    isAllowEditAttachment, isComment, refreshAttachmentEdit,
                    refreshAttachmentMandatoryRead, refreshEdittingSignatureFile);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Uses the same fixed flags as navigateToAttachments: four false, then true, true.
     */
    public static void navigateToSignatureAttachments(Context context, BinderEntity binderObject,
                                                      SignatureFile file, EntityBase openedAttachment) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof Page || openedAttachment instanceof Document2)) {
            Log.w(TAG,
                    "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getSignatureFileIntent(context, binderObject, file,
                    openedAttachment, false, false, false, false, true, true);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Unlike most page views this starts PagerActivity directly with no check2FA gate and no Page
     * or Document2 check.
     */
    public static void navigateToBinderClip(Context context, UserBinder binderObject,
                                        Folder clipObject) {
        Log.i(TAG, "navigateToBinderClipAtPageView()");

        if (context != null) {
            Intent intent = PagerActivity.getBinderClipIntent(context, binderObject, clipObject);
            context.startActivity(intent);
        }
    }

    /**
     * Viewing shortcut with comments not auto-enabled and no extra bundle.
     */
    public static void navigateToSignFile(Context context, BinderEntity binderObject,
                                          SignatureFile signatureFile, boolean previewMode) {
        navigateToSignAtFileForViewing(context, binderObject, signatureFile, previewMode, false,
                null);
    }

    /**
     * Builds a SIGN-mode intent with the caller's feed sequence and passes false and null for the
     * two options before it; previewMode is forwarded unchanged.
     */
    public static void navigateToSignAtFileForSigning(Context context, BinderEntity binderObject,
                                                      SignatureFile signatureFile,
                                                      boolean previewMode, long sequence) {
        Log.i(TAG,
                "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}",
                context, binderObject, signatureFile, previewMode);
        if (context != null) {
            Intent intent = PagerActivity.buildSignIntent(context, binderObject, signatureFile,
                    PagerActivity.SignMode.SIGN, previewMode, false, null, sequence);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * VIEW mode through PagerActivity.getSignIntent, which takes the auto-comment flag and an
     * optional bundle but no sequence.
     */
    public static void navigateToSignAtFileForViewing(Context context, BinderEntity binderObject,
                                                      SignatureFile signatureFile,
                                                      boolean previewMode,
                                                      boolean isAutoEnableComment, Bundle bundle) {
        Log.i(TAG,
                "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}",
                context, binderObject, signatureFile, previewMode, isAutoEnableComment);
        if (context != null) {
            Intent intent = PagerActivity.getSignIntent(context, binderObject, signatureFile,
                    PagerActivity.SignMode.VIEW, previewMode, isAutoEnableComment, bundle);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Starts the ring screen for a meet given as a UserBinder (session key) or a Chat2 (meet key);
     * any other type, or a null key, is logged and ignored. AbstractCallActivity.createIntent
     * picks the ring activity from whether an account id is given.
     */
    public static void navigateToRing(Context context, EntityBase meet,
                                      String binderId, String accountId,
                                      RingCallManager.CallType type, boolean autoAccept,
                                      boolean isFromNormalMIA) {
        String meetKey = null;
        boolean isUserBinderMeet = meet instanceof UserBinder;
        if (isUserBinderMeet) {
            meetKey = ((UserBinder) meet).getMeetSessionKey();
        } else if (meet instanceof Chat2) {
            meetKey = ((Chat2) meet).getMeetKey();
        }

        // A null meet also ends here, because neither instanceof test matches it and meetKey stays
        // null.
        if (meetKey == null) {
            Log.w(TAG, "navigateToRing: invalid meet object!");
            return;
        }

        Log.i(TAG, "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}",
                accountId, type, autoAccept, isFromNormalMIA);
        if (context != null) {
            Intent intent = AbstractCallActivity.createIntent(context, binderId, accountId);
            // setFlags replaces any flags createIntent may have set, leaving only
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isUserBinderMeet) {
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(((UserBinder) meet));
                intent.putExtra("UserBinderVO", Parcels.wrap(binderVO));
            } else if (meet instanceof Chat2) {
                intent.putExtra("MeetBinderObjectVO",
                        Parcels.wrap(MeetBinderObjectVO.copyFrom(((Chat2) meet))));
            }
            // The account id extra is added only when non-empty, so null and "" behave the same.
            if (!TextUtils.isEmpty(accountId)) {
                intent.putExtra("account_id", accountId);
            }
            // The CallType goes in as a Serializable extra; auto-accept and the MIA flag are
            // always written, including when false.
            intent.putExtra("ring_type", type);
            intent.putExtra("auto_accept", autoAccept);
            intent.putExtra("fromNormalMIA", isFromNormalMIA);
            context.startActivity(intent);
        }
    }

    /**
     * Ring without an account id and with isFromNormalMIA false.
     */
    public static void navigateToRingWithType(Context context, EntityBase meet, String binderId,
                                              RingCallManager.CallType ringType, boolean autoAccept) {
        navigateToRing(context, meet, binderId, null, ringType, autoAccept, false);
    }

    /**
     * Shows an incoming call only when no live meet is in progress and CallManager has no last
     * ring call; otherwise the call is only logged.
     */
    public static void navigateToIncomingCall(Context context, CallRecord call, Bundle data) {
        if (!LiveMeetManager.isMeetInProgress() && CallManager.getInstance().getLastRingCall() == null) {
            Log.i(TAG, "navigateToIncomingCall");
            if (context != null) {
                Intent intent = CallActivity.newIntent(context, call);
                if (data != null) {
                    intent.putExtras(data);
                }
                context.startActivity(intent);
            }
        } else {
            Log.w(TAG, "navigateToIncomingCall: meet existing");
        }
    }

    /**
     * Picks the audio-call screen: a null call item uses the current group's session service type,
     * while a given call item decides by its own type, 1 meaning "SERVICE_ZOOM" and any other
     * value "SERVICE_DEFAULT".
     */
    public static void navigateToAudioCall(Context context, Meet callItem, Bundle data) {
        if (context == null) {
            Log.w(TAG, "navigateToAudioCall: invalid context!");
            return;
        }

        String meetServiceType;
        if (callItem == null) {
            meetServiceType = CoreManager.getInstance().getUserManager().getCurrentGroup().getSessionServiceType();
        } else {
            // The Meet must actually be a MeetItem here; the cast throws ClassCastException for
            // any other Meet implementation.
            if (((MeetItem) callItem).getType() == 1) {
                meetServiceType = "SERVICE_ZOOM";
            } else {
                meetServiceType = "SERVICE_DEFAULT";
            }
        }
        Log.d(TAG, "navigateToAudioCall: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM": {
                navigateToZoomInstantMeet(context, data);
                break;
            }
            default: {
                startDefaultAudioCall(context, callItem, data);
                break;
            }
        }
    }

    /**
     * Default audio path using LiveMeetActivity mode 0, with the call under "call_item" when
     * present.
     */
    private static void startDefaultAudioCall(Context context, Meet callItem,
                                              Bundle bundle) {
        if (context == null) {
            Log.w(TAG, "startDefaultAudioCall: invalid context!");
            return;
        }

        Intent intent = LiveMeetActivity.createIntent(context, bundle, 0);
        if (callItem != null) {
            intent.putExtra("call_item", callItem);
        }
        context.startActivity(intent);
    }

    /**
     * Looks up the activityClasses table; an id with no entry throws IllegalArgumentException,
     * e.g. id 6 gives "Class not found for #6".
     */
    public static Class getActivityClass(int activityClass) {
        Class aClass = activityClasses.get(activityClass);
        if (aClass == null) {
            throw new IllegalArgumentException(
                    String.format("Class not found for #%d", activityClass));
        }
        return aClass;
    }

    /**
     * Customer live chat sessions are sent to ClientProjectActivity whatever class was asked for;
     * otherwise the requested class is returned unchanged.
     */
    public static Class<? extends Activity> resolveActivityClass(
            Class<? extends Activity> activityClass) {
        return ClientInternal.isCustomerLiveChat() ? ClientProjectActivity.class : activityClass;
    }

    /**
     * Hosts any fragment class in MXStackActivity with "force_fullscreen" set; args are attached
     * only when non-null.
     */
    public static void navigateToFullscreenFragment(Context context,
                                                    Class<? extends Fragment> cls,
                                                    Bundle args) {
        final Intent intent =
                new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);
        String name = cls.getName();
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra("primary_fragment_clazz", name);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // Same rule as in navigateToFlow: an Application context needs FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * After the permission check, showSignDetails opens SignFlowDetailsFragment in MXStackActivity
     * with the binder id and the file as a BinderFileVO.
     */
    public static void navigateToSignDetail(Context context, String binderId,
                                            SignatureFile signDocument) {
        Log.d(TAG, "navigateToSignDetail: ");
        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> showSignDetails(binderId, signDocument, context, result));
    }

    /**
     * Like navigateToSignDetail, but the opened fragment also receives the start tag as
     * "arg_start_from_tag" and the feed sequence as "feed_sequence".
     */
    public static void navigateToSignDetailWithFeed(Context context, String binderId,
                                                    SignatureFile signatureFile, int tag,
                                                    long sequence) {
        Log.d(TAG, "navigateToSignDetail: isFrom={}, feedSequence={}", tag, sequence);
        MyProfileInteractorImpl.getInstance().checkPermission(
                result -> openSignFlowDetailsWithFeed(binderId, tag, sequence, signatureFile, context,
                        result));
    }

    /**
     * VIEW-mode counterpart of navigateToSignAtFileForSigning that keeps the feed sequence.
     */
    public static void navigateToSignFileWithFeed(Context context, BinderEntity binderObject,
                                                  SignatureFile signatureFile, boolean previewMode, long sequence) {
        if (context != null) {
            Intent intent =
                    PagerActivity.buildSignIntent(context, binderObject, signatureFile,
                            PagerActivity.SignMode.VIEW, previewMode, false, null, sequence);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Gate in front of most page-viewer starts. The ChatController cached for this binder id under
     * "ChatController" decides: with no controller or no bool listener the intent starts at once;
     * otherwise the listener is asked and the start waits for its answer.
     */
    private static void check2FA(Context context, String binderId, Intent intent) {
        Log.i(TAG, "check2FA() called with: context = {}, binderId = {}, intent = {}", context,
                binderId, intent);
        ChatController controller =
                (ChatController) SharedCache.getInstance().get(binderId, "ChatController");
        // The immediate start uses the context directly, so callers check it for null before
        // getting here.
        if (controller == null || controller.getBoolListener() == null) {
            Log.i(TAG, "check2FA: No 2FA required");
            context.startActivity(intent);
            return;
        }

        // The listener receives the activity's content root when the context is an Activity, and
        // null for any other context.
        View rootView = null;
        if (context != null && context instanceof Activity) {
            rootView = ((Activity) context).findViewById(android.R.id.content);
        }
        controller.getBoolListener().onAction(rootView, new ResultCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean done) {
                Log.i(TAG, "check2FA: onCompleted() called with: result = {}", done);
                // Only a true answer starts the intent; false leaves the user on the current
                // screen.
                if (done) {
                    context.startActivity(intent);
                }
            }

            // Errors are only logged, so a failed check also starts nothing.
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "check2FA: onError() called with: errorCode = {}, errorMsg = {}",
                        errorCode, errorMsg);
            }
        });
    }

    /**
     * Kotlin-callback adapter: returns Unit-typed null and hands off to navigateToFlow with
     * checkPermission true.
     */
    private static Unit openFlowAfterCheck(Context context, BoardItem boardItem,
                                                 Bundle bundle,
                                                 Boolean result) {
        navigateToFlow(context, boardItem, bundle, true);
        return null;
    }

    /**
     * Builds the sign-detail arguments only once the permission check has called back, using the
     * fragment tag "SignFlowDetailsFragment".
     */
    private static Unit showSignDetails(String binderId, SignatureFile signDocument,
                                              Context context,
                                              Boolean result) {
        Bundle args = new Bundle();
        args.putString("binderId", binderId);
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(signDocument);
        args.putParcelable("BinderFileVO", Parcels.wrap(file));
        UiUtils.startStackActivityWithArg(context, MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), args, "SignFlowDetailsFragment");
        return null;
    }

    /**
     * Passes open straight through as navigateToFlow's checkPermission argument.
     */
    private static Unit navigateToFlowWithArgs(Context context, BoardItem boardItem,
                                                     Bundle args, boolean open,
                                                     Boolean result) {
        navigateToFlow(context, boardItem, args, open);
        return null;
    }

    /**
     * Success callback for the scheduler's token fetch: dismisses the progress started in
     * navigateToMeetScheduler, adds the token as "client_token" when non-null, then opens
     * ZoomScheduleFragment with the same extras the caller built.
     */
    private static Unit openZoomClientPage(Bundle extras, Context context,
                                                 ClientToken.ZoomClientToken token) {
        ProgressHelper.dismiss2();
        if (token != null) {
            extras.putParcelable("client_token", token);
        }
        UiUtils.startFragmentActivity(context, MXStackActivity.class, ZoomScheduleFragment.class,
                extras);
        return null;
    }

    /**
     * Like the scheduler's "SERVICE_ZOOM" branch, this needs an AppCompatActivity context; both
     * outcomes open InstantCallFragment, a failed fetch simply without a token.
     */
    public static void navigateToZoomInstantMeet(Context context, Bundle bundle) {
        Log.d(TAG, "navigateToZoomInstantMeet: ");
        ProgressHelper.showSimple(context);
        LifecycleCoroutineScope ls = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
        ZoomMeetingApi.INSTANCE.getClientTokens(ls,
                "zoom",
                token -> openZoomMeetingFragment(bundle, context, token),
                (code, error) -> openZoomMeetingFragmentNoToken(context, bundle, code, error));
    }

    /**
     * Success callback for navigateToCallNow; opens ZoomCallNowFragment in the id-8 stack activity
     * under tag "ZMCallNow".
     */
    private static Unit openZoomCallNowPage(Bundle extras,
                                                  Context context,
                                                  ClientToken.ZoomClientToken token) {
        ProgressHelper.dismiss2();
        if (token != null) {
            extras.putParcelable("client_token", token);
        }
        UiUtils.startStackActivityWithArg(context, getActivityClass(8),
                ZoomCallNowFragment.class.getName(), extras, "ZMCallNow");
        return null;
    }

    /**
     * Success callback for navigateToMeetEdit; the extras already hold the UserBinderVO and the
     * save type.
     */
    private static Unit openZoomEditMeetPage(Bundle extras,
                                                   Context context,
                                                   ClientToken.ZoomClientToken token) {
        ProgressHelper.dismiss2();
        if (token != null) {
            extras.putParcelable("client_token", token);
        }
        UiUtils.startStackActivityWithArg(context, getActivityClass(8),
                EditMeetFragment.class.getName(), extras, "ZMEditMeetFragment");
        return null;
    }

    /**
     * Error callback for meet edit: the code and message are dropped and the edit page still
     * opens, just without "client_token".
     */
    private static Unit openZoomEditMeetPageNoToken(Context context,
                                                          Bundle extras,
                                                          Integer code,
                                                          String error) {
        ProgressHelper.dismiss2();
        UiUtils.startStackActivityWithArg(context, getActivityClass(8),
                EditMeetFragment.class.getName(), extras, "ZMEditMeetFragment");
        return null;
    }

    /**
     * Success callback for navigateToZoomInstantMeet; a null token still opens the fragment.
     */
    private static Unit openZoomMeetingFragment(Bundle args, Context context,
                                                      ClientToken.ZoomClientToken token) {
        ProgressHelper.dismiss2();
        if (token != null) {
            args.putParcelable("client_token", token);
        }
        UiUtils.startFragmentActivity(context, MXStackActivity.class, InstantCallFragment.class,
                args);
        return null;
    }

    /**
     * Error callback for the instant meet, so a failed fetch still opens the same page.
     */
    private static Unit openZoomMeetingFragmentNoToken(Context context,
                                                             Bundle args,
                                                             Integer code,
                                                             String error) {
        ProgressHelper.dismiss2();
        UiUtils.startFragmentActivity(context, MXStackActivity.class, InstantCallFragment.class,
                args);
        return null;
    }

    /**
     * Error callback for the scheduler: unlike the instant-meet and edit paths, a failed token
     * fetch opens nothing and shows the not-supported error instead.
     */
    private static Unit openZoomMeetingError(Context context,
                                                   Integer code,
                                                   String error) {
        ProgressHelper.dismiss2();
        AndroidUtils.showNotSupportedError(context);
        return null;
    }

    /**
     * Same service-type switch as the scheduler; here "SERVICE_ZOOM" needs an AppCompatActivity
     * context and opens ZoomCallNowFragment after the token fetch, while any other type opens
     * CallNowFragment with the caller's bundle under CallNowFragment.TAG10.
     */
    public static void navigateToCallNow(Context context, Bundle data) {
        Log.d(TAG, "navigateToMeetEdit: ");
        final String meetServiceType = CoreManager.getInstance().getUserManager().getCurrentGroup().getSessionServiceType();
        Log.d(TAG, "navigateToCallNow: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            case "SERVICE_ZOOM": {
                ProgressHelper.showSimple(context);
                LifecycleCoroutineScope ls = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomMeetingApi.INSTANCE.getClientTokens(ls,
                        "zoom",
                        token -> openZoomCallNowPage(data, context, token),
                        (code, error) -> openZoomMeetingErrorNoToken(context, code, error));
                break;
            }
            default: {
                UiUtils.startStackActivityWithArg(context, getActivityClass(8),
                        CallNowFragment.class.getName(), data, CallNowFragment.TAG10);
                break;
            }
        }
    }

    /**
     * Call-now error path: dismisses progress and shows the not-supported error, so no call-now
     * page opens without a token.
     */
    private static Unit openZoomMeetingErrorNoToken(Context context, Integer code,
                                                          String error) {
        ProgressHelper.dismiss2();
        AndroidUtils.showNotSupportedError(context);
        return null;
    }

    /**
     * Opens the web-document editor through PagerActivity.getEditWebDocIntent behind check2FA,
     * after the usual Page or Document2 check.
     */
    public static void navigateToEditAtPageView(Context context, BinderEntity binderObject,
                                                 EntityBase openedPage, boolean refresh) {
        Log.i(TAG, "navigateToEditAtPageView()");

        if (!(openedPage instanceof Page || openedPage instanceof Document2)) {
            Log.w(TAG, "entity need instanceof Page or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getEditWebDocIntent(context, binderObject, openedPage,
                    refresh);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Chooses the editor by the binder's own vendor service type instead of the current group's;
     * the binder must be non-null because it is copied and read before the switch.
     */
    public static void navigateToMeetEdit(Context context, UserBinder binder,
                                          int scheduleMode) {
        Log.d(TAG, "navigateToMeetEdit: ");

        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);

        Bundle extras = new Bundle();
        extras.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        extras.putInt("RecurringMeetSaveType", scheduleMode);
        final int meetServiceType = binder.getVendorServiceType();
        Log.d(TAG, "navigateToMeetEdit: meetServiceType={}", meetServiceType);
        switch (meetServiceType) {
            // Vendor type 1 takes the token path and needs an AppCompatActivity context; every
            // other value opens MeetFlowEditFragment directly.
            case 1: {
                ProgressHelper.showSimple(context);
                LifecycleCoroutineScope ls = LifecycleOwnerKt.getLifecycleScope((AppCompatActivity) context);
                ZoomMeetingApi.INSTANCE.getClientTokens(ls,
                        "zoom",
                        token -> openZoomEditMeetPage(extras, context, token),
                        (code, error) -> openZoomEditMeetPageNoToken(context, extras, code, error));
                break;
            }
            default: {
                UiUtils.startStackActivityWithArg(context, getActivityClass(8),
                        MeetFlowEditFragment.class.getName(), extras, "MeetFlowEditFragment");
                break;
            }
        }
    }

    /**
     * Single-method callback that starts something from a context and an argument bundle; as a
     * functional interface it can be written as a lambda.
     */
    public interface ActivityLauncher {
        void launch(Context context, Bundle arguments);
    }

    /**
     * Transaction attachments with no mandatory-read VO and the fixed flags four false, then true,
     * true.
     */
    public static void navigateToTransactionAttachments(Context conetxt,
                                                        BinderEntity binderObject,
                                                        BinderTransaction transaction,
                                                        EntityBase openedAttachment) {

        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof Page || openedAttachment instanceof Document2)) {
            Log.w(TAG,
                    "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (conetxt != null) {
            Intent intent = PagerActivity.getTransactionStartIntent(conetxt, binderObject, transaction
                    , openedAttachment, null, false, false, false, false, true, true);
            check2FA(conetxt, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Forwards isSign, isRead, isCanSign and isPassThroughSignature positionally after the VO,
     * then a fixed true and isAllowEditingAttachments, into
     * PagerActivity.getTransactionStartIntent.
     */
    public static void navigateToMandatoryAttachments(Context context, BinderEntity binderObject, BinderTransaction transaction, EntityBase openedAttachment, MandatoryReadAttachmentVO mandatoryReadAttachmentVO, boolean isSign, boolean isRead, boolean isCanSign, boolean isPassThroughSignature, boolean isAllowEditingAttachments) {
        Log.i(TAG, "navigateToAttachmentsPageView()");

        if (!(openedAttachment instanceof Page || openedAttachment instanceof Document2)) {
            Log.w(TAG,
                    "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.getTransactionStartIntent(context, binderObject,
                    transaction, openedAttachment, mandatoryReadAttachmentVO, isSign,
                    isRead, isCanSign, isPassThroughSignature, true, isAllowEditingAttachments);
            check2FA(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Callback for navigateToFlowWhenReady; opens with checkPermission true.
     */
    private static Unit navigateToFlowOnCheck(Context context, BoardItem boardItem,
                                                    Bundle args,
                                                    Boolean result) {
        navigateToFlow(context, boardItem, args, true);
        return null;
    }

    /**
     * Callback for navigateToFlowWithKeyboard; args carry only the keyboard flag before
     * navigateToFlow adds the flow VO.
     */
    private static Unit navigateToFlowDetailWithKeyboard(Context context, BoardItem boardItem,
                                                               Bundle args,
                                                               Boolean result) {
        navigateToFlow(context, boardItem, args, true);
        return null;
    }

    /**
     * Runs after the permission check for navigateToHalfFlow; args is the copied bundle built
     * there, never null.
     */
    private static Unit openHalfFlowDetail(BoardItem boardItem, Bundle args, Context context,
                                                 Boolean result) {
        String fragment;
        String fragmentTag;
        // Only types 20, 50 and 70 have half-page fragments; any other type sets only the tag
        // "AbsFlowDetailsFragment" and leaves the class null, so nothing opens unless the override
        // below applies. With an empty id and key "x", e.g. type 40, CalriZoFragment opens
        // instead.
        switch (boardItem.getBaseObjectType()) {
            case 20: {
                fragment = BinderFileFragment.class.getName();
                fragmentTag = BinderFileFragment.TAG;
                break;
            }
            case 50: {
                fragment = SignFlowDetailsFragment.class.getName();
                fragmentTag = "SignFlowDetailsFragment";
                break;
            }
            case 70: {
                fragment = FileDetailFragment.class.getName();
                fragmentTag = FileDetailFragment.TAG;
                break;
            }
            default: {
                fragment = null;
                fragmentTag = "AbsFlowDetailsFragment";
                break;
            }
        }

        // 如果没有ID，按照新页面取flow,跳转到半页
        if (TextUtils.isEmpty(boardItem.getId()) && args.containsKey("x")) {
            fragment = CalriZoFragment.class.getName();
            fragmentTag = CalriZoFragment.TAG;
        }

        // A null class means the call ends quietly, with no log and no fallback screen.
        if (fragment != null) {
            UiUtils.startStackActivityWithArg(context, HalfFlowDetailActivity.class, fragment, args,
                    fragmentTag);
        }
        return null;
    }

    /**
     * Re-enters through navigateToFlowWithBinderName, which adds the keyboard and binder-name
     * flags and runs its own permission check before navigateToFlow.
     */
    private static Unit navigateToFlowWithOptionsOnCheck(Context context,
                                                               BoardItem boardItem,
                                                               boolean keyboard,
                                                               boolean open,
                                                               Boolean result) {
        navigateToFlowWithBinderName(context, boardItem, keyboard, open, false);
        return null;
    }

    /**
     * Same sign-detail launch as showSignDetails with the start tag and feed sequence added, so
     * the fragment can tell where it was opened from.
     */
    private static Unit openSignFlowDetailsWithFeed(String binderId, int tag, long sequence,
                                                          SignatureFile signDocument,
                                                          Context context, Boolean result) {
        Bundle args = new Bundle();
        args.putString("binderId", binderId);
        args.putInt("arg_start_from_tag", tag);
        args.putLong("feed_sequence", sequence);
        BinderFileVO file = new BinderFileVO();
        file.copyFrom(signDocument);
        args.putParcelable("BinderFileVO", Parcels.wrap(file));
        UiUtils.startStackActivityWithArg(context, MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), args, "SignFlowDetailsFragment");
        return null;
    }
}
