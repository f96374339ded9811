/*
 * Full-screen translucent dialog that shows a splash from a file, either playing it as a video or
 * drawing it as an image. Video completion or a touch on the close button calls done, which hides
 * the dialog, deletes the file and stops the player.
 */
package com.syvevex.videoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.BBKVideoPlayer;

import java.io.File;

public class SplashView extends Dialog {
    File file;
    ImageView imageView;
    VideoView videoView;
    ImageButton close;
    BBKVideoPlayer videoPlayer;

    public SplashView(final Activity activity, boolean isVideo, File sourceFile) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        file = sourceFile;

        // Both branches load the same layout and reveal only the view they use. Both also assign
        // close, which the listener below relies on.
        if (isVideo) {
            setContentView(R.layout.splashview_layout);
            videoView = (VideoView) findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            close = (ImageButton) findViewById(R.id.close);
            videoPlayer = new BBKVideoPlayer(videoView, activity);
            if (videoPlayer != null) {
                videoPlayer.play(file.getAbsolutePath(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        done();
                    }
                });
                videoPlayer.notTouch();
            }
        } else {
            final Resources res = activity.getResources();
            setContentView(R.layout.splashview_layout);
            imageView = (ImageView) findViewById(R.id.image);
            imageView.setVisibility(View.VISIBLE);
            close = (ImageButton) findViewById(R.id.close);
            // Decodes the image directly from the file path.
            BitmapDrawable bg = new BitmapDrawable(res, file.getAbsolutePath());
            if (bg != null) {
                imageView.setImageDrawable(bg);
            }

        }

        // onTouch fires for every touch event, so done can run more than once. Repeat calls skip
        // work already done, because the file existence check and the videoPlayer null check both
        // fail the second time.
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                done();
                return true;
            }
        });

    }

    void done() {
        this.hide();
        if(file.exists()) {
            file.delete();
        }
        if(videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer = null;
        }
    }

}
