/*
 * Asks for a positive whole number of duplicates in a centered popup as wide as the screen less 40
 * dp, with the number field focused and the soft keyboard shown on creation. Cancel closes the
 * keyboard and dismisses. OK checks the text: empty or unparsable input, and values of zero or
 * below, show an error alert and keep the dialog open. A valid number dismisses the dialog and, if
 * a delegate is set, closes the keyboard and passes result 0 and the count to the delegate's
 * OnResult.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;

public class DuplicateDialog extends BaseDialog
{
    /**
     * Set through setDelegate before the user presses OK. With no delegate, a valid entry just
     * closes the dialog.
     */
    DuplicateDialogDelegate m_delegate = null;
    
    public DuplicateDialog()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
        
        final float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        
        // Находим вью, выписываем размеры, устанавливаем
        final View view = inflater.inflate(R.layout.popup_duplicate, container, false);
        
        final LinearLayout bodyLayout;
        bodyLayout = (LinearLayout) view.findViewById(R.id.bodyLayout);
        final LinearLayout.LayoutParams bodyLayoutParams;
        bodyLayoutParams = (LinearLayout.LayoutParams) bodyLayout.getLayoutParams();
        
        // On a 1080 px wide screen at density 2.0, the body is 1080 - 80 = 1000 px wide.
        bodyLayoutParams.width = OApplication.getAppContext().getResources().getDisplayMetrics().widthPixels - (int) (40.0f * scale);
        bodyLayout.setLayoutParams(bodyLayoutParams);
        
        // Устанавливает действия на кнопки
        final View cancelButton;
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view1 -> {
            closeKeyboard();
            dismiss();
        });
        
        final View okButton;
        okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(view1 -> {
            String numberStr;
            numberStr = ((EditText) (view.findViewById(R.id.numberEditText))).getText().toString();
            // Empty text is checked before parsing, so it gets the same alert as text that
            // Integer.parseInt rejects, such as letters or a number too large for an int.
            if (numberStr.equalsIgnoreCase("")) {
                showAlert(this.getString(R.string.error), this.getString(R.string.input_forms_count), "OK", null);
            } else {
                int numberInt = 0;
                
                try {
                    numberInt = Integer.parseInt(numberStr);
                } catch (NumberFormatException e) {
                    showAlert(this.getString(R.string.error), this.getString(R.string.input_forms_count), "OK", null);
                    return;
                }
                // Zero and negative values, for example -3, get a separate message.
                if (numberInt <= 0) {
                    showAlert(this.getString(R.string.error), this.getString(R.string.input_forms_count2), "OK", null);
                } else {
                    // dismiss runs before the delegate is called, so the callback comes after the
                    // popup has started closing.
                    dismiss();
                    if (m_delegate != null) {
                        closeKeyboard();
                        // The first argument is always 0, the value of RESULT_OK.
                        m_delegate.OnResult(0, numberInt);
                    }
                }
            }
        });
        
        // Фокус на поле ввода и показ клавиатуры
        openKeyboard(view);
        
        return view;
    }
    
    public void setDelegate(DuplicateDialogDelegate delegate)
    {
        m_delegate = delegate;
    }
    
    void openKeyboard(View view)
    {
        final EditText m_editText;
        m_editText = (EditText) view.findViewById(R.id.numberEditText);
        // Focus is requested now and again 500 ms later, through a Handler bound to the calling
        // thread's looper.
        m_editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard between shown and hidden. closeKeyboard makes the
        // same call to switch it back.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
        Handler handler = new Handler();
        handler.postDelayed(m_editText::requestFocus, 500);
    }
    
    void closeKeyboard()
    {
        // requireActivity throws IllegalStateException when the fragment has no activity.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
    // Интерфейс для возврата результата диалога
    public interface DuplicateDialogDelegate
    {
        /**
         * Matches the 0 that the OK button passes as dialogResult.
         */
        int RESULT_OK = 0;
        
        /**
         * Команда к внешнему диалогу вернуть результат
         *
         * @param dialogResult Индекс кнопки, на которую давили
         *
         * @param count Количество дублей
         */
        void OnResult(int dialogResult, int count);
    }
}
