/*
 * Nested adapter listing the projects of one history date. Each row shows the project name and its
 * own inner list of forms through a HistoryFormsAdapter.
 */
package com.teltaren.client.main.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.project.history.HistoryFormsAdapter;

import java.util.List;

public class RVHistoryChildAdapter extends RecyclerView.Adapter<RVHistoryChildAdapter.ViewHolder> {

    Context ctx;
    /**
     * The constructor stores the caller's list by reference, so the rows follow whatever that list
     * holds at bind time.
     */
    List<HistoryProject> projectList;

    public RVHistoryChildAdapter(Context ctx, List<HistoryProject> projectList) {
        this.ctx = ctx;
        this.projectList = projectList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.history_project_name, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryProject project = projectList.get(position);
        holder.projectNameTextView.setText(project.getName());
        // Rebinding reuses the holder's forms adapter and swaps in this project's forms, which may
        // be null when none were added to the project.
        holder.historyFormsAdapter.setItems(project.getHistoryForms());
    }

    @Override
    public int getItemCount() {
        return projectList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        HistoryFormsAdapter historyFormsAdapter;
        TextView projectNameTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each holder builds its forms adapter once and attaches it to its inner RecyclerView,
            // so later binds only call setItems.
            historyFormsAdapter = new HistoryFormsAdapter();
            projectNameTextView = itemView.findViewById(R.id.projectNameTextView);
            RecyclerView recyclerView = itemView.findViewById(R.id.formsHistoryRecyclerView);
            recyclerView.setAdapter(historyFormsAdapter);
        }
    }
}
