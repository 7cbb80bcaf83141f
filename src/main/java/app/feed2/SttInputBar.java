/*
 * Builds a bottom input bar that combines a text field, a send button, a toggle button and a
 * voice-message button that records audio on long press or double tap. attach() must run first: it
 * binds every view through bindViews, adds a floating mic overlay to the window, and subscribes to
 * the view model's STT state and text results, and most other public methods need those views.
 * Touches on the voice button set three shared flags, stopPending, sttActive and tapLocked, which
 * decide whether a release, a single tap, a handler message or the time limit ends the recording.
 * startRecording, beginRecordingSession, stopRecording and cancelRecording share the recording
 * flag with uiHandler, whose timer loop updates the elapsed time every 200 ms. A finished
 * recording is measured and handed to the listener if it lasts more than 800 ms, and cancelled
 * otherwise.
 */
package app.feed2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.chat3.SttEditingDialog;
import com.belrazo.mepsdk.chat3.SttState;
import com.belrazo.mepsdk.chat3.SttViewModel;
import com.belrazo.mepsdk.chat3.ToTextViewModel;
import com.belrazo.mepsdk.chat3.SpeechRecorder;
import com.belrazo.mepsdk.chat3.VoiceRecorder;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.chatmodel.AsyncResult;

import app.feed.CoreManager;

import app.feature.MeetFeatureConfig;

import app.mention.MentionSuggestionAdapter;

import app.BroadcastActions;
import app.ApplicationDelegate;

import app.resources.R;

import theme.ThemeColors;

import kotlin.Unit;

import util.StringUtils2;

import com.belrazo.mepsdk.util2.DurationFormatter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 可復用的 STT（語音轉文字）底部輸入列
 * - 呼叫 attach() 綁定到佈局
 * - 輸入框取得焦點時會調整視窗以避開鍵盤
 */
public class SttInputBar {
    private static final String TAG = "";

    // Handler messages for recording timer
    private static final int UPDATE_TIME = 0;
    /**
     * Posted 3 s after record mode is entered by a single tap; its handler clears all gesture
     * flags and returns the bar to text mode. Every path that starts a recording removes it first,
     * so the timeout cannot interrupt that recording.
     */
    private static final int MESSAGE_HIDE_RECORD_INDICATOR = 3;
    /**
     * Posted 300 ms after a long-press recording is released; its handler stops the recording
     * unless a double tap has set sttActive in the meantime.
     */
    private static final int MSG_STOP_SPEECH = 4;

    /**
     * Callbacks the host implements. Every call site checks listener for null, so the bar runs
     * without one, but runWithPermission then returns false and no recording gesture can start.
     */
    public interface SttInputBarListener{
        /**
         * Called on every ACTION_UP or ACTION_CANCEL on the voice button, before any delayed stop
         * is posted.
         */
        void onTouchReleased();
        /** 發送文字（非空白的字串） */
        void onSendText(String text);
        /** 錄音開始*/
        void onRecordingStarted();
        /** 錄音結束*/
        void onRecordingStopped();
        /** 要求與此 STT 工作流程相關的權限 */
        boolean requestPermission(Runnable action);
        /** 開始錄音時回報錄音檔路徑 */
        void onRecordingSaved(String filePath);
        /** 錄音取消 */
        void onRecordingCancelled();
        /** 錄音完成，交由外部上傳（附上檔案路徑與時長） */
        void onRecordingUploaded(String filePath, long durationMillis);
        /** 收到 STT 狀態更新 */
        void onSttResult(SttState stt);
        /**
         * Called when the field gains focus, and also on each click and long click of the field,
         * so it can fire more than once per focus.
         */
        void onInputFocused();
        /**
         * Called from the toggle button's click handler with the clicked button as the anchor
         * view.
         */
        void onTextOrVoiceClicked(View anchor);
    }

    /**
     * 設定切換按鈕是否可顯示。
     *
     * @param visible true 顯示，false 隱藏
     * @return 目前 {@link SttInputBar} 實例，支援鏈式呼叫
     */
    public SttInputBar setToggleVisible(boolean visible) {
        // Stored before the update because updateToggleVisibility combines this flag with its show
        // argument; later text changes call it with isEmpty, so the toggle appears only while the
        // flag is set and the field is empty. Needs attach first, as toggleButton is dereferenced.
        toggleVisible = visible;
        updateToggleVisibility(visible);
        return this;
    }

    /**
     * 設定啟用或停用語音輸入。
     *
     * @param enabled true 啟用，false 停用
     * @return 目前 {@link SttInputBar} 實例，方便鏈式呼叫
     */
    public SttInputBar setVoiceEnabled(boolean enabled) {
        // isSttAvailable reads this flag, so both updates below depend on it being stored first.
        // The voice button is shown from the enabled value alone until the next text change
        // reapplies the empty-field rule. Needs attach first.
        voiceEnabled = enabled;
        updateTextOrVoiceVisibility(enabled);
        updateSendButton();
        return this;
    }

    public void hideKeyboard() {
        AndroidUtils.applyEmptyInputFilter(inputText);
    }

    /**
     * 設定輸入文字框的提示文字。
     *
     * @param resId 字串資源 ID
     * @return 目前 {@link SttInputBar} 實例，方便鏈式呼叫
     */
    public SttInputBar setHintRes(int resId) {
        // inputText is assigned in bindViews, so this needs attach first.
        inputText.setHint(resId);
        return this;
    }

