package com.teltaren.client.ui.activities.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;

/**
 * Alert with a title, a message and up to three buttons. The result index is 0 for the
 * positive button (bt2 when two or three buttons are given, else bt1), 1 for bt1 beside bt2 and
 * 2 for bt3. A null or "empty" button text hides the button.
 */
public class PopupDialog extends BaseDialog {

    public interface PopupDialogResult {
        void OnResult(int which);
    }

    private static final String TAG = "PopupDialog";
    /**
     * A button text equal to this word hides that button. For example, bt2 can be hidden while bt3
     * stays.
     */
    private static final String EMPTY_BUTTON = "empty";

    /** True from show() until the dialog is on screen or closed; BaseActivity skips alerts then. */
    public static boolean m_isCreatingDialog = false;

    private String m_title;
    private String m_message;
    private String m_bt1;
    private String m_bt2;
    private String m_bt3;
    private PopupDialogResult m_result;
    private Runnable m_closeDelegate;
    private int m_layoutId = R.layout.popup_dialog_alert;

    public static PopupDialog builder() {
        PopupDialog dialog = new PopupDialog();
        // The style must be set before the dialog is shown to take effect.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
        return dialog;
    }

    public void setParams(String title, String message, String bt1, String bt2, String bt3) {
        setParams(title, message, bt1, bt2, bt3, null);
    }

    public void setParams(String title, String message, String bt1, String bt2, String bt3, PopupDialogResult result) {
        m_title = title;
        m_message = message;
        m_bt1 = bt1;
        m_bt2 = bt2;
        m_bt3 = bt3;
        m_result = result;
    }

    /**
     * With a single button, bt1 is the positive button and reports 0.
     */
    public PopupDialog params(String title, String message, String bt1, PopupDialogResult result) {
        setParams(title, message, bt1, null, null, result);
        return this;
    }

    public PopupDialog params(@StringRes int title, @StringRes int message, @StringRes int bt1, PopupDialogResult result) {
        return params(OApplication.string(title), OApplication.string(message), OApplication.string(bt1), result);
    }

    public PopupDialog params(@StringRes int title, @StringRes int message, @StringRes int bt1, @StringRes int bt2, PopupDialogResult result) {
        setParams(OApplication.string(title), OApplication.string(message), OApplication.string(bt1), OApplication.string(bt2), null, result);
        return this;
    }

    public PopupDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public void setLayoutID(@LayoutRes int layoutId) {
        m_layoutId = layoutId;
    }

    public void setCloseDelegate(Runnable onClose) {
        m_closeDelegate = onClose;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(m_layoutId, container, false);
        // Example: with ("Cancel", "Yes"), Yes reports 0 and Cancel reports 1. With ("OK") only,
        // OK reports 0.
        boolean two = isShown(m_bt2);
        bindText(view.findViewById(R.id.titleTextView), m_title);
        bindText(view.findViewById(R.id.messageTextView), m_message);
        bindButton(view.findViewById(R.id.bt1Button), m_bt1, two ? 1 : 0);
        bindButton(view.findViewById(R.id.bt2Button), m_bt2, 0);
        // bt3 reports 2 even when bt2 is hidden.
        bindButton(view.findViewById(R.id.bt3Button), m_bt3, 2);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is now on screen, so BaseActivity may show alerts again.
        m_isCreatingDialog = false;
    }

    private static boolean isShown(String text) {
        // An empty string still shows its button; only null or "empty" hide it. Texts work
        // differently: bindText hides empty text.
        return text != null && !text.equals(EMPTY_BUTTON);
    }

    private static void bindText(TextView view, String text) {
        if (view == null) return;
        view.setText(text);
        // A null or empty title or message hides its view.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void bindButton(TextView button, String text, int which) {
        // A custom layout set with setLayoutID may leave out any of these views.
        if (button == null) return;
        if (!isShown(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(v -> {
            // The dialog is closed before the result is reported.
            dismiss();
            if (m_result != null) m_result.OnResult(which);
        });
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // The flag is set before showing, so alerts requested meanwhile are skipped.
        m_isCreatingDialog = true;
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            // If showing fails, the flag is reset. Otherwise it would stay true and BaseActivity
            // would keep skipping alerts.
            m_isCreatingDialog = false;
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is also cleared here, for a dialog that closes before onStart runs.
        m_isCreatingDialog = false;
        // The close delegate runs on every close, whether from a button or from a cancel.
        if (m_closeDelegate != null) m_closeDelegate.run();
    }
}
