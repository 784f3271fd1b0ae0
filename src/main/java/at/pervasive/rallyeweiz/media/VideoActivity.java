/*
 * Plays the video at the URL from the launching Intent, starting at once with standard media
 * controls; the close button finishes the activity.
 */
package at.pervasive.rallyeweiz.media;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import at.pervasive.rallyeweiz.R;

public class VideoActivity extends FragmentActivity {
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video);

        VideoView vv = (VideoView) this.findViewById(R.id.fullsize_video);
        String url = this.getIntent().getStringExtra(
                "at.pervasive.rallyeweiz.media:VIDEO_EXTRA_URL");

        vv.setVideoURI(Uri.parse(url));
        // The controller gives play, pause and seek over the video.
        vv.setMediaController(new MediaController(this));
        // VideoView records the start request and begins playing once the stream is prepared.
        vv.start();

        ImageButton close = (ImageButton) this.findViewById(R.id.close_fullsize);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View v) {
                VideoActivity.this.finish();
            }
        });
    }
}
