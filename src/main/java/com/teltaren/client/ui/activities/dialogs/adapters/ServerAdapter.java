/*
 * Shows a list of Bundles as one button per row, labelled with each Bundle's "name" string, and
 * reports the tapped Bundle to the single listener given to setListener.
 */
package com.teltaren.client.ui.activities.dialogs.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.teltaren.client.R;

import java.util.List;

public class ServerAdapter extends ArrayAdapter<Bundle> {

    public interface ServerAdapterListener {

        void onClickBundle(Bundle bundle);
    }

    private ServerAdapterListener listener;

    public ServerAdapter(Context context, List<Bundle> list){
        // The layout resource id 0 is never used, because getView inflates row_server itself.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_server, parent, false);

        // Lookup view for data population
        Bundle item = getItem(position);
        if(item != null){
            Button server = convertView.findViewById(R.id.serverButton);

            server.setText(item.getString("name"));
            // The listener is read when the button is tapped, not when the row is drawn, so a
            // listener set later still gets clicks; with none set, taps do nothing.
            server.setOnClickListener(v -> {
                if(this.listener != null)
                    this.listener.onClickBundle(item);
            });
        }
        return convertView;
    }

    public void setListener(ServerAdapterListener listener){
        this.listener = listener;
    }
}
