/*
 * Hosts a WebView that loads the URL in EXTRA_URL with JavaScript and DOM storage on, and copies
 * the page title into a caption view. A download triggered by the page is held in downloadInfo.
 * Below Android 13 without storage permission, permission is requested first, and
 * onRequestPermissionsResult resumes the download once every result is granted.
 * downloadFromWebView hands the file to the system DownloadManager with the page's cookies and
 * user agent. The user decides through a dialog whether an SSL error proceeds or cancels.
 */
package com.teltaren.client.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = "webviewUrl";

    /**
     * Launch helper that puts the URL in EXTRA_URL. The no-animation flag suppresses the
     * transition into the page.
     */
    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.webView);

        // This is null when the activity starts without the extra, and then nothing is loaded.
        String url = getIntent().getStringExtra(EXTRA_URL);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("myLogs", "onReceivedError2_" + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("myLogs", "onReceivedHttpError_" + errorResponse.getData());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d("myLogs", "onReceivedSslError_" + error);

                showSslErrorDialog(handler, error);
            }


            // The caption is refreshed on every resource load. Titles containing http, such as a
            // bare URL, are skipped so the caption keeps the last real title.
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("myLogs", "TITLE0_" + view.getTitle());
                if (view.getTitle() != null && !view.getTitle().contains("http") ) {
                    ((TextView) findViewById(R.id.captionTextView)).
                            setText(view.getTitle());
                }

            }
        });
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());


        Log.d("myLogs", "url_" + url);
        if (url != null) {
            webView.loadUrl(url);
        }
        // Only the latest download is kept, so a second one that arrives before the permission
        // answer replaces the first.
        webView.setDownloadListener((url1, userAgent, contentDisposition, mimetype, contentLength) -> {
            downloadInfo = new DownloadInfo(url1, userAgent, contentDisposition, mimetype, contentLength);
            // Storage permission is checked only below TIRAMISU, and newer versions download
            // directly. Request code 100 must match the check in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissionsAlert(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                downloadFromWebView();
            }
        });

    }

    /**
     * Pending download set by the listener and cleared once enqueued, so a later permission result
     * cannot enqueue it a second time.
     */
    private DownloadInfo downloadInfo;

    private void downloadFromWebView() {
        if (downloadInfo == null)
            return;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadInfo.url));
        request.setMimeType(downloadInfo.mimeType);

        // The WebView's cookies for the URL are copied so the download manager's request carries
        // the same session.
        String cookies = CookieManager.getInstance().getCookie(downloadInfo.url);
        request.addRequestHeader("cookie", cookies);

        request.addRequestHeader("User-Agent", downloadInfo.userAgent);

        request.setDescription("Downloading File...");
        request.setTitle(URLUtil.guessFileName(downloadInfo.url, downloadInfo.contentDisposition, downloadInfo.mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is guessed from the URL, content disposition and MIME type. The same name
        // serves as the notification title and the file name in the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(downloadInfo.url, downloadInfo.contentDisposition, downloadInfo.mimeType));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
        downloadInfo = null;
    }

    /**
     * Maps the primary error to a message and appends the continue prompt. The positive button
     * proceeds and the negative button cancels. The dialog is not shown while the activity is
     * finishing.
     */
    private void showSslErrorDialog(final SslErrorHandler handler, SslError error) {
        String message;
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = getString(R.string.ssl_untrusted);
                break;
            case SslError.SSL_EXPIRED:
                message = getString(R.string.ssl_expired);
                break;
            case SslError.SSL_NOTYETVALID:
                message = getString(R.string.ssl_notyetvalid);
                break;
            case SslError.SSL_IDMISMATCH:
                message = getString(R.string.ssl_idmismatch);
                break;
            default:
                message = getString(R.string.ssl_unknown_error);
                break;
        }

        message += getString(R.string.continue_anyway);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ssl_certificate_error)
                .setMessage(message)
                .setPositiveButton(R.string.continue_work, (dialog1, which) -> handler.proceed())
                .setNegativeButton(R.string.cancel, (dialog12, which) -> handler.cancel());

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setGravity(Gravity.CENTER);

        if (!isFinishing())
            dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Starts false for an empty results array, which Android delivers when the request is
            // interrupted. For example, [GRANTED] gives true and [GRANTED, DENIED] gives false.
            boolean isAllGranted = grantResults.length > 0;
            for (int result : grantResults) {
                isAllGranted = isAllGranted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (isAllGranted) {
                downloadFromWebView();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        // WebView state is written into outState before the superclass saves the bundle.
        webView.saveState(outState);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed after the activity and paused before it, so the page's work stops
        // while the screen is hidden.
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    /**
     * Holds the download listener's arguments until permission allows the download to be enqueued.
     */
    private static class DownloadInfo {
        String url;
        String userAgent;
        String contentDisposition;
        String mimeType;
        long contentLength;

        DownloadInfo(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
            this.contentLength = contentLength;
        }
    }

}
