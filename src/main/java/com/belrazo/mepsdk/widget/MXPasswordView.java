/*
 * Shows a password field with a live checklist of password rules built from server rule settings.
 * setPasswordRuleVos turns a ResponseData into an ordered rule list. Every text change runs
 * isPasswordValid, which marks each rule met or unmet and refreshes the RecyclerView, whose rows
 * colour and word each rule. Focus drives error display: gaining focus reveals the checklist and
 * clears the error, while losing focus calls updateErrors(true), so unmet rules turn to the error
 * colour and the input layout shows its error state. The rules list and the showErrors flag are
 * shared between the outer view and its inner adapter, which reads both at bind time.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.LinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apimodel.ResponseData;
import app.ApplicationDelegate;
import app.pdf.form.FileInfo;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.res.StyleIds;
import app.resources.ViewIds;
import theme.ThemeColors;

/**
 * Registers itself as TextWatcher on its own EditText; of the three callbacks, only onTextChanged
 * does any work.
 */
public class MXPasswordView extends FrameLayout implements TextWatcher {

    private TextInputLayout inputLayout;
    private EditText editText;
    private RecyclerView ruleList;
    private RuleAdapter adapter;
    /**
     * Rules in display order. Each FileInfo carries a rule name, a required count from getSize,
     * and a selected flag that isPasswordValid sets and the adapter reads. setPasswordRuleVos
     * rebuilds this list.
     */
    private List<FileInfo> rules = new ArrayList<>();
    /**
     * Set by updateErrors and cleared by each text change. While it is true, unmet rules bind in
     * the error colour instead of the theme default.
     */
    private boolean showErrors;

