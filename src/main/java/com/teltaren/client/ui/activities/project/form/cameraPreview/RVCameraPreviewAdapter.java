package com.teltaren.client.ui.activities.project.form.cameraPreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltaren.client.R;
import com.teltaren.client.main.data.PhotoInfo;

import java.util.ArrayList;

/**
 * Thumbnails of the photos taken, shown under the camera; a tap reports the position.
 */
public class RVCameraPreviewAdapter extends RecyclerView.Adapter<RVCameraPreviewAdapter.ViewHolder> {

    public interface OnItemClick {
        void onClick(View view, int position);
    }

    /**
     * Kept by reference: whoever adds photos to this list must notify the adapter.
     */
    private final ArrayList<PhotoInfo> pictures;
    private final Context ctx;
    private final OnItemClick listener;

    public RVCameraPreviewAdapter(ArrayList<PhotoInfo> pictures, Context ctx, OnItemClick listener) {
        this.pictures = pictures;
        this.ctx = ctx;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.item_camera_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(ctx).load(pictures.get(position).getUri()).centerCrop().into(holder.ivPreview);
        // The position is read when tapped, not when bound, so it stays right after inserts. It is
        // -1 (NO_POSITION) if the item was removed and the layout has not been redone yet.
        holder.itemView.setOnClickListener(v -> listener.onClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivPreview;

        ViewHolder(View itemView) {
            super(itemView);
            ivPreview = itemView.findViewById(R.id.ivPreview);
        }
    }
}
