package feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.filter.NotificationFilter;

import app.timeline.ChatFilterFragment;

/**
 * Opens the chat filter screen with the current filter under "filter_data" and gives back the
 * filter it applied, or null when it was left without applying.
 */
public class FilterContract extends ActivityResultContract<NotificationFilter, NotificationFilter> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, NotificationFilter input) {
        Bundle args = new Bundle();
        args.putParcelable("filter_data", input);
        Intent intent = new Intent(context, MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ChatFilterFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        return intent;
    }

    @Nullable
    @Override
    public NotificationFilter parseResult(int resultCode, @Nullable Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getParcelableExtra("filter_data");
    }
}
