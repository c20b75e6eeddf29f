/*
 * Handles Firebase instance-id token refreshes by storing the new token and reporting it to the
 * server. onTokenRefresh first builds a new ServerManager, initialises it and connects it to the
 * active server's main socket, then saves the token with PreferencesData and sends it with the
 * user's token through that same manager.
 */
package com.teltaren.client.main.services.messages;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.server.ServerManager;
import com.teltaren.client.ui.components.PreferencesData;

public class OFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = OFirebaseInstanceIDService.class.getName();

    /**
     * Null until connectToServerSocket runs, so sendRegistrationToServer must come after it.
     */
    private ServerManager mServerManager = null;

    @Override
    public void onTokenRefresh() {
        //Получаем новый токен
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLog.writeToLog(TAG, "Refreshed token: " + refreshedToken);
        // Must run before sendRegistrationToServer, which uses the mServerManager created here.
        connectToServerSocket();
        PreferencesData.setFcmToken(refreshedToken);
        //Отправляем токен на сервер
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        //Отправляем новый токен на сервер
        mServerManager.updateDeviceId(Components.sharedProject().getUserManager().token(),
                token);
    }

    private void connectToServerSocket() {
        mServerManager = new ServerManager();

        // Read before init so the manager can connect to the active server right after
        // initialising.
        Server server = Components.sharedProject().getUserManager().getActiveServer();

        mServerManager.init();
        mServerManager.connectToMainSoket(server, true);
    }
}
