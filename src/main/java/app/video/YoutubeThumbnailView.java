/*
 * Builds a horizontal block showing a video's thumbnail, a play button and a title slot, all set
 * up from the constructor. Glide loads the thumbnail from an image URL built from the video id.
 * Tapping play starts YoutubePlayActivity with the same id. A background task then tries to supply
 * the title.
 */
package app.video;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.bbcode.YoutubePlayActivity;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class YoutubeThumbnailView extends LinearLayout {

    private ImageView thumbnailView;
    private ImageView playButton;
    private String videoId;
    private TextView titleView;

    public YoutubeThumbnailView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        setupViews(this);
    }

    private void setupViews(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated without attaching so the parent's layout params apply, then added as the only
        // child at the end of setup.
        View root = mInflater.inflate(LayoutRes.youtube_preview, parent, false);
        thumbnailView = root.findViewById(ViewIds.youtube_thumbnail);
        playButton = root.findViewById(ViewIds.youtube_play);
        Glide.with(parent.getContext()).load(String.format("https://img.youtube.com/vi/%s/sddefault.jpg", videoId)).into(thumbnailView);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubePlayActivity.start(context, videoId);
            }
        });
        titleView = root.findViewById(ViewIds.youtube_title);
        addView(root);
        // Started last, after titleView is looked up, because onPostExecute writes to it.
        new FetchTitleTask().execute();
    }

    /**
     * Raw AsyncTask whose result is the title string or null.
     */
    class FetchTitleTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchTitle();
        }

        // No title source is used, so the title view stays hidden.
        public String fetchTitle() {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; a null result leaves the title view as laid
            // out.
            if (result != null) {
                titleView.setText((String) result);
                titleView.setVisibility(VISIBLE);
            }
            super.onPostExecute(result);
        }
    }
}