    // UI
    private MaterialButton toggleButton;
    /**
     * Shown only while the field is empty and BinderUtil.isFeatureEnabled() returns true; a tap
     * starts STT through performSttIconClick.
     */
    private Button sttIconButton;
    /**
     * Made visible by afterTextChanged once the field wraps to four or more lines; a tap opens the
     * full-screen STT editing dialog.
     */
    private Button expandButton;
    private MaterialButton sendButton;
    private EmojiconAutoMentionedTextView inputText;
    /**
     * Created in bindViews, shown by startEditing and beforeStartStt, and discarded and set to
     * null by releaseHelper; startEditing checks for null.
     */
    private STTViewHelper sttHelper;
    private SttInputBarListener listener;
    private FragmentActivity activity;
    /**
     * Supplies the STT state and text results observed in attach and the current state that gates
     * performSttIconClick.
     */
    private ToTextViewModel sttViewModel;
    /**
     * Installed on the field by setMentionAdapter and also passed as the recognizer of the
     * dialog's SttViewModel in openSttDialog.
     */
    private MentionSuggestionAdapter mentionAdapter;

    private ViewGroup controlsContainer;
    /**
     * Shown only while recording (see setRecordingVisible) and moved horizontally by the drag
     * handle.
     */
    private RelativeLayout slideContainer;
    /**
     * Its layout params are swapped between full width and 1x1 px by onTextOrVoiceToggled, and its
     * end margin is reset by updateSendButton.
     */
    private LinearLayout controlsLayout;
    private TextView hintText;
    private TextView timerText;
    private ImageView recordingIndicator;
    /**
     * Created anew for each session by startBlinking; cancelRecording and stopRecording
     * dereference it, so they rely on a session having started at least once.
     */
    private AlphaAnimation blinkAnimation;

    // State flags
    private boolean sttActive = false;
    /**
     * sttActive, above, is true only during a recording locked by a double tap. tapLocked is set
     * when a single tap enters record mode, so that tap is handled once and the 3 s hint timeout
     * is armed; every other gesture path and handler message clears it.
     */
    private boolean tapLocked = false;
    /**
     * True after onTextOrVoiceToggled(true), that is while the bar shows record mode; gestures
     * check it to avoid re-entering that mode. It is assigned before the meeting check, so it
     * stays true when that check returns early.
     */
    private boolean textModeActive = false;
    /**
     * Defaults to false, so the toggle stays hidden until setToggleVisible(true).
     */
    private boolean toggleVisible = false;
    /**
     * Defaults to false, so isSttAvailable is false and the voice button is hidden until
     * setVoiceEnabled(true).
     */
    private boolean voiceEnabled = false;

    // 錄音
    private boolean recording;                      // set to true if recording is in progress
    /**
     * Reset to 0 by beginRecordingSession and filled by the first UPDATE_TIME tick, so elapsed
     * time is counted from that first tick.
     */
    private long recordStartMillis = 0;             // Time (in millis, System.currentTimeMillis) when recording starts
    private MaterialButton mTextOrVoiceButton;      // 聲音和文字切換按鈕
    /**
     * True during a hold-to-record session started by a long press; the release then posts
     * MSG_STOP_SPEECH instead of stopping at once.
     */
    private boolean stopPending;                    // 長按錄音中，放開後停止
    /**
     * Added directly to the DecorView as an 88 dp square and centred over the voice button by
     * positionFloatingMic.
     */
    private ImageView floatingMic;                  // 點錄音後顯示的 (floating) mic 圖
    /**
     * Resting positions captured on the first touch of the voice button; 0 means not yet captured.
     * micStartY records slideContainer.getX() and is used by resetMicPosition as the container's
     * resting X.
     */
    private float micStartX = 0;
    private float micStartY = 0;
    /**
     * Reused by positionFloatingMic for getLocationInWindow, so no array is allocated per drag
     * event.
     */
    private int[] locationBuffer = new int[2];

    // 輸入框取得焦點時調整視窗以避開鍵盤
    private void onInputFocusChanged(View v, boolean hasFocus) {
        // The listener is told only when focus is gained, but the soft input mode is set on both
        // gain and loss whenever an activity is attached.
        if (activity != null) {
            if (hasFocus && listener != null){
                listener.onInputFocused();
            }
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * When focus is requested but inputText is null, the else branch runs, so the call hides the
     * keyboard instead of showing it.
     */
    protected void setInputFocus(boolean focus) {
        if (focus && inputText != null) {
            inputText.requestFocus();
            AndroidUtils.showSoftKeyboard(activity, inputText);
        } else {
            AndroidUtils.hideSoftKeyboard2(activity, inputText);
            if (inputText != null) {
                inputText.clearFocus();
            }
        }
    }

    /**
     * 建立新的 {@link SttInputBar} 實例。
     *
     * @return 新建立的 {@link SttInputBar} 物件
     */
    public static SttInputBar newInstance() {
        // The returned bar has no views; attach must run before the methods that touch them.
        return new SttInputBar();
    }

    /**
     * 重設輸入框。
     */
    public void resetInput() {
        // Called by onSttStateChanged before recognized text is put into the field.
        AndroidUtils.clearInputFilters(inputText);
    }

    /**
     * 通知 STTViewHelper 開始編輯。
     */
    public void startEditing() {
        // Does nothing after releaseHelper, because the helper is then null.
        Log.d(TAG, "startEditing: ");
        if (sttHelper != null) {
            sttHelper.show();
        }
    }

    /**
     * 釋放 STTViewHelper 與相關資源，防止記憶體洩漏。
     */
    public void releaseHelper() {
        // Clearing the reference makes startEditing a no-op afterwards.
        if (sttHelper != null) {
            sttHelper.discardRecord();
            sttHelper = null;
        }
    }

    /**
     * 取消進行中的錄音，並移除輸入框焦點。
     */
    public void cancelEditing() {
        // Nothing is cancelled unless a recording is in progress; focus is dropped in either case.
        if (this.recording) {
            cancelRecording();

            // cancelRecording has already cleared recording, so the timer would stop on its own
            // after one more tick; removing the queued tick ends the loop at once.
            if (uiHandler != null){
                uiHandler.removeMessages(UPDATE_TIME);
            }
        }

        setInputFocus(false);
    }

    /**
     * 設定切換按鈕的選取狀態。
     *
     * @param selected 是否應選取
     */
    public void setToggleSelected(boolean selected) {
        // A no-op before attach. setSelected is skipped when the state already matches.
        if (toggleButton == null) {
            return;
        }

        if (toggleButton.isSelected() != selected) {
            toggleButton.setSelected(selected);
        }
    }

    /** 綁定到佈局檢視 */
    public SttInputBar attach(FragmentActivity activity, View rootView, ToTextViewModel sttViewModel) {
        // Both are stored before bindViews because it builds the helper from them and uses the
        // activity for resources and the window.
        this.activity = activity;
        this.sttViewModel = sttViewModel;

        bindViews(rootView);

        // Both observers are tied to the activity's lifecycle: STT states go straight to the
        // listener, and text results fill the field.
        sttViewModel.getSttState().observe(activity, this::onSttResult2);

        sttViewModel.getTextResult().observe(activity, result -> onSttStateChanged(activity, result));

        return this;
    }

    /** 設定事件回呼 */
    public SttInputBar setListener(SttInputBarListener listener) {
        this.listener = listener;
        return this;
    }

    /** 提供 mention 用的 adapter */
    public SttInputBar setMentionAdapter(MentionSuggestionAdapter adapter) {
        // The adapter is installed on the field only if attach has already run; bindViews does not
        // install it, so before attach only openSttDialog sees it.
        this.mentionAdapter = adapter;
        if (inputText != null) {
            inputText.setAdapter(mentionAdapter);
            inputText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override public void onDropDownShown() {
                    if (mentionAdapter != null) {
                        // Opening the suggestion list triggers a member query that fills the
                        // adapter; each typed query then narrows it.
                        BinderMemberListHelper.queryBinderMembers(mentionAdapter);
                    }
                }
                @Override public void onMentionQuery(CharSequence query) {
                    if (mentionAdapter != null) mentionAdapter.setQuery(query.toString());
                }
            });
        }

        return this;
    }

