/*
 * Blocks opening a form until the user is near the form's stored base point. Once location
 * permission is held, the map fragment loads asynchronously, and onMapReady starts fused location
 * updates, draws the form marker and redraws a zone circle with the project's RangeGeolocation
 * radius. Each fix goes to checkLocation, which rejects mock fixes, compares the distance to the
 * radius and calls canOpenForm. Inside the zone canOpenForm enables the open button; outside it
 * may offer a confirmation photo instead. In the for_save_form mode no form is opened, and a fix
 * inside the zone finishes the activity with RESULT_OK. onDestroy stops location updates, as does
 * each explicit exit.
 */
package com.teltaren.client.ui.activities.project.form;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.data.RequestCode;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.project.forms.map.MapGenerator;
import com.teltaren.client.ui.activities.releaseNotes.VPScreenAdapter;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.Models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that initMap can pass the activity itself to getMapAsync.
 */
public class LocationWaitActivity extends BaseActivity implements OnMapReadyCallback {
    private static final String TAG = LocationWaitActivity.class.getName();

    /**
     * The zone circle around the form's base point. Each camera idle removes it and draws a new
     * one, so only one is on the map at a time.
     */
    Circle circleZone;

    /**
     * Null until onMapReady. Fixes are requested only after it is set, because checkLocation moves
     * its camera.
     */
    GoogleMap m_map = null;

    MapGenerator m_mapGenerator = new MapGenerator();

    /**
     * Form id from the form_id extra. It stays 0 when the extra is absent or the intent has no
     * extras.
     */
    int m_form_id = 0;

    /**
     * Zoom level passed to the marker generator in setupMap.
     */
    int m_previosZoom = 18;

    AlertDialog instructionDialog;

    /**
     * Id of the form field used to confirm the location by photo; a value above 0 means such a
     * field exists. canOpenForm sets it on a fix outside the zone and resets it to 0 inside.
     * saveTypeLocation reads it to choose the photo or the geo check type.
     */
    int fieldConfirmGeoWithPhoto;

    private FusedLocationProviderClient mFusedLocationClient = null;

    /**
     * Set only in startLocationUpdates, together with the client. stopLocationUpdates therefore
     * uses it as the flag that updates were started.
     */
    private LocationRequest m_locationRequest = null;

    private LocationCallback m_locationCallback = null;

    /**
     * True when the for_save_form extra is set. Only the zone check is wanted then: a fix inside
     * the zone returns RESULT_OK instead of opening the form.
     */
    private boolean requiredGeoForSaveForm = false;

    /**
     * Set by the first accepted fix, so the camera is centred on the user only once.
     */
    boolean isUserPositioned = false;

    /**
     * Y of the first touch seen by the instruction dialog; 0 means no swipe start is recorded.
     */
    float posY1 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("myLogs", "LWA_onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_wait);

        // Without extras, the map is not initialised from here, and m_form_id stays 0 for the
        // later lookups.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            m_form_id = extras.getInt("form_id");

            if (extras.containsKey("for_save_form")) {
                requiredGeoForSaveForm = extras.getBoolean("for_save_form");
            }

            // The map, and with it location updates, starts only with location permission.
            // onRequestPermissionsResult calls initMap for the location request code once
            // permission is granted.
            if (isLocationPermission()) {
                initMap();
            }
        }

