package com.teltaren.client.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.teltaren.client.R;

/** Writes the text of one new-task input into the task draft. */
public class NewTaskTextWatcher implements TextWatcher {
    private final int m_viewId;
    private final Models.NewTaskData m_data;

    public NewTaskTextWatcher(int viewId, Models.NewTaskData data) {
        m_viewId = viewId;
        m_data = data;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (m_viewId == R.id.nameEditText) {
            m_data.setName(text);
        } else if (m_viewId == R.id.dateStartTextView) {
            m_data.setStartDate(text);
        } else if (m_viewId == R.id.dateEndTextView) {
            m_data.setEndDate(text);
        } else if (m_viewId == R.id.reportDateTextView) {
            m_data.setReportDate(text);
        } else if (m_viewId == R.id.roleTextView) {
            m_data.setRole(text);
        } else if (m_viewId == R.id.placeCountTextView) {
            m_data.setTradePoints(text);
        } else if (m_viewId == R.id.usersCountTextView) {
            m_data.setUserCount(text);
        } else if (m_viewId == R.id.detailEditText) {
            m_data.setDescription(text);
        }
    }
}
