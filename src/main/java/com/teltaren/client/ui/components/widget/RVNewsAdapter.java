/*
 * Binds news items to rows that show a date and a title, with a green line marking unread items.
 * Tapping the title or the date opens the item's full-view URL in WebViewActivity. The tap also
 * marks the item read in the shared list and rebinds that row, which hides the line.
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

public class RVNewsAdapter extends RecyclerView.Adapter<RVNewsAdapter.ViewHolder> {

    Context ctx;
    List<Models.OptimumNews> listNews;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvText, tvDateNew;
        View vGreenLine;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDateNew = itemView.findViewById(R.id.tvDateNew);
            tvText = itemView.findViewById(R.id.textView29);
            vGreenLine = itemView.findViewById(R.id.vGreenLine);
        }
    }

    RVNewsAdapter(Context ctx, List<Models.OptimumNews> listNews) {
        this.ctx = ctx;
        this.listNews = listNews;
    }

    @Override
    public RVNewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.table_row_report, parent, false);

        RVNewsAdapter.ViewHolder holder = new RVNewsAdapter.ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RVNewsAdapter.ViewHolder holder, int position) {
        // Made visible on every bind because the same table_row_report layout is also inflated by
        // RVAnalyticsAdapter, which leaves the date view untouched.
        holder.tvDateNew.setVisibility(View.VISIBLE);
        holder.tvDateNew.setText(listNews.get(position).getDateStart());
        // Tapping the date forwards to the title's listener, so both views act the same.
        holder.tvDateNew.setOnClickListener(v -> holder.tvText.performClick());

        holder.tvText.setText(listNews.get(position).getTitle());
        holder.tvText.setOnClickListener(v -> {
            Log.d("myLogs", "tvText_News_CLICK!");
            String urlText = listNews.get(position).getFullViewUrl();
            if (!urlText.isEmpty()) {
                WebViewActivity.startActivity(ctx, urlText);

                // Only items with a non-empty URL are marked read. notifyItemChanged reruns
                // onBindViewHolder for this row, so the green line becomes invisible.
                listNews.get(position).setRead(true);
                notifyItemChanged(position);
            }
        });

        // INVISIBLE rather than GONE keeps the line's space, so the row layout does not shift when
        // an item becomes read.
        if (!listNews.get(position).getRead())  holder.vGreenLine.setVisibility(View.VISIBLE);
            else holder.vGreenLine.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return listNews.size();
    }
}
