/*
 * Receives a page of mention feeds from fetchMentions, keyed by timestamp, flattens it and hands
 * it to MentionsFetchTask on the CPU executor, which builds the mention items and publishes them.
 * Along the way it writes latestTimestamp and hasMore on the shared view model. An error is posted
 * as FAILED.
 */
package app.mentions;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.chatmodel.AsyncResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MentionsFetchCallback implements Callback<HashMap<Long, List<BinderFeed>>> {

    final MentionsViewModel viewModel;
    final boolean loadMore;

    MentionsFetchCallback(MentionsViewModel viewModel, boolean loadMore) {
        this.viewModel = viewModel;
        this.loadMore = loadMore;
    }

    @Override
    public void onSuccess(HashMap<Long, List<BinderFeed>> map) {
        Log.d("MentionsViewModel", "fetchMentionsList() onCompleted");
        List<BinderFeed> feedWrapperList = new ArrayList<>(0);
        for (Map.Entry<Long, List<BinderFeed>> entry : map.entrySet()) {
            // latestTimestamp ends as the key of the last entry iterated, and fetchMentionsList
            // sends it as the cursor of the next request.
            viewModel.latestTimestamp = entry.getKey();
            feedWrapperList.addAll(entry.getValue());
            // hasMore becomes true once the combined count reaches the 200 limit; for example, 200
            // feeds give true and 150 give false.
            viewModel.hasMore.set(feedWrapperList.size() >= 200);
        }
        ThreadHelper.executeByCpu(new MentionsFetchTask(this, feedWrapperList));
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.e("MentionsViewModel", "fetchMentionsList() onError, errorCode={}, message={}", errorCode, message);
        viewModel.mentionsResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, errorCode, message));
    }

}
