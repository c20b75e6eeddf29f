/*
 * Binds widget legend entries to rows made of a color swatch and a label. The color is passed
 * straight to setBackgroundColor as an integer, so unlike the tooltip adapter no string parsing is
 * involved.
 */
package com.teltaren.client.ui.components.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.util.Models;

import java.util.List;

public class RVWidgetLegendAdapter extends RecyclerView.Adapter<RVWidgetLegendAdapter.ViewHolder> {

    Context ctx;
    List<Models.WidgetLegend> listLegends;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivColor;
        TextView tvText;

        public ViewHolder(View itemView) {
            super(itemView);
            ivColor = itemView.findViewById(R.id.ivColorLegend);
            tvText = itemView.findViewById(R.id.tvTextLegend);
        }
    }

    /**
     * Package-private, so only code in this package can create it; the list is kept by reference,
     * not copied here.
     */
    RVWidgetLegendAdapter(Context ctx, List<Models.WidgetLegend> listLegends) {
        this.ctx = ctx;
        this.listLegends = listLegends;
    }

    @Override
    public RVWidgetLegendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.template_widget_legend_item, parent, false);

        RVWidgetLegendAdapter.ViewHolder holder = new RVWidgetLegendAdapter.ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RVWidgetLegendAdapter.ViewHolder holder, int position) {
        // Alpha 0.5 fades the whole swatch view, so the color shows half-transparent over whatever
        // lies behind it. The alpha is set again on every bind, so recycled holders always match.
        holder.ivColor.setAlpha(0.5f);
        holder.ivColor.setBackgroundColor(listLegends.get(position).getColor());

        holder.tvText.setText(listLegends.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return listLegends.size();
    }
}
