package com.teltaren.client.ui.activities.project.forms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.data.RequestCode;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.project.cursors.FormsCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.project.forms.map.MapGenerator;
import com.teltaren.client.ui.activities.project.layer.RVLayerFilterAdapter;
import com.teltaren.client.ui.activities.project.layer.RVLayerFilterValueAdapter;
import com.teltaren.client.ui.components.MultiColorCircleView;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.UtilKt;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

/**
 * Базовый класс для экрана Проверки ТТ
 */
public abstract class ProjectFormsMapBaseActivity extends ProjectFormsWorkDayBaseActivity implements OnMapReadyCallback {

    /**
     * Tag for the Log calls that use it; other calls log under "myLogs".
     */
    private static final String TAG = ProjectFormsMapBaseActivity.class.getSimpleName();

    /**
     * Set only in onMapReady; setupMap returns early while it is null, so no pins can be drawn
     * before the map is ready.
     */
    GoogleMap m_map = null;
    /**
     * Text filter passed to the forms cursor when no layer filter is selected; in the role 6
     * branch a null or empty value selects the filter-field cursor instead.
     */
    String m_filter = null;
    /**
     * Zoom handed to the MapGenerator every time pins are built.
     */
    float m_previosZoom = 6;
    /**
     * Draws pins into m_map from a cursor, reports pin taps to the delegate set in setupMap, and
     * has its cluster state cleared when the cursor is empty.
     */
    MapGenerator m_mapGenerator = new MapGenerator();
    /**
     * Currently chosen layer filter; while non-null, setupMap builds the layer cursor and calls
     * createMapPinsWithLayerFilter, and hiding the layers sets it back to null.
     */
    public Models.MarkerSettings selectedLayerFilter;
    /**
     * Layer toggle button; stays null unless setupLayerControl ran, so every margin change checks
     * it first.
     */
    ImageButton ibLayer;

    /**
     * Called by the map fragment after getMapAsync in initMap; the map is stored and pins drawn
     * before any permission check, so pins appear even when location is denied.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {

        m_map = googleMap;
        setupMap();

        // проверяем необходимость проверки разрешений
        Project currentProject = getActiveProject();
        // When the project sets disableLocationPermission to 1, the permission check and the
        // my-location layer are skipped, yet gotoMyLocation still runs and performs its own
        // permission check.
        if (currentProject != null && currentProject.getIntValue("disableLocationPermission") == 1) {
            Log.d("myLogs", "Проверка локации Отключена");
        } else {

            // Without permission the camera is not moved; a later LOCATION permission result calls
            // initMap again, which leads back here.
            if (!isLocationPermission()) {
                return;
            } else {
                // включаем кнопку "мое местоположение"
                m_map.setMyLocationEnabled(true);
            }
        }

        // Reached after permission is granted or the check is disabled for the project.
        gotoMyLocation();
    }

    /**
     * True while the quick-preview panel is shown; openQuickPreviewForm2 reads it so an open panel
     * is not reopened.
     */
    protected Boolean m_isOpenPanel = false;

    // установка центра на карте
    boolean isUserPositioned = false;

