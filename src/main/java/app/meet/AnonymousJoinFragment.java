/*
 * Collects a meet id and the guest's name and email, passes them to the presenter to join by
 * invitation, and closes the host activity once the meet is joined or ended. The presenter gets
 * this view in onViewCreated and loses it in onDestroyView, so its reports reach the screen only
 * while the view exists. Progress disables the join button, and errors show as short toasts.
 */
package app.meet;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.meet.model.Meet;

import org.parceler.Parcels;

/**
 * Joins a live meet as a guest: the meet id (the binder's session key when BinderLauncher passes
 * the meet binder) and the guest's first name, last name and email, prefilled from newArguments.
 * DefaultMeetJoinPresenter joins by invitation and reports back here.
 */
public class AnonymousJoinFragment extends Fragment implements MeetJoinView {

    /**
     * Created with the fragment, so it outlives view recreation; only the view attachment follows
     * the view lifecycle.
     */
    private final DefaultMeetJoinPresenter presenter = new DefaultMeetJoinPresenter();
    private EditText meetIdView;
    private EditText firstNameView;
    private EditText lastNameView;
    private EditText emailView;
    private View joinButton;

    /**
     * The keys match those that onViewCreated reads back to prefill the fields.
     */
    public static Bundle newArguments(String firstName, String lastName, String email, String mobileNum) {
        Bundle args = new Bundle();
        args.putString("first_name", firstName);
        args.putString("last_name", lastName);
        args.putString("email", email);
        args.putString("mobile_num", mobileNum);
        return args;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_anonymous_join, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        meetIdView = view.findViewById(ViewIds.anonymous_join_meet_id);
        firstNameView = view.findViewById(ViewIds.anonymous_join_first_name);
        lastNameView = view.findViewById(ViewIds.anonymous_join_last_name);
        emailView = view.findViewById(ViewIds.anonymous_join_email);
        Bundle args = getArguments();
        if (args != null) {
            // A binder stored under UserBinderVO is unwrapped with Parceler; it sets the
            // presenter's binder and prefills the meet id with its session key.
            Parcelable binderVO = args.getParcelable("UserBinderVO");
            if (binderVO != null) {
                UserBinderVO vo = Parcels.unwrap(binderVO);
                presenter.setBinder(vo.toUserBinder());
                meetIdView.setText(vo.toUserBinder().getMeetSessionKey());
            }
            // A missing key gives null, which leaves that field empty.
            firstNameView.setText(args.getString("first_name"));
            lastNameView.setText(args.getString("last_name"));
            emailView.setText(args.getString("email"));
        }
        joinButton = view.findViewById(ViewIds.anonymous_join_button);
        joinButton.setOnClickListener(v -> join());
        // Attached last, once the fields and the button are ready for the presenter's calls.
        presenter.attachView(this);
    }

    private void join() {
        String meetId = meetIdView.getText().toString().trim();
        // An empty or blank id after trimming returns without feedback and joins nothing.
        if (TextUtils.isEmpty(meetId)) {
            return;
        }
        presenter.setMeetId(meetId);
        showLoading();
        // The last name comes before the first name in this call; every text is trimmed, and
        // autoMute comes from the presenter.
        presenter.joinMeetByInvitation(lastNameView.getText().toString().trim(),
                firstNameView.getText().toString().trim(), emailView.getText().toString().trim(),
                meetId, null, presenter.isAutoMute());
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onMeetEnded() {
        // A joined meet and an ended meet both close the activity, so this screen never stays open
        // after a join.
        finish();
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void onMeetJoined(String meetId) {
        finish();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Only the message is shown; the code is dropped.
        showToast(errorMessage);
    }

    @Override
    public void onAudioCallStarted(Meet meetItem, Bundle extras) {
        // A guest joins meets only; this screen starts no audio call.
    }

    @Override
    public void showProgress() {
        // The button stays disabled while a join is under way.
        joinButton.setEnabled(false);
    }

    @Override
    public void hideProgress() {
        // Enables the join button again so the user can retry.
        joinButton.setEnabled(true);
    }

    @Override
    public void showToast(String message) {
        // Skips empty messages, and skips showing anything when the fragment has no context.
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void finish() {
        // Does nothing when the fragment is not attached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
