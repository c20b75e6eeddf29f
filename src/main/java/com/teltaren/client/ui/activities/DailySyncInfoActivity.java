/*
 * Shows a daily sync info screen with a close button and a button that opens the active server's
 * help-desk page in a browser, passing the user token in the query. If building or opening that
 * link throws, it logs the link with the token masked, or a note when no active server is set,
 * followed by the exception.
 */
package com.teltaren.client.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Server;

public class DailySyncInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_sync_info);
        ImageButton ibClose = findViewById(R.id.ibClose);
        ibClose.setOnClickListener(v -> {
            finish();
        });
        Button btnWriteSd = findViewById(R.id.btnWriteSD);
        btnWriteSd.setOnClickListener(v -> {
            try {
                // The host is the active server's "url" value, so a null server throws here and
                // control goes to the catch block.
                String link = String.format("https://%s/help/helpdesc.aspx?token=%s", Components.sharedProject().getUserManager().getActiveServer().getStringValue("url"), Components.sharedProject().getUserManager().token());
                // Also throws into the catch block when no app can handle ACTION_VIEW for the
                // link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
            catch (Exception e) {

                Server server = Components.sharedProject().getUserManager().getActiveServer();
                String url;
                // The real token is replaced by asterisks so it is not written to the log.
                if (server != null)
                    url = String.format("https://%s/help/helpdesc.aspx?token=%s", server.getStringValue("url"), "***");
                else
                    url = "server is null, не могу получить url";
                AppLog.writeToLog("INFO", url);
                AppLog.writeErrorToLog(e);
            }
        });
    }
}
