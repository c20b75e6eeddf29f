/*
 * Binds a list of analytics report items to rows that show each item's name and open its link in
 * WebViewActivity when tapped. The context and list come from the caller and are kept by
 * reference, so edits to the list show up after the caller notifies the adapter.
 */
package com.teltaren.client.ui.components.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.WebViewActivity;
import com.teltaren.client.util.Models;

import java.util.List;

public class RVAnalyticsAdapter extends RecyclerView.Adapter<RVAnalyticsAdapter.ViewHolder> {

    Context ctx;
    List<Models.AnalyticsItem> listReport;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvText;

        public ViewHolder(View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.textView29);
        }
    }

    RVAnalyticsAdapter(Context ctx, List<Models.AnalyticsItem> listReport) {
        this.ctx = ctx;
        this.listReport = listReport;
    }

    @Override
    public RVAnalyticsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use the table_row_report layout and are not attached at inflate time, since the
        // RecyclerView attaches them itself.
        View view = LayoutInflater.from(ctx).inflate(R.layout.table_row_report, parent, false);

        RVAnalyticsAdapter.ViewHolder holder = new RVAnalyticsAdapter.ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RVAnalyticsAdapter.ViewHolder holder, int position) {
        holder.tvText.setText(listReport.get(position).getName());

        // The listener reads the item's link from the shared list at click time. An empty link
        // does nothing, so rows without a URL do not respond to taps.
        holder.tvText.setOnClickListener(v -> {
            Log.d("myLogs", "tvText_CLICK!");
            String urlText = listReport.get(position).getLink();
            if (!urlText.isEmpty()) {
                WebViewActivity.startActivity(ctx, urlText);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listReport.size();
    }
}
