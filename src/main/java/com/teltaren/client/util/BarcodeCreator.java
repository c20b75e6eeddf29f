/*
 * Turns a string into a barcode bitmap with ZXing and picks the symbology from the data. A leading
 * group separator character selects Data Matrix, exactly 13 digits select EAN-13, and anything
 * else gets Code 128 with a QR code fallback. The encoder returns a BitMatrix, and create1DCode or
 * create2DCode paints it into an ARGB bitmap. On failure the error is logged, the user is told
 * through a toast or an alert, and the method returns null.
 */
package com.teltaren.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.ui.activities.base.BaseActivity;

import java.util.Arrays;

public class BarcodeCreator {
    private static final String TAG = "BarcodeCreator";
    /**
     * Used for string resources and toasts, and cast to BaseActivity in the final fallback, so
     * that path needs a context of that type.
     */
    Context ctx = null;

    public BarcodeCreator(Context ctx) {
        this.ctx = ctx;
    }

    public Bitmap createBarcodeBitmap(String data) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap bmp;
        BitMatrix bitMatrix;
        Log.d(TAG, "createBarcodeBitmap_" + data);
        if (data.startsWith("\u001D")) {
            try {
                Log.d(TAG, "DATA_MATRIX");
                bitMatrix = multiFormatWriter.encode(data, BarcodeFormat.DATA_MATRIX, 100, 100);
                bmp = create2DCode(bitMatrix);
            } catch (Exception e) {
                AppLog.writeErrorToLog(new Exception(ctx.getString(R.string.barcode_creation_error2, data, "DATA_MATRIX")));
                Toast.makeText(ctx, ctx.getString(R.string.barcode_creation_error2, data, "DATA_MATRIX"), Toast.LENGTH_SHORT).show();
                bmp = null;
            }
        } else {
            // A 13-digit string is tried as EAN-13; ZXing also verifies the check digit, so a
            // string with a wrong last digit lands in the catch.
            if (data.length() == 13 && TextUtils.isDigitsOnly(data)) {
                try {
                    Log.d(TAG, "EAN_13");
                    // Height 1 asks for a single row: create1DCode reads only row 0 and stretches
                    // it to 200 pixels.
                    bitMatrix = multiFormatWriter.encode(data, BarcodeFormat.EAN_13, 400, 1);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(new Exception(ctx.getString(R.string.barcode_creation_error2, data, "EAN_13")));
                    Toast.makeText(ctx, ctx.getString(R.string.barcode_creation_error2, data, "EAN_13"), Toast.LENGTH_SHORT).show();
                    return null;
                }
            } else {
                try {
                    Log.d(TAG, "CODE_128");
                    bitMatrix = multiFormatWriter.encode(data, BarcodeFormat.CODE_128, 400, 1);
                } catch (Exception e) {
                    AppLog.writeErrorToLog(new Exception(ctx.getString(R.string.barcode_creation_error2, data, "CODE_128")));
                    // Fall back to a QR code when the data doesn't fit CODE_128
                    try {
                        Log.d(TAG, "QR_CODE");
                        // The QR result is returned directly, because create1DCode would read only
                        // the first row of a 2D matrix.
                        bitMatrix = multiFormatWriter.encode(data, BarcodeFormat.QR_CODE, 400, 400);
                        return create2DCode(bitMatrix);
                    } catch (Exception e1) {
                        AppLog.writeErrorToLog(new Exception(ctx.getString(R.string.barcode_creation_error2, data, "QR_CODE")));
                        ((BaseActivity) ctx).showAlert(OApplication.string(R.string.error), OApplication.string(R.string.barcode_creation_error));
                        return null;
                    }
                }
            }
            // Reached only after EAN-13 or Code 128 encoding succeeded.
            bmp = create1DCode(bitMatrix);
        }
        return bmp;
    }

    /**
     * Each bitmap column copies the colour of one cell in row 0 over its full height, and the
     * bitmap width equals the matrix width.
     */
    private Bitmap create1DCode(BitMatrix bitMatrix) {
        int WIDHT = bitMatrix.getWidth();
        int HEIGHT = 200;
        Bitmap bmp = Bitmap.createBitmap(WIDHT, HEIGHT, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < WIDHT; i++) {
            int[] column = new int[HEIGHT];
            Arrays.fill(column, bitMatrix.get(i, 0) ? Color.BLACK : Color.WHITE);
            bmp.setPixels(column, 0, 1, i, 0, 1, HEIGHT);
        }
        return bmp;
    }

    /**
     * Fills one int array row by row, with a stride equal to the width, and writes it with a
     * single setPixels call.
     */
    private Bitmap create2DCode(BitMatrix result) {
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

}
