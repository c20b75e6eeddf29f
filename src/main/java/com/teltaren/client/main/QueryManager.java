/*
 * Queues task answers in the local QueryTaskAnswer table and later replays them to the server.
 * addTaskAnswer stores one row per answer. runQueryTaskAnswers walks every queued row, hands it to
 * the task manager, and blocks until that call reports back before moving to the next row. On
 * success the queued row and its ProjectTaskTradePoint row are deleted; on error the row is kept
 * for a later run.
 */
package com.teltaren.client.main;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltaren.client.main.db.coredata.QueryTaskAnswer;
import com.teltaren.client.main.project.base.BaseManager;
import com.teltaren.client.main.server.CommandSender;

import java.util.Locale;
import java.util.concurrent.Semaphore;

public class QueryManager extends BaseManager {
	private static final String TAG = "QueryManager";

	/**
	 * Builds a new QueryTaskAnswer item through the shared database and saves it with the handle
	 * returned by makeNew(). Nothing is sent to the server here.
	 */
	public void addTaskAnswer(int project_id, int period_id, int form_id, int task_id, int status, int task_trade_point_id,  int task_user_id) throws Exception {
	    Log.d(TAG, "QueryManager_addTaskAnswer");
		SQLiteDatabase db 		= Components.sharedProject().getDatabase().makeNew();
		QueryTaskAnswer qTaskAnswer = (QueryTaskAnswer) Components.sharedProject().getDatabase().addItem("QueryTaskAnswer");
		qTaskAnswer.setIntValue("project_id", project_id);
		qTaskAnswer.setIntValue("period_id", period_id);
        qTaskAnswer.setIntValue("task_id", task_id);
		qTaskAnswer.setIntValue("status", status);
        qTaskAnswer.setIntValue("task_trade_point_id", task_trade_point_id);
        qTaskAnswer.setIntValue("task_user_id", task_user_id);
        qTaskAnswer.setIntValue("form_id", form_id);
		qTaskAnswer.save(db);
	}

	public void runQueryTaskAnswers(){
	    try {
            // Columns are read by position below, so this column order must match the getInt
            // indexes; note that period_id is column 6 and form_id is column 7.
            String sql = "select id, project_id, task_id, status, task_trade_point_id, task_user_id, period_id, form_id from QueryTaskAnswer";

            Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
            if (cursor.moveToFirst()) {
                do {

                    final int id = cursor.getInt(0);
                    final int project_id = cursor.getInt(1);
                    final int task_id = cursor.getInt(2);
                    final int status = cursor.getInt(3);
                    final int task_trade_point_id = cursor.getInt(4);
                    final int task_user_id = cursor.getInt(5);
                    final int period_id = cursor.getInt(6);
                    final int form_id = cursor.getInt(7);

                    // Each answer is sent one at a time; wait for the callback before moving on
                    final Semaphore sem = new Semaphore(0);
                    Components.sharedProject().getTaskManager().addAnswerForTask(project_id, period_id,
                            form_id, task_id, status, task_trade_point_id, task_user_id,
                            new CommandSender.Result() {
                                @Override
                                public void OnResult(Object result) throws Exception {

                                    Log.d("myLogs", "deleteProjectTaskTradePoint_4");
                                    // The queued row is removed only after the server accepted the
                                    // answer, so a crash before this point resends the answer on
                                    // the next run.
                                    Components.sharedProject().getDatabase().executeSQL(String.format(Locale.US, "delete from QueryTaskAnswer where id=%d", id));
                                    // Also drops the ProjectTaskTradePoint row whose id equals the
                                    // answer's task_trade_point_id.
                                    Components.sharedProject().getDatabase().executeSQL(String.format(Locale.US, "delete from ProjectTaskTradePoint where id=%d", task_trade_point_id));
                                    sem.release();
                                }

                                @Override
                                public void OnError(Exception e) {
                                    // On failure the semaphore is released without deleting
                                    // anything, so the loop moves on and this answer stays queued.
                                    sem.release();
                                }
                            });
                    // Blocks the calling thread until OnResult or OnError releases the semaphore.
                    sem.acquire();
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
          // Any exception ends the whole pass; rows not yet reached stay queued for the next call.
          Log.e(TAG, e.getMessage(), e);
        }

    }
}
