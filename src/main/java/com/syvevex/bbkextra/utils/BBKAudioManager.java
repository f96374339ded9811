/*
 * Plays app audio through one lazily created shared manager. Short clips go into a SoundPool, and
 * their ids are kept by caller-chosen name. Longer tracks are each wrapped in a BBKMediaPlayer,
 * which is kept in a second name-keyed map. Callers load a track by name from an asset descriptor
 * or a raw resource, then play, pause or stop it by that name. releaseAll frees the players and
 * the pool. Each wrapper records whether its MediaPlayer is prepared, and holds back a start
 * request until onPrepared arrives. Construction asks for audio focus, and a focus listener clears
 * mCanPlayAudio on permanent loss.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

public class BBKAudioManager {

    /**
     * Set on the first getInstance call. The constructor is public, so other instances can still
     * be made directly.
     */
    private static BBKAudioManager instance = null;
    private static final String LOG_TAG = "BBKAudioManager";
    private AudioManager mAudioManager;
    /**
     * Maps a name to the sample id that SoundPool.load returned for it.
     */
    private HashMap<String, Integer> soundIds;
    /**
     * Maps a name to its wrapped player. Loading again under the same name releases the previous
     * player before replacing it.
     */
    private HashMap<String, BBKMediaPlayer> audioMap;
    /**
     * True only if the focus request in init was granted and no AUDIOFOCUS_LOSS has arrived since.
     */
    private boolean mCanPlayAudio;
    private float mVolume = 0.6f;
    private SoundPool mSoundPool;


    public static BBKAudioManager getInstance() {
        if (BBKAudioManager.instance == null) {
            BBKAudioManager.instance = new BBKAudioManager();
        }
        return BBKAudioManager.instance;
    }

    public BBKAudioManager() {
        init();
    }

    void init() {
        // Uses the application context, so the system service is not tied to any activity.
        mAudioManager = (AudioManager) MoonApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioMap = new HashMap<>();
        soundIds = new HashMap<>();

        // maxStreams is 1, so at most one pooled sample sounds at a time on the music stream.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The listener is empty, so nothing waits for a sample to finish loading.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });

        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        mCanPlayAudio =  AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    // Gives up audio focus permanently once another app takes it
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent loss is handled. Transient losses and regained focus leave the flag
            // unchanged.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.abandonAudioFocus(afChangeListener);
                mCanPlayAudio = false;
            }
        }
    };

    public void loadResourceQuick(String name, int resource) {
        Context context = MoonApp.getAppContext();
        // SoundPool.load returns an id at once and decodes in the background, with priority 1.
        int soundId = mSoundPool.load(context, resource, 1);

        // A duplicate name overwrites the stored id; the earlier sample is not unloaded from the
        // pool.
        soundIds.put(name, soundId);
    }

    /**
     * If afd is null, the call only logs and the existing player under name stays. Otherwise the
     * old player is released first. If the new one fails, the entry is removed so that no released
     * player can still be reached by name.
     */
    public void load(String name, AssetFileDescriptor afd) {
        BBKMediaPlayer mpold = audioMap.get(name);
        if (afd == null) {
            Log.e(LOG_TAG, "load AssetFileDescriptor is null");
        } else {
            if (mpold != null) {
                mpold.release();
            }
            try {
                // This player prepares asynchronously, so a play before it is ready is deferred,
                // not dropped.
                BBKMediaPlayer mp = new BBKMediaPlayer(afd);
                Log.d(LOG_TAG, String.format("load %s to %s", name, mp.mediaplayer.hashCode()));
                audioMap.put(name, mp);
            } catch (IOException e) {
                audioMap.remove(name);
                Log.e(LOG_TAG, "could not load audio file", e);
            }
        }
    }

    public void loadResource(String name, int resource) {
        Context context = MoonApp.getAppContext();
        BBKMediaPlayer mpold = audioMap.get(name);

        if (mpold != null) {
            mpold.release();
        }

        // MediaPlayer.create returns an already prepared player, which is why this wrapper
        // constructor marks it as prepared.
        BBKMediaPlayer mp = new BBKMediaPlayer(MediaPlayer.create(context, resource));
        audioMap.put(name, mp);
    }

    /**
     * An unknown name is ignored silently.
     */
    public void play(String name) {
        BBKMediaPlayer mp = audioMap.get(name);

        if (mp != null) {
            mp.start();
        }
    }

    public void play(String name, MediaPlayer.OnCompletionListener l) {
        BBKMediaPlayer mp = audioMap.get(name);

        if (mp == null) {
            // If the name is missing, the listener is called at once with a null player, so the
            // caller's follow-up logic still runs. For example, play("x", l) with nothing loaded
            // as "x" calls l.onCompletion(null). In this case l must not be null.
            l.onCompletion(null);
        } else {
            // This replaces any completion listener set earlier. The wrapper stays registered on
            // the MediaPlayer and forwards the call.
            mp.setOnCompletionListener(l);
            mp.start();
        }
    }

    public void play(String name, MediaPlayer.OnCompletionListener l, boolean loop) {
        BBKMediaPlayer mp = audioMap.get(name);

        if (mp == null) {
            l.onCompletion(null);
        } else {
            mp.setOnCompletionListener(l);
            // Looping is set before start. A looping MediaPlayer does not report completion, so l
            // fires only once looping is turned off.
            mp.loop(loop);
            mp.start();
        }
    }

    public void pause(String name) {
        BBKMediaPlayer mp = audioMap.get(name);
        if (mp != null) {
            mp.pause();
        }
    }

    public void stop(String name) {
        BBKMediaPlayer mp = audioMap.get(name);
        if (mp == null) {
            // Unlike play, a missing name is logged here.
            Log.w(LOG_TAG, "stop missing mp for " + name);
        } else {
            mp.stop();
        }
    }

    public void releaseAll() {
        // Players are released before the pool. Neither onResume nor any other shown method
        // rebuilds the pool, so the sounds must be loaded again.
        clearAll();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        // Reverses what onResume sets: speakerphone off and system sound effects unloaded.
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.unloadSoundEffects();
    }

    public void onResume() {
        mAudioManager.setSpeakerphoneOn(true);
        mAudioManager.loadSoundEffects();
    }

    public void stopAll() {
        Log.d(LOG_TAG, "stopAll");
        // Each stopped player is prepared again by BBKMediaPlayer.stop, so the map entries can
        // still be played later.
        for (BBKMediaPlayer mp : audioMap.values()) {
            mp.stop();
        }
    }

    public void clearAll() {
        Log.d(LOG_TAG, "clearAll");
        // Release comes before clear, so no released player remains reachable through audioMap.
        for (BBKMediaPlayer mp : audioMap.values()) {
            mp.release();
        }
        audioMap.clear();
    }

    /**
     * Wraps one MediaPlayer and registers itself as its completion, prepared and error listener.
     * It tracks readiness and forwards completion to a replaceable listener supplied by the
     * caller.
     */
    public class BBKMediaPlayer implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener {

        MediaPlayer mediaplayer;
        private MediaPlayer.OnCompletionListener subOnCompletion;
        /**
         * False from prepareAsync until onPrepared, and again after each stop.
         */
        private Boolean prepared;
        /**
         * Records a start that was requested while the player was not yet prepared.
         */
        private Boolean shouldStart;
        private Boolean looping;

        /**
         * If setDataSource fails, the new player is released before the exception is rethrown, and
         * load then drops the entry. prepareAsync reports back through the onPrepared callback,
         * after the listeners have been attached.
         */
        BBKMediaPlayer(AssetFileDescriptor afd) throws java.io.IOException {
            mediaplayer = new MediaPlayer();
            try {
                mediaplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (IOException e) {
                mediaplayer.release();
                throw e;
            }
            mediaplayer.prepareAsync();
            looping = false;
            prepared = false;
            shouldStart = false;
            init();
        }

        /**
         * Expects mp to be already prepared.
         */
        BBKMediaPlayer(MediaPlayer mp) {
            mediaplayer = mp;
            prepared = true;
            looping = false;
            shouldStart = false;
            init();
        }

        void init() {
            mediaplayer.setOnCompletionListener(this);
            mediaplayer.setOnPreparedListener(this);
            mediaplayer.setOnErrorListener(this);
        }

        void loop(boolean l) {
            looping = l;
            mediaplayer.setLooping(looping);
        }

        /**
         * While preparing, the request is only remembered, and onPrepared calls start again. For
         * example, if start runs right after load(afd), shouldStart becomes true, and onPrepared
         * then begins playback.
         */
        void start() {
            if (prepared) {
                mediaplayer.start();
                shouldStart = false;
            } else {
                shouldStart = true;
            }
        }

        void stop() {
            // A player that is not playing is left as it is, apart from the log line.
            if (mediaplayer.isPlaying()) {
                mediaplayer.pause();
                // This clears looping on the MediaPlayer only. The looping field keeps its value,
                // so the next start plays once unless loop is called again.
                mediaplayer.setLooping(false);
                mediaplayer.stop();
                // After stop, a MediaPlayer must be prepared again before start. Clearing the flag
                // first makes a start in the gap wait for onPrepared.
                prepared = false;
                mediaplayer.prepareAsync();
            }
            Log.w(LOG_TAG, String.format("mediaplayer.stop | mediaplayer.prepareAsync isPlaying= %b", mediaplayer.isPlaying()));
        }

        void pause() {
            if (mediaplayer.isPlaying()) {
                mediaplayer.pause();
            }
        }

        void release() {
            mediaplayer.release();
        }

        void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
            // Only the forwarding target changes; the wrapper remains the player's own completion
            // listener.
            subOnCompletion = l;
        }

        void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
            mediaplayer.setOnPreparedListener(l);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.w(LOG_TAG, "onCompletion");
            if (subOnCompletion != null) {
                subOnCompletion.onCompletion(mp);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts playback here if start was asked for while preparation was still running.
            prepared = true;
            if (shouldStart) {
                start();
                shouldStart = false;
            }
        }

        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Context appContext = MoonApp.getAppContext();
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                Toast.makeText(appContext, "media io Error", Toast.LENGTH_SHORT).show();
            } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                Toast.makeText(appContext, "malformed Error", Toast.LENGTH_SHORT).show();
            } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                Toast.makeText(appContext, "unsupported Error", Toast.LENGTH_SHORT).show();
            } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                Toast.makeText(appContext, "timed out Error", Toast.LENGTH_SHORT).show();
            } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                Toast.makeText(appContext, "server died Error", Toast.LENGTH_SHORT).show();
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                Toast.makeText(appContext, "unknown Error", Toast.LENGTH_SHORT).show();
            } else {
                return false;
            }
            return true;
        }

    }
}
