/*
 * Drives the bottom sheet that tracks recognition of form fields from camera photos, keeping each
 * field's progress both as a RecognizePanel database row and as a RecognitionItemInfo entry in
 * listPanels. A field moves through numbered states kept in those objects: 0 while its dirty files
 * are being sent, 1 once a recognition request is being sent, 2 after the server returns a task
 * id, 3 on success and 4 on an error. sendPhotoForRecognize creates the row and starts the upload,
 * checkAllFileUploaded polls the database until the helper reports the field ready and then sends
 * a local broadcast, doRequestRecognize sends the request, and startTaimerRequestResultRecognize
 * polls for results every 30 seconds, which applyRecognitionResult or handleRecognizeErrorState
 * turn into final states. init must run first, and destroy stops the shared upload handler and
 * every polling timer.
 */
package com.teltaren.client.ui.activities.project.form;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.HostManager;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.main.db.coredata.RecognizePanel;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.project.form.recognitionPanel.RVRecognitionPanelAdapter;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.Models.RecognitionItemInfo;
import com.teltaren.client.util.Models.TimerRecognize;
import com.teltaren.client.util.UtilKt;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecognitionInfoPanel {
    // Нижняя панель с состоянием распознавания полей формы

    private static final String TAG = "RecognitionInfoPanel";
    /**
     * Set by init; every method reads ids, strings and views through it, so none of them may run
     * before init.
     */
    FormActivity activity;
    /**
     * Found once in init; the refresh code in the error, request and result paths checks it for
     * null before looking up the list view inside it.
     */
    ConstraintLayout bottomLayout;
    /**
     * Created lazily by showRecognitionStatePanel the first time there are panels to show; it
     * stays null until then, which is why each use checks it.
     */
    RecyclerView rvPanel;
    /**
     * In-memory copy of the RecognizePanel rows of the open form. In this class it is only cleared
     * and refilled, never reassigned, and each change is followed by an adapter notification by
     * position or for the whole list.
     */
    public ArrayList<Models.RecognitionItemInfo> listPanels = new ArrayList<>();
    /**
     * Starts hidden and is overwritten by the sheet callback, so it holds the sheet's latest
     * settled state; init applies it as the initial state.
     */
    int bottomScreenState = BottomSheetBehavior.STATE_HIDDEN;
    /**
     * One entry per started result-polling timer, tagged with project, form, field and request id
     * plus a state that the result handler sets to 1 once a final result has been handled.
     */
    ArrayList<Models.TimerRecognize> timerRecognizeList = new ArrayList<>();
    BottomSheetBehavior<?> bottomSheetBehavior;
    /**
     * Single shared handler for upload checks, created on first use on the calling thread's
     * looper, so destroy can drop every pending check with one call.
     */
    private Handler uploadHandler;

    /**
     * Binds to the activity's bottom sheet. It must run before any other method, because
     * showRecognitionStatePanel, destroy and the refresh paths use bottomSheetBehavior,
     * bottomLayout and activity.
     */
    void init(FormActivity activity) {
        this.activity = activity;
        bottomLayout = activity.findViewById(R.id.bottom_sheet);
        
        // DisplayMetrics служит ддя того что бы передать в него значение данвых с диспеля, что бы понять с какой конфигурацией мы работаем
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the default display size in pixels; only heightPixels is used below.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        // Caps the sheet 600 px below the screen height; for example a 2400 px tall display gives
        // a maximum sheet height of 1800 px.
        bottomLayout.setMaxHeight(height - 600);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomLayout);
        // bottomScreenState is still STATE_HIDDEN at this point, so the sheet always starts
        // hidden.
        bottomSheetBehavior.setState(bottomScreenState);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Keeps the field in step with the sheet after user drags as well as after
                // setState calls made by this class.
                bottomScreenState = newState;
            }

            // Sliding needs no handling; only the settled state is recorded.
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * отправка полученных фотографий на сервер, для отправки на распознование
     * @param data полученные данные
     */
    void sendPhotoForRecognize(Intent data) {
        Log.d("myLogs", "Получили_результат_от_камеры_распознавания_" + data);
        // Ids from the camera result extras win; without them the ids currently stored on the
        // activity are used.
        int formId;
        if (data.hasExtra("formId")) {
            formId = data.getIntExtra("formId", 0);
        } else {
            formId = activity.formId;
        }
        int fieldId;
        if (data.hasExtra("fieldId")) {
            //если данные получены
            fieldId = data.getIntExtra("fieldId", 0);
        } else {
            fieldId = activity.fieldId;
        }
        Log.d("myLogs", "FIELD_ID_" + fieldId);
        // Project and period come from the active project and, together with formId, select the
        // form record whose status gates the whole upload.
        int projectId = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        int peridoId = Components.sharedProject().getUserManager().getActiveProject()
                .getIntValue("current_period_id");
        ProjectForm form = Components.sharedProject().getDatabaseHelper().findFormByFormId(projectId, peridoId, formId);
        // A missing form leaves the status at 0, which fails the check below, so nothing is
        // uploaded and no panel is created.
        int statusFormInt = 0;
        if (form != null) {
            statusFormInt = form.getIntValue("StatusId");
        }
        // Only form statuses 1 and 9 allow recognition; any other status returns without creating
        // a panel or touching any file.
        if (statusFormInt == 1 || statusFormInt == 9) {
            String fieldName = Components.sharedProject().getDatabaseHelper()
                    .findFormStructure(projectId, peridoId, fieldId).getStringValue("FieldName");

            // Selects the field's non-thumbnail files still marked dirty, that is not yet sent,
            // joined on project and file id; only the row count is used here.
            String sql = String.format(Locale.US,
                    "select l.path, f.FieldId, l.created, f.baseitem_id, f.row_id, f.parent_id, l.id, "
                            + "f.orientation, l.id , f.smart_camera_json, f.degrees"
                            + " from ProjectFormFile f" + " inner join LocalFile l on f.project_id=l.project_id"
                            + " and f.FileId=l.file_id" + " where l.dirty=1 and l.is_thumbnail=0 and f.FormId=%d"
                            + " and f.project_id=%d" + " and f.FieldId=%d",
                    formId, projectId, fieldId);
            final Cursor c = Components.sharedProject().getDatabase().getCursor(sql);
            // With no dirty files there is nothing to send, so no panel row is created and no
            // polling starts.
            if (c.getCount() > 0) {
                c.close();
                // New database row for the field, starting in state 0 with requestId 0; requestId
                // stays 0 until the server returns a task id in doRequestRecognize.
                RecognizePanel tempPanel = (RecognizePanel) Components.sharedProject().getDatabase()
                        .addItem("RecognizePanel");
                tempPanel.setIntValue("fieldId", fieldId);
                tempPanel.setIntValue("state", 0);
                tempPanel.setStringValue("fieldName", fieldName);
                tempPanel.setIntValue("requestId", 0);
                tempPanel.setIntValue("formId", formId);
                tempPanel.setIntValue("projectId", projectId);
                tempPanel.setStringValue("message", activity.getString(R.string.sending_files));
                tempPanel.setIntValue("errorCode", 0);
                tempPanel.save();

                int finalFormId = formId;
                int finalFieldId = fieldId;
                // Reloads listPanels from the database so the new row appears; with
                // isRestartProcess false the sheet itself is set hidden and only the state icon is
                // made visible.
                showRecognitionStatePanel(false, false);
                // The no-argument Handler posts to the calling thread's looper; after 500 ms a
                // worker thread does the network check and the upload, because network lookups may
                // not run on the Android main thread.
                new Handler().postDelayed(() -> {
                    new Thread(() -> {
                        // 0 means the backend host resolved; 1 or 2 mean a connection problem.
                        int errCode = checkAvailableInternet();
                        if (errCode == 0) {
                            //доступ к интернету
                            try {
                                AppLog.writeToLog("RECOGNIZE",
                                        String.format(Locale.getDefault(), 
                                        		"Начало Отправка фото FieldId %d, время начала этапа %s",
                                        finalFieldId, new Date()));
                                // Sends the field's files. A failure marks the matching panel as
                                // error state 4 with the exception message and saves it, because
                                // code 0 is passed.
                                Components.sharedProject().getSaverManager().sendFilesForRecognize(
                                        projectId, finalFormId, finalFieldId);
                            } catch (Exception e) {
                                AppLog.writeToLog("RECOGNIZE",
                                        "Ошибка_при_отправке_Фото_Закрытие_Камеры_" + e.getMessage());
                                Log.e(TAG, e.getMessage(), e);
                                Models.RecognitionItemInfo item = UtilKt.findRecognizePanel(listPanels, finalFormId,
                                        finalFieldId);
                                if (item != null) {
                                    handleRecognizeErrorState(item, e.getMessage(), 0);
                                }
                            }
                        } else {
                            // checkAvailableInternet only returns 0, 1 or 2, so this covers every
                            // failure; only the icon is refreshed and the row stays in state 0,
                            // which a restart later resends.
                            if (errCode > 0) {
                                //потеря интернет соединения
                                activity.runOnUiThread(() -> {
                                    activity.setMainIconRecognize();
                                });
                            }
                        }
                    }).start();
                }, 500);
                // Upload polling starts at once, not after the 500 ms delay, and runs
                // independently of the send thread; it ends only when the database check succeeds
                // or destroy clears the handler.
                checkAllFileUploaded(projectId, formId, fieldId);
            }
        }
    }

    /**
     * ожидание, пока все файлы поля будут отправлены, затем запуск распознавания
     * @param projectId номер проекта
     * @param formId  номер формы
     * @param fieldId номер поля
     */
  
    private void checkAllFileUploaded(int projectId, int formId, int fieldId) {
        // All checks share uploadHandler, so destroy can clear them together; the handler binds to
        // the looper of the thread that first gets here.
        if (uploadHandler == null) {
            uploadHandler = new Handler();
        }
        // Held in a local so the anonymous Runnable can re-post itself on the same handler.
        Handler handler = uploadHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // True from the database helper is taken as the signal to go on; false re-posts
                // this same Runnable after INTERVAL_DB_REQUEST_UPLOADED_FILES, so checking repeats
                // until true or until the handler is cleared.
                boolean takeFiles = Components.sharedProject().getDatabaseHelper()
                        .checkExistDirtyFileInDB(projectId, formId, fieldId);
                if (takeFiles) {
                    // Drops any pending copy of this Runnable before moving on, so this check
                    // chain sends its broadcast once.
                    handler.removeCallbacks(this);
                    Log.d("myLogs", "Все фото успешно отправлены. Вызываем команду на распознавание fieldId_" + fieldId);
                    AppLog.writeToLog("RECOGNIZE",
                            "Все фото успешно отправлены. Вызываем команду на распознавание fieldId_" + fieldId);
                    allFilesUploaded(projectId, formId, fieldId);
                } else {
                    Log.d("myLogs",
                            "Не все фото отправлены. Ждем. fieldId_" + fieldId);
                    AppLog.writeToLog("RECOGNIZE", 
                    		"Не все фото отправлены. Ждем. fieldId_" + fieldId);
                    //повторная проверка через интервал
                    handler.postDelayed(this, Constants.INTERVAL_DB_REQUEST_UPLOADED_FILES);
                }
            }
        }, Constants.DELAY_DB_REQUEST_UPLOADED_FILES);
    }

    /**
     * Announces through an in-app broadcast with action uploadPhotoForRecognizeToServer, carrying
     * project, form and field ids as int extras; any receiver registered for that action with
     * LocalBroadcastManager gets them. It does not start recognition itself.
     */
    void allFilesUploaded(int projectId, int formId, int fieldId) {
        Intent intent = new Intent("uploadPhotoForRecognizeToServer");
        intent.putExtra("projectId", projectId);
        intent.putExtra("formId", formId);
        intent.putExtra("fieldId", fieldId);
        /*LocalBroadcastManager рассылает извещение только внутри приложения.*/
        LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Rebuilds listPanels from every RecognizePanel row of activity.m_form_id and refreshes the
     * sheet. The network check runs on a new thread, all the rest on the UI thread.
     * isRestartProcess resumes each panel from its saved state, and need_show_panel can expand the
     * sheet only in that case; otherwise the sheet is hidden.
     */
    private void showRecognitionStatePanel(boolean isRestartProcess, boolean need_show_panel) {
        Log.d("myLogs", "showRecognitionStatePanel_" + activity.m_form_id);
        new Thread(() -> {
            // Checked once for the whole list, before any row is read.
            int errCode = checkAvailableInternet();
            activity.runOnUiThread(() -> {
                // Local lookup that shadows the bottomLayout field; it is only used to find the
                // list view below.
                ConstraintLayout bottomLayout = activity.findViewById(R.id.bottom_sheet);
                // Cleared and refilled in place, so the adapter built earlier with this list
                // object and the later notifyDataSetChanged work on the new rows.
                listPanels.clear();

                // The left join keeps panels that have no structure row, and ordering by
                // FieldOrder lists fields in form order. Rows are filtered by formId only, not by
                // project.
                String sql = String.format(Locale.US,
                        "select *\nfrom RecognizePanel rp\nleft join Temp_ProjectFormStructure tpfs on rp.fieldId=tpfs.fieldId"
                                + "\nwhere formId=%d" + "\norder by tpfs.FieldOrder",
                        activity.m_form_id);
                Vector<DBBase> vr = Components.sharedProject().getDatabase().find(activity, "RecognizePanel", sql);
                for (DBBase obj : vr) {
                    RecognizePanel tempPanel = (RecognizePanel) obj;
                    // Offline, every unfinished panel is shown as state 4 with the connection text
                    // appended, for example a state 2 row with message M becomes state 4 with M
                    // followed by the no-internet text, while state 3 rows keep their state. This
                    // changes only the list, not the database rows.
                    if (errCode != 0) {
                        if (errCode == 1 || errCode == 2) {
                            // Once set, checkAvailableInternet returns 1 without any lookup for as
                            // long as this flag stays true.
                            activity.isLostInternet = true;
                            String err = "";
                            if (errCode == 1) {
                                err = activity.getString(R.string.error_no_internet_connection);
                            } else {
                                err = activity.getString(R.string.error_problems_connecting_server);
                            }
                            if (tempPanel.getIntValue("state") != 3) {
                                RecognitionItemInfo item = new RecognitionItemInfo(tempPanel.getIntValue("fieldId"), 4,
                                        tempPanel.getStringValue("fieldName"), true, tempPanel.getIntValue("requestId"),
                                        tempPanel.getIntValue("formId"), tempPanel.getIntValue("projectId"), true,
                                        errCode, tempPanel.getStringValue("message") + err,
                                        tempPanel.getStringValue("reportUrl"));
                                listPanels.add(item);
                            } else {
                                RecognitionItemInfo item = new RecognitionItemInfo(tempPanel.getIntValue("fieldId"),
                                        tempPanel.getIntValue("state"), tempPanel.getStringValue("fieldName"), true,
                                        tempPanel.getIntValue("requestId"), tempPanel.getIntValue("formId"),
                                        tempPanel.getIntValue("projectId"), true, 0, tempPanel.getStringValue("message"),
                                        tempPanel.getStringValue("reportUrl"));
                                listPanels.add(item);
                            }
                        }
                    } else {
                        // Online, each row is shown exactly as stored, with local error code 0.
                        RecognitionItemInfo item = new RecognitionItemInfo(tempPanel.getIntValue("fieldId"),
                                tempPanel.getIntValue("state"), tempPanel.getStringValue("fieldName"), true,
                                tempPanel.getIntValue("requestId"), tempPanel.getIntValue("formId"),
                                tempPanel.getIntValue("projectId"), true, 0, tempPanel.getStringValue("message"),
                                tempPanel.getStringValue("reportUrl"));
                        listPanels.add(item);
                    }
                }
                // With no rows the sheet is hidden and the state icon keeps its current
                // visibility.
                if (!listPanels.isEmpty()) {
                    activity.ibRecognizeState.setVisibility(View.VISIBLE);
                    // A click flips the item's collapsed flag and redraws only that row, found by
                    // its index in listPanels.
                    RVRecognitionPanelAdapter.RVRecognitionItemClick clickListener = (
                    		(view, item) -> {
                        Log.d("myLogs", "RVRecognitionItemClick_" + item);
                        if (!item.getCollapsed()) { // если развернуто, сворачиваем
                            int pos = listPanels.indexOf(item);
                            item.setCollapsed(true);
                            if (rvPanel != null && rvPanel.getAdapter() != null) {
                                rvPanel.getAdapter().notifyItemChanged(pos);
                            }
                        } else {
                            int pos = listPanels.indexOf(item);
                            item.setCollapsed(false);
                            if (rvPanel != null && rvPanel.getAdapter() != null) {
                                rvPanel.getAdapter().notifyItemChanged(pos);
                            }
                        }
                    });
                    Log.d("myLogs", "rvPanel_" + rvPanel);
                    // The first call with panels builds the RecyclerView with a vertical
                    // LinearLayoutManager and an adapter over listPanels; later calls only notify
                    // the existing adapter.
                    if (rvPanel == null) {
                        Log.d("myLogs", "XCV_" + listPanels);
                        rvPanel = bottomLayout.findViewById(R.id.rvPanel);
                        //настройка адптера
                        RVRecognitionPanelAdapter adapter = new RVRecognitionPanelAdapter(activity, listPanels,
                                clickListener);
                        Log.d("myLogs", "adapter_" + adapter.getItemCount());
                        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                        rvPanel.setLayoutManager(layoutManager);
                        rvPanel.setAdapter(adapter);
                    } else {
                        if (rvPanel.getAdapter() != null) {
                            rvPanel.getAdapter().notifyDataSetChanged();
                        }
                    }
                    // Restart resumes each panel from its saved state: 0 resends the files and
                    // polls for upload completion, 1 sends the recognition request again, and 2
                    // resumes result polling with the stored request id; 3 and 4 are left alone.
                    // Offline, every row other than 3 was turned into state 4 above, so none of
                    // these branches runs for it.
                    if (isRestartProcess) {
                        activity.setMainIconRecognize();
                        for (RecognitionItemInfo item : listPanels) {
                            Log.d("myLogs", "State_Panel_" + item.getState());
                            if (item.getState() == 0) {
                                // если статус на нуле
                                new Thread(() -> {
                                    // Each state 0 panel is sent on its own thread; errors are
                                    // only logged here, so the panel stays in state 0.
                                    try {
                                        AppLog.writeToLog("RECOGNIZE",
                                                "Отправка файлов после restartRecognitionProcess");
                                        Components.sharedProject().getSaverManager().sendFilesForRecognize(
                                                item.getProjectId(), item.getFormId(), item.getFieldId());
                                    } catch (Exception e) {
                                        AppLog.writeToLog("RECOGNIZE",
                                                "Ошибка_при_отправке_Фото_" + e.getMessage());
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }).start();
                                // Started on the UI thread whether or not the send above succeeds.
                                checkAllFileUploaded(item.getProjectId(), item.getFormId(), item.getFieldId());
                            } else if (item.getState() == 1) {
                                Log.d("myLogs", "doRequestRecognize");
                                doRequestRecognize(item);
                            } else if (item.getState() == 2) {
                                Log.d("myLogs", "startTaimerRequestResultRecognize");
                                // The panel is found again by request id; a request id of 0 makes
                                // startTaimerRequestResultRecognize return without creating a
                                // timer.
                                RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, item.getRequestId());
                                startTaimerRequestResultRecognize(item.getRequestId(), temp);
                            }
                        }
                        // The sheet is expanded only on restart and only when the caller asks for
                        // it.
                        if (need_show_panel) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    } else {
                        // Not a restart: the list and icon are refreshed but the sheet is hidden.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });
        }).start();
    }

    /**
     * Blocking DNS lookup, so it is only called from worker threads in this class. The result
     * starts at 1 and becomes 0 only when isLostInternet is false and the backend host resolves;
     * an UnknownHostException is logged and leaves 1. It only returns 0, 1 or 2.
     */
    int checkAvailableInternet() {
        int errCode = 1;// потерян интернет
        try {
            if (!activity.isLostInternet) {
                long start = System.currentTimeMillis();
                // HostManager maps the given name to the backend host; the measured lookup time is
                // only written to the log.
                InetAddress ip = InetAddress.getByName(HostManager.backendHost("appserver.example"));//запрос ip адресса по и домена
                if (!ip.toString().isEmpty()) {// доступ к сайту
                    long end = System.currentTimeMillis();
                    long time = end - start;
                    AppLog.writeToLog("myLogs", "ping_to_appserver_" + time + "ms");
                    errCode = 0;
                } else {
                    // A second lookup of a public host changes the result to 2 only when its
                    // address text is empty; if that host resolves, the result stays 1.
                    long start2 = System.currentTimeMillis();
                    InetAddress iIp = InetAddress.getByName("ya.ru");
                    if (!iIp.toString().isEmpty()) {
                        long end2 = System.currentTimeMillis();
                        long time = end2 - start2;
                        AppLog.writeToLog("myLogs", "ping_to_yandex_" + time + "ms");
                    } else {
                        //проблемы с соединением
                        errCode = 2;
                    }
                }
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Log.d("myLogs", "checkAvailableInternet_" + errCode);
        return errCode;
    }

    /**
     * Handles a server-side error message: FormId and FieldId arrive as strings and are parsed to
     * ints. The matching panel gets the generic recognition error with code 2, so the text is
     * appended and the row is not saved. Missing keys or non-numeric ids are caught and only
     * logged.
     */
    void receivedError(JSONObject json) {
        Log.d(TAG, "DATA_" + json);
        try {
            int formId = Integer.parseInt(json.getString("FormId"));
            int fieldId = Integer.parseInt(json.getString("FieldId"));
            Models.RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, formId, fieldId);
            if (temp != null) {
                handleRecognizeErrorState(temp, activity.getString(R.string.error_in_recognition_process),
                        2);
            }
        } catch (Exception e) {
            AppLog.writeErrorToLog("RECOGNIZE", e.getMessage());
        }
    }

    /**
     * Moves a panel to error state 4 unless its state is already 4 or higher. The change is posted
     * to the UI thread, so timers and server callbacks can call it. A null err falls back to the
     * generic recognition error text.
     */
    void handleRecognizeErrorState(Models.RecognitionItemInfo item, String err, int errCode) {
        Log.d("myLogs", "handleRecognizeErrorState_" + item.getState());
        if (item.getState() < 4) {
            String myErr = err != null ? err : activity.getString(R.string.error_in_recognition_process);
            activity.runOnUiThread(() -> {
                // Found again by form and field inside the UI runnable, so the change lands on the
                // object now in listPanels even if the list was rebuilt in the meantime.
                RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, item.getFormId(), item.getFieldId());
                if (temp != null) {
                    AppLog.writeToLog("RECOGNIZE",
                            "ОШИБКА_РАСПОЗНАВАНИЯ");
                    AppLog.writeToLog("RECOGNIZE", myErr);
                    int pos = listPanels.indexOf(temp);
                    temp.setState(4); // state == no internet or other error = 4;
                    // A nonzero code appends the text plus a line break and keeps the code locally
                    // without saving, so the database row keeps its earlier state and a restart
                    // can resume it; code 0 replaces the message and saves state 4 to the
                    // database.
                    if (errCode != 0) {
                        temp.setMessage(temp.getMessage() + myErr + "\n");
                        temp.setLocalErrorCode(errCode);
                    } else {
                        temp.setMessage(myErr);
                        temp.setLocalErrorCode(0);
                        saveRecognizePanelInDB(temp);
                    }
                    listPanels.set(pos, temp);

                    // The icon reflects the new overall state; only this row of the list is
                    // redrawn.
                    activity.setMainIconRecognize();
                    if (bottomLayout != null) {
                        RecyclerView rv = bottomLayout.findViewById(R.id.rvPanel);
                        if (rv != null && rv.getAdapter() != null) {
                            rv.getAdapter().notifyItemChanged(pos);// обновляем данные
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts or resumes server recognition for one panel. The network check runs on a worker
     * thread and everything else on the UI thread, including the database reads. Connection
     * failures go to handleRecognizeErrorState with code 1 or 2, so the stored state does not
     * change.
     */
    void doRequestRecognize(RecognitionItemInfo item) {
        Log.d("myLogs", "doRequestRecognize");
        new Thread(() -> {
            int errCode = 0;
            errCode = checkAvailableInternet();
            final int finalErrCode = errCode;
            activity.runOnUiThread(() -> {
                Log.d("myLogs", "doRequestRecognize_errorCode_" + finalErrCode);
                if (finalErrCode != 0) {
                    if (finalErrCode == 1 || finalErrCode == 2) {
                        String err = "";
                        if (finalErrCode == 1) {
                            err = activity.getString(R.string.error_no_internet_connection);
                        } else {
                            err = activity.getString(R.string.error_problems_connecting_server);
                        }
                        handleRecognizeErrorState(item, err, finalErrCode);
                    }
                } else {
                    int server_id = Components.sharedProject().getUserManager().getActiveServer().getIntValue("server_id");

                    // Collects ids of all non-thumbnail local files of the field, without the
                    // dirty filter used in sendPhotoForRecognize.
                    String sql = String.format(Locale.US,
                            "select l.id from ProjectFormFile f" + " inner join LocalFile l on f.project_id=l.project_id"
                                    + " and f.FileId=l.file_id" + " where l.is_thumbnail=0 and f.FormId=%d"
                                    + " and f.project_id=%d" + " and f.FieldId=%d",
                            item.getFormId(), item.getProjectId(), item.getFieldId());
                    ArrayList<Integer> file_ids = new ArrayList<>();
                    Cursor c = Components.sharedProject().getDatabase().getCursor(sql);
                    if (c.moveToFirst()) {
                        do {
                            file_ids.add(c.getInt(0));
                        } while (c.moveToNext());
                        c.close();
                    }
                    RecognitionItemInfo itemTemp = UtilKt.findRecognizePanel(listPanels, item.getFormId(), item.getFieldId());
                    // A panel that already has a request id gets no new request: any running timer
                    // for that id is cancelled and removed, then polling restarts with the same
                    // id, so a repeated call does not leave two timers for it.
                    if (itemTemp != null && itemTemp.getRequestId() > 0) {
                        int requestId = itemTemp.getRequestId();
                        TimerRecognize timerRecognize = UtilKt.findTimerRecognize(timerRecognizeList, requestId);
                        Log.d("myLogs", "timerRecognize_" + timerRecognize);
                        if (timerRecognize != null) {
                            timerRecognize.getTimer().cancel();
                            timerRecognizeList.remove(timerRecognize);
                        }
                        startTaimerRequestResultRecognize(requestId, item);
                    } else {
                        Log.d("myLogs", 
                        		"НОВЫЙ_ЗАПРОС_" + item.getFieldId());
                        // With no files nothing is sent and the panel stays as it is.
                        if (!file_ids.isEmpty()) {
                            AppLog.writeToLog("RECOGNIZE", String.format(Locale.getDefault(),
                                    "Начало Старт распознавания FieldId %d, время начала этапа %s", item.getFieldId(), new Date()));
                            String curMess = item.getMessage();
                            // Each progress line is appended once; the contains check keeps a
                            // repeated call from adding "Старт распознавания" twice.
                            if (!item.getMessage().contains("Старт распознавания\n")) {
                                curMess = item.getMessage() + "Старт распознавания\n";
                            }
                            String finalCurMess = curMess;
                            // Already on the UI thread, so runOnUiThread runs this at once and
                            // state 1 is saved before the request goes out. The text is built from
                            // item but written to itemTemp, the object held in listPanels.
                            activity.runOnUiThread(() -> {
                                RecognitionItemInfo temp = itemTemp;
                                if (temp != null) {
                                    AppLog.writeToLog("RECOGNIZE", "Состояние_панели_1_ОТПРАВИЛИ_ЗАПРОС_РАСПОЗНАВАНИЯ");
                                    int pos = listPanels.indexOf(temp);
                                    temp.setState(1); // state == send request for recognize= 1;
                                    temp.setMessage(finalCurMess);
                                    listPanels.set(pos, temp);
                                    saveRecognizePanelInDB(temp);

                                    //обнавление графического интерфейса 
                                    activity.setMainIconRecognize();
                                    if (bottomLayout != null) {
                                        RecyclerView rv = bottomLayout.findViewById(R.id.rvPanel);
                                        if (rv != null && rv.getAdapter() != null) {
                                            rv.getAdapter().notifyItemChanged(pos);
                                        }
                                    }
                                }
                            });

                            // Precision of the field from the form structure, 0 when none is
                            // found.
                            int systemRecognition = getSystemRecognition(item);
                            //сам запрос на распознавани
                            //результат действий делается по колбеку
                            Components.sharedProject().getServerManager().requestImageRecognition(server_id,
                                    item.getProjectId(), item.getFormId(), item.getFieldId(), file_ids, systemRecognition,
                                    new CommandSender.Result() {
                                        @Override
                                        public void OnResult(Object data) {
                                            // The server result is cast to an int task id; 0 means
                                            // no task was created and nothing more happens,
                                            // leaving the panel in state 1.
                                            int taskId = (int) data;
                                            Log.d("myLogs",
                                                    "ОТПРАВИЛИ_ЗАПРОС_РАСПОЗНАВАНИЯ_" + taskId);
                                            AppLog.writeToLog("RECOGNIZE",
                                                    "Отправили запрос на распознавание requestImageRecognition taskId=" + taskId);
                                            AppLog.writeToLog("RECOGNIZE", String.format(Locale.getDefault(),
                                                            "Окончание Старт распознавания FieldId %d, время начала этапа %s", item.getFieldId(), new Date()));
                                            if (taskId != 0) {
                                                String text = item.getMessage();
                                                if (!item.getMessage().contains("Ожидание результатов\n")) {
                                                    text = item.getMessage() + "Ожидание результатов\n";
                                                }
                                                String finalText = text;
                                                // State 2 and the task id are saved, so a restart
                                                // resumes polling for this id instead of sending a
                                                // new request.
                                                activity.runOnUiThread(() -> {
                                                    RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels,
                                                            item.getFormId(), item.getFieldId());
                                                    if (temp != null) {
                                                        AppLog.writeToLog("RECOGNIZE", 
                                                        		"Состояние_панели_1_ОТПРАВИЛИ_ЗАПРОС_РАСПОЗНАВАНИЯ");
                                                        int pos = listPanels.indexOf(temp);
                                                        temp.setState(2); // state == get taskId from server = 2;
                                                        temp.setMessage(finalText);
                                                        temp.setRequestId(taskId);
                                                        listPanels.set(pos, temp);
                                                        saveRecognizePanelInDB(temp);

                                                        activity.setMainIconRecognize();
                                                        if (bottomLayout != null) {
                                                            RecyclerView rv = bottomLayout.findViewById(R.id.rvPanel);
                                                            if (rv != null && rv.getAdapter() != null) {
                                                                rv.getAdapter().notifyItemChanged(pos);
                                                            }
                                                        }
                                                    }
                                                });
                                                // Polling starts from the callback's thread; its
                                                // first query comes 30 seconds later.
                                                startTaimerRequestResultRecognize(taskId, item);
                                            }
                                        }

                                        @Override
                                        public void OnError(Exception e) {
                                            Log.d("myLogs", "ОШИБКА_РАСПОЗНАВАНИЯ");
                                            AppLog.writeErrorToLog(TAG,
                                                    "ОШИБКА_РАСПОЗНАВАНИЯ_" + e.getMessage());
                                            // A failed request is stored as state 4 with the
                                            // exception message and saved, because code 0 is
                                            // passed.
                                            handleRecognizeErrorState(item, e.getMessage(), 0);
                                        }
                                    });
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * Polls the server for a task's results with a java.util.Timer: first run after 30 s, then
     * every 30 s, each on the timer's own background thread. requestId 0 returns without a timer.
     * The timer runs until applyRecognitionResult gets SUCCESS or ERROR, or until it is cancelled
     * through timerRecognizeList.
     */
    void startTaimerRequestResultRecognize(int requestId, RecognitionItemInfo item) {
        if (requestId == 0) {
            return;
        }

        AppLog.writeToLog("RECOGNIZE", String.format(Locale.getDefault(), 
        		"Начало Ожидание результатов FieldId %d, время начала этапа %s",
                item.getFieldId(),
                new Date()));

        Timer timer = new Timer();
        timer.schedule(new TimerTask() { // 30 sec interval for all operation
            @Override
            public void run() {
                // Without an active server this tick is skipped and the next one still runs.
                Server activeServer = Components.sharedProject().getUserManager().getActiveServer();
                if (activeServer != null) {
                    int server_id = activeServer.getIntValue("server_id");
                    Components.sharedProject().getServerManager().getImageRecognitionResults(server_id, requestId,
                            new CommandSender.Result() {
                                @Override
                                public void OnResult(Object item) throws Exception {
                                    Log.d("myLogs", "timer_applyRecognitionResult");
                                    applyRecognitionResult(item);
                                }

                                @Override
                                public void OnError(Exception e) {
                                    Log.d("myLogs", 
                                    		"ОШИБКА_РАСПОЗНАВАНИЯ_" + e.getMessage());
                                    // A failed poll marks the panel with this request id as state
                                    // 4 and saves it, but the timer keeps running, so a later
                                    // successful tick can still move the panel to state 3.
                                    RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, requestId);
                                    if (temp != null) {
                                        handleRecognizeErrorState(temp, e.getMessage(), 0);
                                    }
                                }
                            });
                }
            }
        }, 30000, 30000);
        // Registered with state 0 so the result handler can find, cancel and mark it by request
        // id.
        timerRecognizeList.add(new TimerRecognize(item.getProjectId(), item.getFormId(), item.getFieldId(), requestId, 0, timer));
    }

    /**
     * Applies one poll response, a JSON object with Status, TaskId, an optional ReportUrl, Fields
     * and, on error, ErrorMessage. Only SUCCESS and ERROR are acted on; any other status leaves
     * the panel and the timer unchanged, so polling goes on. JSON errors propagate to the caller.
     */
    void applyRecognitionResult(Object data) throws Exception {
        JSONObject json = (JSONObject) data;
        String status = json.getString("Status");
        int taskId = json.getInt("TaskId");
        // A missing or JSON-null ReportUrl becomes an empty string.
        String reportUrl = !json.isNull("ReportUrl") ? json.getString("ReportUrl") : "";

        Log.d("myLogs", "ПОЛУЧИЛИ_РЕЗУЛЬТАТ_РАСПОЗНАВАНИЯ_" + status + "_taskId_" + taskId);
        AppLog.writeToLog("RECOGNIZE", "Получаем результат распознавания getImageRecognitionResults status=" + status + "_taskId_" + taskId);
        if (status.equals("SUCCESS")) { 
            // Timer state 1 marks a task as handled: the first final response cancels the timer
            // and sets it, and a second one, such as a tick that was already running when cancel
            // was called, returns here. Without a matching timer the result is applied anyway.
            TimerRecognize timerRecognize = UtilKt.findTimerRecognize(timerRecognizeList, taskId);
            if (timerRecognize != null) {
                if (timerRecognize.getState() != 1) {
                    timerRecognize.getTimer().cancel();
                    timerRecognize.setState(1);
                } else {
                    return;
                }
            }

            // Field ids are gathered before the UI work so each can be checked later; for example
            // Fields [{FieldId:5},{FieldId:7}] gives [5, 7].
            ArrayList<Integer> fieldIds = new ArrayList<>();
            JSONArray jArr = json.getJSONArray("Fields");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject tempJSON = jArr.getJSONObject(i);
                fieldIds.add(tempJSON.getInt("FieldId"));
            }

            String finalReportUrl = reportUrl;
            // Panel update posted to the UI thread: state 3, "Успешно" appended once, report URL
            // and task id stored, then saved.
            activity.runOnUiThread(() -> {
                RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, taskId);
                if (temp != null) {
                    AppLog.writeToLog("RECOGNIZE", "Состояние_панели_2_ПОЛУЧИЛИ_РЕЗУЛЬТАТ_РАСПОЗНАВАНИЯ");
                    AppLog.writeToLog("RECOGNIZE",
                            String.format(Locale.getDefault(), "Окончание Ожидание результатов FieldId %d, время начала этапа %s"
                                            , temp.getFieldId(),
                                    new Date()));
                    AppLog.writeToLog("RECOGNIZE",
                            String.format(Locale.getDefault(), "Успешно,FieldId %d, время окончания этапа %s",
                                    temp.getFieldId(),
                                    new Date()));

                    int pos = listPanels.indexOf(temp);
                    temp.setState(3); // state == success apply recognition result = 3;
                    if (!temp.getMessage().contains("Успешно\n")) {
                        temp.setMessage(temp.getMessage() + "Успешно\n");
                    }
                    temp.setReportUrl(finalReportUrl);
                    temp.setRequestId(taskId);
                    saveRecognizePanelInDB(temp);
                    listPanels.set(pos, temp);

                    activity.setMainIconRecognize();
                    if (bottomLayout != null) {
                        RecyclerView rv = bottomLayout.findViewById(R.id.rvPanel);
                        if (rv != null && rv.getAdapter() != null) {
                            rv.getAdapter().notifyItemChanged(pos);
                        }
                    }
                }
            });
            AppLog.writeToLog("RECOGNIZE",
                    "Обновляем данные в таблицах");
            // Table values are updated on the calling thread with the whole response and the form
            // id of the panel found by task id; without a matching panel no table is touched.
            RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, taskId);
            if (temp != null) {
                activity.updateTableValueAfterRecognition(data, temp.getFormId());
            }
            // The row checks for each returned field are posted to the UI thread only after the
            // table update above has returned.
            activity.runOnUiThread(() -> {
                AppLog.writeToLog("RECOGNIZE",
                		"Проверяем таблицы");
                for (Integer fieldId : fieldIds) {
                    activity.checkRowTable(fieldId);
                }
            });
        } else if (status.equals("ERROR")) {
            // ERROR uses the same once-only timer guard, then stores ErrorMessage as state 4 and
            // saves it.
            String error = json.getString("ErrorMessage");
            TimerRecognize timerRecognize = UtilKt.findTimerRecognize(timerRecognizeList, taskId);
            if (timerRecognize != null) {
                if (timerRecognize.getState() != 1) {
                    timerRecognize.getTimer().cancel();
                    timerRecognize.setState(1);
                } else {
                    return;
                }
            }

            RecognitionItemInfo temp = UtilKt.findRecognizePanel(listPanels, taskId);
            if (temp != null) {
                handleRecognizeErrorState(temp, error, 0);
            }
        }
    }

    /**
     * Writes state, requestId, message and reportUrl back to the panel's row as literal SQL.
     * Single quotes are doubled, for example it's becomes it''s, so each text stays one SQL string
     * literal. A database failure is rethrown unchecked and so reaches whichever thread called,
     * often a UI runnable.
     */
    private void saveRecognizePanelInDB(RecognitionItemInfo temp) {
        String mess = temp.getMessage().replace("'", "''");
        String url = temp.getReportUrl() == null ? null : temp.getReportUrl().replace("'", "''");
        // The row is matched by fieldId, formId and projectId.
        String sql = String.format(Locale.US,
                "Update RecognizePanel set state=%d, requestId=%d, message='%s', reportUrl='%s' where fieldId=%d and formId=%d and projectId=%d",
                temp.getState(), temp.getRequestId(), mess, url, temp.getFieldId(), temp.getFormId(), temp.getProjectId());
        try {
            Components.sharedProject().getDatabase().executeSQL(sql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the given row through the record's own delete; listPanels is not touched here.
     */
    private void deletePanelFromDB(RecognizePanel tempPanel) {
        tempPanel.delete();
    }

    /**
     * Cancels one field's recognition. The row is deleted first, whatever its state. For state 0
     * nothing else happens, so its list entry stays until the next rebuild. For higher states the
     * list entry with the same request id is removed and its timer cancelled, and when requestId
     * is positive the server is asked to cancel the task; the server's reply is only logged.
     */
    public void cancelRecognizeTask(RecognizePanel item) {
        Log.d("myLogs", "cancelRecognizeTask");
        int requestId = item.getIntValue("requestId");
        AppLog.writeToLog("RECOGNIZE", "Отменяем распознавание taskId=" + requestId);
        deletePanelFromDB(item);
        int server_id = Components.sharedProject().getUserManager().getActiveServer().getIntValue("server_id");
        if (item.getIntValue("state") > 0) {
            if (!listPanels.isEmpty()) {
                Models.RecognitionItemInfo tempPanel = UtilKt.findRecognizePanel(listPanels, requestId);
                if (tempPanel != null) {
                    int panelRequestId = tempPanel.getRequestId();
                    listPanels.remove(tempPanel);

                    TimerRecognize timerRecognize = UtilKt.findTimerRecognize(timerRecognizeList, panelRequestId);
                    Log.d("myLogs", "timerRecognize_" + timerRecognize);
                    if (timerRecognize != null) {
                        timerRecognize.getTimer().cancel();
                        timerRecognizeList.remove(timerRecognize);
                    }

                    // The icon is refreshed while panels remain; when the last one is gone the
                    // icon is hidden.
                    if (!listPanels.isEmpty()) {
                        activity.setMainIconRecognize();
                    } else {
                        activity.ibRecognizeState.setVisibility(View.GONE);
                    }

                    if (bottomLayout != null) {
                        RecyclerView rv = bottomLayout.findViewById(R.id.rvPanel);
                        if (rv != null && rv.getAdapter() != null) {
                            // Whole-list refresh, since an item was removed rather than changed.
                            rv.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
            if (requestId > 0) {
                Components.sharedProject().getServerManager().cancelImageRecognition(server_id, requestId,
                        new CommandSender.Result() {
                            @Override
                            public void OnResult(Object data) {
                                Log.d("myLogs", 
                                		"Отменили_задание_" + requestId);
                                AppLog.writeToLog("RECOGNIZE", "Отменили_задание_" + requestId);
                            }

                            @Override
                            public void OnError(Exception e) {
                                Log.d("myLogs",
                                		"Ошибка_при_отмене_задания_" + requestId + "_" + e.getMessage());
                                AppLog.writeToLog("RECOGNIZE", 
                                		"Ошибка_при_отмене_задания_" + requestId + "_" + e.getMessage());
                            }
                        });
            }
        }
    }

    /**
     * Reloads panels from the database and resumes each one from its saved state; need_show_panel
     * decides whether the sheet is expanded afterwards.
     */
    public void restartRecognitionProcess(boolean need_show_panel) {
        Log.d("myLogs", "restartRecognitionProcess");
        showRecognitionStatePanel(true, need_show_panel);
    }

    /**
     * Resumes stored recognition work when the form opens: if no panels are loaded now and still
     * none after one second, a restart runs without expanding the sheet. The second check skips
     * the restart when something filled listPanels during that second.
     */
    public void startRecognitionOnStartForm() {
        if (listPanels.isEmpty()) {
            new Handler().postDelayed(() -> {
                if (listPanels.isEmpty()) {
                    restartRecognitionProcess(false);
                }
            }, 1000);
        }
    }

    /**
     * Detaches recognition from the form when it is saved and does nothing when listPanels is
     * empty. Each list entry is matched to its row by project, form and field, and only the first
     * row found is used.
     */
    public void stopRecognitionOnSaveForm(Project project) {
        if (!listPanels.isEmpty()) {
            Log.d("myLogs", "Отменяем_задание_распознавания_saveFormToDatabase");
            int allowMobChangeAnketaState = project.getIntValue("allowMobChangeAnketa");
            // When allowMobChangeAnketa is 1, the database rows are kept. Timers are stopped and
            // the files of state-0 panels are marked unsent again, so a later restart can resume
            // them. Otherwise the rows are deleted by project, form and field.
            if (allowMobChangeAnketaState == 1) {
                for (int i = 0; i < listPanels.size(); i++) {
                    Models.RecognitionItemInfo temp = listPanels.get(i);
                    String condition = String.format(Locale.US, 
                    		"projectId=%d and formId=%d and fieldId=%d", temp.getProjectId(), temp.getFormId(), temp.getFieldId());
                    Vector<DBBase> vr = Components.sharedProject().getDatabase().find("RecognizePanel", condition);
                    if (!vr.isEmpty()) {
                        RecognizePanel item = (RecognizePanel) vr.get(0);

                        TimerRecognize timerRecognize = UtilKt.findTimerRecognizeByFieldId(timerRecognizeList,
                                item.getIntValue("projectId"), item.getIntValue("formId"), item.getIntValue("fieldId"));
                        if (timerRecognize != null) {
                            Log.d("myLogs", 
                            		"Отменили_таймер_при_сохранении");
                            AppLog.writeToLog("RECOGNIZE",
                            		"Отменили_таймер_при_сохранении");
                            // The timer is cancelled but stays in timerRecognizeList; the row
                            // keeps state 2 and its request id, so a restart starts a new timer
                            // for the same id.
                            timerRecognize.getTimer().cancel();
                        }

                        pauseRecognizeTask(item);
                    }
                }
            } else {
                for (int i = 0; i < listPanels.size(); i++) {
                    Models.RecognitionItemInfo temp = listPanels.get(i);
                    // Rows are matched by project, form and field, as in the branch above.
                    String condition = String.format(Locale.US,
                    		"projectId=%d and formId=%d and fieldId=%d", temp.getProjectId(), temp.getFormId(), temp.getFieldId());
                    Vector<DBBase> vr = Components.sharedProject().getDatabase().find("RecognizePanel", condition);
                    if (!vr.isEmpty()) {
                        deletePanelFromDB((RecognizePanel) vr.get(0));
                    }
                }
            }
            // Cleared only after both loops, which read listPanels by index; the state icon is not
            // changed here.
            listPanels.clear();
            if (rvPanel != null && rvPanel.getAdapter() != null) {
                rvPanel.getAdapter().notifyDataSetChanged();
            }
        }
    }

    // файлы неотправленной задачи снова помечаются как неотправленные
    void pauseRecognizeTask(RecognizePanel item) {
        Log.d("myLogs", "pauseRecognizeTask");
        // Only state 0 rows are reset: dirty=1 on every non-thumbnail file of the field makes the
        // dirty query in sendPhotoForRecognize find them again. Rows in later states leave the
        // files as they are. SQL errors are logged, not thrown.
        if (item.getIntValue("state") == 0) {
            String sql = String.format(Locale.US, 
            		"Update LocalFile set dirty=1 where is_thumbnail=0 " + 
                    "and file_id in (\n" + 
            		"\tselect FileId from ProjectFormFile\n" + 
                    "\twhere project_id=%d and FormId=%d and FieldId=%d\t\n" + 
            		")", item.getIntValue("projectId"), item.getIntValue("formId"), item.getIntValue("fieldId"));
            try {
                Components.sharedProject().getDatabase().executeSQL(sql);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    // точность распознавания из структуры формы
    public int getSystemRecognition(Models.RecognitionItemInfo item) {
        Project project = Components.sharedProject().getUserManager().getActiveProject();
        // Returns 0 when there is no active project or no structure row for the field; otherwise
        // the structure's precision value, looked up with the active project's current period.
        int systemRecognition = 0;
        if (project != null) {
            int projectId = project.getIntValue("project_id");
            int peridoId = project.getIntValue("current_period_id");
            ProjectFormStructure formStructure = Components.sharedProject().getDatabaseHelper().findFormStructure(
                    projectId, peridoId, item.getFieldId());
            if (formStructure != null) {
                systemRecognition = formStructure.getIntValue("precision");
            }
        }
        return systemRecognition;
    }

    /**
     * Stops all background work of this panel: the null token removes every pending callback and
     * message on uploadHandler, the sheet is hidden, and every timer in timerRecognizeList is
     * cancelled, including ones already cancelled, where cancelling again has no further effect.
     * The timer list itself is not emptied.
     */
    public void destroy() {
        if (!listPanels.isEmpty()) {
            listPanels.clear();
        }
        if (uploadHandler != null) {
            uploadHandler.removeCallbacksAndMessages(null);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        if (!timerRecognizeList.isEmpty()) {
            for (TimerRecognize obj : timerRecognizeList) {
                obj.getTimer().cancel();
            }
        }
    }
}
