package com.teltaren.client.ui.activities.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.dialogs.adapters.ServerAdapter;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;

import java.util.ArrayList;

/**
 * Centered list of named values (the servers at login). A pick reports its index and bundle; a
 * cancel reports -1 and null.
 */
public class ListValuesPopupDialog extends BaseDialog {

    /**
     * The adapter takes this list in onCreateView, so setItems must be called before the dialog is
     * shown.
     */
    private ArrayList<Bundle> m_items = new ArrayList<>();
    private ListEnumPopupDialog.ListValuesPopupResult m_delegate;

    public void setItems(ArrayList<Bundle> items) {
        m_items = items;
    }

    public void setDelegate(ListEnumPopupDialog.ListValuesPopupResult delegate) {
        m_delegate = delegate;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no title and a transparent window, only the inflated layout is drawn.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.popup_list_servers, container, false);
        ServerAdapter adapter = new ServerAdapter(requireContext(), m_items);
        adapter.setListener(bundle -> {
            dismiss();
            // The bundle is looked up in the list that was given to the adapter, so the index is
            // its position there.
            if (m_delegate != null) m_delegate.OnResult(m_items.indexOf(bundle), bundle);
        });
        ((ListView) view.findViewById(R.id.valuesListView)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside reports -1. A pick dismisses without cancelling, so the delegate
        // runs only once per close.
        if (m_delegate != null) m_delegate.OnResult(-1, null);
    }
}
