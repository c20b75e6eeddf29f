package com.teltaren.client.ui.activities.project.form.recognitionPanel;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.util.Models;

import java.util.ArrayList;

/**
 * Rows of the recognition panel: field name, state, the collapsible message, the report link and
 * a cancel button. The list is RecognitionInfoPanel's own, changed there in place.
 */
public class RVRecognitionPanelAdapter extends RecyclerView.Adapter<RVRecognitionPanelAdapter.ViewHolder> {

    public interface RVRecognitionItemClick {
        void onClick(View view, Models.RecognitionItemInfo item);
    }

    private final FormActivity m_activity;
    private final ArrayList<Models.RecognitionItemInfo> m_items;
    private final RVRecognitionItemClick m_click;

    public RVRecognitionPanelAdapter(FormActivity activity, ArrayList<Models.RecognitionItemInfo> items, RVRecognitionItemClick click) {
        m_activity = activity;
        m_items = items;
        m_click = click;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recognition_panel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Models.RecognitionItemInfo item = m_items.get(position);
        String[] states = m_activity.getResources().getStringArray(R.array.recognize_states);
        holder.tvFieldName.setText(item.getFieldName());
        holder.tvState.setText(item.getState() >= 0 && item.getState() < states.length ? states[item.getState()] : "");
        holder.tvMessage.setText(item.getMessage());
        holder.tvMessage.setVisibility(item.getCollapsed() ? View.GONE : View.VISIBLE);
        String url = item.getReportUrl();
        holder.tvReport.setVisibility(TextUtils.isEmpty(url) || "null".equals(url) ? View.GONE : View.VISIBLE);
        holder.tvReport.setOnClickListener(v -> m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        holder.ibCancel.setOnClickListener(v -> m_activity.cancelRecognition(item));
        holder.itemView.setOnClickListener(v -> m_click.onClick(v, item));
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvFieldName, tvState, tvMessage, tvReport;
        final ImageButton ibCancel;

        ViewHolder(View view) {
            super(view);
            tvFieldName = view.findViewById(R.id.tvFieldName);
            tvState = view.findViewById(R.id.tvState);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvReport = view.findViewById(R.id.tvReport);
            ibCancel = view.findViewById(R.id.ibCancel);
        }
    }
}
