/*
 * Adds two ways to run updateMaterials from MaterialsManagerImpl: in a background thread that
 * reports through a local broadcast, or by blocking the caller until the update finishes. Success
 * and failure both end the wait or send the "didMaterialUpdated" broadcast.
 */
package com.teltaren.client.main.project;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.project.impl.MaterialsManagerImpl;
import com.teltaren.client.main.server.CommandSender;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class MaterialsManager extends MaterialsManagerImpl {
    public void updateMaterialsInBackground() {
        Components.startThread(() -> {
            Project project = Components.sharedProject().getUserManager().getActiveProject();
            updateMaterials(project, new CommandSender.Result() {
                @Override
                public void OnResult(Object data) {
                    // On success the update time is stored under a key per project id, and
                    // listeners get the broadcast with no "error" extra; on failure the broadcast
                    // carries the localized message.
                    Components.sharedProject().getPreferences().putDate(String.format(Locale.getDefault(), "matrial_project_id%d",
                                project.getIntValue("project_id")), new Date());
                    Intent intent = new Intent("didMaterialUpdated");
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                }

                @Override
                public void OnError(Exception exception) {
                    String error = exception.getLocalizedMessage();
                    Intent intent = new Intent("didMaterialUpdated");
                    intent.putExtra("error", error);
                    LocalBroadcastManager.getInstance(OApplication.getAppContext()).sendBroadcast(intent);
                }
            });
        });
    }

    public void updateMaterials(Project project) throws InterruptedException {
        // Starts with no permits, so acquire blocks until either callback releases one; errors are
        // swallowed and this method returns normally in both cases.
        Semaphore sem = new Semaphore(0);
        updateMaterials(project, new CommandSender.Result() {
            @Override
            public void OnResult(Object data) {
                sem.release();
            }

            @Override
            public void OnError(Exception exception) {
                sem.release();
            }
        });
        sem.acquire();
    }
}