    /**
     * Centres the camera on the last known location at zoom 11, at most once per activity
     * instance; the lint suppression is covered by the explicit permission check below.
     */
    @SuppressLint("MissingPermission")
    void gotoMyLocation() {
        // установка центра на карте
        FusedLocationProviderClient mFusedLocation = LocationServices.getFusedLocationProviderClient(this);

        // Either fine or coarse permission is enough; with neither, nothing happens and the camera
        // keeps its position.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation completes asynchronously and the listener is bound to this activity;
            // a null location, for example when no fix is cached, leaves the camera where it is.
            mFusedLocation.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null && !isUserPositioned) {

                    m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 11 // float zoom
                    ));

                    // Later onMapReady calls then no longer pull the camera back after the user
                    // has moved the map.
                    isUserPositioned = true;
                }

            });
        }
    }

    /**
     * Requests the map asynchronously, then right away rearranges Google's built-in buttons and
     * wires the layer control, the open-form button and the swipe handler; called first from
     * updateMap and again after a LOCATION permission result.
     */
    void initMap() {
        Log.d("myLogs", "PFMBA_initMap");
        // If the fragment is missing from the layout, neither the map nor any of the handlers
        // below are set up.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);


            // перестраиваем стандартные кнопки Google
            View locationButton = mapFragment.requireView().findViewById(Integer.parseInt("1"));
            // The built-in controls are looked up by fixed numeric ids inside the fragment view;
            // if the first one is not found the rearrangement is skipped.
            Log.d("myLogs", "parentView_" + locationButton);
            if (locationButton != null) {
                View compassButton = ((View) locationButton.getParent()).findViewById(Integer.parseInt("2"));
                View zoomButtons = ((View) locationButton.getParent()).findViewById(Integer.parseInt("4"));

                // The zoom control's params are cast to RelativeLayout so the rules below can
                // place it before the compass, aligned to the compass top.
                RelativeLayout.LayoutParams lpZoomButtons = (RelativeLayout.LayoutParams) zoomButtons.getLayoutParams();

                // кнопки масштаба: по верхнему краю компаса, перед ним
                lpZoomButtons.addRule(RelativeLayout.ALIGN_TOP, compassButton.getId());
                lpZoomButtons.addRule(RelativeLayout.START_OF, compassButton.getId());

            }

            // Layer control appears only when the project has markersSettingsEnabled set to 1 and
            // the screen is not in show mode.
            Project currentProject = Components.sharedProject().getUserManager().getActiveProject();
            // Слои на экране Выбора ТТ
            if (currentProject != null &&
                    currentProject.getIntValue("markersSettingsEnabled") == 1 &&
                    !m_showMode
            ) {
                // слои
                setupLayerControl(currentProject);
            }

            // обработчик быстрого просмотра
            Button openFormButton = findViewById(R.id.openFormButton);
            // Loads the form behind the currently highlighted dot with the same lookup as
            // setupPanel, opens its preview dialog with FormId and StatusId, then closes the
            // panel.
            openFormButton.setOnClickListener(v -> {

                Log.d(TAG, "openFormButton_CLICK_" + formMarker);
                // Before any pin has been tapped there is no marker, so the click is ignored.
                if (formMarker == null) {
                    return;
                }
                final ProjectForm form;

                Project currentProjectQP = Components.sharedProject().getUserManager().getActiveProject();

                if (currentProjectQP != null) {
                    // In all-points mode the form is found by id, marker position and role;
                    // otherwise by the active project's id and the form id.
                    if (m_fetchAllpoints) {
                        int roleId = currentProjectQP.getIntValue("roleId");
                        form = Components.sharedProject().getDatabaseHelper().findFormByBaseLocationCorrect(formMarker.m_ids[m_activeQuickPreviewIndex], formMarker.getPosition().latitude, formMarker.getPosition().longitude, roleId);
                    } else {
                        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                        form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, formMarker.m_ids[m_activeQuickPreviewIndex]);
                    }
                } else {
                    // With no active project the form stays null and the click does nothing.
                    form = null;
                }

                if (form != null) {
                    // The active project is switched to the form's own project before the dialog
                    // opens, so the dialog works against the project the form belongs to.
                    getUserManager().setActiveProjectId(form.getIntValue("project_id"));
                    openFormPreviewDialog(form.getIntValue("FormId"), form.getIntValue("StatusId"));


                    // закрываем QuickPreviewForm
                    closeQuickPreviewForm();
                }
            });

            // обработчик быстрого просмотра- пальцем влево/вправо
            findViewById(R.id.quickPreviewLinearLayout).setOnTouchListener((v, event) -> {
                // Returning false before any pin tap lets touches pass through the panel.
                if (formMarker == null) {
                    return false;
                }

                // On release the horizontal travel since ACTION_DOWN decides the swipe; the
                // threshold is 100dp, for example 275 px at density 2.75.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DisplayMetrics metrics = OApplication.getAppContext().getResources().getDisplayMetrics();
                    float density = metrics.density;
                    int finishX = (int) event.getX();
                    // Travel is made absolute so both directions are compared against the same
                    // threshold.
                    int m_dx = m_startPoint.x - (int) event.getX();
                    if (m_dx < 0) m_dx = -m_dx;
                    // точку переключает свайп длиннее 100dp
                    if (finishX > m_startPoint.x && (m_dx > 100 * density)) {
                        // Rightward swipe advances the index, clamped to the last id; with 3 ids
                        // an index of 2 stays 2.
                        m_activeQuickPreviewIndex++;
                        if (m_activeQuickPreviewIndex >= formMarker.m_ids.length) {
                            m_activeQuickPreviewIndex = formMarker.m_ids.length - 1;
                        }
                        setupPanel();
                    } else if (finishX < m_startPoint.x && (m_dx > 100 * density)) {
                        // Leftward swipe steps back, clamped at 0.
                        m_activeQuickPreviewIndex--;
                        if (m_activeQuickPreviewIndex < 0) {
                            m_activeQuickPreviewIndex = 0;
                        }
                        setupPanel();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The press position is stored for the next ACTION_UP to compare against.
                    m_startPoint.x = (int) event.getX();
                    m_startPoint.y = (int) event.getY();
                    // наш начальный Y
                    View quickPreviewLinearLayout = findViewById(R.id.quickPreviewLinearLayout);
                    // The panel's top Y and the finger's offset inside it are kept in fields at
                    // press time.
                    m_y0 = (int) quickPreviewLinearLayout.getY();
                    m_y_delta = m_startPoint.y - m_y0;
                }

                // Every event is consumed so that ACTION_UP keeps arriving after ACTION_DOWN.
                return true;
            });
        }
    }

    /**
     * Shows the layer button, loads settings at once if layers are already flagged visible, and
     * makes each click toggle the layers on or off.
     */
    private void setupLayerControl(final Project currentProjectF) {
        ibLayer = findViewById(R.id.ibLayer);
        ibLayer.setVisibility(View.VISIBLE);

        if (projectMarkerSettings.isLayerVisible()) {
            loadMarkerSettingsFromServer(currentProjectF);
        }

        ibLayer.setOnClickListener(v -> {
            // Защита от двойного клика
            v.setEnabled(false);
            // The button is re-enabled after 1000 ms so a quick double tap cannot start two loads.
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);

            // The flag is flipped first; turning on reloads settings from the server, turning off
            // hides the panels and redraws plain pins through refreshMapWithLayers with false.
            projectMarkerSettings.setLayerVisible(!projectMarkerSettings.isLayerVisible());
            if (projectMarkerSettings.isLayerVisible()) {
                if (currentProjectF != null && currentProjectF.getIntValue("markersSettingsEnabled") == 1) {
                    loadMarkerSettingsFromServer(currentProjectF);
                }
            } else {
                // Если установлен признак скрытия iv/tv с фильтрами, то дополнительно скрываем их из разметки
                if (currentProjectF != null) {
                    refreshMapWithLayers(currentProjectF, false);
                }
            }
        });
    }

    /**
     * Shows a progress dialog and asks the project manager to update the marker settings;
     * currentProject must not be null, because it is read for the log before anything else.
     */
    void loadMarkerSettingsFromServer(final Project currentProject) {
        Log.d("myLogs", "Получим_настройки_слоев_" + currentProject.getIntValue("project_id"));
        showDataReceivingDialog(getString(R.string.getting_data_layers));
        Components.sharedProject().getProjectManager().updateMarkerSettings(currentProject, new CommandSender.Result() {
            @Override
            public void OnResult(Object object) {
                hideDialog();
                // On success the layer UI is rebuilt using the current visibility flag, so a true
                // flag parses the settings and shows the filter panels.
                refreshMapWithLayers(currentProject, projectMarkerSettings.isLayerVisible());
            }

            @Override
            public void OnError(Exception e) {
                // On error an alert is shown, and only the button reported as 0 hides the dialog
                // and flags layers off.
                showAlert(getString(R.string.error), e.getMessage(), "ОК", null,
                        which -> {
                            if (which == 0) {
                                hideDialog();
                                projectMarkerSettings.setLayerVisible(false);
                            }
                        });
            }
        });
    }

    // Добавляем данные в Layers на Экране выбора ТТ
    public Models.ProjectMarkerSettings projectMarkerSettings = new Models.ProjectMarkerSettings();
    /**
     * When true, setupMap uses the all-points cursor and ignores the active project, m_filter and
     * layer filters, and forms are looked up by base location.
     */
    protected Boolean m_fetchAllpoints = false;
    /**
     * When true, initMap does not set up the layer control.
     */
    public Boolean m_showMode = false;

    /**
     * With active true, parses the project's markersSettings JSON, shows the filter list, makes
     * sure one filter is selected and shows its values, which redraws the map; with false, hides
     * both panels, clears selectedLayerFilter and redraws without layers.
     */
    public void refreshMapWithLayers(Project currentSelectedProject, boolean active) {
        ConstraintLayout clLayerFilter = findViewById(R.id.clLayerFilter);
        ConstraintLayout clLayerFilterValue = findViewById(R.id.clLayerFilterValue);
        Log.d(TAG, "refreshMapWithLayers_" + active);
        if (active) {
            Type listType = new TypeToken<Models.ProjectMarkerSettings>() {
            }.getType();
            // The whole settings object is replaced, so its visible and expanded flags now come
            // from the JSON rather than earlier state.
            projectMarkerSettings = new Gson().fromJson(currentSelectedProject.getStringValue("markersSettings"), listType);

            // An empty parameter list shows an error and flags layers off instead of showing the
            // panels.
            if (!projectMarkerSettings.getList().isEmpty()) {

                clLayerFilter.setVisibility(View.VISIBLE);
                RecyclerView rvLayerFilter = findViewById(R.id.rvLayerFilter);
                ImageView ivExpand = findViewById(R.id.ivExpand);

                // развернуть/ свернуть список параметров
                setExpandedControl(projectMarkerSettings.isLayerExpanded(), projectMarkerSettings.getList());

                // Each tap flips the expanded flag and resizes both panels through
                // setExpandedControl.
                ivExpand.setOnClickListener(v -> {
                    Log.d(TAG, "ivExpand_CLICK!");
                    projectMarkerSettings.setLayerExpanded(!projectMarkerSettings.isLayerExpanded());
                    Log.d(TAG, "ivExpand_" + projectMarkerSettings.isLayerExpanded());
                    setExpandedControl(projectMarkerSettings.isLayerExpanded(), projectMarkerSettings.getList());

                });
                // If no item is marked selected, the first is marked and used, so
                // refreshLayerValue always has a filter to read.
                selectedLayerFilter = UtilKt.getSelectedFilter(projectMarkerSettings.getList());
                if (selectedLayerFilter == null) {
                    UtilKt.setSelectedFilter(projectMarkerSettings.getList(), 0);
                    selectedLayerFilter = projectMarkerSettings.getList().get(0);
                }
                rvLayerFilter.setLayoutManager(new LinearLayoutManager(this));
                rvLayerFilter.setAdapter(new RVLayerFilterAdapter(this, projectMarkerSettings.getList(),
                        name -> {
                            Log.d("myLogs", "LAYER_FILTER_CLICK!_" + name);
                            // The callback value is used both to mark the selection and as the
                            // list index of the new filter.
                            UtilKt.setSelectedFilter(projectMarkerSettings.getList(), name);

                            if (rvLayerFilter.getAdapter() != null) {
                                // Rebinding the list redraws which filter row is marked.
                                Objects.requireNonNull(rvLayerFilter.getAdapter()).notifyDataSetChanged();
                            }

                            if (!projectMarkerSettings.getList().isEmpty()) {
                                selectedLayerFilter = projectMarkerSettings.getList().get(name);
                            }
                            // Rebuilds the value panel for the new filter, which also redraws the
                            // map.
                            refreshLayerValue();
                        }
                ));

                // First display of the values of the filter chosen above.
                refreshLayerValue();
            } else {
                showAlert(getString(R.string.error), getString(R.string.no_available_parameters));
                projectMarkerSettings.setLayerVisible(false);
            }

        } else {
            // Both panels are hidden and the filter cleared before redrawing, so setupMap takes
            // the non-layer path.
            clLayerFilter.setVisibility(View.GONE);
            clLayerFilterValue.setVisibility(View.GONE);
            selectedLayerFilter = null;

            // With the filter null, pins come back only if projectMarkerSettings says layers are
            // not visible.
            setupMap();
        }

    }

    /**
     * Shows the value panel for selectedLayerFilter, which must be non-null, and binds its values;
     * each value tap updates the list and redraws the map, and the map is also redrawn once at the
     * end so the selected filter applies immediately.
     */
    void refreshLayerValue() {
        ConstraintLayout clLayerFilterValue = findViewById(R.id.clLayerFilterValue);
        RecyclerView rvLayerFilterValue = findViewById(R.id.rvLayerFilterValue);

        clLayerFilterValue.setVisibility(View.VISIBLE);
        rvLayerFilterValue.setLayoutManager(new LinearLayoutManager(this));
        List<Models.LayerFilterItemValues> list = selectedLayerFilter.getValues();
        rvLayerFilterValue.setAdapter(new RVLayerFilterValueAdapter(this, list,
                position -> {
                    Log.d("myLogs", "LAYER_FILTER_VALUE_CLICK!_" + position);

                    if (selectedLayerFilter.getValues() != null && list != null) {
                        // The value list is updated in place; setupMap then rebuilds the layer
                        // cursor from the selected filter's values.
                        UtilKt.setValueFilter(list, position);

                        // Обновляем адаптер
                        if (rvLayerFilterValue.getAdapter() != null) {
                            Objects.requireNonNull(rvLayerFilterValue.getAdapter()).notifyDataSetChanged();
                        }
                    }

                    // обновляем карту
                    setupMap();
                }
        ));

        // обновляем карту
        setupMap();
    }

    /**
     * Switches both filter panels between 152dp and 30dp wide, swaps the arrow icon, limits the
     * title lines and writes the expanded state onto every list item so the adapters draw matching
     * rows; at density 2 that is 304 px against 60 px.
     */
    void setExpandedControl(Boolean isExpanded, List<Models.MarkerSettings> list) {
        ConstraintLayout clLayerFilter = findViewById(R.id.clLayerFilter);
        ConstraintLayout clLayerFilterValue = findViewById(R.id.clLayerFilterValue);
        ImageView ivExpand = findViewById(R.id.ivExpand);
        RecyclerView rvLayerFilter = findViewById(R.id.rvLayerFilter);
        RecyclerView rvLayerFilterValue = findViewById(R.id.rvLayerFilterValue);
        TextView tvParametrsTitle = findViewById(R.id.tvParametrsTitle);

        final float scale = getResources().getDisplayMetrics().density;
        ConstraintLayout.LayoutParams lParam = (ConstraintLayout.LayoutParams) clLayerFilter.getLayoutParams();
        ConstraintLayout.LayoutParams lParamValue = (ConstraintLayout.LayoutParams) clLayerFilterValue.getLayoutParams();

        if (isExpanded) {
            ivExpand.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.layer_filter_open));
            lParam.width = (int) (152 * scale);
            clLayerFilter.setLayoutParams(lParam);

            lParamValue.width = (int) (152 * scale);
            clLayerFilterValue.setLayoutParams(lParamValue);
            // Expanded shows the full title; collapsed keeps it to one line.
            tvParametrsTitle.setMaxLines(Integer.MAX_VALUE);
            UtilKt.setExpandedFilter(list, isExpanded);
        } else {
            ivExpand.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.layer_filter_closed));

            lParam.width = (int) (30 * scale);
            clLayerFilter.setLayoutParams(lParam);

            lParamValue.width = (int) (30 * scale);
            clLayerFilterValue.setLayoutParams(lParamValue);

            tvParametrsTitle.setMaxLines(1);
            UtilKt.setExpandedFilter(list, isExpanded);
        }

        // On the first call from refreshMapWithLayers the adapters are not yet set, hence the null
        // checks.
        if (rvLayerFilter.getAdapter() != null) {
            rvLayerFilter.getAdapter().notifyDataSetChanged();
        }

        if (rvLayerFilterValue.getAdapter() != null) {
            rvLayerFilterValue.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Функция установки маркеров на карту
     */
    protected void setupMap() {

        Log.d("myLogs", "setupMap");
        // Pins are drawn only while m_currentMode is 1; in any other mode the map is left
        // untouched.
        if (m_currentMode != 1) {
            return;
        }

        // Calls that come before onMapReady do nothing.
        if (m_map == null) {
            return;
        }

        // Everything is cleared and rebuilt, and the layer button returns to its 58dp margin for
        // the closed panel.
        m_map.clear();
        if (ibLayer != null) {
            setMarginIbLayer(58);
        }

        // Runs on a pin tap: when no project is active it makes the marker's project active, so
        // that setupPanel, which needs an active project, can find the form; then it opens the
        // panel and moves the layer button to 152dp.
        m_mapGenerator.setDelegate(formMarker -> {
            Log.d("myLogs", "m_mapGenerator_CLICK!");
            //  установим активный проект, если он не выбран
            Project currentProject = Components.sharedProject().getUserManager().getActiveProject();

            if (currentProject == null) {

                final Project formMarkerProject = Components.sharedProject().getDatabaseHelper().findProjectByFormMarker(formMarker);

                // проект не найден -> записываем в лог
                if (formMarkerProject != null) {
                    Components.sharedProject().getUserManager().setActiveProjectId(formMarkerProject.getIntValue("project_id"));
                } else {
                    // When no project matches the marker, only a log entry is written and the
                    // panel may stay empty.
                    AppLog.writeToLog("INFO", getString(R.string.not_found_project_in_TT_mode));
                }
            }

            openQuickPreviewForm2(formMarker);

            if (ibLayer != null) {
                setMarginIbLayer(152);
            }
        });

        // A tap on empty map closes the panel and puts the layer button back.
        m_map.setOnMapClickListener(latLng -> {
            Log.d("myLogs", "onMapClick");
            closeQuickPreviewForm();
            if (ibLayer != null) {
                setMarginIbLayer(58);
            }
        });
        // Base coordinates come from the intent extras and stay 0.0 when there are none; they
        // reach only the m_filter cursor calls.
        Bundle b = getIntent().getExtras();
        double base_latitude = 0.0;
        double base_longitude = 0.0;
        if (b != null) {

            base_latitude = b.getDouble("base_latitude");
            base_longitude = b.getDouble("base_longitude");
        }
        Cursor formsCursor = null;

        try {

            Project activeProject;

            Log.d("myLogs", "formsCursor_" + m_fetchAllpoints);
            // All-points mode uses a cursor that ignores the active project.
            if (m_fetchAllpoints) {
                formsCursor = FormsCursorGenerator.formsCursor();
            } else {

                activeProject = Components.sharedProject().getUserManager().getActiveProject();
                // Without an active project the cursor stays null and the generator's clusters are
                // cleared below.
                if (activeProject != null) {
                    final int projectId = activeProject.getIntValue("project_id");
                    final int periodId = activeProject.getIntValue("current_period_id");

                    int roleId = activeProject.getIntValue("roleId");
                    // For role 6 the hide flag is true when a form filter exists for the project
                    // and period or selectedStatus is non-empty; with no filter and an empty
                    // status it is false.
                    if (roleId == 6) {

                        String currentFilterStatus = activeProject.getStringValue("selectedStatus");
                        ProjectFormFilter filterModel = Components.sharedProject().getDatabaseHelper().findFormFilterByProject(projectId, periodId);
                        Boolean isFilterModel = filterModel != null;

                        Boolean isHideHideForms = false;
                        // Если задействуем слои на Главном экране
                        if (!isFilterModel) {
                            if (currentFilterStatus == null || currentFilterStatus.isEmpty()) {
                                isHideHideForms = false;
                            } else {
                                isHideHideForms = true;
                            }
                        } else {
                            isHideHideForms = true;
                        }


                        // A layer filter takes precedence, then a non-empty m_filter, then the
                        // project's filter-field cursor.
                        if (selectedLayerFilter != null) {
                            formsCursor = FormsCursorGenerator.formsCursorWithLayerById(activeProject, selectedLayerFilter.getValues(), isHideHideForms);
                        } else {
                            if (m_filter != null && !m_filter.isEmpty()) {
                                formsCursor = FormsCursorGenerator.formsCursor(activeProject, m_filter, false, base_latitude, base_longitude);
                            } else {
                                formsCursor = FormsCursorGenerator.formsCursorWithFilterField(activeProject);
                            }
                        }
                    } else {
                        // Other roles use the layer cursor with the hide flag false, or else the
                        // m_filter cursor even when m_filter is null.
                        if (selectedLayerFilter != null) {
                            formsCursor = FormsCursorGenerator.formsCursorWithLayerById(activeProject, selectedLayerFilter.getValues(), false);
                        } else {
                            formsCursor = FormsCursorGenerator.formsCursor(activeProject, m_filter, false, base_latitude, base_longitude);
                        }

                    }
                }
            }

            // A null or empty cursor clears the generator's clusters instead of building pins.
            if (formsCursor != null && formsCursor.getCount() > 0) {

                if (selectedLayerFilter != null) {
                    m_mapGenerator.createMapPinsWithLayerFilter(m_map, formsCursor, m_previosZoom);
                } else {
                    // With no layer filter but layers flagged visible, no pins are drawn.
                    if (!projectMarkerSettings.isLayerVisible()) {
                        // Обычные акции, без слоев
                        m_mapGenerator.createMapPins(m_map, formsCursor, m_previosZoom);
                    }
                }
            } else {
                m_mapGenerator.clearCluster();
            }
        } finally {
            // The cursor is closed even if pin building throws, so the generator must read it
            // fully inside its call.
            if (formsCursor != null)
                formsCursor.close();
        }
    }

    /**
     * Sets the layer button's right margin from dp to pixels: 58 with the panel closed, 152 with
     * it open, for example 174 px against 456 px at density 3; callers make sure ibLayer is not
     * null.
     */
    private void setMarginIbLayer(int margin) {
        Log.d(TAG, "setMarginIbLayer");
        ConstraintLayout.LayoutParams lParam = (ConstraintLayout.LayoutParams) ibLayer.getLayoutParams();
        final float scale = getResources().getDisplayMetrics().density;
        lParam.rightMargin = (int) (margin * scale);
        ibLayer.setLayoutParams(lParam);
    }

    /**
     * Position in formMarker.m_ids of the form being previewed; -1 until the first pin tap sets it
     * to 0.
     */
    int m_activeQuickPreviewIndex = -1;
    /**
     * Marker whose forms the panel shows; null until a pin is tapped.
     */
    MapGenerator.FormMarker formMarker;

    /**
     * Opens the panel only if it is closed, then sets index and marker before setupPanel reads
     * them.
     */
    void openQuickPreviewForm2(MapGenerator.FormMarker marker) {
        if (!m_isOpenPanel) {
            openQuickPreviewForm();
        }

        m_activeQuickPreviewIndex = 0;
        formMarker = marker;
        setupPanel();
    }

    /**
     * Page of eight dots being shown; setImage counts slots from m_pages times 8.
     */
    int m_pages = 0;

    // Настраиваем панель быстрого просмотра с точками
    void setupPanel() {

        // Fills the title, the eight dots and the status badge for the form at the current index;
        // with no marker, no active project or no form found it returns and the panel keeps its
        // previous content.
        if (formMarker == null) {
            return;
        }

        Project currentProject = Components.sharedProject().getUserManager().getActiveProject();
        if (currentProject == null) {
            return;
        }

        final ProjectForm form;
        // Same form lookup as the open-form button, so the panel and the dialog show the same
        // form.
        if (m_fetchAllpoints) {
            int roleId = currentProject.getIntValue("roleId");
            form = Components.sharedProject().getDatabaseHelper().findFormByBaseLocationCorrect(formMarker.m_ids[m_activeQuickPreviewIndex], formMarker.getPosition().latitude, formMarker.getPosition().longitude, roleId);
        } else {
            int projectId = currentProject.getIntValue("project_id");
            form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, formMarker.m_ids[m_activeQuickPreviewIndex]);
        }
        if (form != null) {

            TextView titleTextView = findViewById(R.id.formNameTextView);
            titleTextView.setText(form.getStringValue("Title"));
            // Lets a long title scroll inside its view.
            titleTextView.setMovementMethod(new ScrollingMovementMethod());

            // One dot per slot on the current page, slots 0 to 7.
            setImage(0, R.id.circle1ImageView);
            setImage(1, R.id.circle2ImageView);
            setImage(2, R.id.circle3ImageView);
            setImage(3, R.id.circle4ImageView);
            setImage(4, R.id.circle5ImageView);
            setImage(5, R.id.circle6ImageView);
            setImage(6, R.id.circle7ImageView);
            setImage(7, R.id.circle8ImageView);

            // процент выполнения
            MultiColorCircleView progressView = findViewById(R.id.progressViewMap);
            TextView textView33 = findViewById(R.id.textView33Map);

            // Статус формы
            int statusId_TT = form.getIntValue("StatusId");
            // Each known status sets a short label and a fixed color; a status outside this list
            // leaves the badge as it was from the previous form.
            if (statusId_TT == 1) {

                textView33.setText("НЗ");
                progressView.setColor(Color.parseColor("#9e9e9e"));

            } else if (statusId_TT == 2) {

                textView33.setText("З");
                progressView.setColor(Color.parseColor("#2196f3"));

            } else if (statusId_TT == 4) {

                textView33.setText("НД");
                progressView.setColor(Color.parseColor("#ff9800"));

            } else if (statusId_TT == 3) {

                textView33.setText("П");
                progressView.setColor(Color.parseColor("#8bc34a"));

            } else if (statusId_TT == 8) {

                textView33.setText("О");
                progressView.setColor(Color.parseColor("#f44336"));

            } else if (statusId_TT == 7) {

                textView33.setText("ПР");
                progressView.setColor(Color.parseColor("#4caf50"));

            } else if (statusId_TT == 9) {
                textView33.setText("НО");
                progressView.setColor(Color.parseColor("#E0E0E0"));

            }
        }
    }

    /**
     * Hides a slot whose id index, m_pages times 8 plus index, is past the end of m_ids; visible
     * slots are orange when they match the current index modulo 8, gray otherwise. With 3 ids,
     * page 0 and index 1: slots 0 to 2 show with slot 1 orange, slots 3 to 7 are hidden.
     */
    void setImage(int index, int id) {
        if (formMarker == null) {
            return;
        }
        int i = m_activeQuickPreviewIndex % 8;
        ImageView imageView = findViewById(id);
        if (m_pages * 8 + index >= formMarker.m_ids.length) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            if (index == i) {
                imageView.setImageResource(R.drawable.circle_orange);
            } else {
                imageView.setImageResource(R.drawable.circle_gray);
            }
        }
    }

    /**
     * The open flag is set even when the panel view is missing.
     */
    void openQuickPreviewForm() {
        m_isOpenPanel = true;
        View quickPreviewLinearLayout = findViewById(R.id.quickPreviewLinearLayout);
        if (quickPreviewLinearLayout != null) {
            quickPreviewLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the panel's layout space; formMarker is not cleared here.
     */
    protected void closeQuickPreviewForm() {
        m_isOpenPanel = false;
        View quickPreviewLinearLayout = findViewById(R.id.quickPreviewLinearLayout);
        if (quickPreviewLinearLayout != null) {
            quickPreviewLinearLayout.setVisibility(View.INVISIBLE);
        }
    }

    // точка старта для быстрого просмотра точек
    Point m_startPoint = new Point();

    /**
     * Panel top Y recorded at each press.
     */
    int m_y0 = 0;

    // Для QuickPreview точек
    int m_y_delta = 0;

    /**
     * First call builds the map through initMap and marks it built; later calls only redraw pins;
     * the flag is set even if the map fragment was missing.
     */
    @Override
    public void updateMap() {

        if (!m_mapHasBeenInitializated) {
            initMap();
            m_mapHasBeenInitializated = true;
        } else {
            setupMap();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Background location granted: starts the day if m_bNeedToStartDay is set, otherwise
        // continues with beforeOpenAction.
        if (requestCode == RequestCode.BACKGROUND_LOCATION.code) {
            if (isLocationPermission(RequestCode.BACKGROUND_LOCATION)) {
                if (m_bNeedToStartDay)
                    startDay();
                else
                    beforeOpenAction();
            }
        } else if (requestCode == RequestCode.FORM_LOCATION.code) {
            // Form location granted: starts the day and opens the form.
            if (isLocationPermission()) {
                startDayAndOpenForm();
            }
        } else if (requestCode == RequestCode.LOCATION.code) {
            // Runs initMap again when location is granted or when the map does not exist yet;
            // getMapAsync then triggers onMapReady and its location steps.
            if (isLocationPermission() || m_map == null) {
                initMap();
            }
        }
    }

}
