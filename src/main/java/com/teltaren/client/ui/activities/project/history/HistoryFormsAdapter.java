/*
 * Lists HistoryForm entries, one row per form from the history_form_info layout showing the
 * numeric form id, the title and a status icon. setItems keeps the caller's list itself and
 * redraws all rows, so later changes to that list appear only after another notify.
 */
package com.teltaren.client.ui.activities.project.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.main.data.HistoryForm;

import java.util.ArrayList;
import java.util.List;

public class HistoryFormsAdapter extends RecyclerView.Adapter<HistoryFormsAdapter.ViewHolder> {
    /**
     * Starts empty so getItemCount is 0 before setItems is called.
     */
    private List<HistoryForm> items = new ArrayList<>();

    public void setItems(List<HistoryForm> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_form_info, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryForm formInfo = getItem(position);
        holder.statusIconImageView.getContext();
        // The int id is turned into text because setText with an int would be read as a string
        // resource id.
        holder.formIdTextView.setText(Integer.toString(formInfo.getFormId()));
        holder.formNameTextView.setText(formInfo.getTitle());
        // getImageId supplies the drawable resource id used for the status icon.
        holder.statusIconImageView.setImageResource(formInfo.getImageId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    HistoryForm getItem(int position) {
        return items.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView formIdTextView;

        TextView formNameTextView;
        ImageView statusIconImageView;

        /**
         * Views are looked up once per holder, so binding does no searching.
         */
        ViewHolder(View itemView) {
            super(itemView);

            formIdTextView = itemView.findViewById(R.id.formIdTextView);
            formNameTextView = itemView.findViewById(R.id.formNameTextView);
            statusIconImageView = itemView.findViewById(R.id.statusIconImageView);
        }
    }
}
