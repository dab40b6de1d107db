/*
 * Runs a camera preview inside Home. The camera is opened on resume when CAMERA permission is held
 * and released on pause, and the preview starts once both the camera and the surface exist,
 * whichever comes second. Without permission the fragment shows a message and asks HomeActivity
 * once; onCameraPermissionGranted opens the camera later. A capture, from the button or from
 * onCaptureKeyPressed, takes one JPEG, restarts the preview, saves the bytes to a file and passes
 * its file URI to HomeActivity.processCameraUri, or shows an error toast when saving fails.
 */
package com.norvenia.emoselfie.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.emoselfie.HomeActivity;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * In-app camera preview on Home. Opens the front camera (or the first one), shows its preview,
 * captures on the button or on a capture key, saves the JPEG and hands the saved photo to
 * HomeActivity.processCameraUri.
 */
public class PreviewFragment extends Fragment implements SurfaceHolder.Callback {
    public static final String TAG = Utils.getClassTag(PreviewFragment.class);

    private SurfaceView surfaceView;
    private TextView messageView;
    private View captureButton;
    private Camera camera;
    /**
     * Index of the opened camera, -1 until findCameraId picks one. getDisplayOrientation reads it
     * again.
     */
    private int cameraId = -1;
    /**
     * Tracks the surface lifecycle. openCamera attaches the preview only when the surface already
     * exists; otherwise surfaceCreated does it.
     */
    private boolean surfaceReady;
    /**
     * Set while takePicture is pending, so a second tap or key press cannot start another capture
     * before the callback arrives.
     */
    private boolean capturing;
    private boolean permissionRequested;

    public static PreviewFragment newInstance() {
        return new PreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_preview, container, false);
        surfaceView = (SurfaceView) root.findViewById(R.id.preview_surface);
        messageView = (TextView) root.findViewById(R.id.preview_message);
        captureButton = root.findViewById(R.id.capture_button);
        surfaceView.getHolder().addCallback(this);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the permission can change while the screen is paused.
        if (hasCameraPermission()) {
            openCamera();
        } else if (getActivity() instanceof HomeActivity) {
            showMessage(R.string.home_camera_permission);
            // Asked once per screen, so a refusal is not followed by the same request on every
            // resume.
            if (permissionRequested) {
                return;
            }
            permissionRequested = true;
            ((HomeActivity) getActivity()).checkPermissionGranted(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPause() {
        // The camera is released on each pause and reopened in onResume, so it is held only while
        // the fragment is resumed.
        releaseCamera();
        super.onPause();
    }

    public void onCameraPermissionGranted() {
        // Ignored when the fragment is gone or paused, since onResume opens the camera anyway.
        if (!Utils.isFragmentDestroyed(this) && isResumed()) {
            openCamera();
        }
    }

    public void onCaptureKeyPressed() {
        capture();
    }

    private boolean hasCameraPermission() {
        Context context = getContext();
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // A camera that is already open makes a second call, such as the permission callback
        // arriving after onResume, do nothing.
        if (camera != null) {
            return;
        }
        try {
            cameraId = findCameraId();
            if (cameraId < 0) {
                showMessage(R.string.home_no_camera);
                return;
            }
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation());
            showMessage(0);
            if (surfaceReady) {
                startPreview(surfaceView.getHolder());
            }
        } catch (Throwable e) {
            Log.e(TAG, "openCamera", e);
            if (camera != null) {
                camera.release();
            }
            camera = null;
            showMessage(R.string.home_no_camera);
        }
    }

    private static int findCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // Without a front camera the fragment falls back to camera 0; a device with no cameras
        // gives -1.
        return count > 0 ? 0 : -1;
    }

    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated: orientation 270 with display
            // rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 with display rotation 90 gives (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Also cleared here, so a capture cut short by the release does not block later captures.
        capturing = false;
    }

    private void showMessage(int textRes) {
        if (messageView != null) {
            // 0 means no message: the view is hidden and keeps its old text.
            if (textRes != 0) {
                messageView.setText(textRes);
            }
            messageView.setVisibility(textRes != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes one picture; a capture already running or a closed camera makes this do nothing.
     */
    public void capture() {
        if (camera == null || capturing || Utils.isFragmentDestroyed(this)) {
            return;
        }
        capturing = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // Cleared first, so the early return below still allows the next capture.
                capturing = false;
                if (Utils.isFragmentDestroyed(PreviewFragment.this)) {
                    return;
                }
                if (camera != null) {
                    // takePicture stops the preview, so it is restarted here for the next shot.
                    camera.startPreview();
                }
                try {
                    File file = saveJpeg(data);
                    ((HomeActivity) getActivity()).processCameraUri(Uri.fromFile(file));
                } catch (IOException e) {
                    Log.e(TAG, "onPictureTaken", e);
                    Utils.showToast(getContext(), R.string.error_io_could_not_open_photo, Utils.ToastType.ERROR);
                }
            }
        });
    }

    private File saveJpeg(byte[] data) throws IOException {
        // Uses the app's external pictures folder. When getExternalFilesDir returns null because
        // external storage is unavailable, it falls back to a pictures folder in internal storage.
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getContext().getFilesDir(), "pictures");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        // The file is named by the current time in milliseconds, so captures made at different
        // times get separate files.
        File file = new File(dir, "emoselfie_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A null buffer writes an empty file instead of failing.
            out.write(data != null ? data : new byte[0]);
        } finally {
            out.close();
        }
        return file;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open while the surface is gone, and surfaceCreated restarts the
        // preview.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
