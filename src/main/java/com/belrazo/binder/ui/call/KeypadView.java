/*
 * Dial pad that turns key presses into listener callbacks and into characters typed into a digits
 * field that touch cannot edit. After inflation, labels are localized and each key routes presses
 * to onPressed. onPressed maps the view id to a key code and calls handleKey. handleKey notifies
 * the KeypadListener, gives haptic feedback and replays the key on the digits EditText. A set of
 * held keys tells the listener when the last finger lifts. Fields are filled in onFinishInflate,
 * so handleKey and the getters need it to have run.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.ui.call.uc.dialpad.DialpadKeyButton;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class KeypadView extends LinearLayout implements View.OnClickListener,
        View.OnKeyListener, View.OnLongClickListener, TextWatcher,
        DialpadKeyButton.OnPressedListener {
    /**
     * Touch editing is turned off, so text reaches this field only through the key events
     * handleKey replays.
     */
    private EditText numberInput;

    private FancyButton endButton;

    private Button hideButton;

    private boolean digitsEditable;

    private KeypadListener keypadListener;

    /**
     * Views currently held down. Being a set, a repeated press report for one key counts once, and
     * onKeysReleased fires only when the set empties.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);

    /**
     * Order matters. setupLabels uses each index as the digit shown, so zero through nine must sit
     * at 0-9, with star at 10 and hash at 11. These match the indices handleKey reports.
     */
    private final int[] keyIds = new int[]{ViewIds.zero, ViewIds.one,
            ViewIds.two, ViewIds.three, ViewIds.four, ViewIds.five, ViewIds.six, ViewIds.seven,
            ViewIds.eight, ViewIds.nine, ViewIds.star, ViewIds.hash};

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupLabels() {
        final Resources res = getContext().getResources();
        NumberFormat format;
        String language = res.getConfiguration().locale.getLanguage();
        if ("fa".equals(language)) { // Farsi language.
            // Farsi shows digits in the current locale's format
            format = NumberFormat.getInstance(res.getConfiguration().locale);
        } else {
            // Other languages show English digits
            format = NumberFormat.getInstance(Locale.ENGLISH);
        }
        // Assumes every id in keyIds exists under this view; a missing key makes findViewById
        // return null and the label lookup throw.
        for (int k = 0; k < keyIds.length; k++) {
            DialpadKeyButton keyView = findViewById(keyIds[k]);
            TextView numberView = keyView.findViewById(ViewIds.dialer_key_label);
            String localizedNumber;
            if (keyIds[k] == ViewIds.hash) {
                localizedNumber = res.getString(StringRes.pound_key_label);
            } else if (keyIds[k] == ViewIds.star) {
                localizedNumber = res.getString(StringRes.star_key_label);
            } else {
                // k is the array index. For example, index 7 holds ViewIds.seven and is formatted
                // as the digit 7 in the chosen locale.
                localizedNumber = format.format(k);
            }
            numberView.setText(localizedNumber);
            if (AndroidUtils.isSupported()) {
                numberView.setElegantTextHeight(false);
            }
            // The content description reuses the visible label, so screen readers announce the
            // same digit or symbol.
            keyView.setContentDescription(localizedNumber);
        }
    }

    private void handleKey(int keyCode) {
        // Presses are dropped while the view has any non-zero translationY, so nothing is sent,
        // felt or typed.
        if (super.getTranslationY() != 0) {
            return;
        }
        // Each case sends the character first, then the key index with length -1. Without a
        // listener, only the haptic feedback and typing below happen. A key code outside these
        // cases still gets both.
        switch (keyCode) {
            case KeyEvent.KEYCODE_POUND:
                if (keypadListener != null) {
                    keypadListener.onTextKey("#");
                    keypadListener.onDigitKey(11, -1);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if (keypadListener != null) {
                    keypadListener.onTextKey("*");
                    keypadListener.onDigitKey(10, -1);
                }
                break;
            case KeyEvent.KEYCODE_0:
                if (keypadListener != null) {
                    keypadListener.onTextKey("0");
                    keypadListener.onDigitKey(0, -1);
                }
                break;
            case KeyEvent.KEYCODE_1:
                if (keypadListener != null) {
                    keypadListener.onTextKey("1");
                    keypadListener.onDigitKey(1, -1);
                }
                break;
            case KeyEvent.KEYCODE_2:
                if (keypadListener != null) {
                    keypadListener.onTextKey("2");
                    keypadListener.onDigitKey(2, -1);
                }
                break;
            case KeyEvent.KEYCODE_3:
                if (keypadListener != null) {
                    keypadListener.onTextKey("3");
                    keypadListener.onDigitKey(3, -1);
                }
                break;
            case KeyEvent.KEYCODE_4:
                if (keypadListener != null) {
                    keypadListener.onTextKey("4");
                    keypadListener.onDigitKey(4, -1);
                }
                break;
            case KeyEvent.KEYCODE_5:
                if (keypadListener != null) {
                    keypadListener.onTextKey("5");
                    keypadListener.onDigitKey(5, -1);
                }
                break;
            case KeyEvent.KEYCODE_6:
                if (keypadListener != null) {
                    keypadListener.onTextKey("6");
                    keypadListener.onDigitKey(6, -1);
                }
                break;
            case KeyEvent.KEYCODE_7:
                if (keypadListener != null) {
                    keypadListener.onTextKey("7");
                    keypadListener.onDigitKey(7, -1);
                }
                break;
            case KeyEvent.KEYCODE_8:
                if (keypadListener != null) {
                    keypadListener.onTextKey("8");
                    keypadListener.onDigitKey(8, -1);
                }
                break;
            case KeyEvent.KEYCODE_9:
                if (keypadListener != null) {
                    keypadListener.onTextKey("9");
                    keypadListener.onDigitKey(9, -1);
                }
                break;
        }
        super.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Replaying a synthetic ACTION_DOWN lets the EditText's own key handling insert the
        // character at the cursor.
        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        numberInput.onKeyDown(keyCode, event);

        final int length = numberInput.length();

        // Hide the cursor when it sits at the end of the digits
        if (length == numberInput.getSelectionStart() && length == numberInput.getSelectionEnd()) {
            // Reached only for a collapsed selection at the end. A cursor mid-text or a range
            // selection leaves visibility as it was.
            numberInput.setCursorVisible(false);
        }
    }

    /**
     * Wires all twelve keys with both a pressed listener and a touch listener, and both lead to
     * onPressed. Only one and zero get long-click handling. onLongClick returns false, so the long
     * press is not consumed.
     */
    private void attachListeners(View parent) {
        for (int id : new int[]{ViewIds.one, ViewIds.two, ViewIds.three, ViewIds.four, ViewIds.five, ViewIds.six,
                ViewIds.seven, ViewIds.eight, ViewIds.nine, ViewIds.star, ViewIds.zero, ViewIds.hash}) {
            DialpadKeyButton button = (DialpadKeyButton) parent
                    .findViewById(id);
            button.setOnPressedListener(this);
            button.setOnTouchListener((v, event) -> onKeyTouch(v, event));
        }
        ((DialpadKeyButton) parent.findViewById(ViewIds.one))
                .setOnLongClickListener(this);
        ((DialpadKeyButton) parent.findViewById(ViewIds.zero))
                .setOnLongClickListener(this);
    }

    /**
     * Only down and up are mapped. Returning false lets the button still run its own touch
     * handling after onPressed.
     */
    private boolean onKeyTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onPressed(v, true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onPressed(v, false);
        }
        return false;
    }

    public void afterTextChanged(Editable input) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * Removes click, long-click and touch focus so the digits cannot be edited by touch. The
     * cursor is hidden whatever the flag.
     */
    private void setCanDigitsBeEdited(boolean canBeEdited) {
        numberInput.setClickable(canBeEdited);
        numberInput.setLongClickable(canBeEdited);
        numberInput.setFocusableInTouchMode(canBeEdited);
        numberInput.setCursorVisible(false);
        digitsEditable = canBeEdited;
    }

    public void onClick(View view) {
    }

    /**
     * On press, the view id is mapped to a key code and handled, and the view is recorded as held.
     * On release, the view is dropped, and onKeysReleased fires once no key is held. For example,
     * holding 1 and 2 then lifting 1 gives no callback, and lifting 2 then fires it.
     */
    public void onPressed(View view, boolean pressed) {
        if (pressed) {
            final int id = view.getId();
            if (id == ViewIds.one) {
                handleKey(KeyEvent.KEYCODE_1);
            } else if (id == ViewIds.two) {
                handleKey(KeyEvent.KEYCODE_2);
            } else if (id == ViewIds.three) {
                handleKey(KeyEvent.KEYCODE_3);
            } else if (id == ViewIds.four) {
                handleKey(KeyEvent.KEYCODE_4);
            } else if (id == ViewIds.five) {
                handleKey(KeyEvent.KEYCODE_5);
            } else if (id == ViewIds.six) {
                handleKey(KeyEvent.KEYCODE_6);
            } else if (id == ViewIds.seven) {
                handleKey(KeyEvent.KEYCODE_7);
            } else if (id == ViewIds.eight) {
                handleKey(KeyEvent.KEYCODE_8);
            } else if (id == ViewIds.nine) {
                handleKey(KeyEvent.KEYCODE_9);
            } else if (id == ViewIds.zero) {
                handleKey(KeyEvent.KEYCODE_0);
            } else if (id == ViewIds.hash) {
                handleKey(KeyEvent.KEYCODE_POUND);
            } else if (id == ViewIds.star) {
                handleKey(KeyEvent.KEYCODE_STAR);
            }
            // Added even for an id not matched above, so any view passed in counts as held until
            // released.
            pressedViews.add(view);
        } else {
            pressedViews.remove(view);
            if (pressedViews.isEmpty()) {
                if (keypadListener != null) {
                    keypadListener.onKeysReleased();
                }
            }
        }
    }

    /**
     * Returning false leaves key events to the field's default handling.
     */
    public boolean onKey(View arg0, int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onLongClick(View v) {
        return false;
    }

    public FancyButton getEndButton() {
        return endButton;
    }

    public Button getHideButton() {
        return hideButton;
    }

    public void onTextChanged(CharSequence input, int start, int before,
                              int changeCount) {
    }

    /**
     * Labels are set first, then the digits field is locked for touch editing before its listeners
     * are attached. Key wiring happens only when the layout contains key one. The hide and end
     * buttons stay null if the layout lacks them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setupLabels();

        numberInput = super.findViewById(ViewIds.digits);
        setCanDigitsBeEdited(false);

        final AccessibilityManager am = (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am.isEnabled()) {
            numberInput.setSelected(true);
        }

        numberInput.setOnClickListener(this);
        numberInput.setOnKeyListener(this);
        numberInput.setOnLongClickListener(this);
        numberInput.addTextChangedListener(this);

        if (super.findViewById(ViewIds.one) != null) {
            attachListeners(this);
        }

        hideButton = findViewById(ViewIds.key_hide);
        endButton = findViewById(ViewIds.key_end_call);
    }

    public void setOnKeypadListener(KeypadListener listener) {
        keypadListener = listener;
    }

    /**
     * Fed by handleKey. onTextKey gets the character, and onDigitKey gets the key index (0-9, 10
     * for star, 11 for hash) with length always -1 from this view. onKeysReleased fires when the
     * last held key lifts.
     */
    public interface KeypadListener {
        void onTextKey(String keyCode);

        void onDigitKey(int digit, int length);

        void onKeysReleased();
    }
}
