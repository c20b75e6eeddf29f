package com.teltaren.client.ui.activities.project.forms;

import android.os.Bundle;
import android.util.Size;
import android.widget.ImageButton;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.activities.base.BaseActivity;

import java.util.Vector;

/**
 * CameraX base of the camera screens: gets the camera provider, holds the preview view (R.id.viewFinder),
 * the lens and the flash mode (R.id.flashButton). Subclasses bind their use cases in bindCameraUseCases.
 */
public abstract class BaseCameraXActivity extends BaseActivity {
    private static final String TAG = BaseCameraXActivity.class.getSimpleName();
    private static final String KEY_LENS_FACING = "lensFacing";
    private static final String KEY_FLASH_MODE = "flashMode";

    /** Null until the provider is ready. */
    protected ProcessCameraProvider cameraProvider;
    protected PreviewView viewFinder;
    protected int lensFacing = CameraSelector.LENS_FACING_BACK;
    protected int flashMode = ImageCapture.FLASH_MODE_OFF;
    private ImageButton m_flashButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewFinder = findViewById(R.id.viewFinder);
        m_flashButton = findViewById(R.id.flashButton);

        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCameraUseCases();
            } catch (Exception e) {
                AppLog.writeErrorToLog(TAG, e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_LENS_FACING, lensFacing);
        outState.putInt(KEY_FLASH_MODE, flashMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lensFacing = savedInstanceState.getInt(KEY_LENS_FACING, lensFacing);
        flashMode = savedInstanceState.getInt(KEY_FLASH_MODE, flashMode);
    }

    /**
     * Base part of binding: falls back to the other lens when the device has none facing lensFacing,
     * and shows the flash mode.
     */
    public void bindCameraUseCases() {
        if (cameraProvider == null) {
            return;
        }
        try {
            if (!cameraProvider.hasCamera(new CameraSelector.Builder().requireLensFacing(lensFacing).build())) {
                lensFacing = lensFacing == CameraSelector.LENS_FACING_BACK ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog(TAG, e);
        }
        updateFlashButton();
    }

    /**
     * Target capture size for the field, landscape (width >= height), 4:3: the long side is the
     * table column's MobPhotoSize when the field is in a table (parentId != 0), else the project's
     * mobPhotoSize. Null when neither is set.
     */
    protected Size findSize(int parentId, int fieldId) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        if (project == null) {
            return null;
        }
        int longSide = 0;
        if (parentId != 0) {
            Vector<DBBase> columns = Components.sharedProject().getDatabase().find(
                    "ProjectFormTableStructure",
                    "project_id=? and period_id=? and parent_id=? and FieldId=?",
                    new String[]{String.valueOf(project.getIntValue("project_id")), String.valueOf(project.getIntValue("current_period_id")),
                            String.valueOf(parentId), String.valueOf(fieldId)});
            if (!columns.isEmpty()) {
                longSide = columns.get(0).getIntValue("MobPhotoSize");
            }
        }
        if (longSide <= 0) {
            longSide = project.getIntValue("mobPhotoSize");
        }
        return longSide > 0 ? new Size(longSide, longSide * 3 / 4) : null;
    }

    /** The flash button cycles off -> auto -> on. */
    protected void initListeners() {
        if (m_flashButton != null) {
            m_flashButton.setOnClickListener(v -> {
                switch (flashMode) {
                    case ImageCapture.FLASH_MODE_OFF:
                        flashMode = ImageCapture.FLASH_MODE_AUTO;
                        break;
                    case ImageCapture.FLASH_MODE_AUTO:
                        flashMode = ImageCapture.FLASH_MODE_ON;
                        break;
                    default:
                        flashMode = ImageCapture.FLASH_MODE_OFF;
                        break;
                }
                updateFlashButton();
            });
        }
    }

    /** Shows flashMode on the flash button. */
    protected void updateFlashButton() {
        if (m_flashButton == null) {
            return;
        }
        switch (flashMode) {
            case ImageCapture.FLASH_MODE_AUTO:
                m_flashButton.setImageResource(R.drawable.ic_flash_auto);
                break;
            case ImageCapture.FLASH_MODE_ON:
                m_flashButton.setImageResource(R.drawable.ic_flash_on);
                break;
            default:
                m_flashButton.setImageResource(R.drawable.ic_flash_off);
                break;
        }
    }
}
