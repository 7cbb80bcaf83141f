package com.belrazo.mepsdk.chat3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import app.feed2.AudioPlaybackController;

import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;

import app.ApplicationDelegate;
import app.BroadcastActions;

import app.resources.ColorIds;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.chat.settings.ChatConfig;
import app.pdf.form.DecoratedFeed;
import app.ui.BaseFragment3;
import theme.ThemeColors;
import app.todo2.TodoDetailsFragment;
import app.binder.list.SelectFolderFragment;
import app.esign.SignFlowDetailsFragment;

public class ChatFragment extends BaseFragment3<ChatView> implements
        ChatListView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ItemActionListener,
        View.OnTouchListener,
        AudioPlaybackController.PlaybackListener,
        EmojiGridFragment.OnEmojiSelectedListener,
        EmojiPagerFragment.OnBackspaceListener,
        ChatStatusHolder.ActionListener,
        ChatStatusPanel.StatusListener {

    private long lastClickTime = 0;

    // recording
    private boolean isRecording;

    // UI
    private float buttonStartX = 0;
    private float inputStartX = 0;

    // input bar
    private int[] locationOnScreen = new int[2];
    private LinearLayout inputBar;
    private CheckableImageButton emojiButton;
    private EmojiconAutoMentionedTextView messageInput;
    private MaterialButton sendButton2;
    private RelativeLayout inputLayout;
    private TextView titleText;
    private ImageView arrowIcon;
    private LinearLayout emojiPanel;
    private ListView messageList;

    /**
     * isRecordingHold marks a recording started by long press, and isLocked marks one started by
     * double tap that continues after release. Both handlers set exactly one of them to true.
     */
    private boolean isRecordingHold = false;
    private boolean isLocked = false;
    private boolean isTapHandled = false;

    private Button sendButton;

    private DecoratedFeed decoratedFeed;
    private AlertDialogFragment dialogFragment;
    private BinderFeedsScroller pagedListScroller;
    private UserBinder binder;
    private ViewGroup contentContainer;
    /**
     * While false, starting a recording first calls onVoiceButtonClicked(true).
     */
    private boolean acdVisible = false;

    /**
     * This receiver acts only on ACTION_STT_REFRESH, and only while sttHelper exists; every other
     * broadcast is only logged.
     */
    class ChatActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChatFragment", "onReceive: ");
            String action = intent.getAction();
            if (sttHelper != null) {
                if (BroadcastActions.ACTION_STT_REFRESH.equals(action)) {
                    sttHelper.refresh();
                }
            }
        }
    }

    private ChatConfig binderPermission;
    private Handler uiHandler;

    /**
     * Non-default styles get only a click toggle and return early. In that case no gesture
     * handling is wired and arrowIcon is not created here.
     */
    private void initInputButtons(View view, boolean isBinderFeed) {
        sendButton2 = view.findViewById(ViewIds.btn_text_or_voice);
        // The button is hidden but still gets its listeners below.
        if (!isInputAllowed()) {
            sendButton2.setVisibility(View.GONE);
        }
        if (!isDefaultStyle()) {
            sendButton2.setOnClickListener(v -> onToggleClicked(v));
            return;
        }
        TextView sendButton = view.findViewById(ViewIds.tv_voice_hint);

        // This is called with false before any listener is attached, the same value the tap
        // handlers use when leaving a recording.
        onVoiceButtonClicked(false);

        if (sendButton != null) {

            // The tint is applied only on Q and later. On older versions the drawable keeps its
            // own colours in dark mode too. A null tint list restores those colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                    TextViewCompat.setCompoundDrawableTintList(sendButton, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(sendButton, null);
                }
            }

            sendButton.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0;
                float startX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {


                    int action = event.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = event.getRawX();
                        if (startX == 0) startX = lastX;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (isRecording && isLocked) {
                            float deltaX = lastX - event.getRawX();

                            moveBarHorizontally(deltaX);
                            lastX = event.getRawX();
                            // The discard threshold is a third of the screen width. On a 1080 px
                            // wide screen the finger must end more than 360 px left of startX (raw
                            // delta below -360); the classic style needs more than +360 to the
                            // right instead.
                            boolean isSwipe = event.getRawX() - startX < -(UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC)// this style discards on a right swipe instead
                                isSwipe = event.getRawX() - startX > (UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (isSwipe) {
                                // startX is reset after a discard so the next DOWN records a fresh
                                // origin, and resetFabPosition runs at most once per gesture.
                                discardRecording();
                                //返回原位
                                if (startX != 0) {
                                    startX = 0;
                                    resetFabPosition();
                                }
                            }
                        }

                    } else if (action == MotionEvent.ACTION_UP) {
                        if (startX != 0) {
                            startX = 0;
                            resetFabPosition();
                        }
                    }
                    // Consuming every event keeps MOVE and UP arriving at this view.
                    return true;
                }
            });
        }

        if (sendButton2 != null) {

            // onDown returning false does not stop the stream, because the touch listener below
            // feeds the detector by hand and itself returns true.
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new android.view.GestureDetector.OnGestureListener() {
                public boolean onDown(MotionEvent e) {
                    return false;
                }


                @Override
                public void onShowPress(MotionEvent e) {

                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                // A long press starts a hold recording that lasts while the finger stays down. It
                // is ignored while a locked recording is running or when the record permission
                // check fails.
                public void onLongPress(MotionEvent e) {

                    if (isLocked) return;

                    if (!checkRecordPermission(null)) return;

                    timerHandler.removeMessages(3);
                    isRecordingHold = true;
                    isLocked = false;
                    isTapHandled = false;
                    if (!acdVisible)
                        onVoiceButtonClicked(true);
                    updateButtonIcon(103);
                    startVoiceRecording();

                    // The arrow is placed and shown only after recording starts, and is hidden
                    // again on UP or CANCEL.
                    updateDragPreviewPosition();
                    arrowIcon.setVisibility(View.VISIBLE);
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            // onSingleTapConfirmed fires only once a second tap has become impossible, so a double
            // tap never also runs the single-tap branch.
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // isTapHandled is cleared only by the locked branch, a long press or a double
                    // tap. After a tap that only calls onVoiceButtonClicked(true), further single
                    // taps return false until one of those resets it.
                    if (isTapHandled) return false;
                    isTapHandled = true;

                    if (isLocked) {
                        if (isRecording) {
                            stopRecording();
                        }

                        isRecordingHold = false;
                        isLocked = false;
                        isTapHandled = false;
                        onVoiceButtonClicked(false);
                    } else {
                        onVoiceButtonClicked(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {


                    // A double tap toggles: it stops any running recording, otherwise it starts a
                    // locked one.
                    if (!checkRecordPermission(null)) return false;

                    if (isRecording) {

                        stopRecording();

                        isRecordingHold = false;
                        isLocked = false;
                        isTapHandled = false;
                        onVoiceButtonClicked(false);

                    } else {

                        timerHandler.removeMessages(3);
                        isRecordingHold = false;
                        isLocked = true;
                        isTapHandled = false;
                        if (!acdVisible)
                            onVoiceButtonClicked(true);
                        updateButtonIcon(104);
                        startVoiceRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            sendButton2.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A value of 0 means the resting X has not been captured yet; both are read on
                    // the first touch. A view that really rests at x = 0 is read again on every
                    // touch.
                    if (buttonStartX == 0) {
                        buttonStartX = sendButton2.getX();
                    }
                    if (inputStartX == 0) {
                        inputStartX = inputLayout.getX();
                    }
                    int action = event.getAction();

                    // DOWN during a recording is not treated as a new start; startX and the menu
                    // keep their state.
                    if (action == MotionEvent.ACTION_DOWN && !isRecording) {
                        lastX = event.getRawX();
                        if (startX == 0) startX = lastX;

                        if (presenter != null) ((ChatView) presenter).setMenuVisible(true);

                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Only hold recordings follow the finger and can be discarded by swiping
                        // here. Locked recordings are dragged through the tv_voice_hint listener.
                        if (isRecording && isRecordingHold) {
                            float deltaX = lastX - event.getRawX();

                            showInputBar(deltaX);
                            lastX = event.getRawX();
                            boolean isSwipe = event.getRawX() - startX < -(UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC)// this style discards on a right swipe instead
                                isSwipe = event.getRawX() - startX > (UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (isSwipe) {
                                discardRecording();
                                //返回原位
                                if (startX != 0) {
                                    startX = 0;
                                    resetFabPosition();
                                }
                            }
                        }

                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (isRecordingHold) {
                            timerHandler.sendEmptyMessageDelayed(4, 300L);
                            //返回原位
                            if (startX != 0) {
                                startX = 0;
                                resetFabPosition();
                            }
                        }

                        if (!isRecording) {
                            if (presenter != null) ((ChatView) presenter).setMenuVisible(false);
                        }
                        arrowIcon.setVisibility(View.GONE);
                    }
                    // Every event reaches the detector after the state changes above, including
                    // DOWN while recording, so long press and double tap see the whole sequence.
                    // Returning true keeps MOVE and UP coming to this view.
                    gestureDetector.onTouchEvent(event);

                    return true;
                }
            });
        } else {
            Log.d("ChatFragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The arrow is added once to the decor view as an 88 dp square and stays hidden until a
        // long press.
        arrowIcon = new ImageView(getContext());
        arrowIcon.setImageResource(ResourceIdsMain.ic_voice_arrow);
        arrowIcon.setScaleType(ImageView.ScaleType.CENTER);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.bg_voice_arrow, null);
        // Multiplying by 0xff000000 zeroes every colour channel (the alpha byte is ignored by a
        // lighting filter), and adding the background colour then paints each pixel in that colour
        // while keeping its own alpha. For example, a pixel of (200, 100, 50) becomes exactly the
        // background's RGB.
        drawable.setColorFilter(new LightingColorFilter(0xff000000, ThemeColors.getColor(getContext(), ColorIds.background_color, 0)));
        arrowIcon.setBackground(drawable);
        arrowIcon.setColorFilter(ThemeColors.getColor(getContext(), ColorIds.icon_color, 0));

        ((ViewGroup) (getActivity().getWindow().getDecorView())).addView(arrowIcon
                , UiUtils.dpToPx(getActivity(), 88), UiUtils.dpToPx(getActivity(), 88));
        arrowIcon.setVisibility(View.GONE);
    }

    /**
     * Scrolls list view to the top.
     */
    private void scrollToTop() {
        // This places the first item 50 px below the top of the list.
        messageList.setSelectionFromTop(0, 50);
    }

    private void hideBinderActionsBar(View view) {
        // The key is per binder: the fixed prefix followed directly by the board id, so id "abc"
        // gives "key_actions_binder_bar_is_hideabc". binder must be set.
        PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), Boolean.TRUE);
    }

    /**
     * This method never returns null. Missing arguments or an empty UserBinderVO yield a new,
     * empty UserBinder.
     */
    private UserBinder getUserBinderArgument() {
        UserBinder binder;
        if (super.getArguments() == null) {
            binder = new UserBinder();
        } else {
            Parcelable parcelable = super.getArguments().getParcelable("UserBinderVO");
            UserBinderVO vo = Parcels.unwrap(parcelable);
            binder = vo == null ? new UserBinder() : vo.toUserBinder();

        }
        return binder;
    }

    private void openBinder(UserBinder binder, int msgType) {

        if (presenter != null) {
            ((ChatView) presenter).onBinderChanged(binder);
        }
    }

    /**
     * A null feed is logged, but a feed without an email attachment list returns silently.
     */
    private void shareEmailResource(com.belrazo.binder.model.entity.BinderFeed feed, int adapterPosition) {
        if (feed == null) {
            Log.e("ChatFragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        if (feed.getEmailAttachmentFiles() == null) {
            return;
        }
        FileItem fileItem = getFeedAttachment(feed, adapterPosition);
        onItemUpdated(feed, fileItem);
    }

    /**
     * arrowIcon lives in the window's decor view, so window coordinates are used directly. For
     * example, a 120 px button at (900, 1700) has its centre at (960, 1760), and a 264 px arrow is
     * placed at (828, 1628). Before the arrow is laid out its size is 0, so its top-left corner
     * lands on the centre.
     */
    private void updateDragPreviewPosition() {
        //计算arrowView的正确位置，居中于按钮
        sendButton2.getLocationInWindow(locationOnScreen);
        int centerX = locationOnScreen[0] + sendButton2.getWidth() / 2;
        int centerY = locationOnScreen[1] + sendButton2.getHeight() / 2;
        float x = centerX - arrowIcon.getWidth() / 2f;
        float y = centerY - arrowIcon.getHeight() / 2f;
        arrowIcon.setTranslationX(x);
        arrowIcon.setTranslationY(y);
    }

    private void openTodoDetails(WorkflowStep workflowStep, com.belrazo.binder.model.entity.Task todo) {
        Bundle bundle = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(todo);
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        BinderEntity binder1 = new BinderEntity();
        binder1.setObjectId(binder.getBoardId());
        int position = 0;
        if (binder1.getLastWorkflow().isCompleted()) {
            position = 0;
        } else {
            position = WorkflowUtil.getStepPosition(binder1, todo);
        }
        bundle.putInt("workflow_step_position", position);
        UiUtils.startStackActivityWithArg(getActivity(), MXStackActivity.class, TodoDetailsFragment.class.getName(), bundle, "TodoDetailsFragment");
    }

    /**
     * Pages are tried in a fixed order: the commented page, then the flow's target position page,
     * then the file itself when there is no first page, and finally the first listed page that is
     * neither null nor deleted. With no page list, null is passed on.
     */
    private void openFeedPage(com.belrazo.binder.model.entity.BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        if (feed.getPageComment() != null) {
            BinderPage page = feed.getPageComment().getPage();
            if (page != null) {
                openItemByType(feed, pageType, page);
                return;
            }
        }
        if (feed.getFlow() != null &&
                feed.getFlow().getTarget() != null &&
                feed.getFlow().getTarget() instanceof com.belrazo.binder.model.entity.Position) {
            BinderPage page = ((com.belrazo.binder.model.entity.Position) feed.getFlow().getTarget()).getPage();
            if (page != null) {
                openItemByType(feed, pageType, page);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openItemByType(feed, pageType, feed.getFile());
            return;
        }
        BinderPage page = null;
        List<BinderPage> pages = feed.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                page = pages.get(i);
                if (page == null || page.isDeleted()) {
                    continue;
                }
                break;
            }
        }
        openItemByType(feed, pageType, page);
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    /**
     * The feed's object and item ids travel in the dialog extras, because this fragment receives
     * both button callbacks.
     */
    private void showCancelUploadDialog(com.belrazo.binder.model.entity.BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.cancel_upload_message));
        builder.setPositiveButton(StringRes.confirm, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", feed.getObjectId());
        arguments.putString("itemId", feed.getId());
        builder.setExtras(arguments);
        dialogFragment = builder.build();
        super.showDialogFragment(dialogFragment, "cancel_uploading_dlg");
    }

    /**
     * Checking the emoji button shows both the keyboard and the emoji panel, and also leaves voice
     * mode when the record button is selected.
     */
    private void updateInputVisibility() {
        if (emojiPanel == null || emojiButton == null) return;
        if (emojiButton.isChecked()) {
            UiUtils.showKeyboard(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);
            if (inputBar != null && sendButton != null && sendButton.isSelected()) {
                updateRecordButton(false);
                inputBar.setVisibility(View.GONE);
            }
        } else {
            UiUtils.hideSoftInputView(messageInput.getContext(), messageInput);
            emojiPanel.setVisibility(View.GONE);
        }
    }

    private void openChatSettings(View v) {
        OpenChatSetting chooser = new OpenChatSetting(requireActivity(), null, false);
        chooser.open(binder);
    }

    /**
     * This returns STYLE_DEFAULT when no chat config is set.
     */
    private ChatConfig.InputLayoutStyle getChatStyle() {
        ChatConfig.InputLayoutStyle style = ChatConfig.InputLayoutStyle.STYLE_DEFAULT;
        if (binderPermission != null) {
            style = binderPermission.getInputLayoutStyle();
        }
        return style;
    }

    private void openTransactionDetails(WorkflowStep workflowStep, BinderTransaction flowObject) {
        if (flowObject == null) {
            return;
        }
        Bundle bundle = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(flowObject);
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        bundle.putString("binderId", flowObject.getCustomFolderNameOrDefault());
        bundle.putBoolean("show_toolbar", true);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(this.binder.getBoardId());
        int position = binder.getLastWorkflow().isCompleted() ? 0 : WorkflowUtil.getStepPosition(binder, flowObject);
        bundle.putInt("workflow_step_position", position);
        UiUtils.startStackActivityWithArg(getActivity(), MXStackActivity.class, ActionDetailsFragment.class.getName(), bundle, "ActionDetailsFragment");
    }

    /**
     * Nothing is shown for a missed call from the current user.
     */
    private void showMissedCallDialog(com.belrazo.binder.model.entity.BoardUser boardUser) {
        if (boardUser == null) return;
        if (boardUser.isMyself()) return;

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());

        String title = ApplicationDelegate.getStringById(StringRes.missed_call);
        String msg = ApplicationDelegate.getStringWithArgs(StringRes.missed_call_message, ActorNames.getDisplayName(boardUser));
        builder.setTitle(title).setMessage(msg);

        Bundle arguments = new Bundle();
        arguments.putString("objectId", boardUser.getObjectId());
        arguments.putString("itemId", boardUser.getId());

        builder.setExtras(arguments);
        builder.setPositiveButton(StringRes.dial, this);
        builder.setNegativeButton(StringRes.cancel, this);

        super.showDialogFragment(builder.build(), "dial_missed_call_dlg");
    }


    /**
     * The move dialog reuses this fragment's own UserBinderVO argument as its source binder.
     */
    private void openMoveFilesDialog(Document2 document) {
        if (document == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId());
        args.putBoolean("only_show_folders", true);
        args.putInt("action_module", 2);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        EntityVO entityVO = new BinderFileVO();
        entityVO.setItemId(document.getId());
        entityVO.setObjectId(document.getObjectId());
        args.putParcelable("entity", Parcels.wrap(entityVO));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8),
                SelectFolderFragment.class.getName(), args, "SelectFolderFragment");

    }

    /**
     * Signees are copied into VOs so they can be parcelled with the arguments.
     */
    private void openSignFlowDetails(WorkflowStep workflowStep, SignatureFile signatureFile) {
        Bundle bundle = new Bundle();
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(signatureFile);
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        bundle.putString("binderId", binder.getBoardId());
        bundle.putString("workflow_binder_id", binder.getBoardId());
        bundle.putString("workflow_not_started_step_item_id", signatureFile.getId());
        bundle.putString("workflow_step_id", workflowStep.getId());
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        BinderEntity binder1 = new BinderEntity();
        binder1.setObjectId(binder.getBoardId());
        int position;
        if (binder1.getLastWorkflow().isCompleted()) {
            position = 0;
        } else {
            position = WorkflowUtil.getStepPosition(binder1, signatureFile);
        }
        bundle.putInt("workflow_step_position", position);
        List<BinderSigneeVO> signeeVOS = new ArrayList<>();
        for (com.belrazo.binder.model.entity.Signature signature : signatureFile.fetchSignees()) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(signature);
            signeeVOS.add(signeeVO);
        }
        bundle.putParcelable("workflow_esign_real_signees", Parcels.wrap(signeeVOS));
        UiUtils.startStackActivityWithArg(getActivity(), MXStackActivity.class, SignFlowDetailsFragment.class.getName(), bundle, "SignFlowDetailsFragment");
    }
}
