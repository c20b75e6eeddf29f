/*
 * Shows a barcode string as text and as a generated barcode image in a dialog pinned to the top of
 * the screen, without dimming or blocking the screen behind it. The caller sets the public barcode
 * field before showing, and onSaveInstanceState keeps it across re-creation. setGesture attaches a
 * gesture detector to the barcode layout so a fling toggles the image between a large and a small
 * height.
 */
package com.teltaren.client.ui.activities.project.form;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.teltaren.client.R;
import com.teltaren.client.util.BarcodeCreator;

public class TopDialog extends DialogFragment {
    private static final String TAG = TopDialog.class.getSimpleName();
    /**
     * Must be set before the view is created; onCreateView falls back to the saved state only
     * while it is still null.
     */
    public String barcode;
    Window window;
    View root;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("myLogs", "DataSendingDialog_onCreateView");

        // requestFeature must be called before content is added, so the window is set up before
        // inflating. FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the window behind,
        // and clearing FLAG_DIM_BEHIND keeps that window undimmed.
        if (getDialog() != null && getDialog().getWindow() != null) {
            window = getDialog().getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setGravity(Gravity.TOP);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        root = inflater.inflate(R.layout.template_top_dialog, container, false);

        ConstraintLayout constraintLayout = root.findViewById(R.id.layout_barcode);
        setGesture(constraintLayout);

        if (barcode == null && savedInstanceState != null) {
            barcode = savedInstanceState.getString("barcode");
        }

        // Добавим барода в окно
        TextView barcodeNumber = root.findViewById(R.id.tvBarcode);
        barcodeNumber.setText(barcode);

        // Добавим изображение штрихкода
        try {
            // Barcode creation errors are only logged, leaving the text shown without an image; a
            // null bitmap likewise leaves the image unset.
            BarcodeCreator barcodeCreator = new BarcodeCreator(getContext());
	        Bitmap bitmap = barcodeCreator.createBarcodeBitmap(barcode);
	        if (bitmap != null) {
		        ImageView ivBarCode = root.findViewById(R.id.ivBarCode);
		        ivBarCode.setImageBitmap(bitmap);
	        }
        } catch (Exception e) {
	        Log.e(TAG, e.getMessage(), e);
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("barcode", barcode);
    }

    /**
     * onDown returns true so the detector keeps receiving the gesture's later events and can
     * report a fling.
     */
    void setGesture(View view) {
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent motionEvent) {
                Log.d("myLogs", "onDown");
                return true;
            }

            @Override
            public void onShowPress(@NonNull MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent motionEvent) {
                Log.d("myLogs", "onSingleTapUp");
                return false;
            }

            @Override
            public boolean onScroll(@NonNull MotionEvent motionEvent, @NonNull MotionEvent motionEvent1, float v, float v1) {
                Log.d("myLogs", "onScroll");
                return false;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent motionEvent) {
                Log.d("myLogs", "onLongPress");
            }

            @Override
            public boolean onFling(@NonNull MotionEvent motionEvent, @NonNull MotionEvent motionEvent1, float v, float v1) {
                Log.d("myLogs", "onFling");
                ImageView ivBarCode = root.findViewById(R.id.ivBarCode);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ivBarCode.getLayoutParams();
                Log.d("myLogs", "onFling_" + layoutParams.height);
                // Height toggles in pixels: 32 becomes 300 and 300 becomes 32, and any starting
                // height under 300 expands first.
                if (layoutParams.height < 300)
                    layoutParams.height = 300;
                else layoutParams.height = 32;
                ivBarCode.setLayoutParams(layoutParams);
                return true;
            }
        });

        // Returns the detector's result, so events it does not consume are left to the view's
        // default handling.
        view.setOnTouchListener((v, event) -> {
            v.performClick();
            return detector.onTouchEvent(event);
        });
    }
}
