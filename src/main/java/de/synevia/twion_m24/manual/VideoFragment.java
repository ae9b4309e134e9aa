package de.synevia.twion_m24.manual;

import android.support.v4.app.Fragment;

/**
 * Holds the callback through which pages ask their host to play a video.
 */
public class VideoFragment extends Fragment {

    /**
     * The interface On play video listener.
     */
    public interface OnPlayVideoListener {

        /**
         * @param videoFilename the asset path of the video
         */
        public void onPlayVideo(String videoFilename);
    }
}
