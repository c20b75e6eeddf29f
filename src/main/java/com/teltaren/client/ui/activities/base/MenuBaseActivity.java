/*
 * Base for screens with a slide-in side menu. After each setContentView it finds a drawer layout,
 * parks it off-screen to the left, puts a MenuFragment into it and wires a button that opens it.
 * The help, project-switch and server buttons act at once. Other menu choices are stored in
 * m_command and run by fireCommand only after the 500 ms close delay in showMenu. Screen commands
 * start a sibling activity that carries the base coordinates from the current intent, then finish
 * this one without a transition. The class also switches the active project through a popup list,
 * saving map marker settings first, and maps Back to closing the menu or finishing.
 */
package com.teltaren.client.ui.activities.base;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.ui.activities.Settings.SettingsActivity;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.menu.MenuFragment;
import com.teltaren.client.ui.activities.project.ProjectAnalyticsActivityNew;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsMapBaseActivity;
import com.teltaren.client.ui.activities.project.material.ProjectMaterialsActivity;
import com.teltaren.client.ui.activities.project.test.ProjectTestsActivity;
import com.teltaren.client.util.Models;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public abstract class MenuBaseActivity extends BaseActivity {

    private static final String  TAG = MenuBaseActivity.class.getSimpleName() ;

    protected MenuFragment m_menuFragment = null;
    /**
     * Null when the current layout has no drawer_layout view; initMenu then skips all menu setup.
     */
    DrawerLayout m_drawerLayout = null;
    /**
     * Menu width in dp; it is multiplied by display density to get pixels, e.g. 250 × 2.0 = 500 px
     * on a density-2 screen.
     */
    final static  int MENU_WIDTH = 250;

    /**
     * Command id picked in the menu and waiting to run; 0 means none, and showMenu resets it to 0
     * after each fireCommand.
     */
    int m_command = 0;
    /**
     * Command id that stands for this screen: fireCommand ignores it, so picking the current
     * screen only closes the menu; initMenu also stores it under the menu_active preference.
     */
    protected int  m_menuType;      //тип меню

    @Override
    public void setContentView(int layoutResID) {
        Log.d("myLogs", "MenuBaseActivity_setContentView");
        super.setContentView(layoutResID);
        initMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("myLogs", "MBA_onCreate");
        super.onCreate(savedInstanceState);

        // The callback is created enabled, so Back is always routed through exitOnBackPressed
        // instead of the default handling.
        getOnBackPressedDispatcher().addCallback(exitOnBackPressed);
    }
    public void saveProjectMarkerSettingsInDB(){

        // Only map form activities carry marker settings; for any other subclass this method does
        // nothing.
        if (this instanceof  ProjectFormsMapBaseActivity) {

            Project projectActive = Components.sharedProject().getUserManager().getActiveProject();
            if (projectActive != null) {

                ProjectFormsMapBaseActivity activity = (ProjectFormsMapBaseActivity) this;

                // An empty settings list is not written, so what is already stored for the project
                // is kept.
                if (!activity.projectMarkerSettings.getList().isEmpty()) {
                    Log.d(TAG, "saveProjectMarkerSettingsInDB_OK_"+projectActive.getStringValue("name"));
                    // Settings are saved as a JSON string in the project's markersSettings field;
                    // the in-memory object is then replaced by an empty one so the same settings
                    // are not written twice.
                    String strMarkerSetting = new Gson().toJson(activity.projectMarkerSettings);
                    projectActive.setStringValue("markersSettings", strMarkerSetting);    //save
                    projectActive.save();
                    activity.projectMarkerSettings = new Models.ProjectMarkerSettings(); //clear
                }
            }
        }
    }

    protected void initMenu(){
        Log.d("myLogs", "initMenu");
        m_drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        if (m_drawerLayout == null)
            return;


        float scale = getResources().getDisplayMetrics().density;
        float nSize = scale * MENU_WIDTH;

        // The drawer starts hidden and shifted left by its full width in pixels, so showMenu can
        // slide it in by animating translationX to 0.
        m_drawerLayout.setVisibility(View.INVISIBLE);
        m_drawerLayout.setX(-nSize);

        // showMenu(true) calls this method again, so each opening puts a freshly created fragment
        // into frame_container.
        m_menuFragment = new MenuFragment();
        m_menuFragment.setFragmentMoveListener(new MenuFragment.FragmentMoveListener() {
            @Override
            public void OnFragmentTouch() {
                showMenu(false);
            }

            @Override
            public void OnCommand(int nCommand) {
                // Help, project switch and server edit run while the menu is still open; any other
                // command closes the menu and is only stored, to be run by fireCommand after the
                // close delay.
                if (nCommand == R.id.projectHelpButton){
                    openHelpPage();
                }else
                if (nCommand == R.id.projectMenuButton){
                    showProjectList();
                }else
                    if (nCommand == R.id.serverImageButton) {
                    showEditServer();
                }else {
                    showMenu(false);
                    m_command = nCommand;
                }
            }
        });

        // A failed fragment transaction is only logged; setup continues and the open button is
        // still wired.
        try {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, m_menuFragment).commit();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        findViewById(R.id.rightMenuButton).setOnClickListener(v -> showMenu(true));

        Log.d("myLogs", "m_menuType_"+m_menuType);
        // The current screen's menu type is written to preferences on every menu setup.
        Components.sharedProject().getPreferences().putInt("menu_active",  m_menuType); //проект(не открыт) или(открыт)

    }

    public void showMenu( Boolean bShow ){

        float scale = getResources().getDisplayMetrics().density;
        float nSize = scale * (MENU_WIDTH);

        // Opening rebuilds the menu, then slides the main view right by the menu width while the
        // drawer slides in from -width to 0 and the backdrop fades in.
        if (bShow){

            initMenu();

            findViewById(R.id.mainView).animate().translationX( nSize );
            m_drawerLayout.setVisibility(View.VISIBLE);

            m_drawerLayout.animate().translationX( 0 );
            findViewById(R.id.menuBg).animate().alpha(1);
        }
        else{
            findViewById(R.id.mainView).animate().translationX(0);

            m_drawerLayout.animate().translationX( -nSize );
            findViewById(R.id.menuBg).animate().alpha(0);

            // Hiding the drawer and running the stored command wait 500 ms, leaving time for the
            // slide-out animation; the command is then cleared so it runs at most once.
            new Handler().postDelayed(new Runnable() {
                        public void run() {
                            m_drawerLayout.setVisibility(View.INVISIBLE);
                            fireCommand();
                            m_command = 0;
                        } }, 500);


        }


    }
    protected void preparyIntent( Intent intent ){

       // The coordinates come from the intent that started this activity, not from the one passed
       // in.
       Bundle arguments = getIntent().getExtras();

       double baseLatitude = 0;
       double baseLongitude = 0;

       if (arguments != null) {

         // Bundle.getDouble gives 0.0 for a missing key, so absent coordinates are passed on as
         // 0.0.
         baseLatitude =  arguments.getDouble("base_latitude") ;
         baseLongitude = arguments.getDouble("base_longitude");

       }

       // Both extras are always set, 0.0 when unknown, so the next screen can pass them along in
       // turn.
       intent.putExtra("base_latitude", baseLatitude);
       intent.putExtra("base_longitude", baseLongitude);

    }

    protected void restartThisActivity(){ //перезапускаем активити

      Log.d("myLogs ", " --------- restartActivity "+this);
      // Starts a new instance of the same concrete class with the base coordinates, drops the
      // transition and finishes this one, so the screen seems to reload in place.
      Intent intent = new Intent(this, this.getClass());
      preparyIntent( intent );
      startActivity(intent);

      overridePendingTransition(0, 0);
      finish();
    }

    void fireCommand(){
        Log.d("myLogs", "fireCommand");
        // Nothing happens if no command is pending, or if the command is this screen's own type,
        // e.g. tapping the forms button while already on the forms screen.
        if (m_command == 0) return;
        if (m_command == m_menuType) return;
        Intent intent;

        // Each of the five screen buttons forwards the base coordinates, starts its target, drops
        // the animation and finishes this activity, so screens replace each other instead of
        // stacking up.
        switch( m_command ){
            case R.id.projectTasksButton:
                intent = new Intent(this, ProjectTasksActivity.class);
                preparyIntent(intent);
                startActivity(intent);

                overridePendingTransition(0, 0);
                finish();

				break;
            case R.id.projectFormsButton:
                intent = new Intent(this, ProjectFormsActivity.class);
                preparyIntent(intent);
                startActivity(intent);

                overridePendingTransition(0, 0);
                finish();

                break;
            case R.id.projectMaterialsButton:
                intent = new Intent(this, ProjectMaterialsActivity.class);
                preparyIntent(intent);
                startActivity(intent);

                overridePendingTransition(0, 0);
                finish();

                break;
            case R.id.projectTestsButton:
                intent = new Intent(this, ProjectTestsActivity.class);
                preparyIntent(intent);
                startActivity(intent);

                overridePendingTransition(0, 0);
                finish();

                break;
            case R.id.projectAnaliticsButton:
                intent = new Intent(this, ProjectAnalyticsActivityNew.class);
                preparyIntent(intent);
                startActivity(intent);

                overridePendingTransition(0, 0);
                finish();

                break;
            // Settings opens on top without finishing this activity, after menu_active is set to
            // 0.
            case R.id.settingsMenuButton:
                Log.d("myLogs", "menu_active_set_0_B");
                Components.sharedProject().getPreferences().putInt("menu_active", 0); //проект(не открыт) или(открыт)
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.projectMenuButton: //переключить проект
                Log.d("myLogs", "fireCommand_ChangeProject");
                showProjectList();

                break;
            case R.id.projectProjectsButton: //меню проекта-к списку проектов
                // Going back to the project list clears both the menu state and the active project
                // id, then finishes this activity.
                Components.sharedProject().getPreferences().putInt("menu_active", 0); //проект(не открыт) или(открыт)
                Components.sharedProject().getPreferences().putInt("active_project_id", 0);//сброс проекта
                finish();
                break;
        }

    }
    void showProjectList() {

        openDialog( () -> {//лямда обработка списка проектов и его вывод
             ArrayList<Bundle> arrayList = new ArrayList<Bundle>();

             // Without an active user no list is built and no dialog is shown.
             if (Components.sharedProject().getUserManager().getActiveUser() == null) //ошибка!!
                 return;
             //Ищем проекты пользователя
             String strQuery = String.format(Locale.US, "user_id=%d",
                     Components.sharedProject().getUserManager().getActiveUser().getIntValue("id"));
             // Projects are looked up with a condition such as user_id=42; Locale.US keeps the
             // number in ASCII digits on any device locale.
             Vector<DBBase> vector = Components.sharedProject().getDatabase().find("Project", strQuery, null);

             Project activeProject = Components.sharedProject().getUserManager().getActiveProject();

                 for (int j = 0; j < vector.size(); j++) {
                     Project project = (Project) vector.get(j);
                     Bundle bundle = new Bundle();

                     // The active project is left out, so only other projects are offered; with no
                     // active project every project of the user is listed.
                     if (activeProject == null ||
                             activeProject.getIntValue("project_id") != project.getIntValue("project_id")) {
                         bundle.putString("name", project.getStringValue("name"));
                         bundle.putInt("project_id", project.getIntValue("project_id"));
                         arrayList.add(bundle);
                     }
                 }
	     // сдесь все данные обработаны, идёт подготовка к запуску

                 ListEnumPopupDialog listEnumPopupDialog = new ListEnumPopupDialog();
                 listEnumPopupDialog.setType(3);
                 listEnumPopupDialog.setOwnerView(findViewById(R.id.projectMenuButton), findViewById(R.id.topLayout));


                 // If the user has no other project, the method returns before the dialog is
                 // shown.
                 if (arrayList.isEmpty())
                     return;

                 listEnumPopupDialog.setItems(arrayList);


                 listEnumPopupDialog.setDelegate((index, obj) -> {
                     m_openingDialog = false;


                     // On a choice, the old project's marker settings are saved before the new
                     // project id is made active and the local projectDidChanged broadcast is
                     // sent.
                     if (obj != null) {
                         saveProjectMarkerSettingsInDB();
                         Bundle bundle = (Bundle) obj;
                         int nCurProject = bundle.getInt("project_id");

                         Components.sharedProject().getUserManager().setActiveProjectId(nCurProject);
                         LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("projectDidChanged"));
                     }
                     // m_openingDialog was just cleared, so this closes the menu and, after the
                     // delay, runs any pending command.
                     showMenu(m_openingDialog);

                 });
                 listEnumPopupDialog.show(getSupportFragmentManager(), "list_dialog");
           });

    }


    void openHelpPage(){

            try {
                Server activeServer = Components.sharedProject().getUserManager().getActiveServer();
                // The help URL is built from the active server's host and the user token; any
                // failure, such as no active server or no app to open the link, is caught below.
                String strUrl = String.format("https://%s/help/helpdesc.aspx?token=%s", activeServer.getStringValue("url"), Components.sharedProject().getUserManager().token());
                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                startActivity(openUrlIntent);
            } catch (Exception ex) {
                String messLog;
                Server activeServer = Components.sharedProject().getUserManager().getActiveServer();
                if (activeServer!= null){
                    // the token is masked so it does not end up in the log
                    messLog = String.format("https://%s/help/helpdesc.aspx?token=%s", activeServer.getStringValue("url"), "***");
                }else{
                    messLog = "server is null, не могу получить url";
                }

                AppLog.writeToLog("INFO", messLog);
                AppLog.writeErrorToLog(ex);
            }

    }


   //Action under back button pressed
    public OnBackPressedCallback exitOnBackPressed = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d(TAG, "MenuBaseActivity_exitOnBackPressed_handleOnBackPressed");
            // menu_active is set to -1 on every Back press, even when the press only closes the
            // menu.
            Components.sharedProject().getPreferences().putInt("menu_active", -1);
            // A visible drawer means the menu is open, so Back closes it; otherwise the activity
            // finishes.
            if( m_menuFragment != null && m_drawerLayout != null && m_drawerLayout.getVisibility() == View.VISIBLE){
                showMenu(false);
            }else {
                finish();
            }
        }
    };
}
