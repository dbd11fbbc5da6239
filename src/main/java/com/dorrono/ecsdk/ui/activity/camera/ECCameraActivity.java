/*
 * Runs a full-screen camera that takes either one photo or one video, chosen by a boolean intent
 * extra, and returns the captured file's Uri as the activity result. onCreate configures the
 * CameraView and registers a listener; a button tap either starts or stops a timed recording or
 * takes a picture snapshot. Photos are decoded to a Bitmap, written as JPEG on a background
 * AsyncTask, and the task then finishes the activity; videos finish straight from the listener.
 * The file name is built once and cached in mediaName, so the writer and the returned Uri always
 * point at the same file. Permission results reopen the camera only when all requested
 * permissions, including storage, are granted.
 */
package com.dorrono.ecsdk.ui.activity.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECBaseActivity;
import com.dorrono.ecsdk.ui.databinding.ActivityEccameraBinding;
import com.dorrono.ecsdk.ui.fragments.ECCreateMessageFragment;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Camera activity to take a photo or video.
 * <p>
 * Once a photo is captured, it is stored in private storage for the calling application.
 * App is responsible to store them to external storage or public storage as per requirement.
 * Camera Activity will return the Uri to photo or video captured from camera.
 * <p>
 * Binding is used to access views from xml
 */
public class ECCameraActivity extends ECBaseActivity {

    /**
     * Intent extra key read in onCreate; true switches the screen to video mode, absent or false
     * keeps picture mode.
     */
    public static String CAMERA_VIDEO = "camera_video";

    private ActivityEccameraBinding binding;

    CameraView cameraView;
    ImageButton mCameraBtn;
    TextView mVideoCounter;
    /**
     * Cached file name for this activity instance; set on first getMediaFile call and then reused,
     * so every later call returns the same path.
     */
    String mediaName;
    /**
     * Flash state index kept in step with the camera: 0 is OFF (the value set in onCreate), 1 is
     * ON, 2 is AUTO.
     */
    int flashValue = 0;
    AlertDialog dialog;

    /**
     * shouldRecordVideo is the fixed mode from the intent; isRecordingVideo tracks whether a
     * recording is running right now and decides what the next button tap does.
     */
    boolean shouldRecordVideo = false;
    boolean isRecordingVideo = false;
    /**
     * Request code for the storage permission request, matched again in
     * onRequestPermissionsResult.
     */
    private final int STORAGE_CODE = 1234;
    /**
     * Lazily filled by initMediaDirectory on first use through getMediaDirectory.
     */
    private File mediaDirectory = null;

    //========================================= Camera Activities =========================================//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityEccameraBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        cameraView = binding.camera;
        mCameraBtn = binding.btnCamera;
        mCameraBtn.setOnClickListener((v -> {
            cameraClickAction((ImageButton) v);
        }));

        mVideoCounter = binding.videoCounter;

        ImageView flashView = binding.flashView;
        flashView.setOnClickListener((v -> cameraFlashAction((ImageView) v)));

        shouldRecordVideo = getIntent().getBooleanExtra(CAMERA_VIDEO, false);

        // Sizes whose width and height are both at most 1024 are preferred; the or() falls through
        // to the biggest available size only when no size fits that bound.
        SizeSelector mSize = SizeSelectors.or(
                SizeSelectors.and(
                        SizeSelectors.maxWidth(1024),
                        SizeSelectors.maxHeight(1024)
                ),
                SizeSelectors.biggest()
        );