        ImageButton backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            // Updates stop before backPressed rewrites the stored state and the activity finishes.
            backButton.setOnClickListener(view -> {
                stopLocationUpdates();
                backPressed();
                finish();
            });
        }
        //РЕКВИЗИТЫ ФОРМЫ
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        // This lookup only sets the title. Later steps query the database again rather than reuse
        // this form.
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), m_form_id);
        TextView formName = findViewById(R.id.formNameTextView);
        Log.d("myLogs", "LocationWaitActivity_requiredGeoForSaveForm_" + requiredGeoForSaveForm);
        // In the save-form mode, the heading shows a fixed zone-required text instead of the form
        // title.
        if (requiredGeoForSaveForm) {
            formName.setText(R.string.coordinates_zone_required);
        } else {
            if (form != null) {
                formName.setText(form.getStringValue("Title"));
            }
        }

        Button button = findViewById(R.id.openFormButton);
        // The open button exists only in the normal mode. It starts disabled and greyed until
        // canOpenForm reports a fix inside the zone.
        button.setVisibility(requiredGeoForSaveForm ? View.GONE : View.VISIBLE);
        //кнопка Открыть заполнение анкеты
        if (!requiredGeoForSaveForm) {
            button.setEnabled(false);
            button.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGrayLine));
            Log.d("myLogs", "openFormButton_setOnClickListener");
            // geoLocationConfirmLauncher also runs this listener through performClick after a
            // confirmation photo has been stored.
            button.setOnClickListener(view -> {
                if (isLocationPermission()) {
                    if (Components.sharedProject().getUserManager().getActiveProject() == null) {
                        return;
                    }
                    //для роли 6 проверка что время устройства синхронизировано
                    if (project.getIntValue("roleId") == 6) {
                        // For role id 6, the click is refused when
                        // PreferencesData.localPhoneTimeInvalid, given the last project sync date
                        // and 12, returns true. The time-sync alert is shown instead.
                        Calendar syncProjectDate = PreferencesData.getSyncProjectDate();
                        boolean syncInterval12hours = PreferencesData.localPhoneTimeInvalid(syncProjectDate, 12);
                        if (syncInterval12hours) {
                            m_formPreviewDialog = null;
                            showAlertTimeSyncProblem();
                            return;
                        }
                    }
                    Log.d("myLogs", "YYYLocationWaitActivity2");
                    // The check type is saved first, because saveUserLocation opens the form and
                    // finishes this activity.
                    saveTypeLocation(project);
                    saveUserLocation();
                }
            });
        }

        TextView titleTextView = findViewById(R.id.titleTextView);
        if (requiredGeoForSaveForm) {
            titleTextView.setText(R.string.location_check);
        }
    }

    /**
     * Records on the form whether access was granted by photo confirmation or by a plain geo
     * check. The choice follows fieldConfirmGeoWithPhoto at the moment of the click; if the form
     * is not found, nothing is saved.
     */
    private void saveTypeLocation(Project activeProject) {
        ProjectForm projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(activeProject.getIntValue("project_id"), activeProject.getIntValue("current_period_id"), m_form_id);
        if (projectForm != null) {
            projectForm.setIntValue("typeLocationCheck", fieldConfirmGeoWithPhoto > 0 ? Constants.TYPE_CHECK_LOCATION_PHOTO : Constants.TYPE_CHECK_LOCATION_GEO);
            projectForm.save();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("myLogs", "LocationWaitActivity_onRequestPermissionsResult_" + requestCode);
        // A location grant starts the map. Code 200 is the one canOpenForm uses for the camera
        // request; on a grant, the photo screen is launched exactly as the photo button would
        // launch it.
        if (requestCode == RequestCode.LOCATION.code) {
            if (isLocationPermission()) {
                initMap();
            }
        } else if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(LocationWaitActivity.this, PhotoMakeActivity2.class);
                intent.putExtra("form_id", m_form_id);
                intent.putExtra("field_id", fieldConfirmGeoWithPhoto);
                //ограничение загрузок в ПРИВЯЗКЕ ГЕТЬ ТОЧЕК
                intent.putExtra("maxFileCount", 3);
                geoLocationConfirmLauncher.launch(intent);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Stops updates and resets the stored state before the default back handling closes the
        // activity.
        stopLocationUpdates();
        backPressed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes the location callback however the activity ends.
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // The map is stored before updates start, because checkLocation moves its camera.
        m_map = googleMap;
        startLocationUpdates();

        // Permission is already held here, since initMap runs only after isLocationPermission
        // succeeds.
        m_map.setMyLocationEnabled(true);

        setupMap();
    }

    /**
     * First delivers a cached fix from getLastLocation, if one exists, then subscribes to
     * high-accuracy updates every 10000 ms. Both routes feed checkLocation. The success listener
     * is bound to this activity, so it is dropped when the activity stops.
     */
    void startLocationUpdates() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    checkLocation(location);
                }
            }
        });

        m_locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10000).build();

        m_locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult.getLastLocation() != null) {
                    checkLocation(locationResult.getLastLocation());
                }
            }
        };
        // With a null looper, callbacks run on the calling thread, here the main thread reached
        // through onMapReady.
        mFusedLocationClient.requestLocationUpdates(m_locationRequest, m_locationCallback, null);
    }

    /**
     * Does nothing before startLocationUpdates. m_locationRequest is set there together with the
     * client, so the client is non-null whenever removal is attempted.
     */
    void stopLocationUpdates() {
        if (m_locationRequest != null) {
            mFusedLocationClient.removeLocationUpdates(m_locationCallback);
        }
    }

    /**
     * getMapAsync calls onMapReady on this activity when the map is ready. If the layout has no
     * map fragment, neither the map nor location updates start.
     */
    void initMap() {
        Log.d("myLogs", "LocationWaitActivity_initMap");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if(mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Draws the form marker, then redraws the zone on every camera idle. The circle's centre is
     * the form's base coordinates and its radius is RangeGeolocation in metres: a value of 100
     * gives a 100 m circle. Stroke and fill use alpha 50 of 255, about 20% opacity.
     */
    void setupMap() {
        Log.d("myLogs", "LocationWaitActivity_setupMap");
        AppLog.writeToLog(TAG, "setupMap_m_form_id_" + m_form_id);

        Project project = Components.sharedProject().getUserManager().getActiveProject();
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), m_form_id);
        m_mapGenerator.createFormMarker(m_map, form, m_previosZoom);

        m_map.setOnCameraIdleListener(() -> {
            // The previous circle is removed first, so moving the camera does not stack circles.
            if(circleZone != null) {
                circleZone.remove();
            }
            int rangeGeo = project.getIntValue("RangeGeolocation");
            if (form != null) {
                double lat = form.getDoubleValue("base_latitude");
                double lon = form.getDoubleValue("base_longitude");

                AppLog.writeToLog(TAG, "location_lat" + lat + "_lon_" + lon);

                circleZone = m_map.addCircle(new CircleOptions()
                        .center(new LatLng(lat, lon))
                        .radius(rangeGeo)
                        .strokeColor(ColorUtils.setAlphaComponent(Color.parseColor("#4CAF50"), 50))
                        .fillColor(ColorUtils.setAlphaComponent(Color.parseColor("#4CAF50"), 50)));
            } else {
                AppLog.writeToLog(TAG, "Не могу отрисовать зону маркера form==null");
            }
        });
    }

    @SuppressLint("MissingPermission")
    void saveUserLocation() {
        mFusedLocationClient.getLastLocation().addOnSuccessListener(LocationWaitActivity.this, location -> {
            Log.d(TAG, "locationZZ_" + location);
            if (location != null) {
                Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                if (activeProject != null) {
                    ProjectForm projectForm = Components.sharedProject().getDatabaseHelper().findFormByFormId(activeProject.getIntValue("project_id"), activeProject.getIntValue("current_period_id"), m_form_id);
                    projectForm.setDoubleValue("latitude", location.getLatitude());
                    projectForm.setDoubleValue("longitude", location.getLongitude());
                    projectForm.save();

                    AppLog.writeToLog("USER_LOCATION","Зафиксировали_гео_при_входе_в_анкету_c_окна_карты_"+location);
                    // Updates stop before the form is prepared and opened and this activity
                    // finishes.
                    stopLocationUpdates();
                    Components.sharedProject().getFormManager().preparyOpenForm(activeProject.getIntValue("project_id"), m_form_id);
                    Intent intent = new Intent(LocationWaitActivity.this, FormActivity.class);
                    intent.putExtra("form_id", m_form_id);
                    //открываем с младшей 0-й вкладки
                    intent.putExtra("page", 0);
                    startActivity(intent);
                    //NAIMIX режим
                    if(!Components.sharedProject().getPreferences().getString("naimixData").isEmpty()) {
                        Server server = Components.sharedProject().getUserManager().getActiveServer();
                        if (server != null) {
                            Components.sharedProject().getServerManager().connectToMainSoket(server, false);
                            Components.sharedProject().getFormManager().updateFormStatusInNaimixMode(m_form_id, Constants.NAIMIX_FORM_STATE_OPENED);
                        }
                    }

                    finish();
                } else {
                    AppLog.writeToLog("USER_LOCATION","LWA_нет данных о проекте");
                }
            } else {
                AppLog.writeToLog("USER_LOCATION","LWA_нет данных о координатах");
                showAlert("Внимание", getString(R.string.not_get_location_when_open_form), "Повторить", null, d -> saveUserLocation());
            }
        });
    }

    public void checkLocation(Location location) {
        // A mock-provider fix always blocks the form and shows the mock alert, and it is not
        // passed to the work manager. On a non-mock fix, canOpenForm is not called when there is
        // no active project or form, so the UI keeps its last state.
        if(location.isFromMockProvider()) {
            canOpenForm(false);
            Log.d("myLogs", "FAKE_LOC");
            showBlockMockLocationAlertDialogNew();
        } else {
            Components.sharedProject().getWorkManager().setLocation(location);
            boolean boCanOpenForm = false;
            //КООРДИНАТЫ ПРОЕКТА
            Project project = Components.sharedProject().getUserManager().getActiveProject();

            if (project != null) {
                ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(project.getIntValue("project_id"), project.getIntValue("current_period_id"), m_form_id);

                if (form != null) {
                    double latProject = form.getDoubleValue("base_latitude");
                    double lonProject = form.getDoubleValue("base_longitude");

                    // An empty-provider Location is built only as a target for distanceTo, which
                    // returns the distance in metres.
                    Location projectLocation = new Location("");
                    projectLocation.setLatitude(latProject);
                    projectLocation.setLongitude(lonProject);
                    double distance = location.distanceTo(projectLocation);

                    //в 1-й раз перемещаемся на позицию пользователя
                    if (!isUserPositioned) {
                        // The first accepted fix centres the camera on the user at zoom 11. Later
                        // fixes leave the camera where the user moved it.
                        m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 11f));
                        isUserPositioned = true;
                    }

                    // Inside means the distance is not greater than the radius. With
                    // RangeGeolocation 150, a distance of 150.0 m opens the form and 150.4 m does
                    // not.
                    if (!(distance > project.getIntValue("RangeGeolocation"))) {
                        boCanOpenForm = true;
                    }

                    Log.d("myLogs", "boCanOpenForm_" + boCanOpenForm);
                    // Called for every fix, so the button state follows the user in and out of the
                    // zone.
                    canOpenForm(boCanOpenForm);
                }
            }
        }
    }

    void canOpenForm(Boolean boOpenForm)
    {
        // Applies one zone verdict to the screen. project_id stays 0 when there is no active
        // project.
        TextView title = findViewById(R.id.titleTextView);
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        int project_id = 0;
        if (activeProject != null) {
            project_id = activeProject.getIntValue("project_id");
        }

        if(boOpenForm)
        {
            if (requiredGeoForSaveForm) {
                stopLocationUpdates();
                // The flag is cleared after the check passes, so any later canOpenForm or
                // backPressed call follows the normal form path. The empty RESULT_OK intent tells
                // the caller the zone check succeeded.
                requiredGeoForSaveForm = false;
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                title.setText(R.string.you_can_work_with_form);
                Button button = findViewById(R.id.openFormButton);
                button.setEnabled(true);
                button.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorLine));

                //скрываем виджет ФОТО ГЕОЛОКАЦИИ
                ConstraintLayout clWidgetLocationPhoto = findViewById(R.id.clWidgetLocationPhoto);
                if (clWidgetLocationPhoto != null) {
                    // Hiding the widget only happens if the layout contains it; the field id is
                    // reset in the same block.
                    clWidgetLocationPhoto.setVisibility(View.GONE);
                    // Inside the zone the photo field id is cleared, so saveTypeLocation records a
                    // plain geo check.
                    fieldConfirmGeoWithPhoto = 0;
                }
            }
        }
        else
        {
            // In the save-form mode an outside fix changes nothing on screen; updates simply
            // continue.
            if (!requiredGeoForSaveForm) {
                ConstraintLayout clWidgetLocationPhoto = findViewById(R.id.clWidgetLocationPhoto);
                // Looked up again on each outside fix. A value of 0 or less leaves the photo
                // widget's visibility as it was.
                fieldConfirmGeoWithPhoto = Components.sharedProject().getDatabaseHelper().getFieldConfirmGeoWithPhoto(project_id, m_form_id);
                if (fieldConfirmGeoWithPhoto > 0) {
                    clWidgetLocationPhoto.setVisibility(View.VISIBLE);
                    ImageButton ivGeoPhoto = clWidgetLocationPhoto.findViewById(R.id.ibGeoPhoto);
                    if (ivGeoPhoto != null) {
                        // Reassigned on every outside fix; setOnClickListener keeps only the
                        // latest listener.
                        ivGeoPhoto.setOnClickListener(view -> {
                            Log.d("myLogs", "ivGeoPhoto_CLICK!");
                            int hasPermission = ContextCompat.checkSelfPermission(LocationWaitActivity.this, Manifest.permission.CAMERA);
                            if (hasPermission == PackageManager.PERMISSION_DENIED) {
                                // Code 200 is matched in onRequestPermissionsResult, which
                                // launches the same photo screen on a grant.
                                requestPermissionsAlert(new String[]{Manifest.permission.CAMERA}, 200);
                            } else {
                                Intent intent = new Intent(LocationWaitActivity.this, PhotoMakeActivity2.class);
                                intent.putExtra("form_id", m_form_id);
                                intent.putExtra("field_id", fieldConfirmGeoWithPhoto);
                                //ограничение загрузок в ПРИВЯЗКЕ ГЕТЬ ТОЧЕК
                                intent.putExtra("maxFileCount", 3);
                                geoLocationConfirmLauncher.launch(intent);
                            }
                        });
                    }
                    //Диалог инструкции
                    //проверка на был ли показывал диалог ранее
                    boolean b = Components.sharedProject().getPreferences().getBoolean("instruction_geo_photo_showed");
                    if (!b) {
                        //изменяем признак показа диалога, для последующей проверки
                        Components.sharedProject().getPreferences().putBoolean("instruction_geo_photo_showed", true);
                        showInstruction();
                    }
                    ImageButton ivGeoPhotoInstruction = clWidgetLocationPhoto.findViewById(R.id.ibGeoPhotoInstruction);
                    if (ivGeoPhotoInstruction != null) {
                        ivGeoPhotoInstruction.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_instruction_bt));
                        ivGeoPhotoInstruction.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.title_toolbar_color_pressed)));

                        ivGeoPhotoInstruction.setOnClickListener(view -> {
                            Log.d("myLogs", "ibGeoPhotoInstruction_CLICK!");
                            showInstruction();
                        });
                    }
                }
                // Whatever the photo setup, an outside fix resets the title and disables and greys
                // the open button.
                title.setText(R.string.get_closer_to_point);
                Button button = findViewById(R.id.openFormButton);
                button.setEnabled(false);
                button.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGrayLine));
            }
        }
    }

    /**
     * Builds a two-page swipeable instruction dialog with a page indicator, a Next/Close button
     * and a close icon. Sizes scale with the screen using integer steps: a width of 1080 gives
     * 1080/100 = 10, times 4 = 40 px of title text.
     */
    private void showInstruction() {
        Log.d("myLogs", "showInstructionFieldRecognize");
        View mView = getLayoutInflater().inflate(R.layout.popup_dialog_release_notes, null);

        DisplayMetrics displayMetrics = OApplication.getAppContext().getResources().getDisplayMetrics();

        //заполняем массив экранов для ViewPager
        ArrayList<Integer> imageList = new ArrayList<>();
        imageList.add(R.drawable.instr_photo_requirements2_jpg_medium_2x);
        imageList.add(R.drawable.instr_photo_requirements_jpg_medium_2x);

        //заголовок экрана
        TextView tvScreenTitle = mView.findViewById(R.id.tvScreenTitle);
        tvScreenTitle.setText(R.string.instr_title_8);
        tvScreenTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (displayMetrics.widthPixels / 100) * 4);

        MaterialButton btnNext = mView.findViewById(R.id.btnNext);
        VPScreenAdapter vpRNotesAdapter;
        ViewPager viewPager = mView.findViewById(R.id.photos_viewpager);
        vpRNotesAdapter = new VPScreenAdapter(this, imageList);
        viewPager.setAdapter(vpRNotesAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
            @Override
            public void onPageSelected(int position) {
                //Анализируем позицию страницы и меняем надпись в записимости от позиции.
                Log.d("myLogs", "onPageSelected_" + position);
                // Page titles are fixed to the two images added above; any other position keeps
                // the previous title.
                switch (position) {
                    case 0:
                        tvScreenTitle.setText(R.string.instr_title_8);
                        break;
                    case 1:
                        tvScreenTitle.setText(R.string.instr_title_9);
                        break;
                }

                // On the last page, Next turns into Close; with two images, that is position 1.
                if(position == imageList.size() - 1) {
                    Log.d("myLogs", "pager_end_page");
                    btnNext.setText(R.string.close);
                } else {
                    btnNext.setText(R.string.btnNext);
                }
            }
        });
        ViewGroup.MarginLayoutParams vpParams = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
        // The margins are 9% of the height in integer steps: a height of 2340 gives 23 × 9 = 207
        // px.
        vpParams.topMargin = (displayMetrics.heightPixels / 100) * 9;
        vpParams.bottomMargin = (displayMetrics.heightPixels / 100) * 9;
        viewPager.setLayoutParams(vpParams);

        //закрытие инструкции
        ImageView closeInstr = mView.findViewById(R.id.ivCloseInstr);
        closeInstr.setOnClickListener(view -> {
            Log.d("myLogs", "CLOSE_CLICK!");
            if(instructionDialog != null)
                instructionDialog.dismiss();
        });
        //задаем размер картинки для закрытия инструкции
        ViewGroup.LayoutParams imgParams = closeInstr.getLayoutParams();
        // The close icon is 5% of the screen width square: 1080 gives 50 px.
        imgParams.width = (displayMetrics.widthPixels / 100) * 5;
        imgParams.height = (displayMetrics.widthPixels / 100) * 5;
        closeInstr.setLayoutParams(imgParams);

        //определяем обработчик для точек
        TabLayout tabIndicator = mView.findViewById(R.id.tabLayout);
        tabIndicator.setupWithViewPager(viewPager, false);

        //динамически задаем высоту для tabIndicator
        ViewGroup.LayoutParams tiParams = tabIndicator.getLayoutParams();
        // The integer division happens before the multiplication: 2340 gives 23 × 0.8 = 18.4, cast
        // to 18 px.
        tiParams.height =(int) (displayMetrics.heightPixels / 100 * 0.8);
        tabIndicator.setLayoutParams(tiParams);

        //обработчик кнопки далее
        btnNext.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onClick(View view) {
                Log.d("myLogs", "btnNext_CLICK!");
                int iPage = viewPager.getCurrentItem();
                // The last page closes the dialog; any other page advances by one.
                if (iPage == imageList.size() - 1) {
                    Log.d("myLogs", "Закрываем");
                    if(instructionDialog != null)
                        instructionDialog.dismiss();
                } else{
                    viewPager.setCurrentItem(iPage + 1);
                }
            }
        });
        btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, (displayMetrics.widthPixels / 100) * 4);

        //DIALOG, закрывается свайпом вниз
        instructionDialog = new AlertDialog(this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (posY1 == 0) posY1 = event.getY();
                Log.d("myLogs", "Свайп_" + event.getY() + "_" + posY1);
                if (event.getY() > posY1) {
                    if((event.getY() - posY1) > 600){
                        Log.d("myLogs", "Свайп_dismiss");
                        instructionDialog.dismiss();
                        posY1 = 0;
                    }
                }
                return super.dispatchTouchEvent(event);
            }
        };

        // указываем разметку
        instructionDialog.setView(mView);
        // Not cancelable, so it closes only through the close icon, the last-page button or a
        // downward swipe.
        instructionDialog.setCancelable(false);
        // show is skipped while the activity is finishing, and a failure to show is only logged.
        if (!isFinishing()){
            try {
                instructionDialog.show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        WindowManager.LayoutParams layoutParams;
        if (instructionDialog.getWindow() != null) {
            layoutParams = instructionDialog.getWindow().getAttributes();
        } else {
            layoutParams = new WindowManager.LayoutParams();
        }
        DisplayMetrics displayMetrics2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics2);
        // The window height is 94% of the display: 2400 gives 2256 px.
        layoutParams.height = (int)(displayMetrics2.heightPixels*0.94f);
        //Применяем анимацию
        layoutParams.windowAnimations = R.style.DialogAnimation;

        if(instructionDialog.getWindow()!=null)
            instructionDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Receives the return from the photo screen. If at least one file is stored for the
     * confirmation field, the open button is disabled and its listener runs through performClick.
     * performClick calls the listener even on a disabled view, so the form opens through the usual
     * save path without a fix inside the zone. Registered as a field so that it exists before the
     * activity starts.
     */
    public ActivityResultLauncher<Intent> geoLocationConfirmLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d("myLogs", "geoLocationConfirmLauncher");
        if(fieldConfirmGeoWithPhoto > 0) {
            Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
            if (!Components.sharedProject().getDatabaseHelper().findFormFile(activeProject.getIntValue("project_id"), m_form_id, fieldConfirmGeoWithPhoto).isEmpty()) {
                //принудительно вызываем у кнопки нажатие
                Button button = findViewById(R.id.openFormButton);
                button.setEnabled(false);
                button.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGrayLine));
                button.performClick();
            }
        }
    });

    /**
     * Runs on every user exit. It cancels any audio recording. When the stored mode preference
     * string is non-empty, it parses that JSON, sets the state to received unless this was the
     * save-form zone check, and writes the JSON back.
     */
    void backPressed() {
        Log.d("myLogs", "LWA_backPressed");
        Components.sharedProject().getAudioRecordManager().cancelAudioRecording();

        AppLog.writeToLog("tag",
                String.format("BackPressed from LocationWaitActivity; form_id: %d", m_form_id));
        //NAIMIX режим - НЕ ЗАПОЛНЯЕМ - возвращаем состояние receive
        if(!Components.sharedProject().getPreferences().getString("naimixData").isEmpty()) {
            String naimixDataJson = Components.sharedProject().getPreferences().getString("naimixData");
            if(!naimixDataJson.isEmpty()) {
                Models.NaimixData naimixData = new Gson().fromJson(naimixDataJson, Models.NaimixData.class);
                if (!requiredGeoForSaveForm) {
                    naimixData.setState(Constants.NAIMIX_STATE_RECEIVED);
                }
                Components.sharedProject().getPreferences().putString("naimixData", new Gson().toJson(naimixData));
            }
        }
    }
}
