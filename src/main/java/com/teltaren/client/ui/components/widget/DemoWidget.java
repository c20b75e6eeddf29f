/*
 * Shows one dashboard widget as a card Fragment. The host sets widget before the view is created;
 * onCreateView then wires the header, the full-screen button and the zoom bar, and loadWidget
 * picks a path by the widget's type id. Chart types 1 and 2 and the list types 3 (news) and 4
 * (analytics) first ask the local database for stored data. When there is none, a server call runs
 * on the io scheduler; its reply is saved to the ProjectReport table and then drawn on the UI
 * thread, and a failed call shows the oldest stored copy with its date. drawWidget parses chart
 * JSON into Models.ChartData and hands it to one line builder, one of five bar builders or the pie
 * builder, each of which inflates a template into llchart. The fields barChart, lineChart and
 * pieValueSum carry state from those builders to the zoom listener and the shared value formatter.
 */
package com.teltaren.client.ui.components.widget;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectReport;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.WebViewActivity;
import com.teltaren.client.ui.activities.project.ProjectAnalyticsActivityNew;
import com.teltaren.client.util.Models;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A Fragment that renders a single Models.Widget. The widget field must be assigned before
 * onCreateView runs, and the hosting activity must be a ProjectAnalyticsActivityNew, because
 * several listeners cast root.getContext() to it.
 */
public class DemoWidget extends Fragment {
    private static final String TAG = "DemoWidget";

    /**
     * The widget to render, set from outside before the view is created; onCreateView returns a
     * bare layout without loading anything when it is still null.
     */
    public Models.Widget widget;

    /**
     * The inflated layout; every draw method looks up llchart, tvNoData and the context through
     * it, so it must be set before loadWidget runs.
     */
    View root;
    CardView cardView;
    TextView tvTotal;
    /**
     * tvNotConnectServer is shown when the loading blink starts and hidden by drawWidget;
     * tvDataRelevance appears only when stored data is shown after a failed request, and it
     * reloads the widget when tapped.
     */
    TextView tvNotConnectServer,tvDataRelevance;
    /**
     * barChart and lineChart hold the last chart drawn by the builders; the zoom listener reads
     * them and checks for null, because the bar can be moved before any chart exists.
     */
    BarChart barChart;
    LineChart lineChart;
    RecyclerView rvCustomLegend;
    ImageView btnFullscreen;
    /**
     * Sum of all pie values, set by drawPieChart only when ShowValueAndPercents is on and read by
     * decimalValueFormatter and the pie tooltips to turn a value into a share; it stays 0 until
     * then.
     */
    float pieValueSum;
    /**
     * Passed as the last argument to the database's isNeedUpdateWidget when deciding whether
     * stored widget data can be reused.
     */
    int WIDGET_UPDATE_DATA_TIME = 5;

