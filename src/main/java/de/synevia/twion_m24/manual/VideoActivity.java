package de.synevia.twion_m24.manual;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;

import java.io.IOException;

/**
 * Plays the asset video named by the extra "file" and finishes when it ends. Back finishes it
 * earlier.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String INTENT_EXTRA_FILE = "file";

    private SurfaceView mSurface;

    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mSurface = (SurfaceView) findViewById(R.id.videoSurface);
        mSurface.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPlayer = new MediaPlayer();
        try {
            // The video must be stored uncompressed, which aapt does for .mp4 and .3gp.
            AssetFileDescriptor afd = getAssets().openFd(getIntent().getStringExtra(INTENT_EXTRA_FILE));
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPlayer.setDisplay(holder);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            AL.e("VideoActivity", e.getMessage());
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Leaving the screen ends playback; a new surface starts the video again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    /**
     * Scales the surface to the largest size with the video's aspect that fits the screen.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        View parent = (View) mSurface.getParent();
        if (width > 0 && height > 0) {
            float scale = Math.min((float) parent.getWidth() / width, (float) parent.getHeight() / height);
            mSurface.setLayoutParams(new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale), Gravity.CENTER));
        }
    }
}
