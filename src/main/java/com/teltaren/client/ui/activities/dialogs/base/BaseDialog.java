/*
 * Extends DialogFragment with a dismiss callback, key locking, a blocking spinner and one popup
 * alert at a time. The spinner and the popup are each tracked in a field, so a repeated show call
 * does nothing while one is up. Errors from dismissing and from setup are logged rather than
 * thrown.
 */
package com.teltaren.client.ui.activities.dialogs.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.ui.activities.dialogs.PopupDialog;

public abstract class BaseDialog extends DialogFragment
{
    public interface OnDismissListener
	{
		void onDismiss();
	}

	private static final   String TAG = "BaseDialog";
	private     OnDismissListener   onDismissListener = null;

	private ProgressDialog m_acitivityIndicatorDialog;
	private PopupDialog    m_dialog;
	     
	@Override
	public void dismiss()
	{
		try
		{
			// The listener runs before the fragment is removed; dismissAllowingStateLoss lets
			// dismissal go ahead even after the activity has saved its state.
			if(this.onDismissListener != null)
				this.onDismissListener.onDismiss();

			super.dismissAllowingStateLoss();
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void onDismissListener(OnDismissListener value)
	{
		this.onDismissListener = value;
	}

	public void lockButtons()
	{
		// The key listener returns true, so it consumes every key, including Back.
		if(getDialog() != null)
			getDialog().setOnKeyListener((dialogInterface, keyCode, event) -> true);
	}

	public Boolean showActivityIndicatorDialog()
	{
		// Returns false only when a spinner is already up; a failed creation is logged and still
		// returns true.
		if(m_acitivityIndicatorDialog != null)
			return false;

		try
		{
			m_acitivityIndicatorDialog = new ProgressDialog(getActivity());
			m_acitivityIndicatorDialog.setCancelable(false);
			m_acitivityIndicatorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_acitivityIndicatorDialog.setMessage("Обработка...");
			m_acitivityIndicatorDialog.show();
		}
		catch(Exception e)
		{
			AppLog.writeErrorToLog(e);
		}
		return true;
	}

	public void hideActivityIndicatorDialog()
	{
		try
		{
			m_acitivityIndicatorDialog.dismiss();
		}
		catch(Exception e)
		{
			AppLog.writeErrorToLog(e);
		}
		m_acitivityIndicatorDialog = null;
	}

	public void showAlert(String title, String text, String button1, String button2)
	{
		if(m_dialog != null)
			return;

		m_dialog = new PopupDialog();
		m_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
		m_dialog.setParams(title, text, button1, button2, null);
		m_dialog.show(getFragmentManager(), "popup_dialog");
		m_dialog.setCancelable(false);
        // The close delegate clears m_dialog, so a later showAlert call can open a new popup.
        m_dialog.setCloseDelegate(() -> m_dialog = null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d("myLogs", "BD_onActivityCreated");

		// With no dialog, turning off showsDialog makes the base class skip attaching the view to
		// one.
		if (getDialog() == null)
			setShowsDialog(false);

		try
		{
			super.onActivityCreated(savedInstanceState);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
