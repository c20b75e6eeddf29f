/*
 * Binds a list of layer filter values into rows showing the value text, a tinted color swatch and
 * a divider, and passes row taps to a listener by position. Each bind reads the expanded state of
 * the hosting activity's selected layer filter, so the Context passed in must be a
 * ProjectFormsMapBaseActivity, and rows only reflect a changed expanded state once they are
 * rebound. The listener is handed to each holder during binding and is called with the tapped
 * row's layout position.
 */
package com.teltaren.client.ui.activities.project.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsMapBaseActivity;
import com.teltaren.client.util.Models;

import java.util.List;

public class RVLayerFilterValueAdapter extends RecyclerView.Adapter<RVLayerFilterValueAdapter.ViewHolder> {

    List<Models.LayerFilterItemValues> listValues;
    Context ctx;
    LayerFilterValuesListener itemListener;

    /**
     * The list is stored by reference, so later changes to it show only after the caller notifies
     * the adapter.
     */
    public RVLayerFilterValueAdapter(Context ctx, List<Models.LayerFilterItemValues> listValues, LayerFilterValuesListener itemListener){
        this.ctx=ctx;
        this.listValues=listValues;
        this.itemListener=itemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.item_layer_filter_value, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Models.LayerFilterItemValues val = listValues.get(position);
        holder.tvValue.setText(val.getText());
        // Collapsed filters clip each value to one line, while expanded ones let it wrap freely;
        // the cast throws ClassCastException if ctx is any other kind of Context.
        if (!((ProjectFormsMapBaseActivity)ctx).selectedLayerFilter.isExpanded()){
            holder.tvValue.setMaxLines(1);
        }
        else {
            holder.tvValue.setMaxLines(Integer.MAX_VALUE);
        }
        // getColor must return a string Color.parseColor accepts, such as "#FF0000", or binding
        // throws IllegalArgumentException.
        holder.ivColor.setColorFilter(Color.parseColor(val.getColor()));
        // Selected values get a white row background, and unselected ones a transparent background
        // with gray text.
        if (val.getSelected()){
            holder.clMain.setBackgroundColor(Color.WHITE);
        }
        else {
            holder.clMain.setBackgroundColor(ctx.getResources().getColor(R.color.transparent_color));
            holder.tvValue.setTextColor(ctx.getResources().getColor(R.color.gray4));
        }
        // Only the last row hides its divider.
        if (position==listValues.size()-1){
            holder.lineView.setVisibility(View.INVISIBLE);
        }
        holder.listener=itemListener;
    }

    @Override
    public int getItemCount() {
        return listValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvValue;
        ImageView ivColor;
        ConstraintLayout clMain;
        LayerFilterValuesListener listener;
        View lineView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            clMain=itemView.findViewById(R.id.clMain);
            tvValue=itemView.findViewById(R.id.tvValue);
            ivColor=itemView.findViewById(R.id.ivColor);
            lineView=itemView.findViewById(R.id.lineView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's position as currently laid out, which is the index
            // the listener receives.
            listener.onItemClick(getLayoutPosition());
        }
    }

    public interface LayerFilterValuesListener{
        void onItemClick(int position);
    }
}
