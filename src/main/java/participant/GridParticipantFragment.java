/*
 * Shows participants in a grid. It supplies a GridParticipantAdapter and inflates the grid layout.
 * After the base class wires up the list, it replaces the context-menu listener with one that
 * skips the placeholder cell and fills menus through populateContextMenu. Tapping the placeholder
 * starts an invite unless isMuteAllEnabled is true, and other taps open the member's menu. The
 * column count follows the orientation. Flings on the grid, presses on the separate touch area and
 * taps outside any cell are all reported to an optional FlingListener.
 */
package participant;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.view.GestureDetectorCompat;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.ResourceIdsC;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.alerts.DisplayConstants;

import java.util.List;

public class GridParticipantFragment extends BaseParticipantFragment implements View.OnTouchListener {

    /**
     * Notified for flings, presses on the touch area and taps on empty grid space, not only for
     * flings.
     */
    public interface FlingListener {
        void onFlingDetected();
    }

    private FlingListener listener;
    private GridView gridView;

    /**
     * Built from the application context when the fragment is constructed. It only sees events
     * that onTouch forwards from the grid.
     */
    GestureDetectorCompat gestureDetector = new GestureDetectorCompat(ApplicationDelegate.getContext(), new GestureListener());

    /**
     * Landscape reads the column count from resources, and every other orientation uses 2. Before
     * setupGrid assigns gridView, nothing changes.
     */
    private void updateColumnCount(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (gridView != null) {
                int count = getResources().getInteger(ResourceIdsC.participant_grid_columns);
                gridView.setNumColumns(count);
            }
        } else {
            if (gridView != null) {
                gridView.setNumColumns(2);
            }
        }
    }

    /**
     * Column width is the first avatar size times the display density, truncated to int; for
     * example, a size of 48 at density 2.0 gives 96 px. Tablets take their size from the large
     * icon table.
     */
    private void setupGrid() {
        float density = UiUtils.getDisplayDensity(ApplicationDelegate.getContext());
        float[] avatarSizes = DisplayConstants.iconSize;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            avatarSizes = DisplayConstants.iconSizeLarge;
        }
        int photoWidth = (int) (avatarSizes[0] * density);

        // listView was assigned by the base onViewCreated, so this must run after it, and the
        // layout's list must be a GridView or the cast fails.
        gridView = ((GridView) listView);
        gridView.setColumnWidth(photoWidth);
        gridView.setOnTouchListener(this);
        // Replacing the listener set by the base class routes every long press through
        // onGridContextMenu, so the placeholder cell never gets a menu.
        gridView.setOnCreateContextMenuListener((menu, v, menuInfo) -> GridParticipantFragment.this.onGridContextMenu(menu, v, menuInfo));
        gridView.setOnItemClickListener(this);
        updateColumnCount(getResources().getConfiguration().orientation);
    }

    private void onGridContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (gridView == null) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position; //which item was long clicked.
        SessionRoster member = (SessionRoster) gridView.getItemAtPosition(position);
        if (member != null && member != GridParticipantAdapter.placeholderItem) {
            populateContextMenu(menu, member, BaseParticipantFragment.MENU_GROUP_GRID);
        }
    }

    @Override
    protected ParticipantAdapter createAdapter() {
        return new GridParticipantAdapter(getContext());
    }

    public void setListener11(FlingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateColumnCount(config.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_participant_grid, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);

        if (object == GridParticipantAdapter.placeholderItem) {
            if (!isMuteAllEnabled()) {
                inviteMembers();
            }
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == ViewIds.touch_area) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                new GestureListener().onFling(event, event, 0, 0);
            }
        } else {
            gestureDetector.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupGrid must follow super.onViewCreated, which creates the adapter and assigns
        // listView.
        super.onViewCreated(view, savedInstanceState);
        rootView.findViewById(ViewIds.touch_area).setOnTouchListener(this);
        setupGrid();
    }

    @Override
    public void showAudioMembers(List<MeetParticipant2> items) {
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (listener != null) {
                listener.onFlingDetected();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // pointToPosition returns INVALID_POSITION for points outside every cell, and only
            // those taps reach the listener.
            int position = gridView.pointToPosition((int) e.getX(), (int) e.getY());
            if (position == GridView.INVALID_POSITION) {
                if (listener != null) {
                    listener.onFlingDetected();
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }
}
