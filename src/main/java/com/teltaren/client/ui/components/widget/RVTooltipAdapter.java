/*
 * Fills the chart marker's list with one row per marker item, each made of a color swatch and a
 * text. CustomMarkerView creates a new instance on each refresh. It passes either all the items of
 * an entry or the single item for a touched stack segment.
 */
package com.teltaren.client.ui.components.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.util.Models;

import java.util.List;

public class RVTooltipAdapter extends RecyclerView.Adapter<RVTooltipAdapter.ViewHolder> {

    Context ctx;
    List<Models.MarkerItem> listTooltip;

    /**
     * Static, so holders keep no reference to the adapter instance.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivColor;
        TextView tvText;

        public ViewHolder(View itemView) {
            super(itemView);
            ivColor = itemView.findViewById(R.id.ivColorMarker);
            tvText = itemView.findViewById(R.id.tvTextMarker);
        }
    }

    public RVTooltipAdapter(Context ctx, List<Models.MarkerItem> listTooltip) {
        this.ctx = ctx;
        this.listTooltip = listTooltip;
    }

    @Override
    public RVTooltipAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.template_tvcontent_marker_item, parent, false);

        RVTooltipAdapter.ViewHolder holder = new RVTooltipAdapter.ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RVTooltipAdapter.ViewHolder holder, int position) {
        holder.tvText.setText(listTooltip.get(position).getText());

        // An empty color string skips the swatch, so no parse is attempted. Any other value must
        // be in a form Color.parseColor accepts, such as "#RRGGBB", or the call throws
        // IllegalArgumentException.
        if (!listTooltip.get(position).getColor().isEmpty()) {
            final String color = listTooltip.get(position).getColor();

            // The raw string is logged through AppLog before parsing, so a color that fails to
            // parse still appears in the log.
            AppLog.writeToLog("myLogs", "COLOR_TOOLTIP_"+color);

            holder.ivColor.setBackgroundColor(Color.parseColor(color));
        }

    }

    @Override
    public int getItemCount() {
        return listTooltip.size();
    }
}
