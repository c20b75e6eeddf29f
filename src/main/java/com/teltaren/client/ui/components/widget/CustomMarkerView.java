/*
 * Chart marker that shows tooltip content for a highlighted entry and draws it inside fixed
 * horizontal bounds. When the chart highlights a value it calls refreshContent, and then draw to
 * place the marker. If the entry carries attached data, refreshContent fills a title and a
 * RecyclerView of marker rows through RVTooltipAdapter. If it carries none, it formats an axis
 * label and the value into the text view instead.
 */
package com.teltaren.client.ui.components.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.teltaren.client.R;
import com.teltaren.client.util.Models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomMarkerView extends MarkerView {
    private MPPointF mOffset;
    /**
     * Labels looked up by the entry's x value in the no-data branch; stays null when the
     * two-argument constructor is used.
     */
    private ArrayList<String> xAxisLabel;
    private final TextView tvContent;
    private final RecyclerView rvContent;

    public CustomMarkerView(Context context, int layoutResource, ArrayList<String> xAxisLabel) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
        rvContent = (RecyclerView) findViewById(R.id.rvContent);
        this.xAxisLabel = xAxisLabel;
    }

    /**
     * Without labels, the no-data branch of refreshContent fails on the null list, and the catch
     * leaves the text empty.
     */
    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
        rvContent = (RecyclerView) findViewById(R.id.rvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        Log.d("myLogs", "refreshContent_"+e.getData()+" highlight_"+highlight);

        if (e.getData()!=null){
            Log.d("myLogs", "refreshContent_"+e.getData().toString());
            // Any attached data must be a MarkerData, otherwise this cast throws
            // ClassCastException.
            Models.MarkerData data = (Models.MarkerData) e.getData();
            Log.d("myLogs", "listTooltipZXZ_"+data);

            if (data.getTitle().isEmpty()) {
                tvContent.setVisibility(GONE);
            } else {
                tvContent.setVisibility(VISIBLE);
                tvContent.setText(data.getTitle());
            }

            rvContent.setLayoutManager(new LinearLayoutManager(rvContent.getContext()));
            RVTooltipAdapter adapter = null;

            // A non-negative stack index means one segment of a stacked bar was touched, so only
            // that segment's marker row is shown. An index past the end of the marker list leaves
            // the adapter null, so the list shows no rows.
            if (highlight.getStackIndex()>-1){ // для stacked bar
                List<Models.MarkerItem> listTooltip = new ArrayList<>();
                if (highlight.getStackIndex()<data.getMarkers().size()) { // фикс за IndexOutOfBounds
                    listTooltip.add(data.getMarkers().get(highlight.getStackIndex()));
                    adapter = new RVTooltipAdapter(rvContent.getContext(), listTooltip);
                }
            } else {
                adapter = new RVTooltipAdapter(rvContent.getContext(), data.getMarkers());
            }

            // Setting a null adapter clears the rows from the previous highlight, so stale rows
            // are not left visible.
            rvContent.setAdapter(adapter);
        } else {
            String res = "";
            try {
                // Fractional values get two decimals and whole ones none: at x 2.0 with label "A",
                // y 3.25 gives "A: 3.25" and y 4.0 gives "A: 4".
                if (e.getY()%1>0){
                    res = String.format(Locale.getDefault(),"%s: %.2f", xAxisLabel.get((int) e.getX()), e.getY());
                } else {
                    res = String.format(Locale.getDefault(),"%s: %.0f", xAxisLabel.get((int) e.getX()), e.getY());
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            tvContent.setText(res);
        }

        // Called last so the base MarkerView measures and lays itself out with the content set
        // above.
        super.refreshContent(e, highlight);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {

        // Adds the marker's x offset, then clamps the result to between 45 and 265, so a shifted x
        // of 10 becomes 45 and 300 becomes 265. The y position is fixed at 0, so the marker is
        // drawn at the top of the canvas whatever posY is.
        float _posX = posX + getOffset().getX();
        // keep the marker within fixed horizontal bounds
        if (_posX < 45) {
            _posX = 45;
        }
        if (_posX > 265) {
            _posX = 265;
        }

        float _posY = 0;
        // Translating, drawing and translating back restores the canvas origin for the rest of the
        // chart's drawing.
        canvas.translate(_posX, _posY);
        draw(canvas);
        canvas.translate(-_posX, -_posY);

    }
}
