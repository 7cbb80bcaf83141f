/*
 * Full-screen editor for a message or comment text. It reads the starting text and an edit type
 * from its arguments, and uses its target fragment both to supply the mention adapter and to
 * receive the result. onCreate takes the adapter from the target, onViewCreated sets up the
 * toolbar and fills the input, and the submit action calls submitText. submitText ignores blank or
 * unchanged text. Otherwise it hands the text to the target, cast by edit type: 3, 4 and 5 go to
 * three specific fragment classes, and any other value, including the default 2, goes to
 * MessageDetailFragment.
 */
package app.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.feed2.AbsFlowDetailsFragment;
import app.mention.MentionSuggestionAdapter;
import app.binder.file.BinderFileFragment;
import app.calrizo.CalriZoFragment;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.todo2.TodoDetailsFragment;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;

public class MessageEditFragment extends BaseFragment2 {

    public final static String TAG22 = "d";

    private AutoMentionedTextView editText;
    private MentionSuggestionAdapter mentionAdapter;

    /**
     * Returns 2 when the key is absent, which routes submissions to MessageDetailFragment.
     */
    private int getEditType() {
        if (getArguments().containsKey("flow_edit_type")) {
            return getArguments().getInt("flow_edit_type", 2);
        }
        return 2;
    }

    /**
     * Returns the text the editor started with, or an empty string when none was passed.
     */
    private String getInitialText() {
        String text = getArguments().getString("flow_text_message", "");
        return text != null ? text : "";
    }

    /**
     * Whitespace-only input is dropped and the editor stays open. The untrimmed text is compared
     * with the initial text, so a change only in surrounding spaces still counts as an edit.
     */
    private void submitText() {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }

        if (text.equals(getInitialText())) {
            // No change
            UiUtils.hideSoftInputView(getActivity(), editText);
            hideKeyboard();
            return;
        }

        // The target fragment must be of the class matching the edit type, or the cast throws
        // ClassCastException.
        if (getEditType() == 3) {
            ((CalriZoFragment) getTargetFragment()).submitCalriZo(text);
        } else if (getEditType() == 4) {
            // Handle file comment editing
            ((BinderFileFragment) getTargetFragment()).submitEditedComment(text);
        } else if (getEditType() == 5) {
            ((TodoDetailsFragment) getTargetFragment()).submitComment(text);
        } else {
            ((MessageDetailFragment)getTargetFragment()).onSendText(text);
        }

        UiUtils.hideSoftInputView(getActivity(), editText);
        hideKeyboard();
    }

    private void onSendClick(View v) {
        submitText();
    }

    private void onBackClick(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Calls UiUtils.navigateBack on the activity, so each submit path ends by leaving the editor
     * that way.
     */
    protected void hideKeyboard() {
        UiUtils.navigateBack(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the target to be an AbsFlowDetailsFragment. The adapter is read here, before
        // the view exists, so onViewCreated can attach it.
        mentionAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getMentionAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added by the activity or other fragments so that only this editor's menu
        // shows.
        menu.clear();
        inflater.inflate(MenuRes.message_edit, menu);

        MenuItem item = menu.findItem(ViewIds.menu_submit);
        // A custom action view receives taps itself, so taps arrive through onSendClick rather
        // than onOptionsItemSelected. Both paths call submitText.
        ActionTextView textView = new ActionTextView(getContext());
        textView.setText(getString(StringRes.submit));
        textView.setOnClickListener((v) -> onSendClick(v));
        item.setActionView(textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.fragment_message_edit, container, false);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_submit) {
            submitText();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = v.findViewById(ViewIds.toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when the support action bar exists.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener((toolbarView) -> onBackClick(toolbarView));
        }

        editText = v.findViewById(ViewIds.message_input);
        editText.setText(getInitialText());
        // mentionAdapter may be null, so the listener below checks it before querying or
        // filtering.
        editText.setAdapter(mentionAdapter);
        editText.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onDropDownShown() {
                if (mentionAdapter != null) {
                    // Opening the suggestion drop-down loads binder members into the adapter, and
                    // each mention query then filters them by the typed text.
                    BinderMemberListHelper.queryBinderMembers(mentionAdapter);
                }
            }

            @Override
            public void onMentionQuery(CharSequence text) {
                if (mentionAdapter != null) {
                    mentionAdapter.filter(text.toString());
                }
            }
        });
    }
}