        cameraView.setEngine(Engine.CAMERA2);
        // Binding the view to this lifecycle lets CameraView open and close the camera with
        // onResume and onPause, which is why those overrides only call super.
        cameraView.setLifecycleOwner(this);
        cameraView.setPictureSize(mSize);
        cameraView.setFlash(Flash.OFF);
        cameraView.setSoundEffectsEnabled(false);
        cameraView.setPlaySounds(false);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);

        if (shouldRecordVideo) {
            mCameraBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_camera_video));
            // The library takes this limit in bytes, so a recording also stops once the file
            // reaches about 19 MB.
            cameraView.setVideoMaxSize(19000000);
            cameraView.setVideoSize(mSize);
            cameraView.setMode(Mode.VIDEO);
            mVideoCounter.setVisibility(View.VISIBLE);
            // Initial counter text shown before recording; once recording starts the
            // CountDownTimer overwrites it with the real remaining seconds.
            mVideoCounter.setText(String.format("%d", 15));
        } else {
            mVideoCounter.setVisibility(View.GONE);
            cameraView.setMode(Mode.PICTURE);
        }

        // The decode callback holds only a weak reference, so a pending decode does not keep a
        // destroyed activity alive.
        WeakReference<ECCameraActivity> activityRef = new WeakReference<>(ECCameraActivity.this);
        cameraView.addCameraListener(new CameraListener() {
            public void onPictureTaken(@NonNull PictureResult result) {
                File file = getMediaFile();
                LayoutInflater inflater = getLayoutInflater();
                // A non-cancelable progress dialog blocks input while the photo is saved;
                // SavePhotoInBG.onPostExecute or onDestroy dismisses it.
                dialog = new AlertDialog.Builder(ECCameraActivity.this, R.style.SpinnerDialog)
                        .setCancelable(false)
                        .setView(inflater.inflate(R.layout.view_progress_dialog, null))
                        .create();
                dialog.show();
                // Hiding the button prevents a second snapshot while the first is still being
                // written.
                mCameraBtn.setVisibility(View.GONE);
                CameraUtils.decodeBitmap(result.getData(), bitmap -> {
                    ECCameraActivity activity = activityRef.get();
                    if (activity != null) {
                        // The file was resolved before decoding, and mediaName is cached, so the
                        // task writes to the same path that onPostExecute later returns.
                        new SavePhotoInBG(activity, file).execute(bitmap);
                    }
                });
            }

            public void onVideoTaken(@NonNull final VideoResult result) {
                Timber.d("Ended Because of: %s", result.getTerminationReason());
                // Recording has ended (by stopVideo, duration or size limit), so the state and
                // icon are reset before returning the file's Uri with RESULT_OK.
                isRecordingVideo = false;
                mCameraBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_camera_video));
                Intent data = new Intent();
                data.setData(Uri.fromFile(result.getFile()));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Returns true only when every permission in the list is already granted; otherwise it starts
     * an asynchronous request whose answer arrives in onRequestPermissionsResult with
     * STORAGE_CODE, and returns false meanwhile.
     */
    public boolean checkStoragePermission() {

        String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the media-read permissions are added to the two legacy storage
            // permissions, so all four must be granted.
            perms = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
            };
        }

        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_storage_description),
                    STORAGE_CODE, perms
            );
            return false;
        }
    }

    //========================================= Camera Click Actions =========================================//

    public void cameraClickAction(final ImageButton cameraReference) {
        if (shouldRecordVideo && !isRecordingVideo) {
            // The resource holds seconds; multiplying gives milliseconds, e.g. 15 becomes 15000,
            // used for both the camera limit and the countdown.
            int videoLength = getResources().getInteger(R.integer.MAX_VIDEO_LENGTH) * 1000;
            cameraView.setVideoMaxDuration(videoLength);
            cameraView.takeVideo(getMediaFile(), videoLength);
            isRecordingVideo = true;
            cameraReference.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_camera_video_stop));
            // Ticks every second and shows whole seconds left, e.g. 9400 ms remaining shows 9;
            // onFinish forces the final 0 that the last tick may skip.
            new CountDownTimer(videoLength, 1000) {
                public void onTick(long millisUntilFinished) {
                    mVideoCounter.setText(String.format("%d", millisUntilFinished / 1000));
                }

                public void onFinish() {
                    mVideoCounter.setText("0");
                }
            }.start();
        } else if (shouldRecordVideo) {
            cameraView.stopVideo();
            cameraReference.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_camera_video));
        } else {
            // Picture mode: a snapshot is delivered to onPictureTaken in the listener registered
            // in onCreate.
            cameraView.takePictureSnapshot();
        }

    }

    /**
     * Each tap advances one step through OFF, ON, AUTO and back to OFF, updating the icon, the
     * camera flash and the accessibility description together.
     */
    public void cameraFlashAction(ImageView flashButton) {
        switch (flashValue) {
            case 0:
                flashValue = 1;
                flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_on));
                cameraView.setFlash(Flash.ON);
                flashButton.setContentDescription(getString(R.string.camera_flash_btn_on));
                break;
            case 1:
                flashValue = 2;
                flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_auto));
                cameraView.setFlash(Flash.AUTO);
                flashButton.setContentDescription(getString(R.string.camera_flash_btn_auto));
                break;
            case 2:
                flashValue = 0;
                flashButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_off));
                flashButton.setContentDescription(getString(R.string.camera_flash_btn_off));
                cameraView.setFlash(Flash.OFF);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog may still be up if the activity is destroyed mid-save, so it is
        // dismissed before the camera view is released.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        cameraView.destroy();
        super.onDestroy();
    }

    //========================================= Camera Permissions =========================================//

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Folds all results with AND; an empty grantResults array leaves the value true.
        boolean allPermissionGranted = true;
        for (int grantResult : grantResults) {
            allPermissionGranted = allPermissionGranted && grantResult == PackageManager.PERMISSION_GRANTED;
        }

        // Camera permission request denied
        if (requestCode == 16 && !allPermissionGranted) {
            // This result code tells the caller that permission was denied. finish() does not
            // return from this method, so the checks below still run.
            setResult(ECCreateMessageFragment.RESULT_PERMISSION_ERROR, new Intent());
            finish();
        }

        boolean hasStoragePermission;
        if (requestCode == STORAGE_CODE) {
            hasStoragePermission = allPermissionGranted;
        } else {
            // For any other request code, storage is checked now, which may itself start the
            // storage request and defer opening the camera to that later callback.
            hasStoragePermission = checkStoragePermission();
        }

        // The camera is opened only when this request was fully granted, it is not already open,
        // and storage access is available.
        if (allPermissionGranted && !cameraView.isOpened() && hasStoragePermission) {
            cameraView.open();
        }
    }

    //========================================= FILE Actions =========================================//

    public File getMediaFile() {
        // mkdirs returns false when the directory already exists, so its result is ignored and the
        // call is just a guarantee before the file is created.
        File mediaDir = getMediaDirectory();
        mediaDir.mkdirs(); // Make sure all the directories actually exist
        if (mediaName == null) {
            mediaName = getPhotoFilename();
        }
        return new File(mediaDir, mediaName);
    }

    protected File getMediaDirectory() {
        if (mediaDirectory == null) {
            initMediaDirectory();
        }
        return mediaDirectory;
    }

    private void initMediaDirectory() {
        Context appContext = getApplicationContext();
        mediaDirectory = appContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        mediaDirectory.mkdirs();
    }

    protected String getPhotoFilename() {
        // Locale.US keeps the digits ASCII on every device. The result looks like
        // DORRONO_Media_yyyyMMdd_HHmmss.jpg, with one-second resolution.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The extension follows the mode: .mp4 when recording video, .jpg otherwise.
        return "DORRONO_Media_" + timeStamp
                + (shouldRecordVideo ? ".mp4" : ".jpg");
    }

    /**
     * Returns true only when the rotated bitmap has been fully compressed to the file without an
     * exception; any failure is logged and yields false, and the stream is closed in finally
     * either way.
     */
    public static Boolean savePhotoToDisk(File file, Bitmap bitmap) {
        boolean success = false;
        FileOutputStream out = null;
        try {
            if (file == null) {
                file = new ECCameraActivity().getMediaFile();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            // Rotation comes from the EXIF orientation stored at the target path;
            // ORIENTATION_NORMAL is the default when the tag is absent, giving 0 degrees.
            ExifInterface exif = new ExifInterface(file.getPath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = exifToDegrees(exifOrientation);
            // Setting pre rotate
            Matrix mtx = new Matrix();
            // With ORIENTATION_ROTATE_90, exifToDegrees gives 90 and the matrix rotates the bitmap
            // 90 degrees; an undefined orientation leaves the identity matrix.
            if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                mtx.preRotate(rotate);
            }
            // Rotating Bitmap
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
            out = new FileOutputStream(file);
            // JPEG at quality 100, the highest setting, written over the file's existing contents.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Maps only the three rotation tags to degrees; NORMAL and every other value, such as flips,
     * transposes or undefined, give 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
            return 0;
        }
        return 0;
    }

    /**
     * Saves the decoded bitmap off the main thread, then on the main thread closes the dialog and
     * finishes the activity with the file's Uri.
     */
    public static class SavePhotoInBG extends AsyncTask<Bitmap, Void, Boolean> {
        private WeakReference<ECCameraActivity> activityReference;
        File mFile;

        SavePhotoInBG(ECCameraActivity context, File file) {
            activityReference = new WeakReference<>(context);
            mFile = file;
        }

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            // Runs on a worker thread; params[0] is the single bitmap passed to execute.
            return ECCameraActivity.savePhotoToDisk(mFile, params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Timber.d("ECCamera Save Photo Post Execute");
            ECCameraActivity activity = activityReference.get();
            // If the activity is gone or closing, no result is set and the dialog is left to
            // onDestroy.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            if (activity.dialog != null && activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
            Intent data = new Intent();
            data.setData(Uri.fromFile(activity.getMediaFile()));
            // The Uri is attached in both cases, but the code is RESULT_CANCELED when the write
            // failed, so callers should check the code before reading the file.
            activity.setResult(success ? RESULT_OK : RESULT_CANCELED, data);
            activity.finish();
        }
    }
}
