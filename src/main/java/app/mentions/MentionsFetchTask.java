/*
 * Turns fetched feeds into mention items on a worker thread, publishes them, and keeps the view
 * model's mentions cache in step. A fresh fetch empties the cache before adding, while load-more
 * appends.
 */
package app.mentions;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.belrazo.util.ThreadHelper;

import app.chatmodel.AsyncResult;

import java.util.List;

class MentionsFetchTask extends ThreadHelper.Task<List<MentionItem>> {

    final MentionsFetchCallback callback;
    final List feeds;

    MentionsFetchTask(MentionsFetchCallback callback, List feeds) {
        this.callback = callback;
        this.feeds = feeds;
    }

    @WorkerThread
    @Override
    public List<MentionItem> doInBackground() throws Throwable {
        // buildMentions returns null for a null or empty feed list, and onSuccess posts that null
        // as the result.
        return callback.viewModel.buildMentions(feeds);
    }

    @MainThread
    @Override
    public void onSuccess(List<MentionItem> result) {
        if (callback.loadMore) {
            callback.viewModel.mentionsResult.postValue(new AsyncResult<>(result, AsyncResult.RequestState.LOAD_MORE_COMPLETED));
        } else {
            callback.viewModel.mentionsResult.postValue(new AsyncResult<>(result, AsyncResult.RequestState.COMPLETED));
            callback.viewModel.mentions.clear();
        }
        // Skips the null that buildMentions returns for empty input, so the cache ends empty after
        // a fresh fetch and unchanged after load-more.
        if (result != null) {
            callback.viewModel.mentions.addAll(result);
        }
    }

    @MainThread
    @Override
    public void onFail(Throwable error) {
        callback.viewModel.mentionsResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, error));

    }

    @Override
    public void onCancel() {

    }
}
