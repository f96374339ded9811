/*
 * Shows a live camera preview inside a SurfaceView using the legacy Camera API. It picks the first
 * front-facing camera, or camera 0 if none faces front. The camera is opened in the constructor
 * and again in onResume, and the holder callbacks attach and restart the preview once the surface
 * exists. onPause releases the camera and detaches the callbacks. show and hide toggle visibility
 * and the preview, and a tap on the view hides it.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class BBKMirror extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener {
    private final String LOG_TAG = "BBKMirror";
    private Camera camera;
    /**
     * Read once from the package manager. Without a camera feature, camera stays null and valid
     * returns false.
     */
    private final boolean hasCamera;
    private SurfaceHolder mHolder;
    /**
     * Index passed to Camera.open, where 0 is the first camera the system lists.
     */
    private int cameraId = 0;

    public BBKMirror(Context context) {
        super(context);
        hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        initCamera();
    }

    /**
     * Runs from the constructor and from onResume. It registers the holder callback and click
     * listener again because onPause removes them. It opens a camera only if none is held.
     */
    private void initCamera() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        setOnClickListener(this);

        if (camera == null && hasCamera) {
            cameraId = findFrontFacingCamera();
            // -1 means no camera faces front, so camera 0 is used instead.
            if (cameraId < 0) {
                cameraId = 0;
            }

            if (cameraId < 0) {
                MoonApp.notify("No front facing camera found.");
            } else {
                try {
                    // Camera.open throws a RuntimeException if the camera is in use or
                    // unavailable. camera then stays null, and every method that checks it does
                    // nothing.
                    camera = Camera.open(cameraId);
                    SurfaceHolder holder = getHolder();
                    // The surface may not exist yet; surfaceCreated binds the holder again once it
                    // does.
                    camera.setPreviewDisplay(holder);
                } catch (RuntimeException e) {
                    MoonApp.notify("Could not access camera not available");
                } catch (IOException e) {
                    MoonApp.notify("Could not access camera");
                }
            }

        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without an open camera there is nothing to preview.
        if (camera == null) {
            // no camera was opened
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d(LOG_TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Stopping and restarting lets the preview take up the surface's new format and size.
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // restart preview on the current holder
        try {
            camera.setPreviewDisplay(mHolder);
            camera.startPreview();

        } catch (Exception e) {
            Log.d(LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public boolean valid() {
        return camera != null;
    }

    public void show() {
        if (camera != null) {
            setVisibility(View.VISIBLE);
            camera.startPreview();
        }
    }

    public void hide() {
        if (camera != null) {
            setVisibility(View.GONE);
            camera.stopPreview();
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1. For example, with a back camera
     * at 0 and a front camera at 1, it returns 1.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(LOG_TAG, "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    public void onPause() {
        if (camera != null) {
            // Releasing the camera lets other apps open it. mHolder is cleared, and initCamera
            // fetches the holder again on resume.
            camera.release();
            camera = null;
            mHolder.removeCallback(this);
            this.setOnClickListener(null);
            mHolder = null;
        }
    }

    public void onResume() {
        initCamera();
    }

    @Override
    public void onClick(View v) {
        hide();
    }
}
