/*
 * Uploads files to the backend as multipart POST requests and sends the app's log files and
 * database for diagnostics. run starts a worker thread for one upload and hands the reply to
 * postActionInBackground, while sendLogFile, sendDB and uploadFile upload on the calling thread
 * and let exceptions propagate. Every path ends in the six-argument uploadFileToServer, which
 * builds the URL from the active server and the token, fills body parts and headers from the
 * request bundle, retries timeouts and turns the JSON reply into a returned message or an
 * exception. Log uploads delete each file afterwards.
 */
package com.teltaren.client.main.server;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.HostManager;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.base.BaseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * The m_exception field and postActionInBackground are inherited from BaseManager and used only by
 * the threaded run.
 */
public class FileSender extends BaseManager {
    private static final String TAG = "FileSender";

    /**
     * Takes everything after the last dot, e.g. "/a/b.txt" gives "txt". It is called with the
     * absolute path, so a name without a dot gives the whole path, and "/x.y/file" gives "y/file".
     */
    private static String getFileExt(String fname){
        return fname.substring(fname.lastIndexOf(".")+1);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void run( final String method , final Bundle requestBundle , final File file ,
                     final CommandSender.Result result ) {
        // Passes a null listener, so no progress is reported.
        run(method,requestBundle,file,result,null);
    }

    public void run( final String method , final Bundle requestBundle , final File file ,
                     final CommandSender.Result result, final UploadFileListener listener) {
        // The worker thread uploads with isTextFile false and needRepeatUpload true. On failure
        // req stays null and m_exception holds the cause. m_exception is an instance field, so
        // concurrent runs on one FileSender share it.
        new Thread(() -> {
            String req = null;
            m_exception = null;
            try {
                req = uploadFileToServer(method, requestBundle, file , Boolean.FALSE , Boolean.TRUE,listener );
            } catch (Exception ex) {
                AppLog.writeErrorToLog(ex);
                m_exception = ex;
            }
            postActionInBackground(req, result);
        }).start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void sendLogFile() throws Exception
    {
        Log.d("myLogs", "ОТПРАВКА_ЛОГОВ!" );
        final Bundle requestBundle = new Bundle();
        // Without an active user the bundle has no token, so the first .txt upload throws "Token
        // is not found" and sendLogFile stops there.
        User user = Components.sharedProject().getUserManager().getActiveUser();
        if(user!=null)
            requestBundle.putString("token", user.getStringValue("userId") );

        // получаем папку с файлами приложения
        Context appCntx = OApplication.getAppContext();
        File dir = null;

            // External app storage is preferred and internal storage is the fallback. dir is null
            // only when both calls return null.
            if(appCntx.getExternalFilesDir(null) == null)
                dir = appCntx.getFilesDir();
            else
                dir = appCntx.getExternalFilesDir(null);

            if(dir == null)
            {
                File logFile = null;
                // The "naimixData" preference chooses which log file gets the note. Only
                // IOException is caught, so an upload failure from uploadLogfileToServer
                // propagates.
                if(Components.sharedProject().getPreferences().getString("naimixData").isEmpty())
                    logFile = new File( AppLog.getLogPath(OApplication.getAppContext()));
                else
                    logFile = new File( AppLog.getNaimixLogPath(OApplication.getAppContext()));
                try{
                    // The writer appends, so the note goes after the existing log content. The
                    // file is then uploaded and deleted.
                    FileWriter writer = new FileWriter(logFile, true);
                    writer.append("ДИРЕКТОРИЯ С ЛОГАМИ НА ОТПРАВКУ ОТСУТСТВУЮТ");
                    writer.flush();
                    writer.close();
                    uploadLogfileToServer(logFile, requestBundle);
                } catch (IOException e) {
                    Log.e( TAG, e.getMessage() , e );
                }
                return;
            }

            File[] files = null;
            String namePath = "";

                // Папка по файлами логов
                if(Components.sharedProject().getPreferences().getString("naimixData").isEmpty())
                    namePath = "log";
                else
                    namePath = "logNaimix";
                String path = dir.getPath();
                // dir becomes the "log" or "logNaimix" subfolder. listFiles returns null when that
                // path is not a readable directory. In that case no logs are sent and only the
                // database step below can run.
                dir = new File(path, namePath);
                files = dir.listFiles();


        if( (files != null) ) {
            // если директория пустая, дописываем пометку в файл лога и отправляем его
            if( files.length == 0 )
            {
                // This branch always uses getLogPath, whatever the "naimixData" preference holds.
                File logFile = new File( AppLog.getLogPath(OApplication.getAppContext()));
                try{
                    FileWriter writer = new FileWriter(logFile, true);
                    writer.append("ЛОГИ НА ОТПРАВКУ ОТСУТСТВУЮТ");
                    writer.flush();
                    writer.close();
                    uploadLogfileToServer(logFile, requestBundle);

                } catch (IOException e) {
                    Log.e( TAG, e.getMessage() , e );
                }

            }


                // The break makes the loop body run once. Each listed file that still exists is
                // uploaded and deleted, with notifyLogSent after each one. If one upload throws,
                // the later files stay on disk for a later call.
                while (true) {
                    for( File file : files ) {
                        if( file.exists() ) {
                            uploadLogfileToServer( file , requestBundle );
                            AppLog.notifyLogSent();
                        }
                    }

                    break;

                }
        }

        // The database goes up as text with needRepeatUpload false and is not deleted.
        if( Constants.SEND_DB ) {
            Log.d("myLogs", "SEND_DB" );
            String dbPath = OApplication.getAppContext().getDatabasePath("optimum_database").getAbsoluteFile().getPath();
            File file = new File(dbPath);
            if (file.exists()) {
                uploadFileToServer("api_upload_log.aspx", requestBundle, file, Boolean.TRUE, Boolean.FALSE);
            }
        }
    }

    /**
     * Only .txt files are uploaded. The size check uses whole megabytes from integer division.
     * With a limit of 5, 5,242,879 bytes gives 4 and is sent, while 5,242,880 bytes gives 5 and is
     * skipped.
     */
    void uploadLogfileToServer(File file, final Bundle requestBundle) throws Exception
    {
        if( file.getName().endsWith(".txt") )
        {
            // проверка размера файла на диске
            if( ((file.length()/1024)/1024) < Constants.LIMIT_LOGFILE_SIZE_MB )
                uploadFileToServer( "api_upload_log.aspx" , requestBundle , file , Boolean.TRUE , Boolean.FALSE );
            else
                AppLog.writeToLog("INFO", "Слишком большой Лог файл. Отправка файла отменена" );
        }
        // The delete runs for non-.txt files and oversized logs too. It is not reached when the
        // upload throws, so a failed log stays for the next attempt.
        boolean del = file.delete();
        if( del )
            Log.d("myLogs", "УДАЛИЛИ_ФАЙЛ" );
        else
            Log.d("myLogs", "НЕ_УДАЛИЛИ_ФАЙЛ" );
    }

    public void sendDB() throws Exception
    {
        final Bundle requestBundle = new Bundle();
        User user = Components.sharedProject().getUserManager().getActiveUser();
        // The active user is dereferenced directly, so an active user is required here.
        requestBundle.putString("token", user.getStringValue("userId") );
        String dbPath = OApplication.getAppContext().getDatabasePath("optimum_database").getAbsoluteFile().getPath();
        File file = new File(dbPath);
        if( file.exists() ) {
            uploadFileToServer( "api_upload_log.aspx", requestBundle, file, Boolean.TRUE , Boolean.FALSE);
        }
    }

    /**
     * Package-private shortcut that enables one repeat on error_no_file and reports no progress.
     */
    String uploadFile( final String method , final Bundle requestBundle , final File file,
                       final Boolean isTextFile ) throws Exception {
        return( uploadFileToServer( method, requestBundle , file , isTextFile , Boolean.TRUE ) );
    }

    /**
     * Same as the six-argument form without a progress listener.
     */
    public String uploadFileToServer(final String method , final Bundle requestBundle ,
                                     final File file, final Boolean isTextFile, final Boolean needRepeatUpload ) throws Exception {
        return( uploadFileToServer( method, requestBundle , file , isTextFile , needRepeatUpload ,null) );
    }

    public String uploadFileToServer(final String method , final Bundle requestBundle ,
                                  final File file, final Boolean isTextFile, final Boolean needRepeatUpload , final UploadFileListener listener) throws Exception {

        // содержимое запроса до добавления размера файла, используется в логах
        String bundleInfo = requestBundle.toString();
        AppLog.writeToLog("tag", String.format( Locale.getDefault(), "upload file to server: %s, filename: %s, size: %d", bundleInfo, file.getAbsolutePath(), file.length() ) );

        String fExt = "."+getFileExt(file.getAbsolutePath()); // расширение файла

        // сервер
        Server server = Components.sharedProject().getUserManager().getActiveServer();

        // проверяем на наличие токена
        String token = requestBundle.getString("token");
        // The token check happens before any network activity. A null or empty token throws at
        // once.
        if( token == null ||  token.equalsIgnoreCase("") )
            throw new Exception("Token is not found");

        // формируем url
        String url;
        // The two file-upload methods go to the fixed upload handler with token and serverId in
        // the query string. Every other method goes to the active server's host under /api/.
        if( method.equalsIgnoreCase( "api_upload_file.aspx" ) ||
            method.equalsIgnoreCase( "api_upload_tablefile.aspx" ) ) {
            url = String.format(Locale.getDefault(), HostManager.backendAddress("https://upload.files.example/Handler.ashx") + "?token=%s&serverId=%d" , token, server.getIntValue("server_id") );
            AppLog.writeToLog( "FILE UPLOAD", String.format( "findex: %s", requestBundle.getString("fIndex")) );
        }
        else
            url = HostManager.backendAddress(String.format( "https://%s/api/%s?token=%s" , server.getStringValue("url") , method , token ));


        Log.d("myLogs", "URL_"+url );

        // кодировка
        Charset  UTF8 = Charset.forName( "UTF-8" );

        // отоброжение прогресса загрузки
        final AtomicInteger lastPercent = new AtomicInteger( 1 );
        // Progress is reported only when the whole-percent value changes, so the listener is not
        // flooded on every write. Example: a 2,000,000-byte file with 1,000,000 bytes written
        // gives (1000000/2000000)*100 = 50. The counter starts at 1, so a first computed value of
        // 0 is still reported. A zero-length file divides by zero in float arithmetic, and the
        // cast turns NaN into 0. The body's other parts and headers come on top of the file, so
        // the value is capped at 100.
        CustomMultiPartEntity multipartContent = new CustomMultiPartEntity( bytesWritten -> {

            int percent = (int) Math.min( 100, ( (float) bytesWritten / file.length() ) * 100 );

            if (lastPercent.get() != percent) {
                if (listener != null)
                    listener.onUpdateProgress(percent);
            }
            lastPercent.set(percent);
        });

        // add file to body
        if( file.exists() && file.isFile() ) {
            AppLog.writeToLog("myLogs", "file_exists" );
            // The audio extension check takes precedence over isTextFile. Every other file is
            // labelled text/plain or image/jpeg by the flag alone, not by its content.
            if( fExt.equalsIgnoreCase(Constants.AUDIO_EXT) ) {
                multipartContent.addPart( "userfile" , new FileBody(file , "audio/mpeg") );
            }
            else
            {
                if( isTextFile )
                    multipartContent.addPart( "userfile" , new FileBody(file , "text/plain") );
                else
                    multipartContent.addPart( "userfile" , new FileBody(file , "image/jpeg" ) );
            }

            // size of file length
            int fileSize = (int)file.length();

            Log.i( "FILE" , String.format( "size: %s", String.format(Locale.getDefault(), "%d" , fileSize )));
            // fileSize is file.length() cast to int, so lengths above 2,147,483,647 bytes wrap.
            multipartContent.addPart( "size",  new StringBody( String.format(Locale.getDefault(), "%d" , fileSize ) , UTF8) );
            multipartContent.addPart( "filesize",  new StringBody( String.format(Locale.getDefault(), "%d" , fileSize ) , UTF8) );

            // add other strings to body
            for(String key: requestBundle.keySet()) {
                // Every bundle value must be a String, or the cast throws ClassCastException. Null
                // values are skipped, but empty strings still become body parts.
                String value = (String)requestBundle.get( key );
                if( value != null )
                    multipartContent.addPart( key , new StringBody( value , UTF8 ) );
            }

            // These keys are written into the caller's bundle. They go out as headers below, and a
            // repeat call after error_no_file receives them too.
            requestBundle.putString( "size",  String.valueOf(fileSize) );
            requestBundle.putString( "filesize",  String.valueOf(fileSize) );

            // save the current platform with file
            String userPlatform = Utils.getUserInfo(0,0);

            // push bundle values into the header of request
            boolean needUpload = true;
            // At most three attempts are made. On cycles 0 and 1 a timeout sleeps 5 s and retries,
            // and on cycle 2 it clears needUpload. A return or any other exception leaves the
            // method at once.
            for( int cycle = 0 ; needUpload ; cycle++ ) {
                AppLog.writeToLog( "myLogs", "do_while_"+cycle );
                try {
                    HttpPost req = new HttpPost(url);
                    req.addHeader("Platform", userPlatform);
                    for(String key: requestBundle.keySet()) {
                        String value = (String)requestBundle.get( key );
                        // Header values are URL-encoded. Empty values are skipped here, unlike the
                        // body parts.
                        if( value != null && !value.isEmpty() )
                            req.addHeader( key , URLEncoder.encode( value , "UTF-8" ) );
                    }
                    // The same multipart entity is reused on every attempt, and lastPercent is not
                    // reset between attempts.
                    req.setEntity( multipartContent );

                    // make http request
                    int statusCode;
                    int connectionTimeOut = 60000;
                    int soTimeOut = 60000;
                    // A new client is created for each attempt, with 60 s limits for connecting
                    // and for socket reads.
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParams = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeOut);
                    HttpConnectionParams.setSoTimeout(httpParams, soTimeOut);
                    HttpResponse resp = httpClient.execute(req);
                    StatusLine st = resp.getStatusLine();
                    ByteArrayOutputStream totalOut = new ByteArrayOutputStream();
                    // The whole reply is buffered before the status is checked, so it can be
                    // logged in either case.
                    resp.getEntity().writeTo(totalOut);
                    statusCode = st.getStatusCode();

                    AppLog.writeToLog("tag", String.format(Locale.getDefault(),"send file response: %s, filename: %s, status code: %d", totalOut, file.getAbsolutePath(), statusCode ) );

                    if( statusCode == 200 ) {
                        totalOut.close();
                        String out = totalOut.toString();

                        if( !out.equalsIgnoreCase("") ) {
                            // retrieve value from the return json
                            JSONObject json = new JSONObject(out);

                            Log.i( "FILE" , String.format( "out: %s", out ) );
                            // A reply without "Code", or with a body that is not JSON, throws
                            // JSONException. That exception is not retried.
                            String error_code = json.getString( "Code" );
                            if( error_code.equalsIgnoreCase("error_no_file") ) {
                                // With needRepeatUpload true, the code calls itself once more with
                                // needRepeatUpload false, so the upload is repeated only once. Log
                                // and DB uploads pass false, so they skip this path.
                                if( needRepeatUpload ) {
                                    AppLog.writeToLog("tag", "uploaded file to server - error_no_file");
                                    return (uploadFileToServer(method, requestBundle, file, isTextFile, Boolean.FALSE));
                                }
                                // With no repeat left, a log upload returns the server's Message.
                                // Any other method falls through to the last branch below and
                                // throws Message, or Code if Message is empty.
                                if( method.equalsIgnoreCase( "api_upload_log.aspx" ) ){
                                    String msg = json.getString("Message");
                                    AppLog.writeToLog("tag", String.format("uploaded file to server - error_no_file: %s", msg));
                                    return msg;
                                }
                            }
                            if( error_code.equalsIgnoreCase( "user_not_found" ) ) {
                                AppLog.writeToLog("tag", String.format("uploaded file to server error: ser_not_found: %s", bundleInfo));
                                throw new Exception("Пользователь не найден.");
                            }
                            else
                                if( error_code.equalsIgnoreCase( "OK" ) ) {
                                    AppLog.writeToLog("tag", String.format("uploaded file to server success: %s", bundleInfo));
                                    String msg = json.getString( "Message" ); // получим сведение о работе, если есть
                                    return msg.equalsIgnoreCase("") ? json.getString("Code") : msg; // вернем Message или Code, если Message пустой
                                }
                                else {
                                    String msg = json.getString("Message");
                                    if( msg.equalsIgnoreCase("") )
                                        msg = json.getString("Code");
                                    AppLog.writeToLog("tag", String.format("uploaded file to server error: %s, %s", msg, bundleInfo));
                                    throw new Exception( msg );
                                }
                        }
                        else
                            throw new Exception("Пустой ответ от сервера.");
                    }
                    else {
                        AppLog.writeToLog("tag", String.format("uploaded file to server error2: %s", bundleInfo));
                        // A non-200 status closes the body stream and throws IOException with the
                        // reason phrase. No timeout handler catches it, so it propagates without
                        // retry.
                        resp.getEntity().getContent().close();
                        throw new IOException(st.getReasonPhrase());
                    }
                } catch (SSLHandshakeException ex) {
                    // A failed TLS handshake is reported with a localized message and is not
                    // retried.
                    throw new Exception( OApplication.string(R.string.ssl_error) );
                } catch (SocketTimeoutException ex) {
                    // Example: timeouts on cycles 0 and 1 each cause a 5 s pause and a new
                    // attempt. A timeout on cycle 2 ends the loop, so the wait is at least 10 s on
                    // top of the request timeouts.
                    if( cycle < 2 ) {
                        Thread.sleep(5000);
                        AppLog.writeToLog("tag", String.format("uploaded file to server : %s - SocketTimeoutException, new attepms", file.getAbsolutePath()) );
                    }
                    else {
                        AppLog.writeToLog( "tag", "uploaded file to server - SocketTimeoutException, break" );
                        needUpload = false;
                    }
                } catch (TimeoutException ex) {
                    if( cycle < 2 ) {
                        Thread.sleep(5000);
                        AppLog.writeToLog("tag", "uploaded file to server - TimeoutException, new attepms");
                    }
                    else {
                        AppLog.writeToLog( "tag", "uploaded file to server - TimeoutException, break" );
                        needUpload = false;
                    }
                }
                catch (ConnectTimeoutException ex) {
                    if( cycle < 2 ) {
                        Thread.sleep(5000);
                        AppLog.writeToLog("tag", "uploaded file to server - ConnectTimeoutException, new attepms");
                    }
                    else {
                        AppLog.writeToLog( "tag", "uploaded file to server - ConnectTimeoutException, break" );
                        needUpload = false;
                    }
                }
            }

            // This point is reached only after the third timeout in a row.
            AppLog.writeToLog("tag", String.format("uploaded file to server error3: %s", bundleInfo));
            AppLog.writeToLog("tag", String.format(Locale.getDefault(), "file: %s, filename: %s, size: %d", bundleInfo, file.getAbsolutePath(), file.length()));
            throw( new Exception( "Не могу отправить файл. Сервер не отвечает." ) );
        }

        // A missing path or one that is not a regular file sends no request and returns an empty
        // string.
        AppLog.writeToLog( "tag", String.format("File not found: %s", file.getAbsolutePath()) );
        return "";
    }

    /**
     * Receives whole percentages from 0 to 100 while the request body is being written. It is only
     * called when the value differs from the last one computed.
     */
    public interface UploadFileListener{
        void onUpdateProgress(int percentage);
    }
}
