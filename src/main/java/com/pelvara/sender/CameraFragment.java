package com.pelvara.sender;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.Collections;

/**
 * Camera share page: starts the camera stream and, once the receiver has accepted it, shows the
 * back camera's preview full screen. The stream captures the screen, so the preview is what the
 * receiver sees.
 */
public class CameraFragment extends BaseFragment {

    private static final String TAG = "CameraFragment";

    /** The largest preview size picked, the capture size the stream asks for. */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private AutoFitTextureView mTextureView;

    // All camera work and callbacks run on the main looper.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Size mPreviewSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.camera_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTextureView = mViewRoot.findViewById(R.id.camera_page_texture);
        mViewRoot.findViewById(R.id.camera_page_exit).setOnClickListener(v -> {
            Log.d(TAG, "camera_page_exit");
            // MainActivity stops the stream when it leaves the camera page.
            mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
        });

        mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_CAMERA);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        closeCamera();
        mTextureView = null;
        super.onDestroyView();
    }

    /**
     * Called on the service thread once the receiver has started the camera stream. Opens the back
     * camera as soon as the texture's surface is available.
     */
    public void openCamera() {
        mHandler.post(() -> {
            Log.d(TAG, "openCamera");
            if (mTextureView == null) {
                // The page was left before the receiver answered.
                return;
            }
            if (mTextureView.isAvailable()) {
                openBackCamera();
            } else {
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }
        });
    }

    /**
     * Plays the camera stream while the window has focus and pauses it otherwise.
     */
    public void playCameraStream(boolean hasFocus) {
        mMainActivity.getSenderBinder().playCameraStream(hasFocus);
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openBackCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private void openBackCamera() {
        if (ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "openBackCamera: no camera permission");
            return;
        }
        CameraManager manager = (CameraManager) mMainActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class));
                Log.d(TAG, "openBackCamera: id = " + cameraId + ", size = " + mPreviewSize);
                // Camera sizes are landscape; the view is turned to match a portrait screen.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                } else {
                    mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                }
                manager.openCamera(cameraId, mStateCallback, mHandler);
                return;
            }
            Log.e(TAG, "openBackCamera: no back camera");
        } catch (CameraAccessException e) {
            Log.e(TAG, "openBackCamera: " + e.getMessage());
        }
    }

    /**
     * The largest size within MAX_PREVIEW_WIDTH x MAX_PREVIEW_HEIGHT, else the first one offered.
     */
    private static Size choosePreviewSize(Size[] sizes) {
        Size chosen = null;
        for (Size size : sizes) {
            if (size.getWidth() <= MAX_PREVIEW_WIDTH && size.getHeight() <= MAX_PREVIEW_HEIGHT &&
                    (chosen == null ||
                     size.getWidth() * size.getHeight() > chosen.getWidth() * chosen.getHeight())) {
                chosen = size;
            }
        }
        return chosen != null ? chosen : sizes[0];
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d(TAG, "onOpened");
            if (mTextureView == null) {
                // The page was left while the camera was opening.
                camera.close();
                return;
            }
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(TAG, "onDisconnected");
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError: error = " + error);
            closeCamera();
        }
    };

    private void startPreview() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface surface = new Surface(texture);
        try {
            mCameraDevice.createCaptureSession(Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigured");
                    if (mCameraDevice == null) {
                        return;
                    }
                    mCaptureSession = session;
                    try {
                        CaptureRequest.Builder builder =
                                mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        builder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "onConfigured: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "onConfigureFailed");
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "startPreview: " + e.getMessage());
        }
    }

    private void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }
}