    /**
     * Looks up every view, installs the touch and gesture handling, adds the floating mic to the
     * window, and applies the chat and voice permissions from the binder manager. It expects
     * activity and sttViewModel to be set, which attach does.
     */
    private void bindViews(View root) {
        sttHelper = new STTViewHelper(activity, root, sttViewModel, activity);

        // Bind UI
        toggleButton = root.findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(v -> onTextOrVoiceClick(v));
        controlsContainer = root.findViewById(R.id.controls_layout_wrapper);
        controlsLayout = root.findViewById(R.id.controls_layout);
        hintText = root.findViewById(R.id.stt_drag_hint);
        timerText = root.findViewById(R.id.record_timer);
        slideContainer = root.findViewById(R.id.slide_container);
        recordingIndicator = root.findViewById(R.id.record_indicator);

        mTextOrVoiceButton = root.findViewById(R.id.text_or_voice_button);

        expandButton = root.findViewById(R.id.expand_button);
        expandButton.setOnClickListener(this::openSttDialog);
        sttIconButton = root.findViewById(R.id.stt_icon_button);
        // The same feature check is repeated in onTextChanged, so the icon stays hidden while the
        // feature is off.
        if (BinderUtil.isFeatureEnabled()) {
            sttIconButton.setVisibility(View.VISIBLE);
        } else {
            sttIconButton.setVisibility(View.GONE);
        }

        sttIconButton.setOnClickListener(this::onSttIconClick);
        sendButton = root.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this::sendText);

        // Bind input editText
        inputText = root.findViewById(R.id.input_text);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Example: typing the first character gives isEmpty false, which hides the voice
                // button, the toggle and the STT icon and lets updateSendButton show the send
                // button; deleting the last character reverses this.
                boolean isEmpty = TextUtils.isEmpty(charSequence);
                boolean hasText = !isEmpty;

                updateSendButton();

                updateTextOrVoiceVisibility(isEmpty);
                if (toggleButton != null) {
                    updateToggleVisibility(isEmpty);
                }

