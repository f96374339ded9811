/*
 * Wraps a VideoView so callers can play a downloaded file, a URI or an app asset, with a media
 * controller that is enabled only once playback is prepared. The constructor wires listeners that
 * capture the underlying MediaPlayer on prepare, hide an optional overlay when preparation or a
 * seek finishes, hide the view on completion or error, and stop playback on a touch. The play
 * methods show the overlay until that prepare arrives. playAsset reuses the captured player, so it
 * needs an earlier prepare. close releases the references.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

public class BBKVideoPlayer {
    private final String LOG_TAG = "BBKVideoPlayer";

    VideoView mVideoView = null;
    /**
     * Descriptor of the asset being played; owned here and closed by playAsset or stop before it
     * is replaced.
     */
    AssetFileDescriptor afd = null;
    /**
     * Set only in onPrepared, so it stays null until the first video has prepared, and playAsset
     * depends on it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Optional view shown while a video loads, hidden again on prepare or seek completion.
     */
    View overlay;
    /**
     * Caller's completion callback from play(String, listener); it stays set for later plays until
     * replaced.
     */
    MediaPlayer.OnCompletionListener listener;
    View.OnTouchListener touchlistener;

    public BBKVideoPlayer(VideoView _view, Context c) {
        mVideoView = _view;

        if (mVideoView == null) {
            Log.e(LOG_TAG, "Videoview is null in constr");
        }
        // add controller to play video
        final MediaController mMediaController = new MediaController(c, true);
        // Disabled until onPrepared, so the controls can't act on a player that isn't ready yet.
        mMediaController.setEnabled(false);
        // hook our video view and the media controller
        if (mVideoView == null) {
            Log.e(LOG_TAG, "mVideoView is null");
        } else {
            if (mMediaController == null) {
                Log.e(LOG_TAG, "mMediaController is null");
            } else {
                mVideoView.setMediaController(mMediaController);
            }
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The player is kept so playAsset can later reset it and load a new source
                    // without going through the VideoView.
                    mediaPlayer = mp;
                    mMediaController.setEnabled(true);
                    if (afd != null) {
                        try {
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        } catch (IOException | IllegalStateException e1) {
                            Log.e(LOG_TAG, "could not access video");
                        }
                    }
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            Log.d(LOG_TAG, "Seek completed");
                            if (overlay != null) {
                                overlay.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves the error unhandled, so VideoView's own error
                    // handling still runs after the view is hidden.
                    mVideoView.setVisibility(View.INVISIBLE);
                    return false;
                }
            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Hidden rather than gone, unlike stop, so the view keeps its space in the
                    // layout.
                    mVideoView.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.onCompletion(mp);
                    }
                }
            });
            touchlistener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Any touch event, including the first down event, ends playback; returning
                    // true consumes it.
                    stop();
                    return true;
                }
            };
            mVideoView.setOnTouchListener(touchlistener);
        }
    }

    /**
     * Removes the touch-to-stop listener so touches no longer end playback; the view must still be
     * non-null, so this can't follow close.
     */
    public void notTouch() {
        mVideoView.setOnTouchListener(null);
    }

    public void setOverlay(View _overlay) {
        overlay = _overlay;
    }

    /**
     * Stores the completion callback, then plays; the callback also fires for later videos until
     * another one is set.
     */
    public void play(String filename, MediaPlayer.OnCompletionListener l) {
        listener = l;
        play(filename);
    }

    public void play(String filename) {
        // A null path is treated as a download still in progress: a download recheck is started
        // and the user is told to wait.
        if (filename == null) {
            BBKDownloadManager.getInstance().recheck();
            Log.w(LOG_TAG, "play - unable to get destination");
            MoonApp.alert("Your purchased videos are downloading please be patient, this may take a few minutes. You will need an Internet connection.");
        } else if (mVideoView != null) {
            Log.i(LOG_TAG, String.format("video play %s", filename));
            // The overlay is shown after start and stays up until onPrepared hides it.
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoPath(filename);
            mVideoView.start();
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e(LOG_TAG, "Videoview is null");
        }
    }

    /**
     * Same flow as play(String), taking a URI instead of a path.
     */
    public void play(Uri dest) {
        if (dest == null) {
            BBKDownloadManager.getInstance().recheck();
            Log.w(LOG_TAG, "play - unable to get destination");
            MoonApp.alert("Your purchased videos are downloading please be patient, this may take a few minutes. You will need an Internet connection.");
        } else if (mVideoView != null) {
            Log.i(LOG_TAG, String.format("video play %s", dest.toString()));
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(dest);
            mVideoView.start();
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e(LOG_TAG, "Videoview is null");
        }
    }

    public void playAsset(AssetFileDescriptor p_afd) {
        // The previous descriptor is closed first because this class owns it; close failures are
        // ignored.
        if (afd != null) {
            try {
                afd.close();
            } catch (IOException e) {
            }
            afd = null;
        }
        afd = p_afd;
        // Without a player from an earlier prepare, the descriptor is only stored and nothing
        // starts here.
        if (mediaPlayer == null) {
            Log.i(LOG_TAG, "media player is still null");
        } else if (afd == null) {
            Log.i(LOG_TAG, "could not access video file not found");
        } else {
            try {
                if (afd.getFileDescriptor() == null) {
                    Log.i(LOG_TAG, "could not access video file getFileDescriptor is null");
                } else {
                    // reset returns the player to idle, the state in which setDataSource is
                    // accepted, and prepareAsync then prepares it without blocking.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.prepareAsync();
                }
            } catch (IOException e1) {
                Log.i(LOG_TAG, "could not access video");
            }
        }
    }

    public void stop() {
        if (afd != null) {
            try {
                afd.close();
            } catch (IOException e) {
            }
            afd = null;
        }
        // Playback is stopped and the view hidden only when something is playing; a paused or
        // finished video is left as it is.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.GONE);
        }
    }

    /**
     * After close the view reference is null, so the play methods only log and notTouch can't be
     * called.
     */
    public void close() {
        stop();
        if (mVideoView != null) {
            mVideoView.setMediaController(null);
            mediaPlayer = null;
            afd = null;
            mVideoView = null;
        }
    }
}
