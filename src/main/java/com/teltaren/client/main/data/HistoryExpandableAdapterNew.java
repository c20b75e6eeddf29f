/*
 * RecyclerView adapter for the history screen. Each row is a date header with a nested list of
 * that date's projects, shown through RVHistoryChildAdapter while the HistoryDate is expanded. The
 * adapter never changes expansion itself. A tap on a row only reports its position to
 * HistoryExpandableAdapterListener, and a row reflects isExpanded again only when it is rebound.
 */
package com.teltaren.client.main.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;

import java.util.List;

public class HistoryExpandableAdapterNew extends RecyclerView.Adapter<HistoryExpandableAdapterNew.ParentViewHolder> {

    /**
     * The constructor stores the caller's list by reference, so changes made elsewhere appear
     * after a notify call.
     */
    List<HistoryDate> list;
    Context ctx;
    HistoryExpandableAdapterListener itemListener;

    public HistoryExpandableAdapterNew(Context ctx, List<HistoryDate> list, HistoryExpandableAdapterListener itemListener) {
        this.ctx = ctx;
        this.list = list;
        this.itemListener = itemListener;
    }

    @NonNull
    @Override
    public ParentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.history_date_header, parent, false);
        return new ParentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParentViewHolder holder, int position) {

        HistoryDate date = list.get(position);

        holder.dateTextView.setText(date.getDate());
        holder.dateTextView.setTextColor(ContextCompat.getColor(ctx,
                date.isExpanded ? R.color.colorRed : R.color.mine_shaft_color));
        holder.statusIconImageView.setImageResource(date.isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        // Expanded rows get a fresh child adapter and layout manager on every bind, so a rebind
        // after toggling rebuilds the nested list from the current project list.
        if (date.isExpanded) {
            RVHistoryChildAdapter adapter = new RVHistoryChildAdapter(ctx, date.getProjectList());
            holder.recyclerViewChild.setVisibility(View.VISIBLE);
            holder.recyclerViewChild.setLayoutManager(new LinearLayoutManager(ctx));
            holder.recyclerViewChild.setAdapter(adapter);
        } else {
            // GONE, rather than INVISIBLE, lets the header shrink back to its own height when
            // collapsed.
            holder.recyclerViewChild.setVisibility(View.GONE);
        }

        // The listener is set at bind time because the static holder is created without it; clicks
        // can only reach rows that have been bound.
        holder.listener = itemListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Button dateTextView;
        ImageView statusIconImageView;
        RecyclerView recyclerViewChild;
        HistoryExpandableAdapterListener listener;

        public ParentViewHolder(@NonNull View itemView) {
            super(itemView);

            dateTextView = itemView.findViewById(R.id.dateTextView);
            statusIconImageView = itemView.findViewById(R.id.statusIconImageView);
            recyclerViewChild = itemView.findViewById(R.id.rvChildHistory);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the row's position as currently laid out, the same index that bind used into
            // list.
            listener.onExpanded(getLayoutPosition());
        }
    }

    public interface HistoryExpandableAdapterListener{
        void onExpanded(int position);
    }
}
