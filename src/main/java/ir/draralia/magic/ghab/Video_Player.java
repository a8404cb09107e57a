/*
 * A VideoView gets a MediaController anchored to it and then the "vsrc" source. Playback starts
 * only in the prepared callback, which also hides the progress bar. A playback error hides the bar
 * and shows a toast, and the exit button only finishes the activity.
 */
package ir.draralia.magic.ghab;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Plays the video in the "vsrc" extra full screen: a local path (NewPost, EditPost) or the server's
 * URL (EditPost, the ad gallery). The progress bar shows until the video is prepared.
 */
public class Video_Player extends AppCompatActivity {
    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // The value goes straight to setVideoPath, which takes either a file path or a URL.
        String vsrc = getIntent().getExtras().getString("vsrc");
        videoView = (VideoView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // start() waits for onPrepared, so playback begins only once the source is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Video_Player.this, "خطا در پخش ویدیو", Toast.LENGTH_LONG).show();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the completion listener is not called.
                return true;
            }
        });
        // The source is set after both listeners, so the prepared and error callbacks are already
        // attached when loading starts.
        videoView.setVideoPath(vsrc);
        ((Button) findViewById(R.id.btnexit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }
}
