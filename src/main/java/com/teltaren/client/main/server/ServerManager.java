/*
 * Builds request bundles for named server commands and hands each, with a callback, to a lazily
 * created CommandSender over the shared websocket Connector held in m_mainConnector, or sends
 * files through a FileSender to named upload pages. Callers must open the connector with
 * connectToMainSoket before most requests; login2 and authNaimix instead build their own connector
 * to the backend address. Almost every request method calls checkCommandManager first and forwards
 * the sender's OnResult and OnError to the caller's callback, sometimes adding a side effect such
 * as storing a DateChange stamp in preferences for the next request of the same kind. Work-day and
 * location methods also share flags kept on OApplication.
 */
package com.teltaren.client.main.server;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.HostManager;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.data.UpdateFormsEvent;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.UserLocation;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.component.Connector;
import com.teltaren.client.ui.components.PreferencesData;
import com.teltaren.client.util.UtilKt;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class ServerManager extends BaseManager {
  private static final String TAG = ServerManager.class.getSimpleName();
  /**
   * Shared websocket connector passed to every command run through m_commandManager except the
   * ones in login2 and authNaimix; null until connectToMainSoket succeeds, and null again after
   * disconnect.
   */
  Connector m_mainConnector = null;

  /**
   * Created on demand by checkCommandManager; request methods use it without a null check only
   * because they call that method just before.
   */
  CommandSender m_commandManager = null;
  /**
   * Uploads files and logs; created by checkCommandManager, sendLog or sendDB, whichever runs
   * first.
   */
  FileSender m_fileSender = null;
  /**
   * Thread started by sendAllLogsInBackground, kept so that a new log upload is not started while
   * the previous one is still alive.
   */
  Thread m_queryHandle = null;

  /**
   * Returns true when the shared connector is open, or when it exists but is closed and a fixed
   * host name resolves through DNS. Returns false when there is no connector, when the check
   * throws anything, or when the check takes longer than five seconds.
   */
  public boolean isInternetAvailable() {
    // A fresh single-thread executor per call lets the blocking DNS lookup be bounded by the timed
    // get below instead of blocking the caller indefinitely.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Callable<Boolean> callable = () -> {
      try {
        if (m_mainConnector != null) {
          if (m_mainConnector.isOpen()) {
            return true;
          } else {
            // A resolved InetAddress prints as "name/address", so its string is non-empty whenever
            // the lookup succeeds; a failed lookup throws UnknownHostException and reaches the
            // catch that returns false.
            String url = "ya.ru";
            InetAddress inetAddress = InetAddress.getByName(url);
            return !inetAddress.toString().isEmpty();
          }
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    };
    // The callable runs on the executor's own thread, so the network lookup never happens on the
    // calling thread.
    Future<Boolean> future = executor.submit(callable);
    try {
      // Waits at most five seconds; on success the method returns from here, and the shutdown
      // steps below are reached only after one of the exceptions.
      boolean result = future.get(5, TimeUnit.SECONDS);
      Log.d(TAG, "isInternetAvailable_" + result);
      return result;
    } catch (ExecutionException | InterruptedException e) {
      Log.e(TAG, e.getMessage(), e);
    } catch (TimeoutException e) {
      Log.e(TAG, e.getMessage(), e);
      // Cancelling with interruption stops a hung lookup from running on after the caller has
      // already been given false.
      future.cancel(true);
    }
    // Shutdown lets the worker thread end once its task is done; shutdownNow is only a second
    // attempt if the executor did not report itself shut down.
    executor.shutdown();
    if (!executor.isShutdown()) {
      executor.shutdownNow();
    }
    return false;
  }

  /**
   * Same as init: both only make sure the command and file senders exist, and neither opens a
   * connection.
   */
  public void initConnectors() {
    init();
  }

  public void init() {
    checkCommandManager();
  }

  /**
   * Closes the shared connector only when it has no outstanding response callbacks, so replies
   * still awaited are not cut off. Unlike disconnect it leaves the field set, so the same instance
   * stays in place.
   */
  public void closeConnect() {
    final Connector owner = this.m_mainConnector;
    // A missing connector counts as zero pending callbacks, and the null check below then skips
    // the close.
    int size = owner != null ? owner.getResponseCallbacks().size() : 0;
    AppLog.writeToLog(TAG, "closeConnect responseCallbacksSize: " + size);
    if (m_mainConnector != null && size == 0) {
      m_mainConnector.close();
    }

  }

  /**
   * Closes the connector if present and always clears the field, so the next connectToMainSoket
   * builds a new connector even for the same URL.
   */
  public void disconnect() {
    if (m_mainConnector != null) {
      Log.d("myLogs", "disconnect");
      m_mainConnector.close();
    }
    m_mainConnector = null;
  }


  /**
   * Lazy creation of both senders; every method that runs a command or a file upload through the
   * shared senders calls this first, which is what makes the fields usable right after it.
   */
  void checkCommandManager() {
    if (m_commandManager == null) {
      m_commandManager = new CommandSender();
    }
    if (m_fileSender == null) {
      m_fileSender = new FileSender();
    }
  }

  /**
   * Sends Logout for the given token over the shared connector and passes the result and any error
   * straight through to the caller.
   */
  public void logout(String token, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "Logout", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }


  /**
   * Requests the project list. When a GetProjects change stamp is stored in preferences it is sent
   * as DateChange; callChain is only written to the log and does not affect the request.
   */
  public void fetchProjects(String token, String callChain, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    AppLog.writeToLog("CALL_CHAIN", callChain);
    String DateChangeGetProjects = Components.sharedProject().getPreferences().getString("GetProjects");
    requestData.putString("Token", token);
    // A missing or empty stamp leaves DateChange out of the request entirely.
    if (DateChangeGetProjects != null && !DateChangeGetProjects.equalsIgnoreCase(""))
      requestData.putString("DateChange", DateChangeGetProjects);
    checkCommandManager();
    Log.d("myLogs", "m_commandManager_run");
    m_commandManager.run(m_mainConnector, "GetProjects", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        // The caller's callback runs before the version flag is stored; if the reply lacks
        // MobileAppHasNewVersion, the JSONException from the next step leaves OnResult after the
        // caller already has the data.
        result.OnResult(data);
        Log.d("myLogs", "check_MobileAppHasNewVersion");
        checkMobileAppHasNewVersion(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    }, "4");
  }

  /**
   * Reads the boolean MobileAppHasNewVersion from the reply and stores it in preferences under the
   * same key; the cast and getBoolean throw if the reply is not a JSONObject or lacks the key.
   */
  void checkMobileAppHasNewVersion(Object data) throws JSONException {
    JSONObject result = (JSONObject) data;
    final boolean resCheckRight = result.getBoolean("MobileAppHasNewVersion");
    Components.sharedProject().getPreferences().putBoolean("MobileAppHasNewVersion", resCheckRight);
  }


  /**
   * Opens or reuses the shared connector for a server record. A null server changes nothing, and
   * toRefresh is passed through to the Connector constructor.
   */
  public void connectToMainSoket(Server server, Boolean toRefresh) {
    if (server == null) {
      return;
    }
    String strUrl = String.format("ws://%s:8000/%s", server.getStringValue("url"), server.getStringValue("address"));


    // First connection: a failure in the constructor is only logged and the field stays null, so
    // requests sent afterwards get no connector.
    if (m_mainConnector == null) {

      try {
        m_mainConnector = new Connector(strUrl, toRefresh);
      } catch (Exception e) {

        AppLog.writeToLog("TAG", e.getMessage());
      }


    } else {
      // An existing connector is kept when its target matches the new URL ignoring case; otherwise
      // the field is replaced by a connector to the new URL.
      if (!strUrl.equalsIgnoreCase(m_mainConnector.target_url())) {
        m_mainConnector = new Connector(strUrl, toRefresh);
      }
    }
  }

  /**
   * Fetches the form structure for one project and period, using a change stamp stored per pair:
   * for project 12 and period 3 the key is GetProjectFormStructure_12_3. The stored stamp is sent
   * as DateChange, and the reply's DateChange is stored back under the same key.
   */
  public void updateProjectStructure(String token, int projectId, int periodId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    final String structureKeyString = String.format(Locale.getDefault(), "GetProjectFormStructure_%d_%d", projectId, periodId);
    String DateChangeStucture = Components.sharedProject().getPreferences().getString(structureKeyString);
    requestData.putString("Token", token);
    // IDs are sent as decimal strings formatted with the default locale, as in most request
    // methods of this class.
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    if (DateChangeStucture != null && !DateChangeStucture.equalsIgnoreCase(""))
      requestData.putString("DateChange", DateChangeStucture);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectFormStructure", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
        // Runs after the caller's callback, so the stamp is saved only if that callback returned
        // normally; a reply without DateChange throws JSONException here.
        saveDateChange(structureKeyString, data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    }, "6");
  }

  /**
   * Fetches the form fields for a project and period; unlike the structure request it sends no
   * DateChange and stores no stamp.
   */
  public void updateProjectFormFields(String token, int projectId, int periodId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectFormFields", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches form counts for one project, passing the reply through unchanged.
   */
  public void updateProjectFormCounts(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectFormsCount", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches the form statuses allowed on the client for a project and the given user role, both
   * sent as strings.
   */
  public void updateProjectFormAllowStatusClient(String token, int projectId, int userRole, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("UserRole", String.format(Locale.getDefault(), "%d", userRole));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormAllowStatusClient", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches the periods of a project; the reply is passed through unchanged.
   */
  public void updateProjectPeriods(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectPeriods", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches project reports with the GetProjectReports command.
   */
  public void updateProjectReports(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectReports", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Sends GetProjectWidgetList for the project; the data of a single widget is fetched separately
   * by loadWidgetData.
   */
  public void updateProjectReportsNew(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectWidgetList", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Takes the token from the user manager rather than a parameter. ServerId is the active server's
   * server_id, or 0 when no server is active; ProjectId and ServerId go as ints here, not strings.
   */
  public void updateMarkerSettings(Project project, final CommandSender.Result result) {
    Server server = Components.sharedProject().getUserManager().getActiveServer();
    int iServerId = 0;
    if (server != null) {
      iServerId = server.getIntValue("server_id");
    }

    final Bundle requestData = new Bundle();
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putInt("ProjectId", project.getIntValue("project_id"));
    requestData.putInt("ServerId", iServerId);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectMarkerSettings", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Requests GetNewsList for one project with the given token.
   */
  public void getOptimumNews(String token, int projectId, final CommandSender.Result result) {
    Log.d("myLogs", "SM_getOptimumNews");
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetNewsList", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Asks the server to run image recognition on one form field: RowNumbers picks the table rows
   * and recognitionAlg is sent as RecognitionSystem. The token comes from the user manager.
   */
  public void requestImageRecognition(int iServerID, int projectId, int formId, int formFieldId,  ArrayList<Integer> rowNumbers, int recognitionAlg,final CommandSender.Result result) {
    Log.d("myLogs", "requestImageRecognition_" + formFieldId);
    final Bundle requestData = new Bundle();
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putInt("ServerId", iServerID);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("FormId", String.format(Locale.getDefault(), "%d", formId));
    requestData.putString("FieldId", String.format(Locale.getDefault(), "%d", formFieldId));
    // The row list is stored as an integer array list, so it must hold boxed Integers.
    requestData.putIntegerArrayList("RowNumbers", rowNumbers);
    requestData.putInt("RecognitionSystem", recognitionAlg);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "RequestImageRecognition", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }


  /**
   * Fetches the results of a recognition task by its ID, using the user manager's token and the
   * given server ID.
   */
  public void getImageRecognitionResults(int iServerID, int taskId, final CommandSender.Result result) {
    Log.d("myLogs", "requestImageRecognition");
    final Bundle requestData = new Bundle();
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putInt("ServerId", iServerID);
    requestData.putString("TaskId", String.format(Locale.getDefault(), "%d", taskId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetImageRecognitionResults", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Cancels a recognition task by ID with the same parameter set as the results request.
   */
  public void cancelImageRecognition(int iServerID, int taskId, final CommandSender.Result result) {
    Log.d("myLogs", "cancelImageRecognition");
    final Bundle requestData = new Bundle();
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putInt("ServerId", iServerID);
    requestData.putString("TaskId", String.format(Locale.getDefault(), "%d", taskId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "CancelImageRecognition", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Sends ExitFormWithoutSaving for one form, with server, project and form IDs as ints.
   */
  public void exitFormWithoutSaving(int iServerID, int projectId, int formId,  final CommandSender.Result result) {
    Log.d("myLogs", "exitFormWithoutSaving");
    final Bundle requestData = new Bundle();
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putInt("ServerId", iServerID);
    requestData.putInt("ProjectId", projectId);
    requestData.putInt("FormId", formId);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "ExitFormWithoutSaving", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Loads the data of one widget by ID; the ID goes as a string.
   */
  public void loadWidgetData(String token, int widgetId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("WidgetId", String.format(Locale.getDefault(), "%d", widgetId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectWidgetData", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Requests one page of forms. Period, role and photo filter are read from the project record,
   * skip and take are sent as strings, and fieldFilters goes as a serializable list.
   */
  public void updateProjectForms(String token, Project project, int skip, int take, ArrayList<Bundle> fieldFilters, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    int projectId = project.getIntValue("project_id");
    int roleId = project.getIntValue("roleId");
    int periodId = project.getIntValue("current_period_id");
    int currentPhotoFilter = project.getIntValue("current_photo_filter");
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("UserRole", String.format(Locale.getDefault(), "%d", roleId));
    requestData.putString("PhotoFilter", String.format(Locale.getDefault(), "%d", currentPhotoFilter));
    requestData.putString("Skip", String.format(Locale.getDefault(), "%d", skip));
    requestData.putString("Take", String.format(Locale.getDefault(), "%d", take));
    requestData.putSerializable("FieldFilters", fieldFilters);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormsList", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    }, "4");
  }

  /**
   * Sends GetColumnValues for the column named by field, with the same project-derived fields as
   * updateProjectForms; Take and Skip go as ints here rather than strings.
   */
  public void updateProjectFieldValues(String token, Project project, String field, String subString, ArrayList<Bundle> fieldFilters, int skip, int take, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    int projectId = project.getIntValue("project_id");
    int roleId = project.getIntValue("roleId");
    int periodId = project.getIntValue("current_period_id");
    int currentPhotoFilter = project.getIntValue("current_photo_filter");
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("UserRole", String.format(Locale.getDefault(), "%d", roleId));
    requestData.putString("PhotoFilter", String.format(Locale.getDefault(), "%d", currentPhotoFilter));
    requestData.putString("Column", field);
    requestData.putInt("Take", take);
    requestData.putInt("Skip", skip);
    // A null search text is sent as an empty string, so SearchText is always present in this
    // request.
    if (subString != null) {
      requestData.putString("SearchText", subString);
    } else {
      requestData.putString("SearchText", "");
    }
    requestData.putSerializable("FieldFilters", fieldFilters);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetColumnValues", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  // таблица состоящая из таблиц
  public void updateTableValueForForm(String token, int projectId, int periodId, ArrayList<Integer> anketaId, int formFieldId, int tableType, final CommandSender.Result result) {
    // anketaId is a list, so table data for several forms goes in one request.
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("FormFieldId", String.format(Locale.getDefault(), "%d", formFieldId));
    requestData.putSerializable("AnketaId", anketaId);
    checkCommandManager();
    // Table type 91 selects the GetTableFieldFormData91 command; any other type sends the same
    // bundle as GetTableFieldFormData.
    if (tableType == 91) {
      m_commandManager.run(m_mainConnector, "GetTableFieldFormData91", requestData, new CommandSender.Result() {
        @Override
        public void OnResult(Object data) throws Exception {
          result.OnResult(data);
        }

        @Override
        public void OnError(Exception error) {
          result.OnError(error);
        }
      }, "2");
    } else {
      m_commandManager.run(m_mainConnector, "GetTableFieldFormData", requestData, new CommandSender.Result() {
        @Override
        public void OnResult(Object data) throws Exception {
          result.OnResult(data);
        }

        @Override
        public void OnError(Exception error) {
          result.OnError(error);
        }
      }, "2");
    }
  }

  // таблица с простыми полями
  public void updateFieldValueForForm(String token, int projectId, int periodId, ArrayList<Integer> anketaId, final CommandSender.Result result) {
    // Requests internal field data for the listed forms of one project period.
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putSerializable("AnketaId", anketaId);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormInternalFieldsData", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }


  /**
   * Changes a form's status. Now is the device's local time as yyyy-MM-dd HH:mm:ss.SSS, sent
   * together with the time zone offset from getTimeZoneOffset; the token comes from the user
   * manager.
   */
  public void updateFormStatus(int iServerID, int projectId, int formId, int fStatus, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putInt("ServerId", iServerID);
    requestData.putInt("ProjectId", projectId);
    requestData.putInt("FormId", formId);
    requestData.putInt("StatusId", fStatus);
    requestData.putInt("TimeZone", UtilKt.getTimeZoneOffset());
    // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
    SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    requestData.putString("Now", fd.format(new Date()));

    checkCommandManager();
    m_commandManager.run(m_mainConnector, "UpdateFormStatus", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Sends GetForeignFieldData for one field of a project period, with all IDs as strings.
   */
  public void updateFieldList(String token, int projectId, int periodId, int fieldId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("FormFieldId", String.format(Locale.getDefault(), "%d", fieldId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetForeignFieldData", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches the users of a project.
   */
  public void updateUsers(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectUsers", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }


  /**
   * Deletes a form; formCode is sent under the AnketaId key.
   */
  public void deleteForm(String token, int projectId, int formCode, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("AnketaId", String.format(Locale.getDefault(), "%d", formCode));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "DeleteForm", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Asks the server to duplicate a form; count is sent as a string under Count.
   */
  public void duplicateForm(String token, int projectId, int formCode, int count, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("AnketaId", String.format(Locale.getDefault(), "%d", formCode));
    requestData.putString("Count", String.format(Locale.getDefault(), "%d", count));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "DuplicateForm", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  // Get information for the table field structure
  public void updateProjectTableFieldStructure(String token, int projectId, int periodId, int formFieldId, final CommandSender.Result result) {
    // Same stamp scheme as updateProjectStructure, keyed per project, period and field, for
    // example GetProjectTableFieldStructure_12_3_7.
    final Bundle requestData = new Bundle();
    final String structureKeyString = String.format(Locale.getDefault(), "GetProjectTableFieldStructure_%d_%d_%d", projectId, periodId, formFieldId);
    String DateChangeStucture = Components.sharedProject().getPreferences().getString(structureKeyString);
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("FormFieldId", String.format(Locale.getDefault(), "%d", formFieldId));
    if (DateChangeStucture != null && !DateChangeStucture.equalsIgnoreCase("")) {
      requestData.putString("DateChange", DateChangeStucture);
    }
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTableFieldStructure", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
        saveDateChange(structureKeyString, data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    }, "6");
  }

  // Get information for the table field client links
  public void updateTableFieldLinks(int projectId, int periodId, int formFieldId, int formId, final CommandSender.Result result) {
    // The token comes from the user manager. The stamp key does not include formId, so requests
    // for different forms of one field share a stored stamp.
    final Bundle requestData = new Bundle();

    // Start time captured for the elapsed-time log line written when the reply arrives.
    final long startTime = System.currentTimeMillis();

    final String structureKeyString = String.format(Locale.getDefault(), "GetTableFieldLinks_%d_%d_%d", projectId, periodId, formFieldId);
    String DateChangeStucture = Components.sharedProject().getPreferences().getString(structureKeyString);
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("FormFieldId", String.format(Locale.getDefault(), "%d", formFieldId));
    // A form ID of 0 leaves FormId out of the request.
    if (formId != 0)
      requestData.putString("FormId", String.format(Locale.getDefault(), "%d", formId));
    if (DateChangeStucture != null && !DateChangeStucture.equalsIgnoreCase("")) {
      requestData.putString("DateChange", DateChangeStucture);
    }
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTableFieldLinks", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
        // The stamp is stored after the caller's callback, and the elapsed time is logged only if
        // both earlier steps completed.
        saveDateChange(structureKeyString, data);
        Log.d("myLogs", "GetTableFieldLinks_diffTime_" + (System.currentTimeMillis() - startTime));
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }


  /**
   * Same stamp scheme, keyed GetTableFieldActivities_<project>_<period>_<field>, with the token
   * passed in.
   */
  public void updateTableFieldActivities(String token, int projectId, int periodId, int formFieldId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    final String structureKeyString = String.format(Locale.getDefault(), "GetTableFieldActivities_%d_%d_%d", projectId, periodId, formFieldId);
    String DateChangeStucture = Components.sharedProject().getPreferences().getString(structureKeyString);
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("FormFieldId", String.format(Locale.getDefault(), "%d", formFieldId));
    if (DateChangeStucture != null && !DateChangeStucture.equalsIgnoreCase("")) {
      requestData.putString("DateChange", DateChangeStucture);
    }
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTableFieldActivities", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
        saveDateChange(structureKeyString, data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  // Get form files
  public void updateFileForForm(String token, int projectId, ArrayList<Integer> anketaIds, ArrayList<Integer> fieldIds, final CommandSender.Result result) {
    // Fetches files for the listed forms and fields; both lists go as serializable values.
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putSerializable("FormFieldId", fieldIds);
    requestData.putSerializable("AnketaId", anketaIds);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormFiles", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    }, "2");
  }

  /**
   * Sends GetFormRejectList for one project.
   */
  public void getFormRejectList(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormRejectList", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }


  /**
   * Sends GetFormEditionList for one project.
   */
  public void getFormEditionList(String token, int projectId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormEditionList", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Sends GetRolesForWork with the user's role ID as a string under UserRole.
   */
  public void updateUserRoles(String token, int projectId, int userRoleId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("UserRole", String.format(Locale.getDefault(), "%d", userRoleId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetRolesForWork", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Sends GetTaskRoles; the role goes under RoleId rather than UserRole.
   */
  public void updateTaskRoles(String token, int projectId, int role, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("RoleId", String.format(Locale.getDefault(), "%d", role));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTaskRoles", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Updates fields of several forms in one request: anketaId lists the forms and fieldVaues
   * carries the field bundles.
   */
  public void saveAssignForm(String token, int projectId, ArrayList<Integer> anketaId, ArrayList<ArrayList<Bundle>> fieldVaues, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putSerializable("AnketaId", anketaId);
    requestData.putSerializable("FieldValues", fieldVaues);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "UpdateFormsFields", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Sends UpdateForm with a form's values and metadata. Coordinates, comments, work day and the
   * three value lists are added only when their conditions hold; status 9 is refused locally
   * through OnError without a request.
   */
  public void saveForm(String token,
                       int projectId,
                       int formCode,
                       double lat,
                       double lon,
                       Date dateCreated,
                       Date dateUpdated,
                       long interactionTime,
                       long workTime,
                       String openInfo,
                       int formStatus,
                       int firstFormStatus,
                       String comment,
                       int rating,
                       Integer workDayId,
                       ArrayList<Bundle> fieldValues,
                       ArrayList<Bundle> tableFieldStructure,
                       ArrayList<Bundle> tableFieldValues,
                       int isOpen,
                       final CommandSender.Result result) {


    boolean prepare = false;
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putInt("AnketaId", formCode);
    // Coordinates are left out when the last status is 4 or when either coordinate is exactly 0.
    if (firstFormStatus != 4 && lat != 0 && lon != 0) {
      requestData.putDouble("Latitude", lat);
      requestData.putDouble("Longitude", lon);
    }
    // Both dates go as serializable Date objects, whatever their value.
    requestData.putSerializable("DateCreated", dateCreated);
    requestData.putSerializable("DateUpdated", dateUpdated);
    // For statuses above 1 the interaction time is sent reduced by two seconds; for statuses 0 and
    // 1 it is not sent at all.
    if (formStatus > 1) {
      interactionTime -= 2;
      requestData.putLong("InteractionTimeInSeconds", interactionTime);
    }


    // Appends total work time as hh:mm:ss; for workTime 3725, hours is 1, the remainder 125,
    // minutes 2 and seconds 5, giving 01:02:05. Past 99 hours the hour field simply prints more
    // digits.
    if (workTime > 0) {
      int hours = (int) (workTime / 3600);
      long secondsLeft = workTime - hours * 3600;
      int minutes = (int) (secondsLeft) / 60;
      secondsLeft -= minutes * 60;

      openInfo = openInfo + ", Общее время работы с анкетой: " + String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secondsLeft);

    }
    // Any positive isOpen adds how the form was opened: photo for TYPE_CHECK_LOCATION_PHOTO,
    // geolocation for every other positive value.
    if (isOpen > 0) {
      openInfo = openInfo + ", Открытие: ";
      if (isOpen == Constants.TYPE_CHECK_LOCATION_PHOTO) {
        openInfo = openInfo + "фотография";
      } else {
        openInfo = openInfo + "геолокация";
      }
    }
    // UserInfo carries openInfo with any suffixes added above; a null openInfo with a suffix
    // becomes the text null followed by it.
    requestData.putString("UserInfo", openInfo);
    requestData.putInt("FormStatus", formStatus);
    requestData.putInt("FormStatusLast", firstFormStatus);


    // Preparation is 1 when any of the three value lists is given and 0 when all are null.
    if ((tableFieldStructure != null || fieldValues != null || tableFieldValues != null)) {
      prepare = true;
    }
    int preparationInt = prepare ? 1 : 0;
    requestData.putInt("Preparation", preparationInt);
    // Status 9 ends here: the error reaches the caller synchronously and nothing is sent.
    if (formStatus == 9) {
      result.OnError(new Exception("Некорректный статус анкеты. Пересохраните анкеты в статусе редактирования."));
      return;
    } else if (formStatus == 7) { // оценка
      requestData.putString("RatingComment", comment);
      requestData.putInt("Rating", rating);
    } else if (formStatus == 4 || formStatus == 8) {
      requestData.putString("Comment", comment);
    }
    if (fieldValues != null) {
      requestData.putSerializable("FieldValues", fieldValues);
    }
    if (tableFieldStructure != null) {
      requestData.putSerializable("TableFieldStructure", tableFieldStructure);
    }
    if (tableFieldValues != null) {
      requestData.putSerializable("TableFieldValues", tableFieldValues);
    }

    // WorkDayId is sent only when given.
    if (workDayId != null) {
      requestData.putInt("WorkDayId", workDayId);
    }

    checkCommandManager();

    m_commandManager.run(m_mainConnector, "UpdateForm", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        // Only a successful save with Preparation 0 posts UpdateFormsEvent(-1), and it is posted
        // before the caller's callback runs.
        if (preparationInt == 0) {
          EventBus.getDefault().post(new UpdateFormsEvent(-1));
        }
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    }, "2");

  }

  /**
   * Uploads a work-day video to api_upload_spec_files.aspx with fileType WorkDay, reporting
   * progress through uploadFileListener and the outcome through result.
   */
  public void uploadVideoFileForWorkday(String token, String path, CommandSender.Result result, FileSender.UploadFileListener uploadFileListener) {
    AppLog.writeToLog("INFO", "uploadVideoFileForWorkday");

    final String uploadUrl = "api_upload_spec_files.aspx";
    final Bundle requestData = new Bundle();
    // Upload pages use lower-case keys such as token, unlike the command requests that use Token.
    requestData.putString("token", token);
    requestData.putString("fileType", "WorkDay");
    File file = new File(path);

    Log.i("SAVING", "FILE SENDER");
    checkCommandManager();
    m_fileSender.run(uploadUrl, requestData, file, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        Log.i("SAVING", "FILE SENDER - RESULT");
        AppLog.writeToLog("INFO", "m_fileSender_OnResult");
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        Log.i("SAVING", "FILE SENDER - ERROR");
        AppLog.writeToLog("INFO", "m_fileSender_OnError_" + error.getMessage());
        result.OnError(error);
      }
    }, uploadFileListener);
  }

  /**
   * Uploads one form file through FileSender.uploadFile and returns any exception it throws
   * instead of throwing; null means the call finished without one. baseItemId and row_id are added
   * only when non-zero, and smartmerch with the json payload only when smatcation is non-empty.
   */
  public Exception uploadFile(String token, int projectId, String projectName, int formCode, int fieldId, int connId, int rowNumber, int itemCode,
                              String path, Date fileDate, int orientation, int index, String smatcation, Integer degrees) {

    Log.d("myLogs", "uploadFile_XX");
    final Bundle requestData = new Bundle();
    requestData.putString("token", token);
    requestData.putString("projectName", projectName);
    requestData.putString("orientation", String.format(Locale.getDefault(), "%d", orientation));
    requestData.putString("degrees", String.format(Locale.getDefault(), "%d", degrees));
    requestData.putString("projectId", String.format(Locale.getDefault(), "%d", projectId));
    if (itemCode != 0) {
      requestData.putString("baseItemId", String.format(Locale.getDefault(), "%d", itemCode));
    }
    if (rowNumber != 0) {
      requestData.putString("row_id", String.format(Locale.getDefault(), "%d", rowNumber));
    }
    if (smatcation != null && !smatcation.isEmpty()) {
      requestData.putString("smartmerch", "1");
      requestData.putString("json", smatcation);
    }
    requestData.putString("formId", String.format(Locale.getDefault(), "%d", formCode));
    requestData.putString("formFieldId", String.format(Locale.getDefault(), "%d", fieldId));
    requestData.putString("formFieldConnId", String.format(Locale.getDefault(), "%d", connId));
    requestData.putString("fIndex", String.format(Locale.getDefault(), "%d", index));
    // The file date is sent as text built by DBBase.stringFromDate.
    requestData.putString("fileDateTime", DBBase.stringFromDate(fileDate));

    // Item code and row number both zero pick the plain form upload; either non-zero picks the
    // table upload, so itemCode 0 with rowNumber 3 goes to api_upload_tablefile.aspx. The
    // non-short-circuit & gives the same result as && for these int comparisons.
    final String uploadUrl = (itemCode == 0 & rowNumber == 0) ? "api_upload_file.aspx" : "api_upload_tablefile.aspx";
    File file = new File(path);

    checkCommandManager();
    try {
      m_fileSender.uploadFile(uploadUrl, requestData, file, false);
    } catch (Exception exception) {
      return exception;
    }
    return null;
  }

  /**
   * Callback variant of the upload. baseItemId is the item code, or the row number when the item
   * code is 0, and the row also goes as RowId; the other variant uses row_id, and here numbers are
   * formatted without an explicit locale.
   */
  public void uploadFile(String token, int projectId, String projectName, int formCode, int fieldId, int connId, int rowNumber, int itemCode, String path,
                         Date fileDate, int orientation, int index, CommandSender.Result result) {
    Log.d("myLogs", "uploadFile_YY");
    final Bundle requestData = new Bundle();
    requestData.putString("token", token);
    requestData.putString("projectName", projectName);
    requestData.putString("orientation", String.format("%d", orientation));
    if (itemCode != 0) {
      requestData.putString("baseItemId", String.format("%d", itemCode));
    } else if (rowNumber != 0) {
      requestData.putString("baseItemId", String.format("%d", rowNumber));
    }
    requestData.putString("projectId", String.format("%d", projectId));
    if (rowNumber != 0) {
      requestData.putString("RowId", String.format("%d", rowNumber));
    }
    requestData.putString("formId", String.format("%d", formCode));
    requestData.putString("formFieldId", String.format("%d", fieldId));
    requestData.putString("formFieldConnId", String.format("%d", connId));
    requestData.putString("fIndex", String.format("%d", index));
    requestData.putString("fileDateTime", DBBase.stringFromDate(fileDate));

    // Same endpoint choice as in the other upload variant.
    final String uploadUrl = (itemCode == 0 & rowNumber == 0) ? "api_upload_file.aspx" : "api_upload_tablefile.aspx";
    File file = new File(path);


    // Logs the path and size in bytes before sending; File.length is 0 for a file that does not
    // exist.
    AppLog.writeToLog("uploadFile", String.format("file: %s, size: %d", path, file.length()));
    checkCommandManager();
    m_fileSender.run(uploadUrl, requestData, file, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        AppLog.writeToLog("uploadFile", String.format("save file: %s", path));
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        AppLog.writeToLog("uploadFile", String.format("error saving file: %s", path));
        result.OnError(error);
      }
    });
  }

  /**
   * Deletes a file attached to a form; form and file IDs go as ints.
   */
  public void deleteFile(String token, int projectId, int formCode, int fileCode, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putInt("AnketaId", formCode);
    requestData.putInt("FileId", fileCode);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "DeleteFile", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Requests analytic form counts with the user manager's token. A period ID of 0 or below is only
   * logged, and the method returns without calling either callback.
   */
  public void updateAnalitic(int projectId, int periodId, int userRole, ArrayList<Bundle> fieldFilters, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    if (periodId <= 0) {
      String text = String.format(Locale.getDefault(), "project_id: %d, period_id: %d", projectId, periodId);
      AppLog.writeToLog("TAG", text);
      return;
    }
    requestData.putString("Token", Components.sharedProject().getUserManager().token());
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("UserRole", String.format(Locale.getDefault(), "%d", userRole));
    requestData.putSerializable("FieldFilters", fieldFilters);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetProjectFormsCountAnalytic", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);

      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Logs in over a connector built for this call from HostManager's backend address, so it works
   * before connectToMainSoket.
   */
  public void login2(String userName, final String password, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("UserName", userName);
    requestData.putString("Password", password);
    requestData.putString("DeviceName", Utils.getDeviceName());
    // DeviceId is the Firebase instance token, or the text no token when that is null.
    requestData.putString("DeviceId", Objects.requireNonNullElse(FirebaseInstanceId.getInstance().getToken(), "no token"));
    checkCommandManager();
    final Connector connector = new Connector(HostManager.backendAddress("ws://api.example:8000/API/"), false);

    m_commandManager.run(connector, "LoginApi", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        final JSONObject jsonObject = (JSONObject) data;
        // Copies the password into each entry of the reply's Server array before handing it on;
        // getJSONArray throws if the reply lacks Server.
        final JSONArray servers = jsonObject.getJSONArray("Server");
        for (int i = 0; i < servers.length(); i++) {
          JSONObject jsonServer = (JSONObject) servers.get(i);
          jsonServer.put("password", password);
        }

        // Both outcomes go through runInMain and runInMainError rather than calling the callback
        // directly as the other methods do.
        runInMain(result, data);
      }

      @Override
      public void OnError(Exception error) {
        runInMainError(error, result);
      }
    });
  }


  /**
   * Sends GetCustomInitialInfo on its own backend connector and without a token; accentId is sent
   * as ObjectId.
   */
  public void authNaimix(int serverId, int projectId, String accentId, String userId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();

    requestData.putInt("ServerId", serverId);
    requestData.putInt("ProjectId", projectId);
    requestData.putString("ObjectId", accentId);
    requestData.putString("UserId", userId);

    checkCommandManager();
    final Connector connector = new Connector(HostManager.backendAddress("ws://api.example:8000/API/"), false);

    m_commandManager.run(connector, "GetCustomInitialInfo", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        // A null result skips the success path, and an exception from the caller's OnResult is
        // turned into a call to the caller's OnError.
        if (result != null) {
          try {
            result.OnResult(data);
          } catch (Exception exception) {
            result.OnError(exception);
          }
        }
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Starts the work day; VideoConfirm is sent only when a file ID is given.
   */
  public void startWorkDay(String token, int timezone, String fileId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("TimeZone", timezone);
    if (fileId != null) {
      requestData.putString("VideoConfirm", fileId);
    }

    checkCommandManager();
    // The flag stays true while the request is pending; saveLocation reads it and does not finish
    // the day locally while a start is in flight.
    OApplication.isStartWorkDayRequest = true;
    m_commandManager.run(m_mainConnector, "StartWorkDay", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) {
        // The flag is cleared before the caller's callback in both outcomes, so the callback
        // already sees it false.
        OApplication.isStartWorkDayRequest = false;
        if (result != null) {
          try {
            result.OnResult(data);
          } catch (Exception exception) {
            result.OnError(exception);
          }
        }
      }

      @Override
      public void OnError(Exception error) {
        OApplication.isStartWorkDayRequest = false;
        result.OnError(error);
      }
    });
  }

  /**
   * Does nothing, and calls neither callback, unless the work manager reports the day as started;
   * otherwise sends EndWorkDay with the current time zone offset and an optional video
   * confirmation.
   */
  public void endWorkDay(String token, String fileId, final CommandSender.Result result) {
    if (Components.sharedProject().getWorkManager().isCheckStartDay()) {
      AppLog.writeToLog("INFO", "Завершаем РД");

      int timeZoneOffset = UtilKt.getTimeZoneOffset();
      final Bundle requestData = new Bundle();
      requestData.putString("Token", token);
      requestData.putInt("TimeZone", timeZoneOffset);
      if (fileId != null) {
        requestData.putString("VideoConfirm", fileId);
      }
      checkCommandManager();
      m_commandManager.run(m_mainConnector, "EndWorkDay", requestData, new CommandSender.Result() {
        @Override
        public void OnResult(Object data) {
          if (result != null) {
            try {
              result.OnResult(data);
            } catch (Exception exception) {
              result.OnError(exception);
            }
          }
        }

        @Override
        public void OnError(Exception error) {
          result.OnError(error);
        }
      });
    }
  }

  /**
   * Sends every stored location with is_send=0 in one BulkLocationSaving request and marks them
   * sent on success. When getWorkDay is true, endWorkDay follows in each outcome: bulk success,
   * bulk error, nothing to send, or an exception while collecting.
   */
  public void saveLocations(final boolean getWorkDay, final String fileID, final CommandSender.Result getResult) {
    try {
      String q = "is_send=0";
      final Vector results = Components.sharedProject().getDatabase().find("UserLocation", q, null);
      Log.d("myLogs", "saveLocations_from_DB_" + results.size());
      ArrayList<Bundle> arrayListLocations = new ArrayList<>();
      // The bulk request carries one work day ID: the work_day_id of the last row read, or 0 when
      // there are no rows.
      int iWorkDayId = 0;
      if (!results.isEmpty()) {
        Iterator it = results.iterator();
        while (it.hasNext()) {
          UserLocation result = (UserLocation) it.next();
          iWorkDayId = result.getIntValue("work_day_id");

          // Per-location bundle without a token; the bulk request adds the token once for the
          // whole list.
          final Bundle requestData = new Bundle();
          requestData.putInt("TimeZone", result.getIntValue("time_zone"));
          requestData.putInt("RN", result.getIntValue("row_number"));
          // Coordinates are stored as floats and widened to double here.
          requestData.putDouble("Lat", result.getFloatValue("lat"));
          requestData.putDouble("Lon", result.getFloatValue("lon"));
          // The stored millisecond timestamp is turned back into a Date for Now.
          requestData.putSerializable("Now", new Date(result.getLongValue("timestamp")));

          int iProjectId = result.getIntValue("project_id");
          int iFormId = result.getIntValue("form_id");
          if (iProjectId != 0) {
            requestData.putInt("ProjectId", iProjectId);
          }
          if (iFormId != 0) {
            requestData.putInt("FormId", iFormId);
          }
          arrayListLocations.add(requestData);

        }
        final int finalIWorkDayId = iWorkDayId;
        Components.sharedProject().getServerManager().saveLocationBulk(Components.sharedProject().getUserManager().token(),
                arrayListLocations, finalIWorkDayId, new CommandSender.Result() {
              @Override
              public void OnResult(Object data) {

                // Marks the same row objects read from the database as sent, only after the server
                // accepted the batch, so a failed batch leaves them unsent for the next call.
                for (Object location : results) {
                  UserLocation result = (UserLocation) location;
                  result.setSendLocation();
                }
                AppLog.writeToLog("INFO", "Отправили координаты из БД ");
                if (getWorkDay) {
                  Components.sharedProject().getServerManager().endWorkDay(Components.sharedProject().getUserManager().token(), fileID, getResult);
                }

              }

              @Override
              public void OnError(Exception error) {
                AppLog.writeToLog("INFO", "Ошибка при отправке координат");
                AppLog.writeErrorToLog(error);
                // An error in the bulk save is logged and does not stop the work day from being
                // ended when that was requested.
                if (getWorkDay) {
                  Components.sharedProject().getServerManager().endWorkDay(Components.sharedProject().getUserManager().token(), fileID, getResult);
                }

              }
            });


      } else {
        Log.d("myLogs", "saveLocations Нет неотправленных координат");
        AppLog.writeToLog("INFO", "Нет неотправленных координат");
        if (getWorkDay) {
          Components.sharedProject().getServerManager().endWorkDay(Components.sharedProject().getUserManager().token(), fileID, getResult);
        }

      }

    } catch (Exception ex) {
      AppLog.writeErrorToLog(ex);
      Log.e(TAG, ex.getMessage(), ex);
      // An exception while reading or building still ends the work day when requested, so the
      // caller's getResult is not left waiting in that case.
      if (getWorkDay) {
        Components.sharedProject().getServerManager().endWorkDay(Components.sharedProject().getUserManager().token(), fileID, getResult);
      }

    }
  }

  /**
   * Sends one location unless its row number was sent recently. Battery is added when above 0, and
   * ProjectId, FormId and WDId when non-zero; RN always goes.
   */
  public void saveLocation(String token, UserLocation location, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putDouble("Lat", location.getFloatValue("lat"));
    requestData.putDouble("Lon", location.getFloatValue("lon"));
    requestData.putSerializable("Now", new Date(location.getLongValue("timestamp")));
    requestData.putInt("TimeZone", location.getIntValue("time_zone"));

    int iBatteryLevel = location.getIntValue("battery_level");
    int iProjectId = location.getIntValue("project_id");
    int iFormId = location.getIntValue("form_id");
    int workDayId = location.getIntValue("work_day_id");
    int rowNumber = location.getIntValue("row_number");

    if (iBatteryLevel > 0) {
      requestData.putInt("Battery", iBatteryLevel);
    }

    if (iProjectId != 0) {
      requestData.putInt("ProjectId", iProjectId);
    }

    if (iFormId != 0) {
      requestData.putInt("FormId", iFormId);
    }
    if (workDayId != 0) {
      requestData.putInt("WDId", workDayId);
    }
    requestData.putInt("RN", rowNumber);

    checkCommandManager();

    // Row numbers already in OApplication.listRN send nothing and call neither callback.
    if (!OApplication.listRN.contains(rowNumber)) {
      // When the list holds more than 20 numbers it is emptied first; with 21 entries, the next
      // new number leaves it holding only that one.
      if (OApplication.listRN.size() > 20) {
        OApplication.listRN.clear();
      }
      OApplication.listRN.add(rowNumber);
      // While a sync is running the location is not sent and the caller gets an error instead.
      if (!OApplication.isSyncProcess()) {
        m_commandManager.run(m_mainConnector, "SaveLocation", requestData, new CommandSender.Result() {
          @Override
          public void OnResult(Object data) throws Exception {

            result.OnResult(data);
            AppLog.writeToLog("INFO", "SaveLocation_Отправили координату");
            // After the reply is passed on, a WorkDayActive false answer finishes the day locally,
            // but only when a day is started and no StartWorkDay request is pending.
            if (Components.sharedProject().getWorkManager().isCheckStartDay()) {
              final JSONObject item = (JSONObject) data;
              Log.d("myLogs", "SL_item " + item + " listRN_size" + OApplication.listRN.size());
              if (!item.getBoolean("WorkDayActive") && !OApplication.isStartWorkDayRequest) {
                Components.sharedProject().getWorkManager().doLocalFinishWorkDay();
              }
            }

          }

          @Override
          public void OnError(Exception error) {
            result.OnError(error);

          }
        }, "2");
      } else {
        result.OnError(new Exception("Конфликт c SaveLocation. Отложили SaveLocation "));
      }
    }
  }

  /**
   * Sends the location bundles built by saveLocations as a parcelable list; workDayId is unboxed
   * by putInt, so it must not be null.
   */
  public void saveLocationBulk(String token, ArrayList<Bundle> arrayList, Integer workDayId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("WDId", workDayId);
    requestData.putParcelableArrayList("Locations", arrayList);

    checkCommandManager();
    m_commandManager.run(m_mainConnector, "BulkLocationSaving", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);

      }
    });
  }

  /**
   * Checks the work day state; on success it first refreshes the device ID when a non-empty FCM
   * token is stored, then passes the reply on.
   */
  public void checkStartDay(String token, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "CheckWorkDay", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        if (PreferencesData.getFcmToken() != null && !(PreferencesData.getFcmToken().isEmpty()))
          updateDeviceId(token, PreferencesData.getFcmToken());
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Reports the push token under deviceId; success is ignored, and errors are only logged with an
   * UpdateDeviceId prefix.
   */
  public void updateDeviceId(String token, String fcmToken) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("deviceId", fcmToken);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "UpdateDeviceId", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) {
      }

      @Override
      public void OnError(Exception error) {
        final Exception e = new Exception("UpdateDeviceId " + error.getMessage());
        AppLog.writeErrorToLog(e);
      }
    });


  }

  /**
   * Uploads the log file at most once per calendar day: today's date as yyyy-MM-dd is compared
   * with the stored last_check_time_background, and a still-running previous upload thread also
   * skips the call.
   */
  public void sendAllLogsInBackground() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = new Date();
    final String currentDate = formatter.format(date);
    String last_check_time_back = Components.sharedProject().getPreferences().getString("last_check_time_background");
    if (!currentDate.equalsIgnoreCase(last_check_time_back)) {
      if (null != m_queryHandle && m_queryHandle.isAlive()) {
        return;
      }
      // The upload runs on a separate thread, and any exception from it is only logged there.
      m_queryHandle = performOnBackgroundThread(() -> {
        try {
          AppLog.writeToLog("INFO", "sendLogFile_ в отдельном потоке");
          m_fileSender.sendLogFile();
        } catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
        }

      });
      // The day is recorded as soon as the thread starts, so an upload that fails is not retried
      // on the same day.
      Components.sharedProject().getPreferences().putString("last_check_time_background", currentDate);
    }
  }

  /**
   * Synchronous log upload on the calling thread; it creates the file sender itself because it
   * does not go through checkCommandManager.
   */
  public void sendLog() throws Exception {
    if (m_fileSender == null) {
      m_fileSender = new FileSender();
    }
    m_fileSender.sendLogFile();
  }

  /**
   * Synchronous database upload on the calling thread, creating the file sender if needed.
   */
  public void sendDB() throws Exception {
    if (m_fileSender == null) {
      m_fileSender = new FileSender();
    }
    m_fileSender.sendDB();
  }

  /**
   * Fetches a task list; each optional filter is added only when given, meaning non-null for
   * status, search text and dates, and not -1 for the two role filters. createUserRole goes under
   * UserSearch.
   */
  public void updateProjectTasks(String token, int projectId, String taskType, Integer status, Date dateStart, Date dateEnd, String searchTxt, int usersRole, int createUserRole, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("TaskType", taskType);
    if (status != null) {
      requestData.putInt("Status", status);
    }
    if (searchTxt != null) {
      requestData.putString("SearchText", searchTxt);

    }
    if (dateStart != null) {
      requestData.putSerializable("DateStart", dateStart);

    }
    if (dateEnd != null) {
      requestData.putSerializable("DateEnd", dateEnd);
    }
    if (usersRole != -1) {
      requestData.putSerializable("UsersRole", usersRole);
    }
    if (createUserRole != -1) {
      requestData.putSerializable("UserSearch", createUserRole);
    }

    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTaskList", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Get task content
   */
  public void updateTaskDetails(String token, int projectId, ArrayList<Integer> taskId, final CommandSender.Result result) {
    // Delegates with no AccUserId, so that key is left out of the request.
    updateTaskDetails(token, projectId, taskId, null, result);
  }

  public void updateTaskDetails(String token, int projectId, ArrayList<Integer> taskId, String AccUserId, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    // Only the first ID in taskId is sent; an empty list throws IndexOutOfBoundsException before
    // any request is made.
    requestData.putInt("TaskId", taskId.get(0));
    if (AccUserId != null) {
      requestData.putString("AccUserId", AccUserId);
    }
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTaskInfo", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Renames one file: its single ID is wrapped in a list under PhotoId.
   */
  public void setFileTitle(String token, int projectId, int periodId, int fileId, String newName, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    ArrayList<Integer> arrayList = new ArrayList<>();
    arrayList.add(fileId);
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("PeriodId", String.format(Locale.getDefault(), "%d", periodId));
    requestData.putString("NewName", newName);
    requestData.putSerializable("PhotoId", arrayList);
    checkCommandManager();

    m_commandManager.run(m_mainConnector, "RenamePhotos", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Fetches learning materials, with filter sent as Status.
   */
  public void updateMaterials(String token, int projectId, int filter, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("Status", String.format(Locale.getDefault(), "%d", filter));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetLearningMaterialsInfo", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches tests with the same parameters as updateMaterials.
   */
  public void updateTests(String token, int projectId, int filter, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("Status", String.format(Locale.getDefault(), "%d", filter));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTestingInfo", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches trade points for tasks for a project and role.
   */
  public void updateShopPoints(String token, int projectId, int roleId, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("Role", String.format(Locale.getDefault(), "%d", roleId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetTradePointsForTask", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Fetches one page of users: the same role goes as Role and RoleRequest, startIndex as
   * StartRowIndex, and the page size is fixed by Constants.USERS_PAGE_SIZE.
   */
  public void fetchUsers(String token, int projectId, int userRole, int startIndex, String strValue, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("ProjectId", projectId);
    requestData.putInt("Role", userRole);
    requestData.putInt("RoleRequest", userRole);
    requestData.putInt("StartRowIndex", startIndex);
    requestData.putInt("PageSize", Constants.USERS_PAGE_SIZE);
    requestData.putString("SearchText", strValue);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetUsersForTask", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Creates a task. withoutPoints is unboxed by putBoolean and must not be null; Links go only
   * when the list is non-empty, Required only when isRequired is given, and DateTaskEnd only when
   * dateOverdue is set.
   */
  public void addTask(String token, int projectId, String name, String subject, Date dateStart, Date dateEnd, Date dateOverdue, Boolean withoutPoints, int roleId, ArrayList<String> payload, ArrayList<String> files, Boolean isRequired, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("ProjectId", projectId);
    requestData.putString("Name", name);
    requestData.putString("Subject", subject);
    requestData.putSerializable("DateBegin", dateStart);
    requestData.putSerializable("DateEnd", dateEnd);
    if (dateOverdue != null) {
      requestData.putSerializable("DateTaskEnd", dateOverdue);
    }
    requestData.putBoolean("NoPoints", withoutPoints);
    requestData.putInt("RoleId", roleId);
    requestData.putStringArrayList("SubTasks", payload);
    if (files != null && !files.isEmpty()) {
      requestData.putStringArrayList("Links", files);
    }
    if (isRequired != null) {
      requestData.putBoolean("Required", isRequired);
    }


    checkCommandManager();
    m_commandManager.run(m_mainConnector, "AddTask", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Answers a task; ForWhomUserId is added only when userId is given, while Links is always put,
   * even when null.
   */
  public void addTaskAnswer(String token, int projectId, int taskId, String comment, int connectId, int status, int answerId, int NoPoints, ArrayList<Bundle> links, String userId, final CommandSender.Result result) {

    final Bundle requestData = new Bundle();
    requestData.putInt("ProjectId", projectId);
    requestData.putString("Token", token);
    requestData.putString("Comment", comment);
    requestData.putInt("ConnectId", connectId);
    requestData.putInt("Status", status);
    requestData.putInt("AnswerId", answerId);
    requestData.putInt("TaskId", taskId);
    requestData.putInt("NoPoints", NoPoints);

    if (userId != null) {
      requestData.putString("ForWhomUserId", userId);
    }

    requestData.putSerializable("Links", links);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "AnswerTask", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }


  /**
   * Uploads a task attachment to api_upload_spec_files.aspx; type goes as IsAnketa, and LinkName
   * only when given.
   */
  public void uploadLink(String token, int projectId, int taskId, String path, String LinkName, int type, String fileType, final CommandSender.Result result) {

    String project = String.format(Locale.getDefault(), "%d", projectId);
    String task = String.format(Locale.getDefault(), "%d", taskId);

    final Bundle requestData = new Bundle();
    requestData.putString("token", token);
    requestData.putString("fileType", fileType);
    requestData.putString("taskId", task);
    requestData.putString("projectId", project);
    if (LinkName != null) {
      requestData.putString("LinkName", LinkName);
    }
    requestData.putString("IsAnketa", String.format(Locale.getDefault(), "%d", type));
    File file = new File(path);

    Log.i("SAVING", "FILE SENDER");
    checkCommandManager();
    m_fileSender.run("api_upload_spec_files.aspx", requestData, file, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        Log.i("SAVING", "FILE SENDER - RESULT");
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        Log.i("SAVING", "FILE SENDER - ERROR");
        result.OnError(error);
      }
    });
  }


  /**
   * Changes the password, sending the token under lower-case token rather than Token.
   */
  public void changePassword(String token, String newPass, String currentPass, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("token", token);
    requestData.putString("CurrentPassword", currentPass);
    requestData.putString("NewPassword", newPass);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "ChangePassword", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Changes the e-mail with the same lower-case token key as changePassword.
   */
  public void changeEmail(String token, String newEmail, String currentEmail, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("token", token);
    requestData.putString("CurrentEmail", currentEmail);
    requestData.putString("NewEmail", newEmail);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "ChangeEmail", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Getting form comments
   */
  public void updateComments(String token, int projectId, int anketaId, final CommandSender.Result result) {
    // Requests GetFormComments for one form, with IDs as strings.
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("AnketaId", String.format(Locale.getDefault(), "%d", anketaId));
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFormComments", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Получить файлы по ID из фотокаталога
   *
   * @param token  - токен
   * @param ids - ID файлов
   */
  public void getFileCatalog(String token, ArrayList<Integer> ids, final CommandSender.Result result) {
    // Sends GetFileCatalog with version fixed at 0 and the ID list as a serializable value.
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("version", 0);
    requestData.putSerializable("Ids", ids);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "GetFileCatalog", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * @param isOnComplete - флаг с указанием что статус сохранения онкомплит
   * @param comment      - сам комментарий
   */
  public void addComment(String token, int projectId, int anketaId, int parentId, int userRoleId, boolean isOnComplete, String comment, String rejectReasons, Integer isRejectByClient, final CommandSender.Result result) {
    // rejectReasons goes as a RejectId string, and isRejectByClient is unboxed by putInt, so it
    // must not be null.
    Log.d("myLogs", "addComment_" + rejectReasons);
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putString("ProjectId", String.format(Locale.getDefault(), "%d", projectId));
    requestData.putString("AnketaId", String.format(Locale.getDefault(), "%d", anketaId));

    // убираем лишнее из тегов |img| перед отправкой на сервер
    String comment_clear = clearComment(comment);

    // Sends the cleaned comment from clearComment, not the raw text.
    requestData.putString("Comment", comment_clear);
    requestData.putString("ParentId", String.format(Locale.getDefault(), "%d", parentId));
    requestData.putString("UserRoleId", String.format(Locale.getDefault(), "%d", userRoleId));
    requestData.putBoolean("IsOnCompletion", isOnComplete);

    requestData.putString("RejectId", rejectReasons);
    requestData.putInt("RejectByClient", isRejectByClient);

    checkCommandManager();
    m_commandManager.run(m_mainConnector, "AddCommentForm", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });

  }

  /**
   * Strips from each |img|-...|/img| tag the leading text up to the first semicolon, together with
   * its dash. For a|img|-12;p.jpg|/img| the inner text is 12;p.jpg, re is 12, and -12; is removed,
   * leaving a|img|p.jpg|/img|.
   */
  private String clearComment(String comment) {

    String[] res = StringUtils.substringsBetween(comment, "|img|-", "|/img|");

    // substringsBetween returns null when no such tag exists, and the comment then comes back
    // unchanged.
    if (res != null) {

      for (String s : res) {
        // Each tag body must contain a semicolon, otherwise indexOf gives -1 and substring throws;
        // replace removes every occurrence of the text in the whole comment.
        String re = s.substring(0, s.indexOf(";"));
        comment = comment.replace("-" + re + ";", "");
      }
      Log.d("myLogs", "ZXC_" + comment);
    }
    return comment;
  }

  /**
   * Starts a work-day break with the given time zone offset.
   */
  public void startPause(String token, int timeZne, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("TimeZone", timeZne);

    checkCommandManager();
    m_commandManager.run(m_mainConnector, "StartWorkDayBreak", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Ends a work-day break with the given time zone offset.
   */
  public void stopPause(String token, int timeZne, final CommandSender.Result result) {
    final Bundle requestData = new Bundle();
    requestData.putString("Token", token);
    requestData.putInt("TimeZone", timeZne);
    checkCommandManager();
    m_commandManager.run(m_mainConnector, "EndWorkDayBreak", requestData, new CommandSender.Result() {
      @Override
      public void OnResult(Object data) throws Exception {
        result.OnResult(data);
      }

      @Override
      public void OnError(Exception error) {
        result.OnError(error);
      }
    });
  }

  /**
   * Сохраняет DateChange из ответа под заданным ключом
   */
  void saveDateChange(String keyString, Object data) throws JSONException {
    // getString throws JSONException when the reply lacks DateChange, so nothing is stored in that
    // case.
    JSONObject result = (JSONObject) data;
    final String dateChanged = result.getString("DateChange");
    Components.sharedProject().getPreferences().putString(keyString, dateChanged);
  }
}