    public MXPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        initViews(context);
    }
    
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this FrameLayout itself, so the layout's views become its children.
        View view =inflater.inflate(LayoutRes.mx_password_view, this);
        inputLayout = view.findViewById(ViewIds.password_input_layout);
        editText = view.findViewById(ViewIds.password_edit_text);
        editText.setFocusable(true);
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this::onFocusChange);
        ruleList = view.findViewById(ViewIds.password_rule_list);
    
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        ruleList.setLayoutManager(layoutManager);
    
        // A 4dp gap, which SpacingItemDecoration applies above the first row and below every row.
        int space = UiUtils.dpToPx(context, 4);
        ruleList.addItemDecoration(new SpacingItemDecoration(space));
        
        adapter = new RuleAdapter();
        ruleList.setAdapter(adapter);
        // Hidden until the field first gains focus; nothing in this class hides it again.
        ruleList.setVisibility(GONE);
    }
    
    private void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            AndroidUtils.hideSoftKeyboard2(getContext(), editText);
        } else {
            ruleList.setVisibility(View.VISIBLE);
            AndroidUtils.showSoftKeyboard(getContext(), editText);
        }
        // Losing focus shows errors for unmet rules, while gaining focus passes false, which
        // clears any error text.
        updateErrors(!hasFocus);
    }
    
    public void clearEditFocus() {
        if (editText != null) {
            editText.clearFocus();
        }
    }

    /**
     * Stores the flag for the adapter and validates the current text, which also updates each
     * rule's met state. It then sets or clears the input layout's error, and the final notify
     * rebinds rows so their colours follow the new flag. Example: with rules for 8 characters and
     * 1 digit, text "abc" and showErrors true, both rules stay unmet, the error is set, and both
     * rows turn to the error colour.
     */
    public void updateErrors(boolean showErrors) {

        this.showErrors = showErrors;
        if (showErrors && !isPasswordValid(getPassword())) {
            if (inputLayout != null) {
                inputLayout.setErrorTextAppearance(StyleIds.password_error_text_appearance);
                // A non-empty error string puts the layout into its error state; the child at
                // index 1 is then hidden when the layout has exactly two children.
                inputLayout.setError("showError");
                if (inputLayout.getChildCount() == 2) {
                    inputLayout.getChildAt(1).setVisibility(GONE);
                }
            }
        } else {
            inputLayout.setError("");
        }
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Recomputes every rule's selected flag for the given password and returns true only when all
     * rules are met. With no rules it returns true, because 0 equals 0, and it skips the adapter
     * refresh. A rule whose name matches none of the fixed names keeps its previous flag, which
     * still counts. The count-based rules use a lookahead that find() satisfies when the text
     * holds at least getSize() matching characters anywhere, in any order.
     */
    public boolean isPasswordValid(String password) {

        int count = 0;
        if (rules.size() > 0) {
            for (FileInfo rule : rules) {
                
                if (rule.getName().equals("character")) {
                    if (TextUtils.isEmpty(password)) {
                        rule.setSelected(false);
                    } else {
                        int stringLength = password.length();
                        // A length check only: with size 8, "passw0rd" (8 chars) meets the rule
                        // and "abc" does not.
                        rule.setSelected(stringLength >= rule.getSize());
                    }
                }
                if (rule.getName().equals("lowercase")) {
                    // With n = 2, the pattern (?:.*?[a-z]){n} finds a and then c in "aB1c", so the
                    // rule is met. In "aB1C" only one lowercase letter exists, so find() fails at
                    // every position.
                    String regularStr = Pattern.compile("(?=(?:.*?[a-z]){" + rule.getSize() + "})").toString();
                    Matcher m = Pattern.compile(regularStr).matcher(password);
                    rule.setSelected(m.find());
                }
                if (rule.getName().equals("uppercase")) {
                    String regularStr = Pattern.compile("(?=(?:.*?[A-Z]){" + rule.getSize() + "})").toString();
                    Matcher m = Pattern.compile(regularStr).matcher(password);
                    rule.setSelected(m.find());
                }
                if (rule.getName().equals("digit")) {
                    String regularStr = Pattern.compile("(?=(?:.*?\\d){" + rule.getSize() + "})").toString();
                    Matcher m = Pattern.compile(regularStr).matcher(password);
                    rule.setSelected(m.find());
                }
                if (rule.getName().equals("special")) {
                    // Backslashes are doubled first, so the escapes added below are not doubled
                    // again. Then [, ], - and ^ are escaped so every listed character is literal
                    // inside the [...] class; for example, the set "!-]" becomes !\-\] in the
                    // pattern.
                    String urlSpecial = rule.getUrl().replace("\\", "\\\\");
                    if (!TextUtils.isEmpty(urlSpecial)) {
                        if (urlSpecial.contains("[")) {
                            urlSpecial = urlSpecial.replace("[", "\\[");
                        }

                        if (urlSpecial.contains("]")) {
                            urlSpecial = urlSpecial.replace("]", "\\]");
                        }
                        urlSpecial = urlSpecial.replace("-", "\\-").replace("^", "\\^");
                    }

                    // With size 2 and the set "!-", "a!b-" meets the rule and "a!b" does not.
                    String regularStr = Pattern.compile("(?=(?:.*?[" + urlSpecial + "]){" + rule.getSize() + "})").toString();
                    Matcher m = Pattern.compile(regularStr).matcher(password);
                    rule.setSelected(m.find());
                }
                if (rule.isSelected()) {
                    count++;
                }
            }
    
            // Rows read the flags just set, so every validation also refreshes the checklist.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        return count == rules.size();
    }

    /**
     * Holds the row's icon and text views; only textView is bound by the adapter.
     */
    private class RuleViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView textView;

        public RuleViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ViewIds.password_rule_icon);
            textView = itemView.findViewById(ViewIds.password_rule_text);
        }

    }

    private class RuleAdapter extends RecyclerView.Adapter<RuleViewHolder> {

        @Override
        public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutRes.item_password_rule, parent, false);
            return new RuleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RuleViewHolder holder, int position) {
            // Colour precedence: met rules use the met colour. Unmet rules use the error colour
            // only while showErrors is set, and the theme default otherwise.
            FileInfo rule = rules.get(position);
            if (rule.isSelected()) {
                holder.textView.setTextColor(ApplicationDelegate.getColor2(ColorRes.password_rule_met));
            } else {
                if (showErrors) {
                    holder.textView.setTextColor(ApplicationDelegate.getColor2(ColorRes.password_rule_error));
                } else {
                    holder.textView.setTextColor(ThemeColors.getThemeColor(holder.textView, ColorIds.password_rule_default));
                }
            }

            // Text is picked by rule name, using the plural string when the required count is
            // above 1. For example, digit with size 2 uses the plural form with 2 as its argument.
            // A name not listed here leaves the row blank.
            String text = "";
            if (rule.getName().equals("character")) {
                text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_min_length, rule.getSize());
            } else if (rule.getName().equals("lowercase")) {
                if (rule.getSize() > 1) {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_lowercase_plural, rule.getSize());
                } else {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_lowercase, rule.getSize());
                }
            } else if (rule.getName().equals("uppercase")) {
                if (rule.getSize() > 1) {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_uppercase_plural, rule.getSize());
                } else {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_uppercase, rule.getSize());
                }
            } else if (rule.getName().equals("digit")) {
                if (rule.getSize() > 1) {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_digit_plural, rule.getSize());
                } else {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_digit, rule.getSize());
                }
            } else if (rule.getName().equals("special")) {
                if (rule.getSize() > 1) {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_special_plural, rule.getSize());
                } else {
                    text = ApplicationDelegate.getStringWithArgs(StringRes.password_rule_special, rule.getSize());
                }
            }

            holder.textView.setText(text);
        }

        @Override
        public int getItemCount() {
            return rules.size();
        }
    }

    public String getPassword() {
        if (editText != null) {
            return editText.getText().toString();
        }

        return "";
    }

    public void focusPasswordField() {
        if (editText != null) {
            editText.requestFocusFromTouch();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing ends error display: the flag is reset so unmet rules bind in the default colour,
        // and the error is cleared only when one is set.
        showErrors = false;
        if (!TextUtils.isEmpty(inputLayout.getError())) {
            inputLayout.setError("");
        }
        
        // The result is ignored; the call runs for its side effect of updating rule flags and
        // rebinding the list, using the new text from s.
        isPasswordValid(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Top spacing goes only on the first row and bottom spacing on every row, so adjacent
            // rows are separated by one gap rather than two. With 4dp and three rows, there is 4dp
            // above the first row and 4dp after each row.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    public void setHintText(String hint) {
        if (inputLayout != null) {
            inputLayout.setHint(hint);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        if (editText != null) {
            editText.setOnEditorActionListener(l);
        }
    }

    /**
     * Null input returns early and keeps the current rules. Otherwise the list is cleared and
     * rebuilt in the fixed order character, lowercase, uppercase, digit, special. A rule is kept
     * only when its count is above 0, so lowercase 0 drops the lowercase rule. The earlier
     * FileInfo objects and their flags are discarded.
     */
    public void setPasswordRuleVos(ResponseData ruleSettings) {
        if (ruleSettings == null) {
            return;
        }

        rules.clear();
        if (ruleSettings.hasKey("character")) {
            FileInfo rule = new FileInfo("character", ruleSettings.getInt("character"));
            if (rule.getSize() > 0) {
                rules.add(rule);
            }
        }
        if (ruleSettings.hasKey("lowercase")) {
            FileInfo rule = new FileInfo("lowercase", ruleSettings.getInt("lowercase"));
            if (rule.getSize() > 0) {
                rules.add(rule);
            }
        }
        if (ruleSettings.hasKey("uppercase")) {
            FileInfo rule = new FileInfo("uppercase", ruleSettings.getInt("uppercase"));
            if (rule.getSize() > 0) {
                rules.add(rule);
            }
        }
        if (ruleSettings.hasKey("digit")) {
            FileInfo rule = new FileInfo("digit", ruleSettings.getInt("digit"));
            if (rule.getSize() > 0) {
                rules.add(rule);
            }
        }
        if (ruleSettings.hasKey("special")) {
            // The special rule needs both a count and a non-blank special_characters string, which
            // is passed as the third constructor argument; isPasswordValid builds its character
            // class from getUrl.
            if (ruleSettings.hasKey("special_characters") && !LinkUtil.isBlank(ruleSettings.getString("special_characters"))) {
                FileInfo rule = new FileInfo("special", ruleSettings.getInt("special"), ruleSettings.getString("special_characters"));
                if (rule.getSize() > 0) {
                    rules.add(rule);
                }
            }
        }
    
        // Rows are rebound, but the flags are not recomputed here; they change on the next
        // isPasswordValid call.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        inputLayout.setPasswordVisibilityToggleEnabled(enabled);
    }
}