    /**
     * Value formatter shared by every chart builder. It reads the widget settings each time a
     * label is formatted, so it follows whatever settings the widget has when the chart draws.
     */
    ValueFormatter decimalValueFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            // The builders store missing values as Float.NaN, so those values get no label instead
            // of the text NaN.
            if (Float.isNaN(value)) return "";
            // Rounds to a whole number with Java's half-up rule, e.g. 12.5 becomes 13 and 12.4
            // becomes 12.
            String str = String.format(Locale.getDefault(), "%.0f", value);
            if (widget.getSettings() != null) {
                if (widget.getSettings().getShowAsPercents()) {
                    // In percent mode drawWidget has already multiplied the values by 100, so 0.25
                    // arrives here as 25 and shows as 25%.
                    str += "%";
                }
                if (widget.getSettings().getShowValueAndPercents()) {
                    // Appends the value's share of pieValueSum with two decimals, e.g. 25 of a sum
                    // of 200 gives 25 (12.50%), or 12,50 where the device locale uses a decimal
                    // comma.
                    str += " (" + String.format(Locale.getDefault(), "%.2f", (valueAsPercent(value, pieValueSum))) + "%)";
                }
            }
            return str;
        }
    };
    /**
     * Fallback palette, indexed by series, slice or stack position when the data carries no
     * colour. It holds 38 entries whose second half repeats the first 19, so any index of 38 or
     * more throws ArrayIndexOutOfBoundsException.
     */
    int[] OPTIMUM_COLORS_A100 = new int[]{Color.parseColor("#FF8A80"), Color.parseColor("#B9F6CA"), Color.parseColor("#80D8FF"),
            Color.parseColor("#FFE57F"), Color.parseColor("#FFFF8D"), Color.parseColor("#B388FF"),
            Color.parseColor("#CFD8DC"), Color.parseColor("#FF80AB"), Color.parseColor("#8C9EFF"),
            Color.parseColor("#84FFFF"), Color.parseColor("#CCFF90"), Color.parseColor("#FF9E80"),
            Color.parseColor("#D7CCC8"), Color.parseColor("#EA80FC"), Color.parseColor("#82B1FF"),
            Color.parseColor("#A7FFEB"), Color.parseColor("#F4FF81"), Color.parseColor("#FFD180"),
            Color.parseColor("#E0E0E0"),
            Color.parseColor("#FF8A80"), Color.parseColor("#B9F6CA"), Color.parseColor("#80D8FF"),
            Color.parseColor("#FFE57F"), Color.parseColor("#FFFF8D"), Color.parseColor("#B388FF"),
            Color.parseColor("#CFD8DC"), Color.parseColor("#FF80AB"), Color.parseColor("#8C9EFF"),
            Color.parseColor("#84FFFF"), Color.parseColor("#CCFF90"), Color.parseColor("#FF9E80"),
            Color.parseColor("#D7CCC8"), Color.parseColor("#EA80FC"), Color.parseColor("#82B1FF"),
            Color.parseColor("#A7FFEB"), Color.parseColor("#F4FF81"), Color.parseColor("#FFD180"),
            Color.parseColor("#E0E0E0")
    };

    /**
     * Inflates the card without attaching it (the Fragment attaches it to container), wires its
     * controls and starts loading.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("myLogs", "DemoWidget_onCreateView_" + widget);
        root = inflater.inflate(R.layout.fragment_widget, container, false);
        cardView = root.findViewById(R.id.cardView);
        tvNotConnectServer=root.findViewById(R.id.tvNoInternet);
        // Both status texts start hidden; widgetBlink and getOldestWidgetData reveal them later.
        tvNotConnectServer.setVisibility(View.INVISIBLE);
        tvDataRelevance=root.findViewById(R.id.tvDataRelevance);
        tvDataRelevance.setVisibility(View.INVISIBLE);
        // Retry on the stale-data label. Every builder inflates its template into llchart with
        // attachToRoot true, so the old chart or list has to be removed first, or the reload would
        // stack a second one under it.
        tvDataRelevance.setOnClickListener(v->{
            LinearLayout llchart = root.findViewById(R.id.llchart);
            llchart.removeAllViews();
            loadWidget();
        });


        ConstraintLayout clBack = root.findViewById(R.id.clBack);
        // Touching the card background gives swipes back to the pager, undoing the chart touch
        // listeners that turn them off; returning false leaves the event unconsumed, so normal
        // touch handling still runs.
        clBack.setOnTouchListener((v, event) -> {
            if (((ProjectAnalyticsActivityNew) root.getContext()).viewPager2 != null) {
                ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(true);
            }
            return false;
        });
        btnFullscreen = root.findViewById(R.id.ivBtnFullScreen);
        // Opens the widget's full-view URL in WebViewActivity, and does nothing when the widget
        // has no such URL. loadWidget hides this button for types 3 and 4 and for the offline
        // widget with id -1.
        btnFullscreen.setOnClickListener(v -> {
            if (widget != null && widget.getFullViewUrl() != null) {
                Log.d("myLogs", "WebView_Полный_Экран_" + widget.getFullViewUrl());
                WebViewActivity.startActivity(root.getContext(), widget.getFullViewUrl());
            }
        });
        TextView tvChartName = root.findViewById(R.id.tvChartName);
        rvCustomLegend = root.findViewById(R.id.rvCustomLegend);
        // Without a widget only the empty card is returned: tvTotal stays unassigned and
        // loadWidget is not called.
        if (widget != null) {
            tvChartName.setText(widget.getName());
        } else {
            return root;
        }
        tvTotal = root.findViewById(R.id.tvTotal);
        Log.d("myLogs", "wname_" + widget.getName());
        // The total label shows only when the settings ask for it. Without settings it is hidden
        // but keeps its layout space, since INVISIBLE is used rather than GONE.
        if (widget.getSettings()!= null && widget.getSettings().getShowChartSum()) {
            tvTotal.setVisibility(View.VISIBLE);
        } else {
            tvTotal.setVisibility(View.INVISIBLE);
        }
        SeekBar seekBar = root.findViewById(R.id.seekBar);
        // The zoom bar is offered only for chart types below 4, that is the line and bar charts;
        // pie types 4 and 5 hide it. Its maximum of 8 sets the step size of the zoom computed
        // below.
        if(widget.getSettings()!= null && widget.getSettings().getChartType()<4) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax(8);
            // This is a single-element array so the anonymous listener can update state it shares
            // with this method.
            int[] currentProgress = new int[]{0};
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The zoom follows the progress, 1 at 0 up to 2 at 8, however far the thumb
                    // jumped. chart.zoom multiplies the current scale, it does not set it, so the
                    // ratio of the new zoom to the old one is passed; when zooming out it is below
                    // 1, e.g. 0.9 from 1.25 to 1.125.
                    Log.d("myLogs", "progress_" + progress);
                    float newZoom = 1 + (float) progress / 8;
                    float ratio = newZoom / (1 + (float) currentProgress[0] / 8);
                    Log.d("myLogs", (progress > currentProgress[0] ? "zoom+_" : "zoom-_") + newZoom);
                    // Chart types below 2 are drawn by drawLineChart and zoom horizontally; the
                    // other types that reach here are bar charts stored in barChart.
                    if(widget.getSettings().getChartType()<2 ){
                        if(lineChart!=null) {
                            lineChart.zoom(ratio, 1, 0, 0);
                            // At position 0, fitScreen resets the viewport outright, so any
                            // rounding left by the chained ratios, or a pinch zoom made in
                            // between, does not linger.
                            if (progress == 0) {
                                lineChart.fitScreen();
                            }
                        }
                    }
                    else {
                        if(barChart!=null) {
                            // Type 3 is drawn by the horizontal builders, which disable X scaling,
                            // so for it the ratio goes to the Y factor; the vertical charts scale
                            // X. The last two arguments place the zoom centre at pixel 0,0.
                            if (widget.getSettings().getChartType() == 3) {
                                barChart.zoom(1, ratio, 0, 0);
                            } else {
                                barChart.zoom(ratio, 1, 0, 0);
                            }
                            if (progress == 0) {
                                barChart.fitScreen();
                            }
                        }
                    }
                    // Stored after zooming, so the next event's ratio is computed against this
                    // step; e.g. moving from 2 to 3 passes 1.375 / 1.25 = 1.1.
                    currentProgress[0] = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        else {
            seekBar.setVisibility(View.INVISIBLE);
        }

        // Loading starts at once; widget, settings and the views found above must be ready, since
        // loadWidget and every draw path use them.
        loadWidget();
        return root;
    }

    /**
     * Chooses how the widget gets its content by type id: 4 is an analytics list, 3 a news list, 1
     * and 2 chart JSON, and id -1 under type 1 the locally built offline chart. For the stored
     * kinds, an empty string from getOldWidgetData triggers a server request and anything else is
     * drawn at once. The ifs are independent, but a widget has one type id, so at most one branch
     * runs; other ids leave the card blinking.
     */
    private void loadWidget() {
        // The blink runs until drawWidget, showNews or showAnalytics stops it; if a request fails
        // and no stored copy exists, it keeps running.
        widgetBlink(cardView, true);
        if (widget.getTypeId() == 4) {
            btnFullscreen.setVisibility(View.INVISIBLE);
            String getWidgetDataJoke = getOldWidgetData();
            // An empty string is the signal to fetch. getOldWidgetData also returns it when no
            // project is active, and loadAnalytics then requests nothing.
            if (getWidgetDataJoke.isEmpty()) {
                Log.d("myLogs", "НУЖНО_ОБНОВИТЬ_АНАЛИТИЧЕСКИЕ_ОТЧЕТЫ_" + widget.getId());
                loadAnalytics();
            } else {
                Log.d("myLogs", "СТАРЫЕ_АНАЛИТИЧЕСКИЕ_ОТЧЕТЫ_" + widget.getId());
                showAnalytics(getWidgetDataJoke);
            }
        }
        // Same load-or-show path as analytics, with loadNews and showNews.
        if (widget.getTypeId() == 3) {
            btnFullscreen.setVisibility(View.INVISIBLE);
            String getWidgetDataJoke = getOldWidgetData();
            if (getWidgetDataJoke.isEmpty()) {
                Log.d("myLogs", "НУЖНО_ОБНОВИТЬ_НОВОСТИ_" + widget.getId());
                loadNews();
            } else {
                Log.d("myLogs", "СТАРЫЕ_НОВОСТИ_" + widget.getId());
                showNews(getWidgetDataJoke);
            }
        }
        if (widget.getTypeId() == 1) {
            // Id -1 is not a server widget: the chart is built from local form counts, and there
            // is no full view to open.
            if(widget.getId()==-1){
                //Offline диаграмма заполнения анкет
                createOfflineWidgetState();
                btnFullscreen.setVisibility(View.INVISIBLE);
            }
            else {
                String oldWidgetData = getOldWidgetData();
                if(oldWidgetData.isEmpty()){
                    Log.d("myLogs", "НУЖНО_ОБНОВИТЬ_ДАННЫЕ_"+widget.getId());
                    loadWidgetData(widget.getId());
                }
                else {
                    Log.d("myLogs", "СТАРЫЕ_ДАННЫЕ_"+widget.getId()+"__"+oldWidgetData);
                    drawWidget(oldWidgetData);
                }
            }
        }
        // Type 2 follows the same load-or-draw path as a server type 1 widget; both end in
        // drawWidget.
        if (widget.getTypeId() == 2){
            String oldWidgetData = getOldWidgetData();
            if (oldWidgetData.isEmpty()) {
                Log.d("myLogs", "НУЖНО_ОБНОВИТЬ_ДАННЫЕ_КАСТОМНЫЙ_"+widget.getId());
                loadWidgetData(widget.getId());
            } else {
                Log.d("myLogs", "СТАРЫЕ_ДАННЫЕ_КАСТОМНЫЙ_"+widget.getId()+"__"+oldWidgetData);
                drawWidget(oldWidgetData);
            }

        }
    }

    /**
     * Returns this widget's stored data as the database's isNeedUpdateWidget reports it for the
     * active project, with WIDGET_UPDATE_DATA_TIME as its last argument. Callers treat an empty
     * string as a reason to load from the server; without an active project the empty default is
     * returned.
     */
    private String getOldWidgetData() {
        String monthWidget = "";
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if(activeProject!=null){
            int projectId =activeProject.getIntValue("project_id");
            monthWidget=Components.sharedProject().getDatabaseHelper().isNeedUpdateWidget(projectId,widget.getId(),WIDGET_UPDATE_DATA_TIME);
        }
        return monthWidget;
    }

    /**
     * Fallback for failed requests: reads the oldest stored copy for this widget and, if one
     * exists, draws it with the renderer for its type and shows its date underlined in
     * tvDataRelevance, which reloads on tap. It expects an active project, since the project id is
     * read from it directly.
     */
    private void getOldestWidgetData(){
        int projectId=Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        Models.OldestWidgetData monthWidget=Components.sharedProject().getDatabaseHelper().getOldestWidgetData(projectId,widget.getId());
        if(monthWidget!=null){
            ((ProjectAnalyticsActivityNew) root.getContext()).runOnUiThread(() -> {
                Log.d("myLogs", "getOldestWidgetData_" + monthWidget.getData());
                if (widget.getTypeId() == 3) {
                    showNews(monthWidget.getData());
                } else if (widget.getTypeId() == 4) {
                    showAnalytics(monthWidget.getData());
                } else {
                    // Types other than 3 and 4 are treated as chart JSON, matching loadWidget.
                    drawWidget(monthWidget.getData());
                }
                // The underline spans the whole date text and marks the label as the tap target
                // that reloads the widget.
                SpannableString content = new SpannableString(monthWidget.getDate());
                content.setSpan(new UnderlineSpan(), 0, monthWidget.getDate().length(), 0);
                tvDataRelevance.setText(content);
                tvDataRelevance.setVisibility(View.VISIBLE);
            });
        }
    }



    /**
     * Requests the project's news through the server manager. On success the raw reply is saved as
     * this widget's data before showNews is posted to the UI thread; on error the oldest stored
     * copy is shown. Nothing happens without an active project.
     */
    private void loadNews(){
        if (Components.sharedProject().getUserManager().getActiveProject() != null) {
            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            // fromCallable only moves the server call onto the io scheduler; results come back
            // through the callback, and the subscription has no handlers.
            Observable.fromCallable(() -> {
                Components.sharedProject().getServerManager().getOptimumNews(
                        Components.sharedProject().getUserManager().token(),
                        project_id, new CommandSender.Result() {
                            @Override
                            public void OnResult(Object output) {
                                Log.d("myLogs", "analytics_data_" + output);
                                // Saving first lets getOldWidgetData return this reply on a later
                                // load instead of asking the server again.
                                saveDataWidgetInDB(output);
                                ((ProjectAnalyticsActivityNew) root.getContext()).runOnUiThread(() -> {
                                    Log.d("myLogs", "showNews" + output);
                                    showNews(output);
                                });
                            }

                            @Override
                            public void OnError(Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                // Errors fall back to the oldest stored copy; when there is none,
                                // the card keeps blinking.
                                getOldestWidgetData();
                            }
                        }
                );
                // The returned true only gives fromCallable a non-null value to emit; nothing
                // reads it.
                return true;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Builds the offline widget's chart from the local database: three slices from positions 2 and
     * 3 of getOfflineStatus's list and the count of unsent forms, each with a fixed colour, plus a
     * summary from position 0. The list must have at least four elements. The result goes through
     * JSON into drawWidget, so it takes the same route as server data; without an active project
     * nothing is drawn.
     */
    private void createOfflineWidgetState() {
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        if(activeProject!=null){
            int project_id =activeProject.getIntValue("project_id");
            int period_id=activeProject.getIntValue("current_period_id");
            int countForms= Components.sharedProject().getDatabaseHelper().findCountNoSendingForms(project_id,period_id);
            List<Integer> ddList = Components.sharedProject().getDatabase().getOfflineStatus(project_id, period_id);
            List<Models.RowData> list = new ArrayList<>();
            list.add(new Models.RowData("Не заполнена", "", (float) ddList.get(2),"#E0E0E0",null));
            list.add(new Models.RowData("Не отправлена", "", (float) countForms,"#F5F5F5",null));
            list.add(new Models.RowData("На доработке", "",(float) ddList.get(3),"#EA80FC",null));
            // The summary becomes the sum label in tvTotal, so it is visible only when
            // ShowChartSum is set.
            String label=String.format(Locale.getDefault(), "Всего %d, из них не отправлено %d анкет", ddList.get(0), countForms);
            Models.ChartData pieChartData=new Models.ChartData(label,list);
            Log.d("myLogs", "pieChartData_"+pieChartData);
            String json=new Gson().toJson(pieChartData);
            drawWidget(json);
        }
    }

    /**
     * Common entry for chart data, whether it comes from the server, the database or
     * createOfflineWidgetState. It stops the blink, parses widgetData.toString() as
     * Models.ChartData JSON, applies percent mode and dispatches on the chart type. Settings must
     * not be null, because requireNonNull throws NullPointerException otherwise.
     */
    private void drawWidget(Object widgetData) {
        widgetBlink(cardView, false);
        Models.ChartData chartData = new Gson().fromJson(widgetData.toString(), Models.ChartData.class);
        tvTotal.setText(chartData.getSumLabel());
        tvNotConnectServer.setVisibility(View.INVISIBLE);
        // An empty list reveals the no-data text, but drawing still goes ahead, so the chart
        // template is inflated empty underneath it.
        if(chartData.getList().isEmpty()){
            TextView tvNoData= root.findViewById(R.id.tvNoData);
            tvNoData.setVisibility(View.VISIBLE);
        }
        // Percent mode scales every non-null value by 100 in place, e.g. 0.375 becomes 37.5. The
        // scaling does not compound across reloads, because each call parses a fresh object from
        // the stored text, which keeps the raw values.
        if (Objects.requireNonNull(widget.getSettings()).getShowAsPercents()) {
           multiplyDecimalBy100(chartData);
        }
        // Chart types: 1 line, 2 vertical bars, 3 horizontal bars, 4 pie, 5 pie with a hole; any
        // other value draws nothing.
        switch (widget.getSettings().getChartType()) {
            case 1:
                drawLineChart(chartData);
                break;
            // For vertical bars, BarType 2 selects the overlapping builder, 1 the stacked one, and
            // null or any other value the side-by-side grouped builder.
            case 2:
                //многоуровневая
                if (widget.getSettings().getBarType() != null && widget.getSettings().getBarType() == 2) {
                    Log.d("myLogs", "Рисуем многоуровневую гистограмму");
                    drawVHistChartIncreasing(chartData);
                } else if (widget.getSettings().getBarType() != null && widget.getSettings().getBarType() == 1) {
                    drawVHistChartStacked(chartData);
                } else {
                    drawVHistChart(chartData);
                }
                break;
            // Horizontal bars have two builders here: BarType 1 stacks, while 2 and every other
            // value use drawHHistChart.
            case 3:
                //многоуровневая
                if (widget.getSettings().getBarType() != null && widget.getSettings().getBarType() == 2) {
                    Log.d("myLogs", "Рисуем многоуровневую гистограмму");
                    drawHHistChart(chartData);
                } else if (widget.getSettings().getBarType() != null && widget.getSettings().getBarType() == 1) {
                    drawHHistChartStacked(chartData);
                } else {
                    drawHHistChart(chartData);
                }
                break;
            case 4:
                Log.d("myLogs", "CIRCULAR");
                drawPieChart(chartData, false);
                break;
            case 5:
                drawPieChart(chartData, true);
                break;
        }
    }

    /**
     * Stacked vertical bars. Rows are grouped by the field named in GroupByField; each group
     * becomes one bar at x equal to its first-seen position, and the rows of a group become its
     * stacked segments in list order. The first group's rows decide the segment count, the legend
     * labels and the server colours.
     */
    private void drawVHistChartStacked(Models.ChartData data) {
        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_vert_histogram_chart, llchart, true);
        BarChart chart = layoutChart.findViewById(R.id.chart1);
        // Touching the chart stops the pager from taking the swipe, so panning works; the card
        // background listener turns swiping back on. Returning false leaves the event to the
        // chart's own handler.
        chart.setOnTouchListener((v, event) -> {
            ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            return false;
        });
        chart.getDescription().setEnabled(false);
        // Only horizontal scaling is allowed, matching the zoom bar, which scales this chart along
        // X.
        chart.setScaleYEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularityEnabled(true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // GroupByField must be the exact name of a field declared in Models.RowData, since it is
        // looked up by reflection; an empty name skips the whole build.
        String groupField = Objects.requireNonNull(widget.getSettings()).getGroupByField();
        ArrayList<String> xAxisLables = new ArrayList<>();

        if (groupField.isEmpty()) {
            Log.d("myLogs", "Пока с сервера всегда приходит группа");
        } else {
            HashMap<String, List<Models.RowData>> hashMap = new HashMap<>();
            try {
                // setAccessible lets the field be read directly rather than through a getter; a
                // missing field is caught below and leaves no groups.
                Field field = Models.RowData.class.getDeclaredField(groupField);
                field.setAccessible(true);
                Log.d("myLogs", "field_" + field);

                // Groups rows by the field's text in a HashMap, while xAxisLables keeps the
                // first-seen order, which the map alone does not keep; that order fixes each
                // group's x position. A null field value groups under the empty string.
                for (Models.RowData rowData : data.getList()) {
                    String key;
                    //Если значение имеет null то пока в качесвое ключа возьмем ""
                    if ((field.get(rowData) != null)) {
                        key = Objects.requireNonNull(field.get(rowData)).toString();
                    } else {
                        key = "";
                    }
                    if (!hashMap.containsKey(key)) {
                        List<Models.RowData> list2 = new ArrayList<>();
                        list2.add(rowData);
                        // The new group is keyed by the field value cast to String, which matches
                        // key only when the field is a String; any other field type throws
                        // ClassCastException here, which the catch below does not handle.
                        String xAxisLabelsText = (String) field.get(rowData);
                        if (xAxisLabelsText == null) {
                            xAxisLabelsText = "";
                        }
                        xAxisLables.add(xAxisLabelsText);
                        hashMap.put(xAxisLabelsText, list2);
                    } else {
                        Objects.requireNonNull(hashMap.get(key)).add(rowData);
                    }
                }
                Log.d("myLogs", "xAxisLables_" + xAxisLables);
                Log.d("myLogs", "hashMap1_" + hashMap.size() + "_" + hashMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);

            }
            List<List<BarEntry>> listofValueY = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            ArrayList<BarEntry> valueY = new ArrayList<>();
            int withrow = 0;
            // withrow is the first group's row count. Every group is read at indexes 0 to
            // withrow-1, so a shorter group throws IndexOutOfBoundsException and a longer one has
            // its extra rows ignored.
            if (!xAxisLables.isEmpty()) {
                withrow = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).size();//размер группы
            }
            //Создаем список с датой
            for (int i = 0; i < withrow; i++) {
                if (groupField.equals("Label")) {
                    // Segment names come from the first group: DatePeriod when grouping by Label,
                    // since Label is then the group name, and Label otherwise.
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getDatePeriod());
                } else {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getLabel());
                }

            }


            // One pass per group builds its segment values and one merged tooltip listing every
            // segment with its colour.
            for (int i = 0; i < xAxisLables.size(); i++) {
                String xAxislable = xAxisLables.get(i);
                ArrayList<Float> valueY2 = new ArrayList<>();
                Models.MarkerData markerDataTop = new Models.MarkerData();
                markerDataTop.setTitle(xAxislable);
                List<Models.MarkerItem> markersTop = new ArrayList<>();
                valueY = new ArrayList<>();
                for (int j = 0; j < withrow; j++) {
                    valueY2.add(Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getValue());
                    String colorTooltip = Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getColor();
                    if (colorTooltip == null) {
                        // Without a row colour, the tooltip uses the palette colour at the segment
                        // index, written as #RRGGBB with the alpha bits masked off.
                        colorTooltip = String.format("#%06X", (OPTIMUM_COLORS_A100[j] & 0xFFFFFF));
                    }
                    String customTooltip = Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getValueTooltip();
                    if (customTooltip == null) {
                        String tooltipLabel;
                        if (groupField.equals("Label")) {
                            tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(j).getDatePeriod();
                        } else {
                            tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(j).getLabel();
                        }
                        Float value = Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getValue();
                        if (value != null) {
                            // A fraction above zero shows two decimals, otherwise none: 2.5 gives
                            // 2.50 and 3.0 gives 3. Java's % keeps the sign, so -2.5 has remainder
                            // -0.5 and is shown rounded half-up as -3.
                            float remainder = value % 1;
                            if (remainder > 0) {
                                customTooltip = tooltipLabel + ": " + String.format(Locale.getDefault(), "%.2f", value);
                            } else {
                                customTooltip = tooltipLabel + ": " + String.format(Locale.getDefault(), "%.0f", value);
                            }
                        }
                    }
                    //Убираем нулы чтобы не было пустых тултипов
                    if (customTooltip != null) {
                        markersTop.add(new Models.MarkerItem(colorTooltip, customTooltip));
                    }
                }
                markerDataTop.setMarkers(markersTop);
                if (!valueY2.isEmpty()) {
                    //Stacked
                    float[] vals = new float[valueY2.size()];
                    int n = 0;
                    for (Float val : valueY2) {
                        // A null value becomes a zero-height segment, so segment positions still
                        // line up with the colours.
                        vals[n++] = (val != null) ? val : 0f;
                    }
                    // The whole stack is one BarEntry at x = i, carrying the merged tooltip as its
                    // data object, which the marker receives with the highlighted entry.
                    valueY.add(new BarEntry(i, vals, markerDataTop));
                } else {
                    Log.d("myLogs", "valueY.isEmpty");
                }
                // Each group's single-entry list becomes its own data set, named after the group
                // in the build branch below.
                listofValueY.add(valueY);
            }

            List<Integer> colors = new ArrayList<>();
            if(!xAxisLables.isEmpty()){
                //выцепляем цвета из группировки
                String key = xAxisLables.get(0);
                for (int i = 0; i < withrow; i++) {
                    // Colours are taken only from first-group rows that have one, so the list can
                    // be shorter than the segment count.
                    if (Objects.requireNonNull(hashMap.get(key)).get(i).getColor() != null) {
                        colors.add(Color.parseColor(Objects.requireNonNull(hashMap.get(key)).get(i).getColor()));
                    }
                }
            }
            // A freshly inflated chart has no data, so the build branch runs; the update branch
            // would replace the entries of existing data sets by index.
            if (chart.getData() != null &&
                    ((BarData) Objects.requireNonNull(chart.getData())).getDataSetCount() > 0) {
                //Обновление
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barDataSet = (BarDataSet) ((BarData) chart.getData()).getDataSetByIndex(i);
                    barDataSet.setValues(listofValueY.get(i));

                }
                ((BarData) chart.getData()).notifyDataChanged();
                chart.notifyDataSetChanged();

            } else {
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barSet = new BarDataSet(listofValueY.get(i), xAxisLables.get(i));
                    if (!colors.isEmpty()) {
                        // Each data set gets the whole colour array at alpha 150, so segment k of
                        // every stack uses colour k; with no server colours, the first palette
                        // entries are used at alpha 50.
                        barSet.setColors(ArrayUtils.toPrimitive(colors.toArray(new Integer[0])),150);
                    } else {
                        barSet.setColors(getColors(labels.size()),50);
                    }
                    barSet.setDrawValues(widget.getSettings().getShowChartValues());
                    dataSets.add(barSet);
                }
                BarData barData = new BarData(dataSets);
                chart.setData(barData);
            }


            int count = hashMap.size();

            Legend l = chart.getLegend();
            l.setEnabled(false);

            // The chart's own legend is off. When ShowLegend is set, a horizontal RecyclerView
            // lists one item per segment, using the palette by index if no server colours came and
            // colors by index otherwise.
            if (widget.getSettings().getShowLegend()) {
                List<Models.WidgetLegend> legendItems = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    if (colors.isEmpty()) {
                        legendItems.add(new Models.WidgetLegend(OPTIMUM_COLORS_A100[i], labels.get(i)));
                    } else {
                        legendItems.add(new Models.WidgetLegend(colors.get(i), labels.get(i)));
                    }
                }
                if (rvCustomLegend != null) {
                    rvCustomLegend.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    RVWidgetLegendAdapter rvWidgetLegendAdapter = new RVWidgetLegendAdapter(root.getContext(), legendItems);
                    rvCustomLegend.setAdapter(rvWidgetLegendAdapter);
                }

            }
            // With fewer than three groups the labels fit, so the -45 degree tilt set above is
            // removed.
            if (count < 3) {
                xAxis.setLabelRotationAngle(0f);
            }

        }

        XAxis xAxis2 = chart.getXAxis();

        // IndexAxisValueFormatter maps x = i to xAxisLables[i], the group names in first-seen
        // order.
        xAxis2.setValueFormatter(new IndexAxisValueFormatter(xAxisLables));
        Objects.requireNonNull(chart.getData()).setValueFormatter(decimalValueFormatter);
        // Lets the user zoom out to a tenth of the fitted size on both axes.
        chart.setScaleMinima(0.1F, 0.1F);
        chart.setFitBars(true);
        chart.invalidate();//to refresh the drawing
        barChart = chart;
        // MergeTooltip makes a tap highlight the whole stack rather than a single segment.
        chart.setHighlightFullBarEnabled(widget.getSettings().getMergeTooltip());
        // The marker view is attached last; each entry's MarkerData, given as its data object, is
        // available to it through the highlighted entry.
        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker);
        chart.setMarker(mv); // Set the marker to the chart

    }

    /**
     * Renders the analytics reply as a list. The text must be JSON for Models.AnalyticsList; an
     * empty data list shows the no-data text, otherwise a RecyclerView template is inflated into
     * llchart and filled by RVAnalyticsAdapter.
     */
    private void showAnalytics(Object data) {

        widgetBlink(cardView, false);

        // The TypeToken supplies the target Type for Gson; for this non-generic class it gives the
        // same result as passing the class.
        Type type = new TypeToken<Models.AnalyticsList>() {
        }.getType();
        Models.AnalyticsList analyticsList = new Gson().fromJson(data.toString(), type);
        if(analyticsList.getData().isEmpty()){
            TextView tvNoData= root.findViewById(R.id.tvNoData);
            tvNoData.setVisibility(View.VISIBLE);
        }
        else {


            Log.d("myLogs", "analyticsList_" + analyticsList);
            LinearLayout llchart = root.findViewById(R.id.llchart);
            LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
            LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_rv_widget, llchart, true);
            RecyclerView recyclerView = layoutChart.findViewById(R.id.rvList);
            recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
            RVAnalyticsAdapter rvNewsAdapter = new RVAnalyticsAdapter(root.getContext(), analyticsList.getData());
            recyclerView.setAdapter(rvNewsAdapter);
        }
    }

    /**
     * News counterpart of showAnalytics. The reply must be a JSON array of Models.OptimumNews,
     * read through a TypeToken because a generic List type cannot be passed as a class.
     */
    private void showNews(Object data) {
        widgetBlink(cardView, false);

        Type type = new TypeToken<List<Models.OptimumNews>>() {
        }.getType();
        List<Models.OptimumNews> optimumNewsList = new Gson().fromJson(data.toString(), type);
        if(optimumNewsList.isEmpty()){
            TextView tvNoData= root.findViewById(R.id.tvNoData);
            tvNoData.setVisibility(View.VISIBLE);
        }
        else {
            Log.d("myLogs", "newsListZXZ_" + optimumNewsList);
            LinearLayout llchart = root.findViewById(R.id.llchart);
            LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
            LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_rv_widget, llchart, true);
            RecyclerView recyclerView = layoutChart.findViewById(R.id.rvList);
            recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
            RVNewsAdapter rvNewsAdapter = new RVNewsAdapter(root.getContext(), optimumNewsList);
            recyclerView.setAdapter(rvNewsAdapter);
        }
    }

    /**
     * Multiplies each non-null value by 100 in place, changing the object drawWidget then draws;
     * null values stay null.
     */
    private void multiplyDecimalBy100(Models.ChartData chartData) {
        for (Models.RowData rowData : chartData.getList()) {
            if (rowData.getValue() != null) {
                float value = rowData.getValue() * 100;
                //Устанавливаем полученное значение value в исходный объект
                rowData.setValue(value);
            }
        }
    }

    /**
     * Adds up all non-null values, e.g. 10, null and 30 sum to 40. An empty list gives 0, which
     * makes valueAsPercent return NaN or infinity.
     */
    private float getSumValue(Models.ChartData chartData) {
        float allSum=0;
        for (Models.RowData rd : chartData.getList()) {
            if (rd.getValue() != null) {
                //находим общую сумму всех значений
                allSum += rd.getValue();
            }
        }
        return allSum;
    }

    /**
     * Draws one line per distinct Label value. Rows are grouped by Label in first-seen order, a
     * row's x is its index inside its group, and the x-axis text comes from the first group's
     * DatePeriod values. Line colours always come from the palette by series index, so more than
     * 38 series throws; row colours are used only in tooltips.
     */
    private void drawLineChart(Models.ChartData data) {
        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_linear_chart, llchart, true);
        LineChart chart = layoutChart.findViewById(R.id.chart1);
        // Same pager hand-off as the bar builders: touching the chart stops the pager from taking
        // the swipe.
        chart.setOnTouchListener((v, event) -> {
            ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            return false;
        });
        chart.getDescription().setEnabled(false);
        chart.setScaleYEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setAxisLineWidth(1f);
        leftAxis.setAxisMinimum(0f);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        List<String> labels = new ArrayList<>();
        // Grouping is fixed to the Label field here, independent of GroupByField.
        String groupField = "Label";
        HashMap<String, List<Models.RowData>> hashMap = new HashMap<>();
        try {
            Field field = Models.RowData.class.getDeclaredField(groupField);
            field.setAccessible(true);
            // Same grouping as the bar builders, but the new group is keyed by key itself, so no
            // String cast is involved.
            for (Models.RowData rowData : data.getList()) {
                String key;
                if ((field.get(rowData) != null)) {
                    key = Objects.requireNonNull(field.get(rowData)).toString();
                } else {
                    key = "";
                }
                if (!hashMap.containsKey(key)) {
                    List<Models.RowData> list2 = new ArrayList<>();
                    list2.add(rowData);
                    labels.add(key);
                    hashMap.put(key, list2);
                } else {
                    Objects.requireNonNull(hashMap.get(key)).add(rowData);
                }
            }
            Log.d("myLogs", "hashMap0_" + hashMap.size() + "_" + hashMap);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        List<List<Entry>> iLineDataSets = new ArrayList<>();
        ArrayList<String> labels2 = new ArrayList<>();

        // Walks the groups in first-seen order through labels, so series k matches labels[k] and
        // palette colour k.
        for (int k = 0; k < hashMap.size(); k++) {
            String key = labels.get(k);
            List<Entry> valueY = new ArrayList<>();
            for (int y = 0; y < Objects.requireNonNull(hashMap.get(key)).size(); y++) {
                // Only the first series supplies the x-axis texts; the other series share those
                // texts by index.
                if (k == 0) {
                    labels2.add(Objects.requireNonNull(hashMap.get(key)).get(y).getDatePeriod());
                }
                Models.MarkerData markerData = new Models.MarkerData();
                markerData.setTitle(Objects.requireNonNull(hashMap.get(key)).get(y).getDatePeriod());
                List<Models.MarkerItem> markerItems = new ArrayList<>();
                Float value = Objects.requireNonNull(hashMap.get(key)).get(y).getValue();
                String customTooltip = Objects.requireNonNull(hashMap.get(key)).get(y).getValueTooltip();
                if (customTooltip == null) {
                    // The default tooltip pairs Label with the value at two decimals, e.g. A:
                    // 12.50; a custom ValueTooltip replaces it entirely.
                    customTooltip = Objects.requireNonNull(hashMap.get(key)).get(y).getLabel() + ": " + String.format(Locale.getDefault(), "%.2f", value);
                }
                String colorTooltip;
                if (Objects.requireNonNull(hashMap.get(key)).get(y).getColor() == null) {
                    // Tooltip colour falls back to the series' palette colour as #RRGGBB, which is
                    // the colour the line itself is drawn in.
                    colorTooltip = String.format("#%06X", (OPTIMUM_COLORS_A100[k] & 0xFFFFFF));
                } else {
                    colorTooltip = Objects.requireNonNull(hashMap.get(key)).get(y).getColor();
                }

                markerItems.add(new Models.MarkerItem(colorTooltip, customTooltip));
                markerData.setMarkers(markerItems);
                // Rows with no value get no point, but y still advances, so the following points
                // keep their x positions and the line joins the neighbours across the gap.
                if (value != null) {
                    valueY.add(new Entry(y, value, markerData));
                }
            }
            iLineDataSets.add(valueY);
        }

        // A new chart has no data, so the else branch builds the data sets, as in the bar
        // builders.
        if (chart.getData() != null &&
                ((LineData) Objects.requireNonNull(chart.getData())).getDataSetCount() > 0) {
            for (int i = 0; i < iLineDataSets.size(); i++) {
                LineDataSet lineDataSet = (LineDataSet) ((LineData) chart.getData()).getDataSetByIndex(i);
                lineDataSet.setValues(iLineDataSets.get(i));
            }

            ((LineData) chart.getData()).notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < iLineDataSets.size(); i++) {
                // Each series is named after its group and drawn in palette colour i, at alpha 150
                // for the line and full alpha for the circles; values are drawn only when
                // ShowChartValues is set.
                LineDataSet lineDataSet = new LineDataSet(iLineDataSets.get(i), labels.get(i));
                lineDataSet.setColor(OPTIMUM_COLORS_A100[i], 150);
                lineDataSet.setColor(OPTIMUM_COLORS_A100[i], 150);
                lineDataSet.setCircleColor(OPTIMUM_COLORS_A100[i]);
                lineDataSet.setLineWidth(1f);
                lineDataSet.setCircleRadius(3f);
                lineDataSet.setDrawCircleHole(false);
                lineDataSet.setValueTextSize(9f);
                lineDataSet.setDrawValues(Objects.requireNonNull(widget.getSettings()).getShowChartValues());
                dataSets.add(lineDataSet);
            }
            LineData lineData = new LineData(dataSets);
            lineData.setValueFormatter(decimalValueFormatter);
            // Extra offsets of 30 at the top and 10 at the bottom leave room above the highest
            // point and below the axis labels.
            chart.setExtraOffsets(0f,30f,0f,10f);
            chart.setData(lineData);
            // Point x = y maps to labels2[y], the first series' DatePeriod at that index.
            chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels2));
            Legend l = chart.getLegend();
            l.setEnabled(false);
            // The custom legend lists one palette-coloured item per series in first-seen order.
            if (Objects.requireNonNull(widget.getSettings()).getShowLegend()) {
                List<Models.WidgetLegend> legendItems = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    legendItems.add(new Models.WidgetLegend(OPTIMUM_COLORS_A100[i], labels.get(i)));
                }

                if (rvCustomLegend != null) {
                    rvCustomLegend.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    RVWidgetLegendAdapter rvWidgetLegendAdapter = new RVWidgetLegendAdapter(root.getContext(), legendItems);
                    rvCustomLegend.setAdapter(rvWidgetLegendAdapter);
                }

            }
        }
        chart.invalidate();//to refresh the drawing
        lineChart = chart;
        // Unlike the bar builders, this marker view also receives labels2.
        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker, labels2);
        chart.setMarker(mv); // Set the marker to the chart

    }

    /**
     * Grouped vertical bars. Rows are grouped by GroupByField into x positions, and row position i
     * across all groups forms series i, so series i holds one bar per group at x = j. The series
     * count withrow is the first group's size; when there is more than one series, the bars of a
     * group stand side by side.
     */
    private void drawVHistChart(Models.ChartData data) {
        Log.d("myLogs", "drawVHistChart");

        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_vert_histogram_chart, llchart, true);
        BarChart chart = layoutChart.findViewById(R.id.chart1);
        chart.setOnTouchListener((v, event) -> {
            ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            return false;
        });
        chart.getDescription().setEnabled(false);
        chart.setScaleYEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularityEnabled(true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // As in the stacked builder, an empty GroupByField skips the build and a missing field
        // leaves no groups.
        String groupField = Objects.requireNonNull(widget.getSettings()).getGroupByField();
        ArrayList<String> xAxisLables = new ArrayList<>();

        if (groupField.isEmpty()) {
            Log.d("myLogs", "Пока с сервера всегда приходит группа");
        } else {
            HashMap<String, List<Models.RowData>> hashMap = new HashMap<>();
            try {
                Field field = Models.RowData.class.getDeclaredField(groupField);
                field.setAccessible(true);
                Log.d("myLogs", "field_" + field);

                for (Models.RowData rowData : data.getList()) {
                    String key;
                    //Если значение имеет null то пока в качесвое ключа возьмем ""
                    if ((field.get(rowData) != null)) {
                        key = Objects.requireNonNull(field.get(rowData)).toString();
                    } else {
                        key = "";
                    }
                    if (!hashMap.containsKey(key)) {
                        List<Models.RowData> list2 = new ArrayList<>();
                        list2.add(rowData);
                        // As in the stacked builder, the new group's key is the field value cast
                        // to String.
                        String xAxisLabelsText = (String) field.get(rowData);
                        if (xAxisLabelsText == null) {
                            xAxisLabelsText = "";
                        }
                        xAxisLables.add(xAxisLabelsText);
                        hashMap.put(xAxisLabelsText, list2);
                    } else {
                        Objects.requireNonNull(hashMap.get(key)).add(rowData);
                    }
                }
                Log.d("myLogs", "xAxisLables_" + xAxisLables);
                Log.d("myLogs", "hashMap1_" + hashMap.size() + "_" + hashMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);

            }
            List<List<BarEntry>> listofValueY = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            int withrow = 0;
            if (!xAxisLables.isEmpty()) {
                withrow = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).size();//размер группы
            }
            ArrayList<Integer> colors = new ArrayList<>();

            // Colours are taken from the first group's rows, with the palette colour of the same
            // position as the fallback.
            if(!xAxisLables.isEmpty()){
                String key = xAxisLables.get(0);
                for (int i = 0; i < withrow; i++) {
                    if (Objects.requireNonNull(hashMap.get(key)).get(i).getColor() != null) {
                        colors.add(Color.parseColor(Objects.requireNonNull(hashMap.get(key)).get(i).getColor()));
                    } else {
                        colors.add(OPTIMUM_COLORS_A100[i]);
                    }
                }
            }
            // Series names come from the first group: DatePeriod when grouping by Label, Label
            // otherwise. They name the data sets and the legend items.
            for (int i = 0; i < withrow; i++) {
                if (groupField.equals("Label")) {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getDatePeriod());
                } else {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getLabel());
                }

            }
            // Outer loop over series i, inner loop over groups j: entry (j, value) is group j's
            // i-th row.
            for (int i = 0; i < withrow; i++) {
                ArrayList<BarEntry> valueY = new ArrayList<>();
                for (int j = 0; j < xAxisLables.size(); j++) {
                    Models.MarkerData markerDataTop = new Models.MarkerData();
                    String xAxisLable = xAxisLables.get(j);
                    markerDataTop.setTitle(xAxisLable);

                    List<Models.MarkerItem> markersTop = new ArrayList<>();
                    //В группе может оказаться меньше элементов, чем в первой
                    boolean isItem = true;
                    // A group with fewer rows than the first gets a NaN bar for each missing
                    // position and a log entry, instead of an IndexOutOfBoundsException.
                    if ((Objects.requireNonNull(hashMap.get(xAxisLable))).size() <= i) {
                        AppLog.writeToLog("DemoWidget", widget.getName() + "_" + widget.getId() + " В группе " + xAxisLable + " нет " + i + " элемента");
                        isItem = false;
                    }
                    Float value = null;
                    if (isItem) {
                        value = Objects.requireNonNull(hashMap.get(xAxisLable)).get(i).getValue();
                    }
                    // NaN keeps the bar slot; decimalValueFormatter prints nothing for it.
                    if (value == null) {
                        value = Float.NaN;
                    }

                    String valueDecimal;
                    // NaN % 1 is NaN and NaN > 0 is false, so a missing value is formatted with
                    // %.0f and reads NaN in the tooltip text.
                    float remainder = value % 1;
                    if (remainder > 0) {
                        valueDecimal = String.format(Locale.getDefault(), "%.2f", value);
                    } else {
                        valueDecimal = String.format(Locale.getDefault(), "%.0f", value);
                    }

                    // With several series, the tooltip lists one coloured item for this bar; with
                    // a single series, the value goes into the title instead and the item list
                    // stays empty.
                    if (withrow > 1) {
                        //Если есть кастомный тултип то подставляем его
                        String customTooltip = null;
                        if (isItem) {
                            customTooltip = Objects.requireNonNull(hashMap.get(xAxisLable)).get(i).getValueTooltip();
                        }
                        if (customTooltip == null) {
                            String tooltipLabel;
                            if (groupField.equals("Label")) {
                                // The label is the series name at position i, read from the first
                                // group, which always has that row.
                                tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getDatePeriod();
                            } else {
                                tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getLabel();
                            }
                            if (tooltipLabel != null) {
                                customTooltip = tooltipLabel + ": " + valueDecimal;
                            } else {
                                customTooltip = valueDecimal;
                            }
                        }
                        String color = null;
                        if (isItem) {
                            color = Objects.requireNonNull(hashMap.get(xAxisLable)).get(i).getColor();
                        }
                        if (color == null) {
                            // The tooltip colour falls back to the palette colour of the series
                            // position, as #RRGGBB.
                            color = String.format("#%06X", (OPTIMUM_COLORS_A100[i] & 0xFFFFFF));
                        }
                        markersTop.add(new Models.MarkerItem(color, customTooltip));
                    } else {
                        markerDataTop.setTitle(xAxisLable + ": " + valueDecimal);
                    }

                    markerDataTop.setMarkers(markersTop);
                    // x = j is the group's index, later shifted by groupBars when there are
                    // several series.
                    valueY.add(new BarEntry(j, value, markerDataTop));


                }
                // This loop runs only when there is at least one group, so valueY always has
                // entries here and each list lands at index i in order.
                if(!valueY.isEmpty()){
                    listofValueY.add(i, valueY);
                }

            }


            // A fresh chart has no data, so the data sets are built in the else branch, one per
            // series.
            if (chart.getData() != null &&
                    ((BarData) Objects.requireNonNull(chart.getData())).getDataSetCount() > 0) {
                //Обновление

                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barDataSet = (BarDataSet) ((BarData) chart.getData()).getDataSetByIndex(i);
                    barDataSet.setValues(listofValueY.get(i));

                }
                ((BarData) chart.getData()).notifyDataChanged();
                chart.notifyDataSetChanged();

            } else {
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                for (int i = 0; i < listofValueY.size(); i++) {
                    // Each series is named by its position name and coloured by position.
                    BarDataSet barSet = new BarDataSet(listofValueY.get(i), labels.get(i));
                    if (!colors.isEmpty()) {
                        // colors is indexed by series and holds one colour for each series.
                        barSet.setColor(colors.get(i), 150);
                    } else {
                        barSet.setColor(OPTIMUM_COLORS_A100[i], 150);
                    }
                    //Включение значения над барами
                    barSet.setDrawValues(widget.getSettings().getShowChartValues());
                    dataSets.add(barSet);
                }
                BarData barData = new BarData(dataSets);
                chart.setData(barData);
            }

            int count = hashMap.size();
            // Bar layout: a width of 0.8/withrow gives a group width of withrow*(0.8/withrow) +
            // 0.2 = 1 per group, so the axis runs from 0 to the group count. E.g. 3 series and 4
            // groups: bars 0.267 wide, axis from 0 to 4.
            chart.getBarData().setBarWidth(0.8f / withrow);
            chart.getXAxis().setAxisMinimum(0);
            chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(0.2f, 0f) * count);
            if (withrow > 1) {
                // groupBars then moves the bars of each group side by side within [j, j+1], so the
                // axis labels are centred on each group.
                chart.groupBars(0f, 0.2f, 0f);
                xAxis.setCenterAxisLabels(true);
            }


            Legend l = chart.getLegend();
            l.setEnabled(false);
            // Legend items follow the series, coloured from colors when any exist, with null
            // series names shown as empty text.
            if (widget.getSettings().getShowLegend()) {
                List<Models.WidgetLegend> legendItems = new ArrayList<>();

                for (int i = 0; i < labels.size(); i++) {
                    if (colors.isEmpty()) {
                        legendItems.add(new Models.WidgetLegend(OPTIMUM_COLORS_A100[i], labels.get(i) != null ? labels.get(i) : ""));
                    } else {
                        legendItems.add(new Models.WidgetLegend(colors.get(i), labels.get(i) != null ? labels.get(i) : ""));
                    }
                }
                if (rvCustomLegend != null) {
                    rvCustomLegend.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    RVWidgetLegendAdapter rvWidgetLegendAdapter = new RVWidgetLegendAdapter(root.getContext(), legendItems);
                    rvCustomLegend.setAdapter(rvWidgetLegendAdapter);
                }

            }
            // With fewer than three groups the -45 degree tilt is removed.
            if (count < 3) {
                xAxis.setLabelRotationAngle(0f);
            }
        }
        // One label per group, so every group name can be shown.
        xAxis.setLabelCount((xAxisLables.size()));
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisLables));
        Objects.requireNonNull(chart.getData()).setValueFormatter(decimalValueFormatter);
        chart.setFitBars(true);
        chart.setScaleMinima(0.1F, 0.1F);
        chart.invalidate();//to refresh the drawing
        barChart = chart;
        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker);
        chart.setMarker(mv); // Set the marker to the chart
    }

    /**
     * Overlapping vertical bars. Rows are grouped by GroupByField into x positions (labels), and
     * row position y across the groups becomes data set y. With more than one data set, all bars
     * of a group are drawn at the same x with falling alpha, so later sets lie over earlier ones.
     * MergeTooltip decides whether a tooltip lists the whole group or only the tapped row.
     */
    private void drawVHistChartIncreasing(Models.ChartData data) {

        Log.d("myLogs", "drawVHistChartIncreasing");
        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_vert_histogram_chart, llchart, true);
        BarChart chart = layoutChart.findViewById(R.id.chart1);
        chart.setOnTouchListener((v, event) -> {
            ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            return false;
        });
        chart.getDescription().setEnabled(false);
        chart.setScaleYEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularityEnabled(true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        String groupField = Objects.requireNonNull(widget.getSettings()).getGroupByField();
        ArrayList<String> labels = new ArrayList<>();
        // count ends as the number of data sets. It stays 0 when GroupByField is empty, which
        // keeps the group-highlight listener below switched off.
        int count = 0;

        if (groupField.isEmpty()) {
            Log.d("myLogs", "Пока с сервера всегда приходит группа");
        } else {
            HashMap<String, List<Models.RowData>> hashMap = new HashMap<>();
            try {
                Field field = Models.RowData.class.getDeclaredField(groupField);
                field.setAccessible(true);
                Log.d("myLogs", "field_" + field);

                for (Models.RowData rowData : data.getList()) {
                    String key;
                    //Если значение имеет null то пока в качесвое ключа возьмем ""
                    if ((field.get(rowData) != null)) {
                        key = Objects.requireNonNull(field.get(rowData)).toString();
                    } else {
                        key = "";
                    }
                    if (!hashMap.containsKey(key)) {
                        List<Models.RowData> list2 = new ArrayList<>();
                        list2.add(rowData);
                        String xAxisLabelsText = (String) field.get(rowData);
                        if (xAxisLabelsText == null) {
                            xAxisLabelsText = "";
                        }
                        // As in the other builders, the new group is keyed by the field value cast
                        // to String.
                        labels.add(xAxisLabelsText);
                        hashMap.put(xAxisLabelsText, list2);
                    } else {
                        Objects.requireNonNull(hashMap.get(key)).add(rowData);
                    }
                }
                Log.d("myLogs", "xAxisLables_" + labels);
                Log.d("myLogs", "hashMap1_" + hashMap.size() + "_" + hashMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);

            }
            List<List<BarEntry>> listofValueY = new ArrayList<>();
            List<String> xAxisLables = new ArrayList<>();
            int withrow = 0;
            if (!labels.isEmpty()) {
                // Here withrow counts groups rather than rows, and it drives the tooltip pass.
                withrow = labels.size();//количество рядов
            }

            //Создаем список с тултипами для каждой группы
            List<Models.MarkerData> mdToolTipWWW = new ArrayList<>();
            List<List<Models.MarkerItem>> rowMarkersWWW = new ArrayList<>();
            // For each group this builds a MarkerData listing all its rows' tooltips (the merged
            // view) and rowMarkers, one slot per row holding that row's item or null, so the
            // unmerged view can look up row y of group l directly.
            for (int i = 0; i < withrow; i++) {
                Models.MarkerData markerDataTop = new Models.MarkerData();
                String xAxisLable = labels.get(i);
                markerDataTop.setTitle(xAxisLable);
                List<Models.MarkerItem> markersTop = new ArrayList<>();
                List<Models.MarkerItem> rowMarkers = new ArrayList<>();
                for (int j = 0; j < Objects.requireNonNull(hashMap.get(xAxisLable)).size(); j++) {
                    String tooltipLabel;
                    if (groupField.equals("Label")) {
                        tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLable)).get(j).getDatePeriod();
                    } else {
                        tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLable)).get(j).getLabel();
                    }
                    String customTooltip = Objects.requireNonNull(hashMap.get(xAxisLable)).get(j).getValueTooltip();
                    if (customTooltip == null) {
                        Float value = Objects.requireNonNull(hashMap.get(xAxisLable)).get(j).getValue();
                        if (value != null) {
                            float remainder = value % 1;
                            if (remainder > 0) {
                                customTooltip = tooltipLabel + ": " + String.format(Locale.getDefault(), "%.2f", value);
                            } else {
                                customTooltip = tooltipLabel + ": " + String.format(Locale.getDefault(), "%.0f", value);
                            }
                        }

                    } else {
                        // A custom ValueTooltip is prefixed with the row's name here, unlike in
                        // the other builders, e.g. name: text.
                        customTooltip = tooltipLabel + ": " + customTooltip;
                    }

                    String colorTooltip = Objects.requireNonNull(hashMap.get(xAxisLable)).get(j).getColor();
                    if (colorTooltip == null) {
                        // The palette fallback uses the row position j, so a position has the same
                        // tooltip colour in every group.
                        colorTooltip = String.format("#%06X", (OPTIMUM_COLORS_A100[j] & 0xFFFFFF));
                    }
                    //Убираем нулы чтобы не было пустых тултипов
                    if (customTooltip != null) {
                        markersTop.add(new Models.MarkerItem(colorTooltip, customTooltip));
                        // The same MarkerItem object goes into both lists, keeping rowMarkers
                        // aligned with the rows.
                        rowMarkers.add(markersTop.get(markersTop.size() - 1));
                    } else {
                        // The null slot keeps the later positions at their indexes when a row has
                        // neither a tooltip nor a value.
                        rowMarkers.add(null);
                    }

                }
                markerDataTop.setMarkers(markersTop);

                mdToolTipWWW.add(markerDataTop);
                rowMarkersWWW.add(rowMarkers);

            }
            Log.d("myLogs", "mdToolTipWWW_" + mdToolTipWWW);


            int position = 0;
            if (!labels.isEmpty()) {
                // position is the first group's size and sets how many data sets are built; a
                // longer group contributes bars only for its first position rows.
                position = Objects.requireNonNull(hashMap.get(labels.get(0))).size();//размер группы
            }
            //Создаем списки со значениями для дата сета каждый массив идет на одну колонку
            for (int y = 0; y < position; y++) {
                // Each pass builds data set y, with one bar per group at x = l.
                List<BarEntry> valueY = new ArrayList<>();
                for (int l = 0; l < labels.size(); l++) {
                    String xAxislabel = labels.get(l);
                    Float value;
                    try {
                        // A group shorter than the first throws IndexOutOfBoundsException here;
                        // the exception is caught and the bar becomes NaN.
                        value = Objects.requireNonNull(hashMap.get(xAxislabel)).get(y).getValue();//получаем значение ячейки если оно есть
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        value = null;
                    }
                    if (value == null) {
                        value = Float.NaN;
                    }
                    // With MergeTooltip, every bar of group l shares the group's combined
                    // MarkerData. Otherwise each bar gets a fresh MarkerData holding only its own
                    // row's item, or none when that row is missing or had no tooltip.
                    if (widget.getSettings().getMergeTooltip()) {
                        valueY.add(new BarEntry(l, value, mdToolTipWWW.get(l)));
                    } else {
                        Models.MarkerData markerData = new Models.MarkerData();
                        markerData.setTitle(xAxislabel);


                        List<Models.MarkerItem> markersTopNew = new ArrayList<>();
                        if (y < rowMarkersWWW.get(l).size() && rowMarkersWWW.get(l).get(y) != null) {
                            markersTopNew.add(rowMarkersWWW.get(l).get(y));
                        }
                        markerData.setMarkers(markersTopNew);
                        valueY.add(new BarEntry(l, value, markerData));
                    }


                    //Создаем списки для xAxislabels
                    if (l == 0) {
                        // On the first group only, the per-position names are collected; they name
                        // the data sets and legend, while the x axis shows the group names from
                        // labels.
                        if (groupField.equals("Label")) {
                            xAxisLables.add(Objects.requireNonNull(hashMap.get(labels.get(0))).get(y).getDatePeriod());
                        } else {
                            xAxisLables.add(Objects.requireNonNull(hashMap.get(labels.get(0))).get(y).getLabel());
                        }
                    }

                }
                //на каждом шаге цикла из одинаковых значений под одной меткой собираем entry
                listofValueY.add(y, valueY);

            }

            // Server colours come from the first group's rows that have one, so the list can be
            // shorter than the number of data sets.
            List<Integer> colors = new ArrayList<>();
            if (!labels.isEmpty()) {
                String key = labels.get(0);
                for (int i = 0; i < position; i++) {
                    if (Objects.requireNonNull(hashMap.get(key)).get(i).getColor() != null) {
                        colors.add(Color.parseColor(Objects.requireNonNull(hashMap.get(key)).get(i).getColor()));
                    }
                }

            }
            if (chart.getData() != null &&
                    ((BarData) Objects.requireNonNull(chart.getData())).getDataSetCount() > 0) {
                //Обновление
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barDataSet = (BarDataSet) ((BarData) chart.getData()).getDataSetByIndex(i);
                    barDataSet.setValues(listofValueY.get(i));

                }
                ((BarData) chart.getData()).notifyDataChanged();
                chart.notifyDataSetChanged();

            } else {
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barSet = new BarDataSet(listofValueY.get(i), xAxisLables.get(i));
                    // Server colours get a falling alpha, (255*(n-i))/n in integer arithmetic:
                    // with 3 data sets that is 255, 170 and 85, so later, overlying sets are
                    // fainter. Palette colours keep full alpha.
                    if (!colors.isEmpty()) {
                        //установка цветов с сервера
                        barSet.setColor(colors.get(i), (255 * (listofValueY.size() - i)) / listofValueY.size());
                    } else {
                        //установка цветов из констант
                        barSet.setColor(OPTIMUM_COLORS_A100[i]);
                    }

                    //Включение значения над барами
                    barSet.setDrawValues(widget.getSettings().getShowChartValues());
                    dataSets.add(barSet);
                }
                BarData barData = new BarData(dataSets);
                chart.setData(barData);
            }

            float groupSpace;
            float barSpace;
            count = listofValueY.size();
            int countBar = hashMap.size();
            // Several data sets: a bar width of 1/n and a bar space of -1/n give a group width of
            // n*(1/n - 1/n) + 1 = 1, and groupBars puts every set's bar at the same centre, 0.5
            // plus the group index. E.g. n = 3: bars 0.333 wide, all at 0.5, 1.5 and so on.
            if (count > 1) {
                groupSpace = 1f / count;
                barSpace = -1f * groupSpace;
                chart.getBarData().setBarWidth(groupSpace);
                chart.getXAxis().setAxisMinimum(0);
                chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(1f, barSpace) * countBar);
                chart.groupBars(0, 1f, barSpace);
            } else {
                // One data set: bar width 0.8 and group width 0.8 + 0.2 = 1, so the axis spans
                // -0.5 to the group count, with ungrouped bars at x = l.
                Log.d("myLogs", "VCB_" + (float) count);
                groupSpace = 0.8f / count;//Ширина бара
                barSpace = 0.2f;
                chart.getBarData().setBarWidth(groupSpace);
                chart.getXAxis().setAxisMinimum(-0.5f);
                chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(barSpace, 0f) * countBar);
                chart.setFitBars(true);
            }

            Legend l = chart.getLegend();
            l.setEnabled(false);

            // Legend items come from the per-position names, coloured from colors by index when
            // any exist, otherwise from the palette.
            if (widget.getSettings().getShowLegend()) {
                List<Models.WidgetLegend> legendItems = new ArrayList<>();
                for (int i = 0; i < xAxisLables.size(); i++) {
                    if (colors.isEmpty()) {
                        legendItems.add(new Models.WidgetLegend(OPTIMUM_COLORS_A100[i], xAxisLables.get(i)));
                    } else {
                        legendItems.add(new Models.WidgetLegend(colors.get(i), xAxisLables.get(i)));
                    }
                }
                if (rvCustomLegend != null) {
                    rvCustomLegend.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    RVWidgetLegendAdapter rvWidgetLegendAdapter = new RVWidgetLegendAdapter(root.getContext(), legendItems);
                    rvCustomLegend.setAdapter(rvWidgetLegendAdapter);
                }

            }
            // With fewer than three groups the labels are untilted, and they are centred when the
            // bars were grouped.
            if (countBar < 3) {
                xAxis.setLabelRotationAngle(0f);
                if (count > 1) {
                    xAxis.setCenterAxisLabels(true);
                }
            }
        }

        // The axis shows the group names from labels; in this method xAxisLables names the data
        // sets.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        Objects.requireNonNull(chart.getData()).setValueFormatter(decimalValueFormatter);
        chart.setScaleMinima(0.1F, 0.1F);
        chart.invalidate();//to refresh the drawing
        barChart = chart;
        Log.d("myLogs", "Increase_MergeTooltip_" + widget.getSettings().getMergeTooltip());
        // Only for overlapping groups with MergeTooltip: a tap is replaced by a highlight at the
        // same x on data set 1 with no stack index. Every set in a group shares that x and, in
        // this mode, the same MarkerData, so the marker shows the whole group.
        if (count > 1 && widget.getSettings().getMergeTooltip())  {
        //Подсвечиваем всю группу по координате нажатого элемента
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    Log.d("myLogs", "CVBXF_" + h.getX() + "_" + e);
                    Highlight highlight = new Highlight(h.getX(), 1, -1);
                    chart.highlightValues(new Highlight[]{highlight});
                }

                @Override
                public void onNothingSelected() {
                }
            });
        }
        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker);
        chart.setMarker(mv); // Set the marker to the chart

    }

    /**
     * Grouped horizontal bars, built like drawVHistChart but on a HorizontalBarChart: groups are x
     * positions in reversed first-seen order, and row position i across the groups forms series i.
     * Unlike the vertical builder, every entry gets a coloured tooltip item, even with a single
     * series.
     */
    private void drawHHistChart(Models.ChartData data) {
        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_hor_histogram_chart, llchart, true);
        HorizontalBarChart chart = layoutChart.findViewById(R.id.chart1);
        chart.setOnTouchListener((v, event) -> {
            ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            return false;
        });
        chart.getDescription().setEnabled(false);
        // X scaling is off for the horizontal charts, and the zoom bar scales Y for chart type 3
        // to match.
        chart.setScaleXEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(90f);
        xAxis.setDrawGridLines(false);
        // Labels are centred from the start, for the grouped layout set further down.
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularityEnabled(true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setGranularity(1f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(0f);


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setGranularity(1f);
        rightAxis.setDrawGridLines(true);
        rightAxis.setAxisMinimum(0f);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        String groupField = Objects.requireNonNull(widget.getSettings()).getGroupByField();
        ArrayList<String> xAxisLables = new ArrayList<>();

        if (groupField.isEmpty()) {
            Log.d("myLogs", "Пока с сервера всегда приходит группа");
        } else {
            HashMap<String, List<Models.RowData>> hashMap = new HashMap<>();
            try {
                Field field = Models.RowData.class.getDeclaredField(groupField);
                field.setAccessible(true);

                for (Models.RowData rowData : data.getList()) {
                    String key;
                    //Если значение имеет null то пока в качесвое ключа возьмем ""
                    if ((field.get(rowData) != null)) {
                        key = Objects.requireNonNull(field.get(rowData)).toString();
                    } else {
                        key = "";
                    }
                    if (!hashMap.containsKey(key)) {
                        List<Models.RowData> list2 = new ArrayList<>();
                        list2.add(rowData);
                        // Keyed by key itself, so no String cast is involved here.
                        xAxisLables.add(key);
                        hashMap.put(key, list2);
                    } else {
                        Objects.requireNonNull(hashMap.get(key)).add(rowData);
                    }
                }

                Log.d("myLogs", "hashMap2_" + hashMap.size() + "_" + hashMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Reversing puts the first-seen group at the highest x and the last-seen one at 0.
            // From here on, the first group of xAxisLables is the last-seen one, and it sets
            // withrow, the colours and the series names.
            Collections.reverse(xAxisLables);
            List<List<BarEntry>> listofValueY = new ArrayList<>();
            List<String> labels = new ArrayList<>();

            List<BarEntry> valueY = new ArrayList<>();
            int withrow = 0;
            if (!xAxisLables.isEmpty()) {
                // withrow is that group's row count; the other groups are read at indexes below
                // it.
                withrow = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).size();//размер группы
            }
            ArrayList<Integer> colors = new ArrayList<>();
            if (!xAxisLables.isEmpty()) {
                String key = xAxisLables.get(0);
                for (int i = 0; i < withrow; i++) {
                    if (Objects.requireNonNull(hashMap.get(key)).get(i).getColor() != null) {
                        colors.add(Color.parseColor(Objects.requireNonNull(hashMap.get(key)).get(i).getColor()));
                    }
                }

            }

            // Outer loop over series i, inner loop over groups j, as in drawVHistChart.
            for (int i = 0; i < withrow; i++) {
               valueY = new ArrayList<>();
                for (int j = 0; j < xAxisLables.size(); j++) {
                    Models.MarkerData markerDataTop = new Models.MarkerData();
                    String xAxisLable = xAxisLables.get(j);
                    markerDataTop.setTitle(xAxisLable);
                    List<Models.MarkerItem> markersTop = new ArrayList<>();
                    //В группе может оказаться меньше элементов, чем в первой
                    boolean isItem = true;
                    // Missing rows in a shorter group become NaN bars with a log entry, as in
                    // drawVHistChart.
                    if ((Objects.requireNonNull(hashMap.get(xAxisLable))).size() <= i) {
                        AppLog.writeToLog("DemoWidget", widget.getName() + "_" + widget.getId() + " В группе " + xAxisLable + " нет " + i + " элемента");
                        isItem = false;
                    }
                    Float value = null;
                    if (isItem) {
                        value = Objects.requireNonNull(hashMap.get(xAxisLable)).get(i).getValue();
                    }
                    if (value == null) {
                        value = Float.NaN;
                    }
                    //Если есть кастомный тултип то подставляем его
                    String customTooltip = null;
                    if (isItem) {
                        customTooltip = Objects.requireNonNull(hashMap.get(xAxisLable)).get(i).getValueTooltip();
                    }
                    if (customTooltip == null) {
                        String tooltipLabel;
                        if (groupField.equals("Label")) {
                            // The label comes from the first group after reversal, at position i,
                            // so the tooltip names the series.
                            tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getDatePeriod();
                        } else {
                            tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getLabel();
                        }
                        String valueDecimal;
                        float remainder = value % 1;
                        if (remainder > 0) {
                            valueDecimal = String.format(Locale.getDefault(), "%.2f", value);
                        } else {
                            valueDecimal = String.format(Locale.getDefault(), "%.0f", value);
                        }
                        customTooltip = tooltipLabel + ": " + valueDecimal;
                    }


                    String color = null;
                    if (isItem) {
                        color = Objects.requireNonNull(hashMap.get(xAxisLable)).get(i).getColor();
                    }
                    if (color == null) {
                        // The tooltip colour falls back to the palette colour of the series
                        // position.
                        color = String.format("#%06X", (OPTIMUM_COLORS_A100[i] & 0xFFFFFF));

                    }
                    markersTop.add(new Models.MarkerItem(color, customTooltip));

                    markerDataTop.setMarkers(markersTop);
                    valueY.add(new BarEntry(j, value, markerDataTop));
                }
                listofValueY.add(valueY);
                // Series names are collected inside the series loop, so labels[i] matches
                // listofValueY[i].
                if (groupField.equals("Label")) {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getDatePeriod());
                } else {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getLabel());
                }
            }

            if (chart.getData() != null &&
                    ((BarData) Objects.requireNonNull(chart.getData())).getDataSetCount() > 0) {
                //Обновление
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barDataSet = (BarDataSet) ((BarData) chart.getData()).getDataSetByIndex(i);
                    barDataSet.setValues(listofValueY.get(i));

                }
                ((BarData) chart.getData()).notifyDataChanged();
                chart.notifyDataSetChanged();

            } else {
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barSet = new BarDataSet(listofValueY.get(i), labels.get(i));
                    if (!colors.isEmpty()) {
                        barSet.setColor(colors.get(i), 150);
                    } else {
                        barSet.setColor(OPTIMUM_COLORS_A100[i], 150);
                    }
                    barSet.setDrawValues(widget.getSettings().getShowChartValues());
                    dataSets.add(barSet);
                }
                BarData barData = new BarData(dataSets);
                chart.setData(barData);
            }

            float barSpace;
            float groupSpace;
            int countGroup = hashMap.size();

            // Same layout arithmetic as drawVHistChart: each group is 1 wide and the axis spans 0
            // to the group count; the bars are grouped only when there is more than one series.
            chart.getBarData().setBarWidth(0.8f / withrow);
            chart.getXAxis().setAxisMinimum(0);
            chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(0.2f, 0f) * countGroup);
            if (withrow > 1) {
                barSpace = 0f;
                groupSpace = 0.2f;
                chart.groupBars(0f, groupSpace, barSpace);
            }
            Legend l2 = chart.getLegend();
            l2.setEnabled(false);

            // Legend items follow the series names, coloured from colors by index or from the
            // palette.
            if (widget.getSettings().getShowLegend()) {
                List<Models.WidgetLegend> legendItems = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    if (colors.isEmpty()) {
                        legendItems.add(new Models.WidgetLegend(OPTIMUM_COLORS_A100[i], labels.get(i)));
                    } else {
                        legendItems.add(new Models.WidgetLegend(colors.get(i), labels.get(i)));
                    }
                }
                if (rvCustomLegend != null) {
                    rvCustomLegend.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    RVWidgetLegendAdapter rvWidgetLegendAdapter = new RVWidgetLegendAdapter(root.getContext(), legendItems);
                    rvCustomLegend.setAdapter(rvWidgetLegendAdapter);
                }

            }
        }

        Log.d("myLogs", "xAxisLables_" + xAxisLables);
        // The axis formatter uses the reversed group list, so each x shows its group's name.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisLables));
        Objects.requireNonNull(chart.getData()).setValueFormatter(decimalValueFormatter);
        chart.setScaleMinima(0.1F, 0.1F);
        chart.setExtraOffsets(0f, 0f, 0f, 10f);
        chart.invalidate();//to refresh the drawing
        barChart = chart;
        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker);
        chart.setMarker(mv);// Set the marker to the chart
    }

    /**
     * Stacked horizontal bars: the same grouping as drawVHistChartStacked, with one stacked entry
     * per group at x = i, but with the groups in reversed first-seen order and the values drawn
     * inside the bars.
     */
    private void drawHHistChartStacked(Models.ChartData data) {
        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_hor_histogram_chart, llchart, true);
        HorizontalBarChart chart = layoutChart.findViewById(R.id.chart1);
        chart.setOnTouchListener((v, event) -> {
            ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            return false;
        });
        chart.getDescription().setEnabled(false);
        chart.setScaleXEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularityEnabled(true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setGranularity(1f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(0f);


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setGranularity(1f);
        rightAxis.setDrawGridLines(true);
        rightAxis.setAxisMinimum(0f);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        String groupField = Objects.requireNonNull(widget.getSettings()).getGroupByField();
        ArrayList<String> xAxisLables = new ArrayList<>();

        if (groupField.isEmpty()) {
            Log.d("myLogs", "Пока с сервера всегда приходит группа");
        } else {
            HashMap<String, List<Models.RowData>> hashMap = new HashMap<>();
            try {
                Field field = Models.RowData.class.getDeclaredField(groupField);
                field.setAccessible(true);

                for (Models.RowData rowData : data.getList()) {
                    String key;
                    //Если значение имеет null то пока в качесвое ключа возьмем ""
                    if ((field.get(rowData) != null)) {
                        key = Objects.requireNonNull(field.get(rowData)).toString();
                    } else {
                        key = "";
                    }
                    if (!hashMap.containsKey(key)) {
                        List<Models.RowData> list2 = new ArrayList<>();
                        list2.add(rowData);
                        xAxisLables.add(key);
                        hashMap.put(key, list2);
                    } else {
                        Objects.requireNonNull(hashMap.get(key)).add(rowData);
                    }
                }
                Log.d("myLogs", "hashMap2_" + hashMap.size() + "_" + hashMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // After reversing, the last-seen group sets the segment count, the segment names and
            // the colours.
            Collections.reverse(xAxisLables);
            List<List<BarEntry>> listofValueY = new ArrayList<>();
            List<String> labels = new ArrayList<>();

            ArrayList<BarEntry> valueY = new ArrayList<>();
            int countBar = 0;
            if (!xAxisLables.isEmpty()) {
                // Every group must have at least countBar rows, or the value loop below throws
                // IndexOutOfBoundsException; extra rows are ignored.
                countBar = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).size();//размер группы
            }
            //Создаем список с датой
            for (int i = 0; i < countBar; i++) {
                if (groupField.equals("Label")) {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getDatePeriod());
                } else {
                    labels.add(Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(i).getLabel());
                }

            }


            // One pass per group builds its segment values and a merged tooltip, as in the
            // vertical stacked builder.
            for (int i = 0; i < xAxisLables.size(); i++) {
                String xAxislable = xAxisLables.get(i);
                ArrayList<Float> valueY2 = new ArrayList<>();
                Models.MarkerData markerDataTop = new Models.MarkerData();
                markerDataTop.setTitle(xAxislable);
                List<Models.MarkerItem> markersTop = new ArrayList<>();
                valueY = new ArrayList<>();
                for (int j = 0; j < countBar; j++) {
                    valueY2.add(Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getValue());
                    String colorTooltip = Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getColor();
                    if (colorTooltip == null) {
                        colorTooltip = String.format("#%06X", (OPTIMUM_COLORS_A100[j] & 0xFFFFFF));
                    }
                    String customTooltip = Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getValueTooltip();
                    if (customTooltip == null) {
                        String tooltipLabel;
                        if (groupField.equals("Label")) {
                            tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(j).getDatePeriod();
                        } else {
                            tooltipLabel = Objects.requireNonNull(hashMap.get(xAxisLables.get(0))).get(j).getLabel();
                        }
                        Float value = Objects.requireNonNull(hashMap.get(xAxislable)).get(j).getValue();
                        if (value != null) {
                            float remainder = value % 1;
                            if (remainder > 0) {
                                customTooltip = tooltipLabel + ": " + String.format(Locale.getDefault(), "%.2f", value);
                            } else {
                                customTooltip = tooltipLabel + ": " + String.format(Locale.getDefault(), "%.0f", value);
                            }
                        }
                    }
                    //Убираем нулы чтобы не было пустых тултипов
                    if (customTooltip != null) {
                        markersTop.add(new Models.MarkerItem(colorTooltip, customTooltip));
                    }
                }
                markerDataTop.setMarkers(markersTop);
                if (!valueY2.isEmpty()) {
                    //Stacked
                    float[] vals = new float[valueY2.size()];
                    int n = 0;
                    for (Float val : valueY2) {
                        // Null values become zero-height segments, so each stack keeps countBar
                        // segments.
                        vals[n++] = (val != null) ? val : 0;
                    }
                    // The stack is one entry at x = i, so each group ends up as its own
                    // single-entry data set.
                    valueY.add(new BarEntry(i, vals, markerDataTop));
                }
                listofValueY.add(valueY);
            }
            List<Integer> colors = new ArrayList<>();
            if(!xAxisLables.isEmpty()){
                //выцепляем цвета из группировки
                String key = xAxisLables.get(0);
                for (int i = 0; i < countBar; i++) {
                    if (Objects.requireNonNull(hashMap.get(key)).get(i).getColor() != null) {
                        colors.add(Color.parseColor(Objects.requireNonNull(hashMap.get(key)).get(i).getColor()));
                    }
                }
            }
            if (chart.getData() != null &&
                    ((BarData) Objects.requireNonNull(chart.getData())).getDataSetCount() > 0) {
                //Обновление
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barDataSet = (BarDataSet) ((BarData) chart.getData()).getDataSetByIndex(i);
                    barDataSet.setValues(listofValueY.get(i));
                }
                ((BarData) chart.getData()).notifyDataChanged();
                chart.notifyDataSetChanged();

            } else {
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                for (int i = 0; i < listofValueY.size(); i++) {
                    BarDataSet barSet = new BarDataSet(listofValueY.get(i), xAxisLables.get(i));
                    if (!colors.isEmpty()) {
                        // Each data set gets the whole colour array at alpha 150, so segment k of
                        // each stack takes colour k; without server colours, palette k is used at
                        // alpha 50.
                        barSet.setColors(ArrayUtils.toPrimitive(colors.toArray(new Integer[0])), 150);
                    } else {

                        barSet.setColors(getColors(labels.size()), 50);
                    }
                    barSet.setDrawValues(widget.getSettings().getShowChartValues());
                    dataSets.add(barSet);
                }
                BarData barData = new BarData(dataSets);
                chart.setData(barData);
            }
            // count is the number of groups and is used only for the label angle.
            int count = xAxisLables.size();
            Legend l2 = chart.getLegend();
            l2.setEnabled(false);
            if (widget.getSettings().getShowLegend()) {

                List<Models.WidgetLegend> legendItems = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    if (colors.isEmpty()) {
                        legendItems.add(new Models.WidgetLegend(OPTIMUM_COLORS_A100[i], labels.get(i)));
                    } else {
                        legendItems.add(new Models.WidgetLegend(colors.get(i), labels.get(i)));
                    }
                }


                if (rvCustomLegend != null) {
                    rvCustomLegend.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    RVWidgetLegendAdapter rvWidgetLegendAdapter = new RVWidgetLegendAdapter(root.getContext(), legendItems);
                    rvCustomLegend.setAdapter(rvWidgetLegendAdapter);
                }

            }
            // With fewer than three groups, the -45 degree tilt is replaced by 90 degrees.
            if (count < 3) {
                xAxis.setLabelRotationAngle(90f);
            }
        }
        Log.d("myLogs", "xAxisLables_" + xAxisLables);
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xAxisLables));
        Objects.requireNonNull(chart.getData()).setValueFormatter(decimalValueFormatter);
        // Values are drawn inside the stack segments rather than beyond the end of the bar.
        chart.setDrawValueAboveBar(false);
        chart.setScaleMinima(0.1F, 0.1F);
        chart.setExtraOffsets(0f, 0f, 0f, 10f);
        chart.setFitBars(true);
        chart.invalidate();//to refresh the drawing
        barChart = chart;
        // MergeTooltip makes a tap highlight the whole stack rather than one segment.
        chart.setHighlightFullBarEnabled(widget.getSettings().getMergeTooltip());

        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker);
        chart.setMarker(mv);// Set the marker to the chart
    }

    /**
     * Pie chart, or a donut with holeEnabled: one slice per row in list order, with the value
     * rounded to a whole number, colours from the rows when any row has one and from the palette
     * otherwise, and one tooltip per slice. Legend and entry-label styling apply only when
     * ShowLegend is set.
     */
    private void drawPieChart(Models.ChartData data, boolean holeEnabled) {
        LinearLayout llchart = root.findViewById(R.id.llchart);
        LayoutInflater inflaterTitle = LayoutInflater.from(root.getContext());
        LinearLayout layoutChart = (LinearLayout) inflaterTitle.inflate(R.layout.template_widget_pie_chart, llchart, true);
        PieChart chart = layoutChart.findViewById(R.id.chart1);
        chart.setOnTouchListener((v, event) -> {
            if (((ProjectAnalyticsActivityNew) root.getContext()).viewPager2 != null) {
                ((ProjectAnalyticsActivityNew) root.getContext()).viewPager2.setUserInputEnabled(false);
            }
            return false;
        });
        chart.getDescription().setEnabled(false);
        // Slice labels are not drawn on the chart; names appear in the legend and in the tooltips.
        chart.setDrawEntryLabels(false);
        chart.setDrawHoleEnabled(holeEnabled);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.setExtraBottomOffset(20);
        Legend l = chart.getLegend();
        if (Objects.requireNonNull(widget.getSettings()).getShowLegend()) {
            l.setEnabled(true);
            l.setTextColor(Color.BLACK);
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setXEntrySpace(7);
            l.setYEntrySpace(0);
            l.setYOffset(10);
            chart.setEntryLabelColor(Color.BLACK);
            chart.setEntryLabelTypeface(Typeface.DEFAULT_BOLD);
            chart.setEntryLabelTextSize(12f);
        } else {
            l.setEnabled(false);
        }
        ArrayList<Integer> colors = new ArrayList<>();
        // pieValueSum must be set before the loop and before drawing, because the tooltips below
        // and decimalValueFormatter divide by it.
        if (widget.getSettings().getShowValueAndPercents()) {
            pieValueSum = getSumValue(data);
        }
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (int i = 0; i < data.getList().size(); i++) {
            Models.MarkerData markerData = new Models.MarkerData();
            List<Models.MarkerItem> markerItems = new ArrayList<>();
            Models.RowData rowData = data.getList().get(i);
            // A null value becomes NaN, which Math.round turns into a zero-size slice and the
            // tooltip shows as NaN.
            Float value = rowData.getValue();
            if (value == null) {
                value = Float.NaN;
            }
            String customTooltip = rowData.getValueTooltip();
            if (customTooltip == null) {
                // Tooltip text is the name and the value, with two decimals for fractions, a %
                // sign in percent mode and the share in brackets; e.g. a value of 30 out of a sum
                // of 120 gives Name: 30 (25.00%).
                float remainder = value % 1;
                if (remainder > 0) {
                    customTooltip = String.format(Locale.getDefault(), "%s: %.2f", rowData.getLabel(), value);
                } else {
                    customTooltip = String.format(Locale.getDefault(), "%s: %.0f", rowData.getLabel(), value);
                }
                if (widget.getSettings().getShowAsPercents()) {
                    customTooltip += ("%");
                }

                if (widget.getSettings().getShowValueAndPercents()) {
                    customTooltip += (" (" + String.format(Locale.getDefault(), "%.2f", (valueAsPercent(value, pieValueSum))) + "%)");
                }
            }
            String colorTooltip;
            // Only rows that carry a colour add to colors, so with a mix the list is shorter than
            // the slices, and the data set reuses its colours by index modulo its size. An
            // uncoloured row's tooltip takes palette colour i.
            if (rowData.getColor() == null) {
                colorTooltip = String.format("#%06X", OPTIMUM_COLORS_A100[i] & 0xFFFFFF);
            } else {
                colors.add(Color.parseColor(rowData.getColor()));
                colorTooltip = rowData.getColor();
            }
            markerItems.add(new Models.MarkerItem(colorTooltip, customTooltip));
            markerData.setMarkers(markerItems);

            // The offline widget also shows its counts in the slice names, e.g. name: 5.
            if (widget.getId() == -1) {
                Float num = data.getList().get(i).getValue();
                entries.add(new PieEntry(Math.round(value), rowData.getLabel() + ": " + Math.round(num), markerData));
            } else {
                // Math.round on a float returns an int, so slices are whole numbers: 12.6 becomes
                // 13 and 12.4 becomes 12.
                entries.add(new PieEntry(Math.round(value), rowData.getLabel(), markerData));
            }

        }

        // The data set's label is empty; the legend entries take their text from the slices.
        PieDataSet set = new PieDataSet(entries, "");
        if (!colors.isEmpty()) {
            set.setColors(ArrayUtils.toPrimitive(colors.toArray(new Integer[0])), 150);
        } else {
            set.setColors(OPTIMUM_COLORS_A100, 150);
        }
        set.setSliceSpace(2);//толщина отрезка
        PieData pieData = new PieData(set);
        // ShowChartValues turns the value labels on; they go through decimalValueFormatter, so
        // percent mode and the share in brackets apply to them as well.
        pieData.setDrawValues(widget.getSettings().getShowChartValues());
        pieData.setValueTextSize(12);
        pieData.setValueFormatter(decimalValueFormatter);
        chart.setData(pieData);
        CustomMarkerView mv = new CustomMarkerView(root.getContext(), R.layout.template_tvcontent_marker);
        chart.setMarker(mv); // Set the marker to the chart
    }

    /**
     * Requests chart data for the given widget id on the io scheduler. On success the raw reply is
     * stored as this widget's data; then, on the UI thread, the stale-data label is hidden and
     * drawWidget runs. On error the oldest stored copy is shown instead.
     */
    void loadWidgetData(int id) {
        Observable.fromCallable(() -> {
            Components.sharedProject().getServerManager().loadWidgetData(
                    Components.sharedProject().getUserManager().token(),
                    id, new CommandSender.Result() {
                        @Override
                        public void OnResult(Object output) {
                            Log.d("myLogs", "widget_data_" + output);
                            // Saved before drawing, as in loadNews, so a later load can reuse it.
                            saveDataWidgetInDB(output);
                            Log.d("myLogs", "updateProjectReportsNew_save");
                            ((ProjectAnalyticsActivityNew) root.getContext()).runOnUiThread(() -> {
                                Log.d("myLogs", "root_post");
                                // Any stale-data label left from an earlier failure is hidden,
                                // because the chart now shows fresh data.
                                tvDataRelevance.setVisibility(View.INVISIBLE);
                                drawWidget(output);
                            });

                        }

                        @Override
                        public void OnError(Exception e) {
                            Log.d("myLogs", "OnError_load_widget");
                            Log.e(TAG, e.getMessage(), e);
                            // Falls back to the oldest stored copy; without one, the card keeps
                            // blinking.
                            getOldestWidgetData();
                        }
                    });
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();

    }



    /**
     * Analytics counterpart of loadNews: fetches the project's reports, saves the reply, then
     * shows it with showAnalytics on the UI thread; without an active project nothing is
     * requested.
     */
    void loadAnalytics() {
        if (Components.sharedProject().getUserManager().getActiveProject() != null) {

            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            Observable.fromCallable(() -> {
                Components.sharedProject().getServerManager().updateProjectReports(
                        Components.sharedProject().getUserManager().token(),
                        project_id, new CommandSender.Result() {
                            @Override
                            public void OnResult(Object output) {
                                Log.d("myLogs", "analytics_data_" + output);
                                saveDataWidgetInDB(output);
                                ((ProjectAnalyticsActivityNew) root.getContext()).runOnUiThread(() -> {
                                    Log.d("myLogs", "showAnalytics");
                                    showAnalytics(output);
                                });
                            }

                            @Override
                            public void OnError(Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                getOldestWidgetData();
                            }
                        }
                );
                return true;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }


    /**
     * Stores a reply as the single ProjectReport row for this project and widget id. The existing
     * row is deleted first; then a new row is filled with the widget's name, link and type, the
     * reply text in iframe and the current time as widget_sync_date. Errors while writing are
     * logged and dropped; the active project is read outside the try and must exist.
     */
    void saveDataWidgetInDB(Object data) {
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        try {

            // Locale.US writes the numbers in the SQL with ASCII digits whatever the device
            // locale; both ids are ints, so no quoting is involved.
            Components.sharedProject().getDatabase().executeSQL(String.format(Locale.US, "delete from ProjectReport where project_id=%d and report_id=%d", projectId, widget.getId()));
            ProjectReport report = (ProjectReport) Components.sharedProject().getDatabase().addItem("ProjectReport");
            report.setIntValue("project_id", projectId);
            report.setIntValue("report_id", widget.getId());
            report.setStringValue("Name", widget.getName());
            report.setStringValue("Link", widget.getFullViewUrl());
            report.setIntValue("RepType", widget.getTypeId());
            // The reply is stored as its toString() text, the same form drawWidget, showNews and
            // showAnalytics parse.
            report.setStringValue("iframe", data.toString());
            report.setDateValue("widget_sync_date",new Date());
            report.save();
            }
            catch (Exception e){

                Log.e(TAG, e.getMessage(), e);
            }
        }


    /**
     * Returns the first size palette colours, e.g. size 3 gives entries 0 to 2; a size of 0 gives
     * an empty array, and a size above 38 throws ArrayIndexOutOfBoundsException.
     */
    private int [] getColors(int size){
        int[] res=new int[size];
        for (int i = 0; i <size; i++) {
            res[i]=OPTIMUM_COLORS_A100[i];
        }
        return res;
    }

    /**
     * Starts or stops the loading pulse on the given view. Starting also shows tvNotConnectServer;
     * stopping only clears the animation, and drawWidget hides that text itself.
     */
    private void widgetBlink(View view, boolean  isBlink){
        if (isBlink) {
            tvNotConnectServer.setVisibility(View.VISIBLE);
            // Alpha goes from 0 to 1 over 1500 ms and back again, forever, so one fade out and
            // back in lasts 3 seconds, starting after 20 ms.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1500);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            view.startAnimation(animation);

        } else {
            // clearAnimation ends the pulse; a view that was never animated is unaffected.
            view.clearAnimation();
        }
    }

    /**
     * Share of value in SumValue as a percentage, e.g. 25 of 200 gives 12.5. By float division, a
     * zero sum gives infinity, or NaN when value is also 0.
     */
    float valueAsPercent(float value, float SumValue){
     return value*100/SumValue;
    }

}
