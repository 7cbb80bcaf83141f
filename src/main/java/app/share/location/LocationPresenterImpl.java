/*
 * Drives the location share screen from LiveMeetManager state. initialize stores the saved
 * selection. attachView then picks which entry to show and fills in the meeting number,
 * participant status and address. shareLocation turns a chosen number into a dial string and hands
 * it to the view, and does nothing to the view once detachView has cleared it.
 */
package app.share.location;

import android.net.Uri;

import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.List;
import java.util.Objects;

public class LocationPresenterImpl implements LocationPresenter {
    private LocationView view;
    private String[] initialSelection;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
    }


    @Override
    public void shareLocation(String number) {
        // Uri.encode turns # into %23, so the pound sign stays part of a tel: URI instead of
        // starting a fragment. For example, number 5551234, meeting 123456789 and participant 42
        // give 5551234,,,123456789%23,,42%23.
        String shares = Uri.encode("#");
        // Commas are dialing pauses before the meeting ID and participant number are sent
        String dialingNumber = number + ",,," + LiveMeetManager.getInstance().getMeetId() + shares;
        if (LiveMeetManager.getInstance().getMyRoster() != null) {
            dialingNumber += ",," + LiveMeetManager.getInstance().getMyRoster().getParticipantId() + shares;
        }
        if (view != null) {
            view.dialNumber(dialingNumber);
        }
    }

    @Override
    public void attachView(LocationView view) {
        this.view = view;
        List<SignInfo> items = LiveMeetManager.getInstance().getTelephoneNumbers();
        if (!items.isEmpty()) {
            // Prefer the saved number, then the saved location, then the default entry
            int currentIndex = -1;
            // Index 1 is compared with each entry's name and index 0 with its email. A null or
            // empty array skips both searches.
            if (initialSelection == null || initialSelection.length <= 0) {
                currentIndex = -1;
            } else {
                int position = -1;
                for (SignInfo item : items) {
                    position++;
                    if (Objects.equals(item.getName(), initialSelection[1])) {
                        currentIndex = position;
                        break;
                    }
                }
                if (currentIndex == -1) {
                    position = -1;
                    for (SignInfo item : items) {
                        position++;
                        if (Objects.equals(item.getEmail(), initialSelection[0])) {
                            currentIndex = position;
                            break;
                        }
                    }
                }
            }

            // Example: entries A (name 111, email X) and B (name 222, email Y, selected) with
            // saved {Y, 999}. No name is 999 and email Y matches at index 1, so B is shown. With
            // nothing saved, B wins as the selected entry, and with no entry selected, index 0 is
            // used.
            if (currentIndex == -1) {
                int position = -1;
                for (SignInfo item : items) {
                    position++;
                    if (item.isSelected()) {
                        currentIndex = position;
                        break;
                    }
                }
                if (currentIndex == -1) {
                    currentIndex = 0;
                }
            }
            this.view.showLocation(items.get(currentIndex).getEmail(), items.get(currentIndex).getName());
        }
        this.view.showFormattedNumber(LiveMeetManager.getInstance().getMeetId());
        if (LiveMeetManager.getInstance().getMyRoster() != null) {
            this.view.showStatus(String.valueOf(LiveMeetManager.getInstance().getMyRoster().getParticipantId()));
        }
        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            this.view.showAddress(LiveMeetManager.getInstance().getBinderObject().getEmailAddress());
        }
    }

    @Override
    public void initialize(String[] data) {
        initialSelection = data;
    }
}
