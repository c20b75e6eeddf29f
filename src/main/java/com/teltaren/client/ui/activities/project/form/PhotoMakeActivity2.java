/*
 * Runs a CameraX capture screen that takes photos for one field of a stored form, saves each one
 * through the media manager and shows the saved photos as a strip of thumbnails with a counter
 * against an optional limit. onCreate reads the field's ids and settings from the intent extras,
 * onStart reloads the field's existing files from the database into pictureList and attaches a
 * preview adapter, and onResume binds the preview and capture use cases. A capture click runs
 * takePhoto, whose saved-image callback passes the file path, EXIF orientation and last sensor
 * angle to pictureTaken, which saves or replaces the file and either updates the strip or finishes
 * with a result. pictureList is the state shared by the adapter, the broadcast receiver, the
 * counter, the back handler and the limit checks.
 */
package com.teltaren.client.ui.activities.project.form;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.data.PhotoInfo;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.ui.activities.project.form.cameraLine.HorizontalLine;
import com.teltaren.client.ui.activities.project.form.cameraLine.SideLine;
import com.teltaren.client.ui.activities.project.form.cameraPreview.RVCameraPreviewAdapter;
import com.teltaren.client.ui.activities.project.forms.BaseCameraXActivity;
import com.teltaren.client.ui.activities.releaseNotes.VPScreenAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class PhotoMakeActivity2 extends BaseCameraXActivity {

    /**
     * Canonical class name, used as the log tag for errors and camera diagnostics.
     */
    private static final String TAG = PhotoMakeActivity2.class.getCanonicalName();

    /**
     * Bundle key under which onSaveInstanceState stores the current picture list.
     */
    private final String PICTURES_URI_LIST_FLAG = "pictures_uri_list_flag";
    public ProgressBar progressBar;

    private RecyclerView rvCameraPreview;
    private TextView photoCounterTextView;
    /**
     * Public along with progressBar so makePhotoBtnEnable can switch between the idle and busy
     * states while a capture is in flight.
     */
    public ImageButton makePhotoImageButton;
    ImageButton backImageButton;
    private ImageButton photoSettingsButton;
    Camera camera;
    private ImageCapture imageCapture;
    /**
     * Last raw angle reported by the orientation listener, 0 to 359 or -1 when the device lies
     * flat; it is passed unchanged to the media manager with each saved photo.
     */
    private int degrees;
    SideLine sideLine;
    HorizontalLine horizontalLine;
    /**
     * Shutter sound player, created on the first capture that needs it and reused for later ones.
     */
    MediaPlayer shootMP;
    /**
     * Rebuilt on every bindCameraUseCases call and disabled in onStop, so only one listener
     * updates the capture rotation at a time.
     */
    OrientationEventListener orientationEventListener;

    /**
     * Files already saved for this field; onStart replaces it with the database copy, and the
     * adapter, receiver and counter all read this same object.
     */
    private ArrayList<PhotoInfo> pictureList = new ArrayList<>();

    /**
     * Settings popup while it is showing; null otherwise, so the next tap builds a fresh popup
     * that reflects the stored preferences.
     */
    PopupWindow pwSettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so its views already exist when the base class's
        // onCreate runs.
        setContentView(R.layout.camera_ui_container);
        super.onCreate(savedInstanceState);
        makePhotoImageButton = findViewById(R.id.makePhotoImageButton);
        progressBar = findViewById(R.id.progressBar5);
        photoCounterTextView = findViewById(R.id.photoCounterTextView);
        // Registering this callback makes the system back gesture and the on-screen back button
        // take the same exit path.
        getOnBackPressedDispatcher().addCallback(exitOnBackPressed);

        // settings
        photoSettingsButton = findViewById(R.id.settingsCameraImageButton);
        // The settings button is optional in the layout, so the listener is only attached when the
        // view exists.
        if (photoSettingsButton != null)
            photoSettingsButton.setOnClickListener(v -> onSettingsButtonClick());

        Bundle extras = getIntent().getExtras();

        // Without extras every id stays 0, maxFileCount stays 0 (no limit) and the recognition
        // setup is skipped.
        if (extras != null) {
            // Missing int keys read as 0; alternativeRowName reads as null when absent, replacing
            // its "" default.
            form_id = extras.getInt("form_id");
            field_id = extras.getInt("field_id");
            maxFileCount = extras.getInt("maxFileCount");
            alternativeRowName = extras.getString("alternativeRowName");
            parent_id = extras.getInt("parent_id");
            baseitem_id = extras.getInt("baseitem_id");
            rowId = extras.getInt("row_id");

            ImageButton btnInstruction = findViewById(R.id.instructionBtn);
            // Assumes a user is logged in with an active project; project_id and current_period_id
            // select the field's stored structure.
            Project project = Components.sharedProject().getUserManager().getActiveProject();

            Log.d("myLogs", "FieldID=" + field_id + "_" + form_id + "_" + project.getIntValue("project_id"));

            ProjectFormStructure structure = Components.sharedProject().getDatabaseHelper().findFormStructure(project.getIntValue("project_id"), project.getIntValue("current_period_id"), field_id);
            // The stored field structure takes priority; the isFieldWithRecognize extra is only a
            // fallback when no structure row is found.
            if (structure != null) {
                isFieldWithRecognize = structure.getIntValue("Precision") == 30; // используем точность для признака поля с распознаванием
                isDoNotControlCamera = structure.getIntValue("DoNotControlCamera") == 1;
                Log.d(TAG, "isDoNotControlCamera_" + isDoNotControlCamera);

            } else {
                isFieldWithRecognize = extras.getBoolean("isFieldWithRecognize", false);
            }

            // The shown-once flag is stored per project, so the instruction pops up automatically
            // once for each project that has a recognition field.
            boolean instructionShowed = Components.sharedProject().getPreferences().getBoolean("instruction_showed_" + project.getIntValue("project_id"));

            if (isFieldWithRecognize) {
                if (btnInstruction != null) {
                    btnInstruction.setVisibility(View.VISIBLE);
                    btnInstruction.setOnClickListener(v -> {
                        Log.d("myLogs", "Instruction_CLICK!");
                        showInstructionFieldRecognize();
                    });
                }

                if (!instructionShowed) {
                    // The flag is written before the dialog is shown, so closing the app
                    // mid-instruction does not show it again next time.
                    Components.sharedProject().getPreferences().putBoolean("instruction_showed_" + project.getIntValue("project_id"), true);
                    showInstructionFieldRecognize();
                }
            } else {
                if (btnInstruction != null)
                    btnInstruction.setVisibility(View.GONE);
            }

        }

        //back button
        backImageButton = findViewById(R.id.backButton);
        // The back button calls the same callback as the system back gesture, so both return the
        // same result to the caller.
        backImageButton.setOnClickListener(view -> exitOnBackPressed.handleOnBackPressed());

        loadTopDialog();

        rvCameraPreview = findViewById(R.id.rvPreview);

        // Horizontal, reversed and stacked from the end, so list item 0 sits at the right edge and
        // newer photos extend to the left.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.HORIZONTAL);
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        if (rvCameraPreview != null) {
            rvCameraPreview.setLayoutManager(llm);
        }
        // Lets another screen push an edited picture list back into this one without reloading
        // from the database.
        addReceiver(didUpdatePictureList, new IntentFilter("didUpdatePictureList"));
    }

    BroadcastReceiver didUpdatePictureList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("myLogs", "didUpdatePictureList_onReceive");
            // A null or empty list leaves the current entries in place; otherwise the contents are
            // swapped in place so the adapter, which holds this same list object, sees the change.
            ArrayList<PhotoInfo> newPictureList = intent.getParcelableArrayListExtra("newPictureList");
            if (newPictureList != null && !newPictureList.isEmpty()) {
                pictureList.clear();
                pictureList.addAll(newPictureList);
            }
        }
    };

    public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d("myLogs", "handleOnBackPressed");
            // The form's timer is written back to the database on every exit, whether or not a
            // photo was taken.
            continueTimerForm();
            Log.d("myLogs", "pictureList_" + pictureList);

            // A result with ids and count is only set when at least one photo exists; otherwise
            // the caller gets the default cancelled result.
            if (!pictureList.isEmpty()) {
                Intent data = new Intent();
                data.putExtra("formId", form_id);
                data.putExtra("fieldId", field_id);
                data.putExtra("count_photo", pictureList.size());
                data.putExtra("parent_id", parent_id);
                data.putExtra("rowId", rowId);
                data.putExtra("baseitem_id", baseitem_id);
                setResult(RESULT_OK, data);
            }
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // startActivity is only set on the first start, so returning from the details screen does
        // not reset the measured interval that continueTimerForm uses.
        if (startActivity == 0) {
            startActivity = SystemClock.elapsedRealtime();
        }
        // Reloads from the database on every start so deletions or replacements made on other
        // screens show up here.
        pictureList = Components.sharedProject().getDatabaseHelper().getExistFileForField(form_id, parent_id, field_id, baseitem_id);

        // The button image only signals the limit; the click handler in initListeners enforces it.
        // Example: with maxFileCount 3 and 3 files the gray image is shown, while maxFileCount 0
        // always shows the normal one.
        if (maxFileCount > 0 && (pictureList.size() >= maxFileCount)) {
            makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_make_gray2));
        } else {
            makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_make_bt));
        }

        // A new adapter is built each start because pictureList is a new object after the reload.
        RVCameraPreviewAdapter adapter = new RVCameraPreviewAdapter(pictureList, this, (view, position) -> onPreviewButtonClick(position));

        if (rvCameraPreview != null) {
            rvCameraPreview.setAdapter(adapter);
        }
    }

    @Override
    public void onStop() {
        // Stops sensor callbacks while hidden; bindCameraUseCases creates and enables a new
        // listener on the next resume.
        if (orientationEventListener != null) {
            Log.d("myLogs", "orientationEventListener_disable");
            orientationEventListener.disable();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d("myLogs", "PMA2_onResume_" + cameraProvider);
        super.onResume();
        // Refreshes the counter after returning from another screen, since onStart may have loaded
        // a different list.
        updatePhotoCount();

        // The provider comes from the base class and may still be null on the first resume; in
        // that case binding is left to whoever sets it.
        if (cameraProvider != null) {
            bindCameraUseCases();
        }

        // Redraws the thumbnails in case files were changed or removed while another screen was on
        // top.
        if (rvCameraPreview != null && rvCameraPreview.getAdapter() != null) {
            rvCameraPreview.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("myLogs", "PhotoMakeActivity2_onDestroy_" + horizontalLine);
        // The horizontal guide line runs a timer of its own; it is cancelled and cleared here so
        // it stops once the activity is destroyed.
        if (horizontalLine != null) {
            if (horizontalLine.timer != null) {
                Log.d("myLogs", "timer.cancel");
                horizontalLine.timer.cancel();
                horizontalLine.timer = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is saved under a fixed key. onRestoreInstanceState runs after onStart, which
        // has already loaded the database copy the previews show, so it is not read back.
        outState.putParcelableArrayList(PICTURES_URI_LIST_FLAG, pictureList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // Restoring state can change what is shown, so the counter is recomputed from the current
        // list.
        updatePhotoCount();
    }

    @Override
    public void bindCameraUseCases() {
        Log.d("myLogs", "bindCameraUseCases");
        // The base implementation runs first; if the provider is still null afterwards there is
        // nothing to bind.
        super.bindCameraUseCases();

        if (cameraProvider == null) {
            return;
        }
        // Everything is unbound first so the new preview and capture use cases replace the old
        // ones instead of stacking on them.
        cameraProvider.unbindAll();

        // listener for bind images after turn screen
        if (orientationEventListener != null) {
            // The previous listener is switched off before a new one is made, so two listeners
            // never update rotation together.
            orientationEventListener.disable();
        }
        sideLine = findViewById(R.id.rectOverlay);
        horizontalLine = findViewById(R.id.horizontLine);
        Log.d("myLogs", "isFieldWithRecognize_" + isFieldWithRecognize);
        // Guide lines are only drawn for recognition fields; for all other fields they are hidden.
        if (isFieldWithRecognize) {
            if (sideLine != null) {
                sideLine.setVisibility(View.VISIBLE);
                sideLine.startDrawLine();
            }
            if (horizontalLine != null) {
                horizontalLine.setVisibility(View.VISIBLE);
                horizontalLine.startDrawLine();
            }
        } else {
            if (sideLine != null) {
                sideLine.setVisibility(View.GONE);
            }
            if (horizontalLine != null) {
                horizontalLine.setVisibility(View.GONE);
            }
        }

        int rotation;
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                degrees = orientation;
                Log.d("myLogs", "onOrientationChanged_" + orientation);
                int rotation = Surface.ROTATION_0;
                // Maps the sensor angle to the opposite Surface rotation for the capture. Example:
                // 100 degrees becomes ROTATION_270 and 200 becomes ROTATION_180; the exact values
                // 45, 135, 225 and 315, and -1 when flat, keep ROTATION_0.
                if (orientation > 45 && orientation < 135) {
                    rotation = Surface.ROTATION_270;
                } else if (orientation > 135 && orientation < 225) {
                    rotation = Surface.ROTATION_180;
                } else if (orientation > 225 && orientation < 315) {
                    rotation = Surface.ROTATION_90;
                } else if (orientation > 315 && (orientation < 360 || orientation == 0)) {
                    rotation = Surface.ROTATION_0;
                }

                Log.d("myLogs", "rotation_" + rotation);
                if (imageCapture != null) {
                    // Only the capture rotation follows the device, so saved photos are oriented
                    // by the hand position while the preview keeps the rotation chosen at bind
                    // time.
                    imageCapture.setTargetRotation(rotation);
                }
                // The guide lines get the same rotation so their drawing matches the current hand
                // position.
                if (sideLine != null)
                    sideLine.rotation = rotation;
                if (horizontalLine != null)
                    horizontalLine.rotation = rotation;
            }
        };
        // enable can fail on some devices; the failure is logged and the screen continues without
        // orientation updates.
        try {
            orientationEventListener.enable();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppLog.writeToLog("INFO", "PMA2_" + e.getMessage());
        }

        //noinspection ConstantConditions
        if (viewFinder != null && viewFinder.getDisplay() != null) {
            // Rotation at bind time comes from the preview's display when it is attached,
            // otherwise ROTATION_0.
            rotation = viewFinder.getDisplay().getRotation();

        } else {
            rotation = Surface.ROTATION_0;
        }

        // Resolution chosen per parent and field; null leaves resolution selection to CameraX.
        Size size = findSize(parent_id, field_id);

        // lensFacing and flashMode are fields of the base class, so switching camera or flash
        // there takes effect on the next bind.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        Preview.Builder builder = new Preview.Builder()
                .setTargetRotation(rotation);

        ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder()
                .setFlashMode(flashMode)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetRotation(rotation);

        // Preview and capture get the same target resolution so the framing seen is the framing
        // saved.
        if (size != null) {

            // inverse width and height when rotation == 0 or rotation == 2
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                // In the natural rotations the size is swapped into portrait order. Example:
                // 4000x3000 becomes 3000x4000 for ROTATION_0, while ROTATION_90 keeps 4000x3000.
                size = new Size(size.getHeight(), size.getWidth());
            }

            builder.setTargetResolution(size);
            imageCaptureBuilder.setTargetResolution(size);
        }

        Preview preview = builder.build();
        // viewFinder is used without a null check here even though the rotation lookup above
        // checks it.
        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
        imageCapture = imageCaptureBuilder.build();
        camera = null;
        try {
            // Binding to this activity's lifecycle lets CameraX open and close the camera with it;
            // on failure camera stays null and no gestures or listeners are attached.
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (camera != null) {


            // FIT_CENTER shows the whole camera frame, letterboxed if needed, rather than cropping
            // it.
            viewFinder.setScaleType(PreviewView.ScaleType.FIT_CENTER);
            final Camera finalCamera = camera;
            ScaleGestureDetector detector = new ScaleGestureDetector(getApplicationContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Pinch zoom multiplies the current ratio by the gesture's scale factor.
                    // Example: ratio 2.0 with factor 1.1 asks for 2.2.
                    float currentZoomRatio = currentZoom(finalCamera);
                    float scale = detector.getScaleFactor();
                    float zoom = currentZoomRatio * scale;
                    finalCamera.getCameraControl().setZoomRatio(zoom);
                    return true;
                }
            });

            // Every touch on the preview goes to the pinch detector and is consumed, so the view
            // receives no other touch handling.
            viewFinder.setOnTouchListener((image, event) -> {
                detector.onTouchEvent(event);
                return true;
            });

            // Button listeners are attached only after a successful bind, so a capture click
            // always has a bound imageCapture.
            initListeners();
        }
    }

    private float currentZoom(Camera camera) {
        // Reads the LiveData zoom state; before the camera reports one the method returns 0, which
        // makes the pinch product 0 as well.
        return (camera.getCameraInfo().getZoomState().getValue() == null) ? 0 : camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
    }

    /**
     * Disabled while a capture is running so repeated taps do not start overlapping captures; the
     * progress bar shows during that time.
     */
    public void makePhotoBtnEnable(boolean isEnable) {
        if (isEnable) {
            makePhotoImageButton.setEnabled(true);
            makePhotoImageButton.setClickable(true);
            makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_make_bt));
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_make_gray2));
            makePhotoImageButton.setClickable(false);
            makePhotoImageButton.setEnabled(false);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void checkPhotoCountLimit() {
        // Exact equality: the gray image is only set when the count lands exactly on the limit.
        if (pictureList.size() == maxFileCount) {
            makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_make_gray2));
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        if (makePhotoImageButton != null) {
            // A positive maxFileCount is a hard limit: at or above it the click shows an alert
            // instead of capturing; 0 or below means unlimited. Example: limit 2 with 2 files
            // blocks, with 1 file captures.
            makePhotoImageButton.setOnClickListener(v -> {
                Log.d("myLogs", "makePhotoImageButton_CLICK!");
                if (maxFileCount > 0) {
                    if (pictureList.size() >= maxFileCount) {
                        makePhotoImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_make_gray2));
                        showAlert(null, getString(R.string.field_file_max));
                    } else {
                        makePhotoBtnEnable(false);
                        takePhoto();
                    }
                } else {
                    makePhotoBtnEnable(false);
                    takePhoto();
                }
            });
        }
    }

    private void takePhoto() {
        Log.d("myLogs", "takePhoto");
        // Get a stable reference of the modifiable image capture use case
        if (imageCapture == null) {
            return;
        }

        // Create output options object which contains file + metadata
        String afterName = Utils.generateUniqualName() + ".jpg";
        final ImageCapture.Metadata metadata = new ImageCapture.Metadata();

        // Mirror image when using the front camera
        metadata.setReversedHorizontal(lensFacing == CameraSelector.LENS_FACING_FRONT);

        // Create output file to hold the image
        String path = Utils.getFilePath(this);
        Log.d("myLogs", "path_" + path);

        final String full_path = path + "/" + afterName;
        final File photoFile = new File(full_path);

        ImageCapture.OutputFileOptions outputOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build();

        // The executor is the main thread, so both callbacks may change views directly; exceptions
        // thrown while starting the capture re-enable the button in the catch below.
        try {
            // Setup image capture listener which is triggered after photo has been
            // taken
            imageCapture.takePicture(
                    outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                            // Feedback is given only after the file is written, not when the
                            // shutter is pressed.
                            applySoundVibrateSettings();

                            Uri uri = Uri.fromFile(photoFile);
                            ExifInterface exifInterface = null;
                            // If EXIF cannot be read the orientation falls back to
                            // ORIENTATION_NORMAL and the photo is still saved.
                            try {
                                if (uri.getPath() != null) {
                                    exifInterface = new ExifInterface(uri.getPath());
                                }

                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                                AppLog.writeToLog("INFO", "PMA2_ExifInterface_" + e.getMessage());
                            }
                            int orientation = ExifInterface.ORIENTATION_NORMAL;
                            if (exifInterface != null) {
                                orientation = exifInterface.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            }


                            // Both the EXIF tag and the raw sensor angle from the listener are
                            // passed on for the media manager to use.
                            pictureTaken(photoFile.getAbsolutePath(), uri, orientation, degrees);
                        }

                        @Override
                        public void onError(ImageCaptureException error) {
                            // On failure a log entry is written and the capture button is enabled
                            // again so another photo can be taken.
                            Log.e("TESTT", "Photo capture failed: " + error.getMessage());
                            AppLog.writeErrorToLog("PMA_takePhoto_onError", "takePhoto_onError_" + error.getMessage());
                            makePhotoBtnEnable(true);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            AppLog.writeErrorToLog("PMA_takePhoto", "takePhoto_try_catch_" + e.getMessage());
            makePhotoBtnEnable(true);
        }
    }

    void applySoundVibrateSettings() {
        // проигрывание звука или вибрация при фотографировании
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //Получить текущий режим звонка телефона
        Log.d("myLogs", "RINGER_MODE_" + am.getRingerMode());
        // Silent mode gives no feedback; vibrate mode vibrates and normal mode plays a sound, each
        // only when its preference toggle is on.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.d("myLogs", "RINGER_MODE_SILENT");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.d("myLogs", "RINGER_MODE_VIBRATE");
                // Вибрация
                if (Components.sharedProject().getPreferences().getBoolean("vibrationCamera")) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // 300 ms pulse; API 29 and newer use the tick effect constant as the amplitude
                    // argument, API 26 to 28 the default amplitude, and older versions the
                    // deprecated duration call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.EFFECT_TICK));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(300);
                    }
                }

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.d("myLogs", "RINGER_MODE_NORMAL");
                // Звук в нормальном режиме
                // Проверка настроек
                if (Components.sharedProject().getPreferences().getBoolean("soundCamera")) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The sound is skipped when the notification stream is at zero volume even if
                    // the ringer mode is normal.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                        // Created lazily on the first shot and kept; creation can return null,
                        // hence the second check.
                        if (shootMP == null) {
                            shootMP = MediaPlayer.create(this, R.raw.sound_camera);
                        }
                        if (shootMP != null)
                            shootMP.start();
                    }
                }
                break;
        }
    }

    private void updatePhotoCount() {
        if (maxFileCount > 0) {
            // Example: 3 photos with a limit of 5 shows "3/5"; without a limit it shows "3".
            photoCounterTextView.setText(String.format(Locale.getDefault(), "%d/%d", pictureList.size(), maxFileCount));
        } else {
            photoCounterTextView.setText(String.format(Locale.getDefault(), "%d", pictureList.size()));
        }
    }

    void pictureTaken(String full_path, Uri uri, int orientation, int degrees) {

        Log.d("myLogs", "full_path_" + full_path);

        try {
            // Ids are read again from the intent extras; these locals shadow the fields of the
            // same names for the rest of this method.
            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras != null) {
                int task_id = intentExtras.getInt("task_id");
                // A non-zero task_id only hands the file path back with result code 20 and closes;
                // nothing is saved to the form here.
                if (task_id != 0) {
                    Intent result_intent = new Intent();
                    result_intent.putExtra("path", full_path);
                    setResult(20, result_intent);
                    continueTimerForm();
                    finish();
                } else {
                    int form_id = intentExtras.getInt("form_id");
                    int field_id = intentExtras.getInt("field_id");
                    int parent_id = intentExtras.getInt("parent_id");
                    int row_id = intentExtras.getInt("row_id");
                    int baseitem_id = intentExtras.getInt("baseitem_id");
                    int replaceFileId = intentExtras.getInt("replaceFileId");
                    int position = intentExtras.getInt("position");

                    // Replacement mode: the file with that id gets the new photo, the screen
                    // closes and a local broadcast tells the listing screen which position to
                    // refresh.
                    if (replaceFileId != 0) {
                        Components.sharedProject().getMediaManager().replacePhoto(replaceFileId, full_path, full_path, orientation, degrees);
                        finish();
                        Intent fileDidLoad = new Intent("didReplacePhoto");
                        fileDidLoad.putExtra("file_path", full_path);
                        fileDidLoad.putExtra("file_id", replaceFileId);
                        fileDidLoad.putExtra("position", position);
                        LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(fileDidLoad);
                    } else {
                        Log.d("myLogs", "pictureTaken_degrees_" + degrees);
                        // The returned file id is stored with the Uri so the thumbnail can later
                        // refer to the saved record.
                        int fileId = Components.sharedProject().getMediaManager().savePhoto2(form_id, field_id, parent_id, row_id, baseitem_id, full_path, orientation, degrees);
                        pictureList.add(new PhotoInfo(uri, fileId));

                        if (rvCameraPreview != null && rvCameraPreview.getAdapter() != null) {
                            // The new item is the last list entry; with the reversed layout
                            // scrolling to it brings the newest thumbnail into view.
                            rvCameraPreview.getAdapter().notifyItemChanged(pictureList.size() - 1);
                            rvCameraPreview.scrollToPosition(pictureList.size() - 1);
                        }

                        // For a row or base item field limited to one photo, the first photo is
                        // returned at once with code 20 and the screen closes without waiting for
                        // a back press.
                        if ((row_id != 0) || (baseitem_id != 0)) {
                            if (maxFileCount == 1) {
                                Intent result_intent = new Intent();
                                result_intent.putExtra("fileId", fileId);
                                result_intent.putExtra("parent_id", parent_id);
                                result_intent.putExtra("fieldId", field_id);
                                result_intent.putExtra("rowId", row_id);
                                result_intent.putExtra("baseitem_id", baseitem_id);
                                setResult(20, result_intent);
                                //закрываем таймер формы
                                continueTimerForm();
                                finish();
                                return;
                            }
                        }
                        // Reached only when the screen stays open, so the counter reflects the
                        // photo just added.
                        updatePhotoCount();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while saving is logged and shown to the user in an alert; the photo file
            // already written stays on disk.
            AppLog.writeErrorToLog("photo", e);
            Log.e(TAG, e.getMessage(), e);
            showAlert(getString(R.string.error), e.getMessage());
        }
    }

    void continueTimerForm() {
        // Needs an active project; the form is looked up by project, period and form_id, and
        // nothing is written if it is not found.
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        int project_id = project.getIntValue("project_id");
        int current_period_id = project.getIntValue("current_period_id");
        ProjectForm projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(project_id, current_period_id, form_id);

        if (projectForm != null) {
            long timeStop = SystemClock.elapsedRealtime();
            // Combines startActivity and the current elapsed-realtime clock with the stored
            // chronometer value plus 500, narrows the sum to int and saves it on the form record.
            long pause = startActivity - timeStop;
            projectForm.setLongValue("timeChronometer", (int) (projectForm.getLongValue("timeChronometer") + pause + 500));
            projectForm.save();
        }
    }

    private void onPreviewButtonClick(int position) {
        Log.d("myLogs", "onPreviewButtonClick_CLICK!");
        // Opens the detail viewer with the whole list and the tapped index; an empty list opens
        // nothing.
        if (!pictureList.isEmpty()) {
            Intent intent = new Intent(this, PhotosDetailsActivity.class);
            intent.putExtra("isRecognize", isFieldWithRecognize);
            // The full list goes in the intent so the viewer can page through every photo starting
            // at the tapped one.
            intent.putParcelableArrayListExtra("pictures_uri_list_extra", pictureList);
            intent.putExtra("currentPosition", position);
            intent.putExtra("alternativeRowName", alternativeRowName);
            intent.putExtra("fieldIsReadOnly", false);

            startActivity(intent);
        }
    }

    private void onSettingsButtonClick() {
        Log.d("myLogs", "onSettingsButtonClick");
        if (pwSettings == null) {
            // Создаём объект для всплывающего окна
            @SuppressLint("InflateParams") View popupView = View.inflate(this, R.layout.popup_settings_camera, null);
            // Создаём всплывающее окно с заданными выше параметрами
            pwSettings = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    false
            );

            pwSettings.setOutsideTouchable(true);
            pwSettings.setFocusable(true);
            pwSettings.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            // Clearing the field on dismiss makes the next tap build a fresh popup with the
            // current preference values.
            pwSettings.setOnDismissListener(() -> pwSettings = null);

            ImageButton soundCamera = popupView.findViewById(R.id.soundCamera);
            ImageButton vibrationCamera = popupView.findViewById(R.id.vibrationCamera);

            // Check icons start from the stored preferences that applySoundVibrateSettings reads
            // at capture time.
            if (Components.sharedProject().getPreferences().getBoolean("soundCamera")) {
                soundCamera.setImageResource(R.drawable.checked_bt);
            } else {
                soundCamera.setImageResource(R.drawable.unchecked_bt);
            }

            if (Components.sharedProject().getPreferences().getBoolean("vibrationCamera")) {
                vibrationCamera.setImageResource(R.drawable.checked_bt);
            } else {
                vibrationCamera.setImageResource(R.drawable.unchecked_bt);
            }

            soundCamera.setOnClickListener(view2 -> {
                // The icon is set from the old value's opposite, then the flipped value is stored.
                // Example: stored true shows the unchecked icon and writes false.
                Boolean isOn = Components.sharedProject().getPreferences().getBoolean("soundCamera");
                soundCamera.setImageDrawable(isOn ? ContextCompat.getDrawable(PhotoMakeActivity2.this, R.drawable.unchecked_bt) : ContextCompat.getDrawable(PhotoMakeActivity2.this, R.drawable.checked_bt));
                isOn = !isOn;
                Components.sharedProject().getPreferences().putBoolean("soundCamera", isOn);
            });

            vibrationCamera.setOnClickListener(view2 -> {
                boolean isOn = Components.sharedProject().getPreferences().getBoolean("vibrationCamera");
                vibrationCamera.setImageDrawable(isOn ? ContextCompat.getDrawable(PhotoMakeActivity2.this, R.drawable.unchecked_bt) : ContextCompat.getDrawable(PhotoMakeActivity2.this, R.drawable.checked_bt));
                isOn = !isOn;
                Components.sharedProject().getPreferences().putBoolean("vibrationCamera", isOn);
            });
        }
        // Anchored under the settings button and moved 430 px upward so the popup opens above it.
        pwSettings.showAsDropDown(photoSettingsButton, 0, -430);
    }

    @Override
    protected void updateFlashButton() {
        // The base class updates flashMode; the live capture use case is then told too, since the
        // builder value only applies when it is built.
        super.updateFlashButton();

        if (imageCapture != null) {
            imageCapture.setFlashMode(flashMode);
        }
    }

    /**
     * Ids that locate the field's stored files, read from the intent extras in onCreate; a
     * maxFileCount of 0 or below means no photo limit.
     */
    int field_id, form_id, parent_id, baseitem_id, maxFileCount;
    boolean isFieldWithRecognize = false;
    String alternativeRowName = "";
    public boolean isDoNotControlCamera = false;
    int rowId = 0;
    /**
     * Elapsed-realtime timestamp of the first onStart, read by continueTimerForm.
     */
    long startActivity = 0;
    AlertDialog instructionDialog;

    /**
     * Y position of the first touch of a swipe on the instruction dialog; 0 means no swipe is
     * being tracked.
     */
    float posY1 = 0;

    private void showInstructionFieldRecognize() {
        Log.d("myLogs", "showInstructionFieldRecognize");

        View view = getLayoutInflater().inflate(R.layout.popup_dialog_release_notes, null);

        DisplayMetrics deviceScreen = OApplication.getAppContext().getResources().getDisplayMetrics();

        // Seven instruction pages; the title switch and the last-page checks below depend on this
        // order and count.
        ArrayList<Integer> photoList = new ArrayList<>();
        photoList.add(R.drawable.instr_general_rules_jpg_medium_2x);
        photoList.add(R.drawable.instr_photo_sharpness_jpg_medium_2x);
        photoList.add(R.drawable.instr_single_photo_jpg_medium_2x);
        photoList.add(R.drawable.instr_not_single_photo_jpg_medium_2x);
        photoList.add(R.drawable.instr_not_single_photo_2_jpg_medium_2x);
        photoList.add(R.drawable.instr_not_single_photo_3_jpg_medium_2x);
        photoList.add(R.drawable.instr_instructions_in_camera_jpg_medium_2x);

        TextView tvTitle = view.findViewById(R.id.tvScreenTitle);
        tvTitle.setText(R.string.instr_title_1);
        // Text size is 4 percent of screen width using integer division. Example: 1080 px wide
        // gives 1080 / 100 = 10, times 4 = 40 px.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceScreen.widthPixels / 100 * 4);

        MaterialButton btnNext = view.findViewById(R.id.btnNext);

        ViewPager viewPager = view.findViewById(R.id.photos_viewpager);
        viewPager.setAdapter(new VPScreenAdapter(this, photoList));
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("myLogs", "onPageSelected_" + position);
                switch (position) {
                    case 0:
                        tvTitle.setText(R.string.instr_title_1);
                        break;
                    case 1:
                        tvTitle.setText(R.string.instr_title_2);
                        break;
                    case 2:
                        tvTitle.setText(R.string.instr_title_3);
                        break;
                    case 3:
                        tvTitle.setText(R.string.instr_title_4);
                        break;
                    case 4:
                        tvTitle.setText(R.string.instr_title_5);
                        break;
                    case 5:
                        tvTitle.setText(R.string.instr_title_6);
                        break;
                    case 6:
                        tvTitle.setText(R.string.instr_title_7);
                        break;
                }
                // On the last page the next button turns into a close button; going back from it
                // turns it into next again.
                if (position == photoList.size() - 1) {
                    Log.d("myLogs", "pager_end_page");
                    btnNext.setText(R.string.close);
                } else {
                    btnNext.setText(R.string.btnNext);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)viewPager.getLayoutParams();
        // Top and bottom margins are 9 percent of screen height. Example: 2340 px tall gives 23 *
        // 9 = 207 px each.
        marginLayoutParams.topMargin = deviceScreen.heightPixels / 100 * 9;
        marginLayoutParams.bottomMargin = deviceScreen.heightPixels / 100 * 9;
        viewPager.setLayoutParams(marginLayoutParams);

        ImageView ivClose = view.findViewById(R.id.ivCloseInstr);
        ivClose.setOnClickListener(v -> {
            Log.d("myLogs", "CLOSE_CLICK!");
            if (instructionDialog != null)
                instructionDialog.dismiss();
        });

        ViewGroup.LayoutParams layoutParams = ivClose.getLayoutParams();
        // The close icon is a square, 5 percent of screen width on each side.
        layoutParams.width = deviceScreen.widthPixels / 100 * 5;
        layoutParams.height = deviceScreen.widthPixels / 100 * 5;
        ivClose.setLayoutParams(layoutParams);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager, false);

        layoutParams = tabLayout.getLayoutParams();
        // The tab indicator height is 0.8 percent of screen height after integer division.
        // Example: 2340 px gives 23 * 0.8 = 18.4, cast to 18 px.
        layoutParams.height = (int) ((deviceScreen.heightPixels / 100) * 0.8);
        tabLayout.setLayoutParams(layoutParams);

        btnNext.setOnClickListener(v -> {
            Log.d("myLogs", "btnNext_CLICK!");
            int page = viewPager.getCurrentItem();
            // On the last page the button closes the dialog; on any other page it moves one page
            // on.
            if (page == photoList.size() - 1) {
                Log.d("myLogs", "Закрываем");
                if (instructionDialog != null)
                    instructionDialog.dismiss();
            } else {
                page = page + 1;
                viewPager.setCurrentItem(page);
            }

        });
        btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceScreen.widthPixels / 100 * 4);

        // a downward swipe of more than 600px closes the dialog
        instructionDialog = new AlertDialog(PhotoMakeActivity2.this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // The first touch seen while posY1 is 0 becomes the start point. Example: a start
                // at 300 closes the dialog once a touch reaches 901 or lower on screen.
                if (posY1==0) {
                    posY1 = ev.getY();
                }

               Log.d("myLogs", "Свайп_" + ev.getY() + "_" + posY1);
                // Only downward movement counts; posY1 is reset only when the dialog closes this
                // way.
                if ((ev.getY() > posY1)) {
                    if (ev.getY() - posY1 > 600) {
                        Log.d("myLogs", "Свайп_dismiss");
                        instructionDialog.dismiss();

                        posY1 = 0;
                    }
                }
                // Touches are still passed on, so the pager and buttons keep working while a swipe
                // is being measured.
                return super.dispatchTouchEvent(ev);
            }
        };
        instructionDialog.setView(view);
        instructionDialog.setCancelable(false);
        instructionDialog.show();

        // Window attributes are applied after show so the dialog window exists; its height is 94
        // percent of the display.
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        layout.height = (int) (displayMetrics.heightPixels * 0.94F);
        layout.windowAnimations= R.style.DialogAnimation;

        if (instructionDialog.getWindow() != null)
            instructionDialog.getWindow().setAttributes(layout);
    }

    void loadTopDialog() {
        Bundle extras = getIntent().getExtras();
        String barcode = "";
        if (extras != null) {
            // getString returns null when the key is absent, which the check below treats the same
            // as an empty barcode.
            barcode = extras.getString("current_barcode");
        }
        Log.d("myLogs", "loadTopDialog_" + barcode);

        // The barcode dialog is shown only when a non-empty barcode was passed in, and it cannot
        // be dismissed by tapping outside or pressing back.
        if (barcode != null && !barcode.isEmpty()) {
            TopDialog mTopDialog = new TopDialog();
            mTopDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
            mTopDialog.setCancelable(false);
            mTopDialog.barcode = barcode;
            mTopDialog.show(this.getSupportFragmentManager(), "top_dialog_barcode");
        }
    }
}
