/*
 * Shows marker-settings filters as clickable RecyclerView rows. Each bind reads the item at its
 * position: a collapsed item shows the first character of its field name and an expanded one the
 * full name, while a selected item gets a white background with orange text and the others
 * transparent with gray. A tap reaches the ViewHolder, which passes the row's layout position to
 * the listener given to the constructor. Changed flags appear only after the affected rows are
 * bound again.
 */
package com.teltaren.client.ui.activities.project.layer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.util.Models;

import java.util.List;

public class RVLayerFilterAdapter extends RecyclerView.Adapter<RVLayerFilterAdapter.ViewHolder> {

    /**
     * Held by reference, so item count and binding follow the caller's current list contents.
     */
    List<Models.MarkerSettings> listFilters;
    Context ctx;
    LayerFilterListener itemListener;

    public RVLayerFilterAdapter(Context ctx, List<Models.MarkerSettings> listFilters, LayerFilterListener itemListener){
        this.ctx=ctx;
        this.listFilters=listFilters;
        this.itemListener=itemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_layer_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Models.MarkerSettings filter = listFilters.get(position);
        if (!filter.isExpanded()){
            // Collapsed rows need a non-empty field name, since charAt(0) throws on an empty
            // string.
            holder.tvFilterName.setText(String.valueOf(filter.getFieldName().charAt(0)));
        }
        else {
            holder.tvFilterName.setText(filter.getFieldName());
        }
        if (filter.getSelected()){
            holder.clMain.setBackgroundColor(Color.WHITE);
            holder.tvFilterName.setTextColor(ContextCompat.getColor(ctx, R.color.orange1));
        }
        else {
            holder.clMain.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent_color));
            holder.tvFilterName.setTextColor(ContextCompat.getColor(ctx, R.color.gray4));
        }
        // Set on each bind because the static ViewHolder cannot reach the adapter's listener.
        holder.listener=itemListener;
    }

    @Override
    public int getItemCount() {
        return listFilters.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvFilterName;
        ConstraintLayout clMain;
        LayerFilterListener listener;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFilterName=itemView.findViewById(R.id.tvFilterName);
            clMain=itemView.findViewById(R.id.clMain);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The layout position can differ from the adapter position while updates are pending.
            listener.onItemClick(getLayoutPosition());
        }
    }

    public interface LayerFilterListener{
        void onItemClick(int position);
    }
}