                if (sttIconButton != null) {
                    sttIconButton.setVisibility(hasText || !BinderUtil.isFeatureEnabled() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Line count is read after the text changes, e.g. three wrapped lines keep the
                // expand button hidden and a fourth line shows it.
                if (inputText.getLineCount() >= 4) {
                    expandButton.setVisibility(View.VISIBLE);
                } else {
                    expandButton.setVisibility(View.GONE);
                }
            }
        });
        inputText.setOnFocusChangeListener(this::onInputFocusChanged);
        inputText.setOnLongClickListener(this::onInputLongClick);
        inputText.setOnClickListener(this::onInputClick);

        // drag handler
        TextView dragHandler = root.findViewById(R.id.stt_drag_indicator);
        // Starts the bar in text mode. It uses mTextOrVoiceButton, controlsLayout and hintText, so
        // it must follow their lookups; uiHandler is a field initializer and already exists.
        onTextOrVoiceToggled(false);

        if (dragHandler != null) {
            // Tint is applied only on API 29 and above: white in dark mode, while null removes any
            // tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(ApplicationDelegate.getAppContext())) {
                    TextViewCompat.setCompoundDrawableTintList(dragHandler, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(dragHandler, null);
                }
            }

            dragHandler.setOnTouchListener(new View.OnTouchListener() {
                // now holds the last raw X seen; start holds the X of the first down since the
                // last reset, and 0 means unset.
                float now = 0;
                float start = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            now = event.getRawX();
                            // start is set only when 0, so later downs keep the original origin
                            // until an up or a cancel resets it.
                            if (start == 0) {
                                start = now;
                            }
                        }
                        break;

                        case MotionEvent.ACTION_MOVE: {
                            if (recording && sttActive) {
                                // 取得 Drag 方向，並且移動容器的 X 軸
                                float delta = now - event.getRawX();
                                // delta is positive when the finger moves left, and
                                // slideContainerBy subtracts it from X, so the container follows
                                // the finger: now 500 and raw X 480 give delta 20 and move it 20
                                // px left.
                                slideContainerBy(delta);
                                now = event.getRawX();

                                // 移動超過螢幕的 1/3 時，就自動取消
                                if (event.getRawX() - start < -(UiUtils.getScreenSize(activity).width / 3)) {
                                    // Reached once the finger is more than a third of the screen
                                    // width left of start, e.g. a width of 1080 gives 360, so
                                    // starting at 900 cancels below 540. After cancelling,
                                    // recording is false and further moves are ignored.
                                    cancelRecording();
                                    if (start != 0) {
                                        start = 0;
                                        resetMicPosition();
                                    }
                                }
                            }
                        }
                        break;

                        // This handle has no ACTION_CANCEL case, so only an up resets start.
                        case MotionEvent.ACTION_UP: {
                            if (start != 0) {
                                start = 0;
                                resetMicPosition();
                            }
                        }
                    }
                    // Consumes every event so the handle keeps receiving the whole gesture.
                    return true;
                }
            });
        }

        if (mTextOrVoiceButton != null) {
            // The detector receives events only from the voice button's touch listener, which
            // forwards each event after its own handling.
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is ignored while a double-tap recording is locked.
                    if (sttActive) {
                        return;
                    }

                    // Passing null means nothing is retried after a grant; the user has to press
                    // again.
                    if (!runWithPermission(null)) {
                        return;
                    }

                    // Clears a pending 3 s timeout so it cannot reset the flags during this
                    // recording.
                    uiHandler.removeMessages(MESSAGE_HIDE_RECORD_INDICATOR);
                    // stopPending marks hold-to-record, so the coming release schedules the stop.
                    stopPending = true;
                    sttActive = false;
                    tapLocked = false;
                    if (!textModeActive) {
                        onTextOrVoiceToggled(true);
                    }
                    // Keeps the mic icon during hold-to-record; the stop icon is used only by the
                    // double-tap path.
                    setButtonIcon(BUTTON_STATE_STOP);

                    startRecording();

                    // Shows the floating mic centred on the button while the finger is held; the
                    // release hides it.
                    positionFloatingMic();
                    floatingMic.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // 避免同一次單擊被重複處理
                    if (tapLocked) {
                        // tapLocked makes one confirmed tap act once. It is set before
                        // onTextOrVoiceToggled so that call shows the hint and arms the 3 s
                        // timeout.
                        return false;
                    }
                    tapLocked = true;

                    // During a locked recording a single tap stops it and returns to text mode;
                    // otherwise the tap only enters record mode without recording.
                    if (sttActive) {
                        stopPending = false;
                        sttActive = false;
                        tapLocked = false;
                        if (recording) {
                            stopRecording();
                        }
                        onTextOrVoiceToggled(false);
                    } else {
                        onTextOrVoiceToggled(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap also needs permission, since it can start recording.
                    if (!runWithPermission(null)) {
                        return false;
                    }
                    // Toggles a locked recording: a second double tap stops it and returns to text
                    // mode, the first starts it with the stop icon.
                    if (recording) {
                        stopPending = false;
                        sttActive = false;
                        tapLocked = false;
                        stopRecording();
                        onTextOrVoiceToggled(false);
                    } else {
                        uiHandler.removeMessages(MESSAGE_HIDE_RECORD_INDICATOR);
                        stopPending = false;
                        sttActive = true;
                        tapLocked = false;
                        if (!textModeActive) {
                            onTextOrVoiceToggled(true);
                        }
                        setButtonIcon(BUTTON_STATE_RECORD_AND_STOP);

                        startRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            mTextOrVoiceButton.setOnTouchListener(new View.OnTouchListener() {
                float left = 0;
                float start = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Positions are captured on the first touch, while the views still sit at
                    // rest.
                    if (micStartX == 0) {
                        micStartX = mTextOrVoiceButton.getX();
                    }

                    if (micStartY == 0) {
                        micStartY = slideContainer.getX();
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // The origin is recorded only when not recording, so a down during a
                            // locked recording keeps the earlier origin.
                            if (!recording) {
                                left = event.getRawX();
                                if (start == 0) {
                                    start = left;
                                }
                            }
                        }
                        break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            if (listener != null) {
                                listener.onTouchReleased();
                            }

                            // Only hold-to-record schedules a stop; the 300 ms delay lets a double
                            // tap set sttActive first, which makes the handler skip the stop.
                            if (stopPending) {
                                uiHandler.sendEmptyMessageDelayed(MSG_STOP_SPEECH, 300);
                                if (start != 0) {
                                    start = 0;
                                    resetMicPosition();
                                }
                            }
                            // Hidden on every release, whatever the recording state.
                            floatingMic.setVisibility(View.GONE);
                        }
                        break;

                        case MotionEvent.ACTION_MOVE: {
                            // Dragging works only during hold-to-record; slideMicBy moves the
                            // button and the container by the same delta.
                            if (recording && stopPending) {
                                // 取得 Drag 方向，並且移動麥克風的 X 軸
                                float delta = left - event.getRawX();
                                slideMicBy(delta);
                                left = event.getRawX();

                                // 移動超過螢幕的 1/3 時，就自動取消
                                if (event.getRawX() - start < -(UiUtils.getScreenSize(activity).width / 3)) {
                                    // Same threshold as the drag handle: more than a third of the
                                    // screen width left of start cancels the recording.
                                    cancelRecording();
                                    if (start != 0) {
                                        start = 0;
                                        resetMicPosition();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Every event reaches the detector after the switch, so long press, single tap
                    // and double tap are derived from this same stream; returning true consumes
                    // it.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        // Bind floatingMic
        floatingMic = new ImageView(activity);
        floatingMic.setImageResource(R.drawable.ic_microphone);
        floatingMic.setScaleType(ImageView.ScaleType.CENTER);
        // LightingColorFilter multiplies source colours by black, which zeroes them, then adds
        // on_surface, so the background shows that theme colour.
        Drawable bgDrawable = ResourcesCompat
                .getDrawable(activity.getResources(), R.drawable.msg_recording_mic, null);
        bgDrawable.setColorFilter(new LightingColorFilter(
                Color.BLACK,
                ThemeColors.getColor(activity, R.attr.on_surface, 0)));
        floatingMic.setBackground(bgDrawable);
        floatingMic.setColorFilter(ThemeColors.getColor(activity, R.attr.white, 0));

        // 浮動麥克風加到 DecorView 上
        ViewGroup parentContainer = (ViewGroup) activity.getWindow().getDecorView();
        // Adding to the DecorView lets the mic float above every layout, at 88 dp on each side; it
        // stays hidden until a long press.
        parentContainer.addView(floatingMic, UiUtils.dpToPx(activity, 88), UiUtils.dpToPx(activity, 88));
        floatingMic.setVisibility(View.GONE);

        // Both defaults are true when there is no binder manager, so the field, send button and
        // voice button stay usable.
        boolean isInEditable = true;
        boolean voiceEnabledLocal = true;
        if (CoreManager.getInstance().getBinderManager() != null) {
            isInEditable = CoreManager.getInstance().getBinderManager().canUseChat();
            // The voice button needs isLocked() and the meet feature flag; isSttAvailable applies
            // the same check together with voiceEnabled.
            voiceEnabledLocal = (CoreManager.getInstance().getBinderManager().isLocked() && MeetFeatureConfig.isFeatureEnabled());
        }
        // Send is enabled only when chat is usable and the field already holds text.
        sendButton.setEnabled(isInEditable && !TextUtils.isEmpty(inputText.getText().toString()));
        sendButton.setVisibility(isInEditable ? View.VISIBLE : View.GONE);

        if (null != mTextOrVoiceButton) {
            mTextOrVoiceButton.setEnabled(voiceEnabledLocal);
            mTextOrVoiceButton.setVisibility(voiceEnabledLocal ? View.VISIBLE : View.GONE);
        }
        inputText.setFocusable(isInEditable);
        inputText.setEnabled(isInEditable);
        inputText.setVisibility(isInEditable ? View.VISIBLE : View.GONE);
    }

    /**
     * 若仍處於長按或鎖定錄音狀態，重新開始錄音。
     */
    public void resumeRecordingIfActive() {
        // stopRecording calls this last. The stop paths clear both flags before stopping, and
        // cancelRecording clears them too, so a restart happens only when the 59.8 s limit stops a
        // recording that is still held or locked.
        if (stopPending || sttActive) {
            startRecording();
        }
    }

    /* ===== STT 切換事件 ===== */

    /**
     * 透過 listener 要求權限；沒有 listener 時回傳 false。
     */
    private boolean runWithPermission(Runnable r) {
        // performSttIconClick passes a runnable the listener may run after a grant and also runs
        // it itself when true comes back; the gestures pass null.
        boolean rt = false;
        if (listener != null) {
            rt = listener.requestPermission(r);
        }

        return rt;
    }

    private void onTextOrVoiceClick(View v) {
        // When the toggle is not selected, focus and the keyboard are dropped before the listener
        // is told.
        if (!v.isSelected()) {
            setInputFocus(false);
        }
        if (listener != null) {
            listener.onTextOrVoiceClicked(v);
        }
    }

    /**
     * false selects text mode and true selects record mode. Nothing happens when the voice button
     * is missing, including the textModeActive update.
     */
    private void onTextOrVoiceToggled(boolean isClicked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (mTextOrVoiceButton != null) {
            textModeActive = isClicked;
            if (!isClicked) {
                uiHandler.removeMessages(MESSAGE_HIDE_RECORD_INDICATOR);

                controlsLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (mTextOrVoiceButton.isShown()) {
                    // The 12 dp end margin is added only when the voice button is on screen,
                    // leaving room beside it.
                    params.setMarginEnd(activity.getResources().getDimensionPixelSize(R.dimen.default_margin_12));
                }
                controlsLayout.setLayoutParams(params);
                setButtonIcon(BUTTON_STATE_TEXT);
                hintText.setVisibility(View.GONE);

            } else {

                // During a meeting in progress, an alert is shown and the layout stays as it is.
                if (LiveMeetManager.hasActiveMeet() && LiveMeetManager.getInstance().isMeetInProgress()) {
                    MXAlertDialog.showAlert(ApplicationDelegate.getAppContext(), ApplicationDelegate.getString(R.string.In_Meet_now), null);
                    return;
                }

                controlsLayout.setVisibility(View.VISIBLE);
                // Record mode shrinks the controls to 1x1 px, which hides the field and buttons
                // while the recording views take the space.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
                controlsLayout.setLayoutParams(params);
                setButtonIcon(BUTTON_STATE_RECORD);
                // Only a single-tap entry shows the hint and arms the 3 s return to text mode;
                // long press and double tap leave it hidden.
                if (tapLocked) {
                    uiHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_RECORD_INDICATOR, 3 * 1000);
                }
                hintText.setVisibility(tapLocked ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The hint and the slide container are never shown together: true shows the recording
     * container and false shows the hint.
     */
    private void setRecordingVisible(boolean b) {
        if (b) {
            hintText.setVisibility(View.GONE);
            slideContainer.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.VISIBLE);
            slideContainer.setVisibility(View.GONE);
        }
    }

    private void beforeStartStt() {
        // Asks any running speech recognition session to stop before the helper is shown.
        Log.d(TAG, "beforeStartStt: ");
        broadcastStopStt();
        sttHelper.show();
    }

    private boolean onInputLongClick(View v) {
        if (listener != null) {
            listener.onInputFocused();
        }
        setInputFocus(true);
        // Returning false lets the field's default long-click behaviour run as well.
        return false;
    }

    private void onInputClick(View v) {
        if (listener != null) {
            listener.onInputFocused();
        }
    }

    /**
     * All three conditions must hold, e.g. voiceEnabled true with isLocked() false gives false;
     * with no binder manager only voiceEnabled and the feature flag count.
     */
    private boolean isSttAvailable() {
        boolean binderEditable = true;
        if (CoreManager.getInstance().getBinderManager() != null) {
            binderEditable = CoreManager.getInstance().getBinderManager().isLocked();
        }

        return voiceEnabled && binderEditable && MeetFeatureConfig.isFeatureEnabled();
    }

    private void updateTextOrVoiceVisibility(boolean show) {
        if (show && isSttAvailable()) {
            mTextOrVoiceButton.setVisibility(View.VISIBLE);
        } else {
            mTextOrVoiceButton.setVisibility(View.GONE);
        }
    }

    private void updateToggleVisibility(boolean show) {
        if (show && toggleVisible) {
            toggleButton.setVisibility(View.VISIBLE);
        } else {
            toggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns Unit for the dialog's submit callback. The text argument is not read; performClick
     * runs sendText, which reads the field that setInputText updates from the dialog.
     */
    private Unit clickSend(String text) {
        sendButton.performClick();
        return null;
    }

    private void sendText(View v) {
        // Rejects text made only of spaces and newlines, e.g. "  \n " is dropped, but other
        // whitespace such as tabs counts as content. Accepted text is sent unchanged, with its
        // surrounding whitespace.
        String sendText = inputText.getText().toString();

        // 前置檢查
        if (TextUtils.isEmpty(sendText) ||
                TextUtils.isEmpty(sendText.replace(" ", "")
                        .replace("\n", ""))) {
            return;
        }

        // 清空文字
        inputText.setText("");

        // 發送後回呼
        if (!TextUtils.isEmpty(sendText) && listener != null) {
            listener.onSendText(sendText);
        }
    }

    private void updateSendButton() {
        // With an empty field and STT available, the voice button takes the send button's place,
        // so send is hidden; it is also hidden while chat is unusable, and enabled only with text.
        boolean hasText = !TextUtils.isEmpty(inputText.getText());
        Boolean showTextOrVoiceButton = false;

        if (!hasText && isSttAvailable()) {
            showTextOrVoiceButton = true;
        }

        if (sendButton != null) {
            boolean inputEnable = true;
            if (CoreManager.getInstance().getBinderManager() != null) {
                inputEnable = CoreManager.getInstance().getBinderManager().canUseChat();
            }

            int sendButtonVisible = showTextOrVoiceButton || !inputEnable ? View.GONE : View.VISIBLE;
            sendButton.setVisibility(sendButtonVisible);
            sendButton.setEnabled(inputEnable && hasText);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The controls get a 12 dp end margin while the voice button is beside them, and no
            // margin otherwise.
            if (showTextOrVoiceButton) {
                params.setMargins(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.default_margin_12), 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }

            controlsLayout.setLayoutParams(params);
        }
    }

    private void onSttIconClick(View v) {
        performSttIconClick(v);
    }

    private void performSttIconClick(View v) {
        Log.d(TAG, "performSttIconClick: ");

        // STT starts only from STT_IDLE; a request in any other state is logged and ignored.
        switch (sttViewModel.getCurrentState()) {
            case STT_IDLE: {
                // runWithPermission receives beforeStartStt so the listener can run it after a
                // grant, and it runs here directly when permission is already held.
                if (runWithPermission(() -> beforeStartStt())) {
                    beforeStartStt();
                }
            }
            break;

            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
                break;
        }
    }

    private void openSttDialog(View v) {
        // The SttViewModel is scoped to the activity, so the dialog gets the same instance; the
        // callbacks set here replace those of any earlier opening.
        ViewModelProvider vmp = new ViewModelProvider(activity);

        SttViewModel viewModel = vmp.get(SttViewModel.class);

        viewModel.setRecognizer(mentionAdapter);
        viewModel.setPendingText(inputText.getText().toString());

        viewModel.setTextChangedCallback((text) -> setInputText(text));

        viewModel.setDismissCallback((text) -> syncSelection(text));

        viewModel.setSubmitCallback((text) -> clickSend(text));

        // The dialog starts with the field's current text and cursor position, and edits come back
        // through the three callbacks.
        SttEditingDialog.Companion.show(activity.getSupportFragmentManager(),
                activity.getString(R.string.SPEECH_TO_TEXT),
                Selection.getSelectionStart(inputText.getText()));
    }

    private void onSttStateChanged(FragmentActivity activity, AsyncResult result) {
        // Only COMPLETED results change the field; other states are logged and dropped.
        if (result == null) {
            return;
        }

        if (result.getState() == AsyncResult.RequestState.COMPLETED) {
            if (inputText != null) {
                resetInput();
                inputText.setText((CharSequence) result.getData());
                // Focus and keyboard are requested 100 ms later through uiHandler.
                uiHandler.postDelayed(() -> focusInputAndShowKeyboard(activity), 100);
            }
        } else {
            Log.w(TAG, "onViewCreated: state ignored!");
        }
    }

    private Unit setInputText(CharSequence text) {
        inputText.setText(text);
        return null;
    }

    private Unit syncSelection(CharSequence text) {
        // Copies the cursor position from the dialog's text into the field when the dialog closes.
        int pos = Selection.getSelectionStart(text);
        Selection.setSelection(inputText.getText(), pos);
        return null;
    }

    private void focusInputAndShowKeyboard(FragmentActivity activity) {
        // Puts the cursor after the recognized text before the keyboard opens.
        inputText.setSelection(inputText.getText().length());
        inputText.requestFocus();
        UiUtils.showKeyboard(activity, inputText);
    }

    private void onSttResult2(SttState result) {
        if (listener != null) {
            listener.onSttResult(result);
        }
    }

    /* ===== 錄音流程 ===== */

    private void startRecording() {
        // Asks a running speech recognition session to stop before this recorder starts. A null
        // file path is only logged; the flow continues and the listener receives null.
        broadcastStopStt();

        VoiceRecorder.getInstance().prepareFile();
        String filePath = VoiceRecorder.getInstance().getFilePath();
        if (filePath == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }

        setRecordingVisible(true);
        if (listener != null) {
            listener.onRecordingSaved(filePath);
        }

        beginRecordingSession();
    }

    /**
     * 開始錄音會話。
     */
    public void beginRecordingSession() {
        // recording is set before the first timer tick so the handler keeps rescheduling. The
        // orientation lock is skipped on API 26 only, and the matching unlocks use the same test.
        recording = true;

        if (listener != null) {
            listener.onRecordingStarted();
        }

        // lock screen
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(true, activity);
        }

        VoiceRecorder.getInstance().start();

        // start timer
        recordStartMillis = 0;
        uiHandler.sendEmptyMessage(UPDATE_TIME);

        startBlinking();
    }

    private void cancelRecording() {
        // Clears all three flags except tapLocked, returns the bar to text mode, and tells the
        // listener last, after the UI is reset.
        VoiceRecorder.getInstance().stop(true);

        // unlock screen
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, activity);
        }

        recording      = false;
        stopPending    = false;
        sttActive      = false;

        setRecordingVisible(false);
        onTextOrVoiceToggled(false);

        blinkAnimation.cancel();

        // 通知外部
        if (listener != null) {
            listener.onRecordingCancelled();
        }
    }

    private void stopRecording() {
        // recording is cleared before uploadRecording, which may call cancelRecording for a short
        // clip; that cancel also clears the flags, so resumeRecordingIfActive will not restart.
        if (listener != null) {
            listener.onRecordingStopped();
        }

        VoiceRecorder.getInstance().stop(false);

        // unlock screen
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, activity);
        }

        recording = false;
        uploadRecording();

        setRecordingVisible(false);

        blinkAnimation.cancel();

        // 若仍處於錄音狀態，重新開始錄音
        resumeRecordingIfActive();
    }

    /**
     * 上傳已錄製完成的語音訊息。
     */
    private void uploadRecording() {
        // Nothing is uploaded or cancelled when the path is empty or no activity is attached.
        String filePath = VoiceRecorder.getInstance().getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        if (activity != null) {

            // 獲取語音文檔時長
            long duration = 0;
            // The duration is read in milliseconds from the file's metadata through its file
            // descriptor; missing metadata leaves 0.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try (FileInputStream inputStream = new FileInputStream(filePath)) {
                    retriever.setDataSource(inputStream.getFD());
                    String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    if (!StringUtils2.isEmpty(s)) {
                        duration = Long.parseLong(s);
                    }
                }
            } catch (Throwable t) {
                // Any failure while reading, including a non-numeric duration, logs and returns
                // without uploading or cancelling.
                Log.e(TAG, "uploadRecording()", t);

                return;
            } finally {
                try {
                    // close() is used on API 29 and above, and release() below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 當錄音時間不到 800毫秒 時，視為錄音失敗
            if (duration / 1000.0 > 0.8) {

                // 交由 listener 上傳
                if (listener != null) {
                    // Reached only when the duration exceeds 800 ms, e.g. 1200 ms uploads, while
                    // exactly 800 ms or a missing duration of 0 is cancelled.
                    listener.onRecordingUploaded(filePath, duration);
                }
            } else {
                cancelRecording();
            }
        }
    }

    /**
     * TEXT and RECORD look the same, a mic icon on a cleared background; STOP only sets the mic
     * icon, and RECORD_AND_STOP shows the stop icon. Unknown states change nothing.
     */
    private void setButtonIcon(int state) {
        if (mTextOrVoiceButton == null) {
            return;
        }

        switch (state) {
            case BUTTON_STATE_TEXT: {
                mTextOrVoiceButton.setBackgroundResource(0);
                mTextOrVoiceButton.setIconResource(R.drawable.ic_microphone);
            }
            break;

            case BUTTON_STATE_STOP: {
                mTextOrVoiceButton.setIconResource(R.drawable.ic_microphone);
            }
            break;

            case BUTTON_STATE_RECORD_AND_STOP: {
                mTextOrVoiceButton.setIconResource(R.drawable.vd_stop);
            }
            break;

            case BUTTON_STATE_RECORD: {
                mTextOrVoiceButton.setBackgroundResource(0);
                mTextOrVoiceButton.setIconResource(R.drawable.ic_microphone);
            }
            break;
        }
    }

    /* ===== Drag 對 mic 的位移 ===== */

    private void slideMicBy(float delta) {
        // 移動麥克風的 X 軸
        animateBack(delta, delta);
        // The floating mic is re-centred over the button after each move.
        positionFloatingMic();
        floatingMic.setVisibility(View.VISIBLE);
    }

    private void slideContainerBy(float delta) {
        // 移動容器的 X 軸
        float toPosition = slideContainer.getX() - delta;

        // A zero duration applies the new X at once, so the container tracks the finger with no
        // lag.
        ObjectAnimator slideLeft = ObjectAnimator.ofFloat(slideContainer, "", slideContainer.getX(), toPosition);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(slideLeft);
        set.setDuration(0);
        set.start();
    }

    private void resetMicPosition() {
        // Each delta is the current X minus the resting X, so the targets are micStartX and
        // micStartY, with the button still clamped to the screen.
        animateBack(mTextOrVoiceButton.getX() - micStartX, slideContainer.getX() - micStartY);
        // 縮放麥克風 button 的尺寸
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mTextOrVoiceButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mTextOrVoiceButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleX, scaleY);
        scaleDown.setDuration(500);
        scaleDown.start();
        positionFloatingMic();
        // Hides the floating mic whenever the positions are reset.
        floatingMic.setVisibility(View.GONE);
    }

    private void animateBack(float mDeltaMicPosition, float mDeltaSlidePosition) {
        // The button target is clamped to between 0 and the screen width minus the button width,
        // e.g. width 1080 and a 120 px button allow at most 960, and -30 becomes 0; the container
        // is not clamped.
        float mTargetMicPosition = mTextOrVoiceButton.getX() - mDeltaMicPosition;
        if (mTargetMicPosition < 0) {
            mTargetMicPosition = 0;
        } else if (mTargetMicPosition > UiUtils.getScreenSize(activity).width - mTextOrVoiceButton.getWidth()) {
            mTargetMicPosition = UiUtils.getScreenSize(activity).width - mTextOrVoiceButton.getWidth();
        }
        float mTargetSlidePosition = slideContainer.getX() - mDeltaSlidePosition;

        ObjectAnimator slideLeft1 = ObjectAnimator.ofFloat(slideContainer, "", slideContainer.getX(), mTargetSlidePosition);

        ObjectAnimator slideLeft2 = ObjectAnimator.ofFloat(mTextOrVoiceButton, "", mTextOrVoiceButton.getX(), mTargetMicPosition);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(slideLeft2, slideLeft1);
        set.setDuration(0);
        set.start();
    }

    private void positionFloatingMic() {
        // Centres the overlay on the button in window coordinates, e.g. a 120 px button at
        // (900,1800) has its centre at (960,1860), and a 264 px overlay gets translation
        // (828,1728).
        mTextOrVoiceButton.getLocationInWindow(locationBuffer);
        int centerX = locationBuffer[0] + mTextOrVoiceButton.getWidth() / 2;
        int centerY = locationBuffer[1] + mTextOrVoiceButton.getHeight() / 2;
        float mTranslationX = centerX - floatingMic.getWidth() / 2f;
        float mTranslationY = centerY - floatingMic.getHeight() / 2f;
        floatingMic.setTranslationX(mTranslationX);
        floatingMic.setTranslationY(mTranslationY);
    }

    private void startBlinking() {
        // Fades the indicator out and back in over 700 ms each way until the animation is
        // cancelled.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
        blinkAnimation.setDuration(700); // duration - 700 ms
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        blinkAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        recordingIndicator.startAnimation(blinkAnimation);
    }

    /**
     * 若 STT 正在錄音，廣播要求停止。
     */
    private void broadcastStopStt() {
        // The broadcast is sent only while SpeechRecorder reports recording, and it stays within
        // the app through LocalBroadcastManager.
        if (SpeechRecorder.INSTANCE.isRecording()) {
            Log.d(TAG, "stopSttRecording: broadcasting...");
            Intent intent = new Intent(BroadcastActions.STOP_STT);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /* ===== Handler ===== */

    private android.os.Handler uiHandler = new android.os.Handler() {
        // Built without a Looper argument, so it uses the Looper of the thread that creates the
        // bar, which must have one; every delayed UI step in the class runs through it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME:
                    long now = System.currentTimeMillis();
                    // The first tick after beginRecordingSession sets the start time; later ticks
                    // measure from it.
                    if (recordStartMillis == 0) {
                        recordStartMillis = now;
                    }

                    long millSecondsSpan = now - recordStartMillis;
                    // The limit is checked before the recording flag: the tick at or after 59,800
                    // ms elapsed stops the recording and is not rescheduled.
                    if (millSecondsSpan >= 59800) { // max duration = 59 seconds + 800 ms
                        stopRecording();
                        return;
                    }
                    if (recording) {
                        if (timerText !=  null) {
                            String time = DurationFormatter.format(millSecondsSpan,"");
                            timerText.setText(time);
                        }

                        // Reschedules every 200 ms only while recording, so the loop ends after a
                        // stop or cancel.
                        sendMessageDelayed(obtainMessage(UPDATE_TIME), 200);
                    }
                    break;
                case MESSAGE_HIDE_RECORD_INDICATOR:
                    // Clears all gesture flags and returns the bar to text mode.
                    uiHandler.removeMessages(MESSAGE_HIDE_RECORD_INDICATOR);
                    stopPending = false;
                    sttActive = false;
                    tapLocked = false;
                    if (!stopPending && !sttActive) {
                        onTextOrVoiceToggled(false);
                    }
                    break;
                case MSG_STOP_SPEECH:
                    uiHandler.removeMessages(MSG_STOP_SPEECH);
                    // Skipped when a double tap has set sttActive during the 300 ms delay, so the
                    // locked recording keeps running.
                    if (!sttActive) {
                        stopPending = false;
                        sttActive = false;
                        tapLocked = false;
                        if (recording) {
                            stopRecording();
                        }
                        onTextOrVoiceToggled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /* ===== Button states ===== */

    private static final int BUTTON_STATE_TEXT = 101;
    /**
     * The values only need to be distinct so that setButtonIcon can tell the states apart.
     */
    private static final int BUTTON_STATE_RECORD = 102;
    private static final int BUTTON_STATE_STOP = 103;
    private static final int BUTTON_STATE_RECORD_AND_STOP = 104;
}
