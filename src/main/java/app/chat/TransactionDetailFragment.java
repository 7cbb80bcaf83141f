/*
 * Shows one stage of a transaction: a header with its number, name and counts, a status or
 * progress area, and the list of its steps. onCreate rebuilds the transaction from the ids packed
 * by createArguments and creates the presenter and adapter. onViewCreated finds the views, sets up
 * toolbar, badge and list, and only then attaches the presenter, which calls back into the show
 * methods at once. Each show method switches between progressSteps and the waiting area, and
 * onDestroyView detaches the presenter.
 */
package app.chat;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.ui.BaseFragment2;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;

import java.util.Collection;

public class TransactionDetailFragment extends BaseFragment2 implements TransactionView {
    /**
     * State passed to stepsProgress.setState by showProgressInStage; showStepProgress and
     * showProgressBar pass 100 and 200 instead.
     */
    private static final int STATE_MARQUEE = 300;

    private TextView stepText;
    private TextView nameText;
    private TextView countText;

    private View waitingContainer;
    private MXGroupStepsProgressView progressSteps;
    private MXGroupStepsProgressView stepsProgress;
    private TextView statusText;
    private TextView badgeText;

    private TransactionAdapter adapter;
    private TransactionPresenter presenter;

    private int stateValue = STATE_MARQUEE;

    private void initBadge() {
        int backgroundColor = ApplicationDelegate.getColor2(ColorRes.L);
        badgeText.setText(StringRes.nv);
        badgeText.setTextColor(backgroundColor);
        // The badge background must be a GradientDrawable or this cast fails; it is tinted with
        // the text colour at alpha 25 of 255, about a tenth of full opacity.
        GradientDrawable background = (GradientDrawable) badgeText.getBackground();
        background.setColor(backgroundColor);
        background.setAlpha(25);
    }

    public static Bundle createArguments(BinderTransaction transaction, int stepOrder, int currentOrder) {
        Bundle args = new Bundle();
        // These four keys must match the ones onCreate reads back.
        args.putString("object_id", transaction.getObjectId());
        args.putString("item_id", transaction.getId());
        args.putInt("order_number", stepOrder);
        args.putInt("current_order_number", currentOrder);
        return args;
    }

    private void setStatusText(int textResId, int colorResId) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(textResId);
        int color = ApplicationDelegate.getColor2(colorResId);
        statusText.setTextColor(color);
        // Same tinting as the badge: the status background takes the text colour at alpha 25.
        GradientDrawable background = (GradientDrawable) statusText.getBackground();
        background.setColor(color);
        background.setAlpha(25);
    }

    @Override
    public void close() {
        Activity activity = getActivity();
        // Returns without finishing when the fragment has no activity or it is already finishing,
        // so repeated close calls from the presenter finish it only once.
        if (activity == null || activity.isFinishing()) return;
        activity.finish();

    }

    @Override
    public void showTransactionInfo(int stageNumber, String stateName, int totalCount, int order) {
        stepText.setText(ApplicationDelegate.getStringWithArgs(StringRes.gn, stageNumber));

        nameText.setText(stateName);
        // The format gets order first and totalCount second; the presenter passes the stage's step
        // count as order and its required count as totalCount, so 3 steps with 2 required give 3,
        // then 2.
        countText.setText(ApplicationDelegate.getStringWithArgs(StringRes.BG, order, totalCount));
    }

    @Override
    public void setTransactionItems(Collection<BinderTransaction.Step> items) {
        adapter.setItems(items);
    }

    @Override
    public void showWaitingStatus(boolean active) {
        // Waiting and pending views differ only in the status string and colour; both hide the two
        // progress widgets and show the waiting area.
        progressSteps.setVisibility(View.GONE);
        waitingContainer.setVisibility(View.VISIBLE);
        stepsProgress.setVisibility(View.GONE);
        setStatusText(StringRes.U5, ColorRes.V);
        badgeText.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPendingStatus(boolean active) {
        progressSteps.setVisibility(View.GONE);
        waitingContainer.setVisibility(View.VISIBLE);
        stepsProgress.setVisibility(View.GONE);
        setStatusText(StringRes.E3, ColorRes.R);
        badgeText.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProgressInStage(int maxProgress, boolean active) {
        progressSteps.setVisibility(View.GONE);
        waitingContainer.setVisibility(View.VISIBLE);
        stepsProgress.setVisibility(View.VISIBLE);
        // Progress starts at 0 of maxProgress here, while showStepProgress fills it to maxProgress
        // of maxProgress.
        stepsProgress.setProgress(0, maxProgress);
        stepsProgress.setState(STATE_MARQUEE);
        statusText.setVisibility(View.GONE);
        badgeText.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showStepProgress(int maxProgress, boolean active) {
        progressSteps.setVisibility(View.GONE);
        waitingContainer.setVisibility(View.VISIBLE);
        stepsProgress.setVisibility(View.VISIBLE);
        stepsProgress.setProgress(maxProgress, maxProgress);
        stepsProgress.setState(100);
        statusText.setVisibility(View.GONE);
        badgeText.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProgressBar(int stage, int step) {
        // This mode hides the whole waiting area and the badge, so the active flag has no effect
        // here.
        waitingContainer.setVisibility(View.GONE);
        badgeText.setVisibility(View.GONE);
        progressSteps.setVisibility(View.VISIBLE);
        progressSteps.setProgress(stage, step);
        progressSteps.setState(200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys default to an empty id and to order -1; onViewCreated and onDestroyView
            // use the presenter directly, so the fragment must be created with arguments.
            String objectId = arguments.getString("object_id", "");
            String transactionId = arguments.getString("item_id", "");
            BinderTransaction binderTransaction = BinderTransaction.create(objectId, transactionId);
            int stepNumber = arguments.getInt("order_number", -1);
            int currentStepNumber = arguments.getInt("current_order_number", -1);
            presenter = new TransactionDetailPresenter(binderTransaction, stepNumber, currentStepNumber);
        }
        // The adapter is made once per fragment and set on each new RecyclerView in onViewCreated.
        adapter = new TransactionAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.o8, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops the presenter and its listener from calling into views that are being
        // destroyed.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is handled like the back button.
        if (android.R.id.home == id) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.Fz);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // Options callbacks, including the up arrow, are enabled only when an action bar
                // was set up.
                setHasOptionsMenu(true);
            }
        }

        stepText = view.findViewById(ViewIds.xz);
        nameText = view.findViewById(ViewIds.Ez);
        countText = view.findViewById(ViewIds.Dz);

        progressSteps = view.findViewById(ViewIds.zz);
        waitingContainer = view.findViewById(ViewIds.Cz);
        stepsProgress = view.findViewById(ViewIds.Az);
        statusText = view.findViewById(ViewIds.Bz);
        badgeText = view.findViewById(ViewIds.Gz);

        // The views must be found before initBadge, and the presenter attached last, because
        // attachView calls the show methods right away.
        initBadge();

        RecyclerView recyclerView = view.findViewById(ViewIds.yz);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        presenter.attachView(this);
    }
}
