/*
 * Wraps VideoView so that every start() and pause() is reported to one optional listener after the
 * platform's own handling has run. With no listener set, it behaves like a plain VideoView.
 */
package com.gartalix.FidelFleet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when start() or pause() runs, so the media
 * controller of one view can drive the others.
 */
public class CustomVideoView extends VideoView {

    public interface PlayPauseListener {
        void onPlay();
        void onPause();
    }

    /**
     * Only one listener is held: setting another replaces it, and setting null silences both
     * callbacks.
     */
    private PlayPauseListener mListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        // The super call runs first, so onPlay fires only after the view has been asked to play.
        super.start();
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }
}
