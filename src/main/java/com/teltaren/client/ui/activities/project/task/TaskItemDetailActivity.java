/*
 * Shows one assignee's result on a project task, either a user or a trade point, chosen by the
 * intent extras, and lets it be edited and answered. loadControls reads the record, fills the
 * caption, status label, comment and rejection reason, and sets m_canEdit from task type and
 * status; loadButtons and loadLinks then use that flag and the status. Every edit to the comment
 * field is written straight back to the database. File rows can be opened or deleted, and new
 * files come in through onActivityResult. Status buttons go through setStatusTask and
 * checkCommentAndAnswerTask, which hands off to the inherited answerTask and then closes the
 * screen.
 */
package com.teltaren.client.ui.activities.project.task;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.Utils;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.ProjectTaskLink;
import com.teltaren.client.main.db.coredata.ProjectTaskTradePoint;
import com.teltaren.client.main.db.coredata.ProjectTaskUser;
import com.teltaren.client.ui.activities.dialogs.AddCommentDialog;
import com.teltaren.client.ui.activities.project.ProjectTasksActivity;
import com.teltaren.client.ui.activities.project.task.base.TaskBaseActivity;

import java.util.Locale;
import java.util.Vector;

public class TaskItemDetailActivity extends TaskBaseActivity {

    /**
     * Starts true and is cleared by loadControls from type and status. When false, the add-file
     * button is hidden, the comment field is disabled and each file row loses its delete button,
     * so it must be settled before loadLinks builds the rows.
     */
    Boolean m_canEdit = true;
    /**
     * Replaced by the serialized "task_type" extra. It falls back to TO_ME_TASK when that extra is
     * missing, so later comparisons never see null.
     */
    private ProjectTasksActivity.TaskType taskType = ProjectTasksActivity.TaskType.TO_ME_TASK;
    /**
     * Collects links shown as rows; the delete handler removes the first entry whose id matches
     * the deleted link.
     */
    Vector<ProjectTaskLink> m_addedFiles = new Vector<ProjectTaskLink>();

    /**
     * Only afterTextChanged acts, saving the comment on every keystroke. Because the listener is
     * attached before loadControls calls setText, loading the stored comment also fires a save.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.d("myLogs", "afterTextChanged");
            saveTaskCommentInDB();
        }
    };

    /**
     * Holds the reason dialog while it is open; both delegate outcomes set it back to null.
     */
    AddCommentDialog m_addCommentDialog = null;


    /**
     * The layout must be set before loadControls, since every control is found with findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_item_detail);
        Log.d("myLogs", "TaskItemDetailActivity_onCreate");

        loadControls();
    }

    void loadControls() {
        Log.d("myLogs", "loadControls");
        final EditText detailEditText = (EditText)findViewById(R.id.detailEditText);
        detailEditText.addTextChangedListener(textWatcher);

        // With no extras, no record is loaded and no status buttons or file rows are set up; only
        // the back button is wired.
        Bundle extras = getIntent().getExtras();
        Log.d("myLogs","VV"+extras);
        if (extras != null) {
            TextView captionTextView = (TextView)findViewById(R.id.captionTextView);
            TextView statusTextView = (TextView)findViewById(R.id.statusTextView);

            TextView reasonMessage = (TextView) findViewById(R.id.reasonMessage);
            LinearLayout reasonContainer = (LinearLayout) findViewById(R.id.reasonContainer);

            // The active project's id is part of every record lookup below.
            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            taskType = (ProjectTasksActivity.TaskType) extras.getSerializable("task_type");
            if (taskType == null) {
                taskType = ProjectTasksActivity.TaskType.TO_ME_TASK;
            }
            Log.e("TEST", "---- task type = " + taskType.getValue());
            // "isUser" decides which table "id" refers to: a user id when true, a trade point id
            // otherwise.
            boolean isUser = extras.getBoolean("isUser");
            String Comment = "";

            int Status = 0;
            if (isUser) {
                m_user_id = extras.getInt("id");
                m_task_id = extras.getInt("task_id");
                ProjectTaskUser projectTaskUser = (ProjectTaskUser)Components.sharedProject().getDatabaseHelper().findProjectTaskUserById(project_id,m_task_id,m_user_id);
                captionTextView.setText(projectTaskUser.getStringValue("FullName"));
                Comment = projectTaskUser.getStringValue("Comment");
                // The task id is taken again from the loaded record, so later saves and link
                // queries use the record's own value.
                m_task_id = projectTaskUser.getIntValue("task_id");

                String reasonMessageText = projectTaskUser.getStringValue("CommentOtkl");

                detailEditText.setText(Comment);
                // The reason block is shown only when the stored rejection text is non-empty.
                reasonContainer.setVisibility(reasonMessageText.isEmpty()? View.GONE : View.VISIBLE); // скрываем, если пустой
                reasonMessage.setText(reasonMessageText);

                // Status: 0 - не выполнено, 1 - завершено, 2 - принято, 3 - отклонено, 4 - доработать
                Status = projectTaskUser.getIntValue("Status");
                // A status outside 0–4 matches no case and leaves the label with its layout text.
                switch (Status) {
                    case 1:
                        statusTextView.setText("Завершена");
                        break;
                    case 2:
                        statusTextView.setText("Принята");
                        break;
                    case 3:
                        statusTextView.setText("Отклонена");
                        break;
                    case 4:
                        statusTextView.setText("Доработать");
                        break;
                    case 0:
                        statusTextView.setText("Hе завершена");
                        break;
                }
                // For MY_TASK the comment field is always read-only, and m_canEdit stays true only
                // for status 1. For other types, statuses 1, 2 and 3 lock the screen, while 0 and
                // 4 leave it editable; for example, status 4 on TO_ME_TASK keeps file adding and
                // deleting available.
                if (taskType == ProjectTasksActivity.TaskType.MY_TASK) {
                    m_canEdit = (Status == 1);
                    detailEditText.setEnabled(false);
                }
                else if ((Status == 1) || (Status == 3) || (Status == 2)) {
                    m_canEdit = false;
                }
            }
            else {
                // Trade point path: "id" is the trade point id and the caption comes from the
                // record's "Fields" value.
                m_trade_point_id = extras.getInt("id");
                m_task_id = extras.getInt("task_id");
                ProjectTaskTradePoint projectTaskTradePoint = (ProjectTaskTradePoint)Components.sharedProject().getDatabaseHelper().findProjectTaskTradePointById(project_id,m_task_id,m_trade_point_id);
                captionTextView.setText(projectTaskTradePoint.getStringValue("Fields"));
                Comment = projectTaskTradePoint.getStringValue("Comment") ;
                String reasonMessageText = projectTaskTradePoint.getStringValue("CommentOtkl");
                Log.d("myLogs","Comment_"+Comment+"_CommentOtkl_"+reasonMessageText);

                detailEditText.setText(Comment);
                reasonContainer.setVisibility(reasonMessageText.isEmpty()? View.GONE : View.VISIBLE); // скрываем, если пустой
                reasonMessage.setText(reasonMessageText);

                // Zeroing the user id makes saveTaskCommentInDB and the link queries take the
                // trade point path, since both test m_user_id first.
                m_user_id = 0;
                Status = projectTaskTradePoint.getIntValue("Status");
                switch (Status) {
                    case 1:
                        statusTextView.setText("Завершена");
                        break;
                    case 2:
                        statusTextView.setText("Принята");
                        break;
                    case 3:
                        statusTextView.setText("Отклонена");
                        break;
                    case 4:
                        statusTextView.setText("Доработать");
                        break;
                    case 0:
                        statusTextView.setText("Hе завершена");
                        break;
                }
                if (taskType == ProjectTasksActivity.TaskType.MY_TASK) {
                    m_canEdit = (Status == 1);
                    detailEditText.setEnabled(false);
                }
                else if ((Status == 1) || (Status == 3) || (Status == 2)) {
                    m_canEdit = false;
                }
            }
            // Runs after the status is known and both branches have set m_canEdit.
            loadButtons(Status);

            Button addFileButton = (Button)findViewById(R.id.addFileButton);
            addFileButton.setOnClickListener(view -> {
                selectFile();
            });

            // A locked screen with an empty comment hides the field with INVISIBLE, which keeps
            // its space in the layout.
            if (!m_canEdit) {
                addFileButton.setVisibility(View.GONE);
                detailEditText.setEnabled(false);
                if (
                        (Comment == null) ||
                                (Comment.equalsIgnoreCase(""))
                        ) {
                    detailEditText.setVisibility(View.INVISIBLE);
                }
            }
            // Called after m_canEdit is final, so each row's delete button gets the right
            // visibility.
            loadLinks();
        }

        // Wired whether or not extras were present; the null check skips it when the view isn't
        // found.
        ImageButton backImageButton = (ImageButton)findViewById(R.id.backButton);
        if (backImageButton != null) {
            backImageButton.setOnClickListener(view -> {
                Log.d("myLogs", "backImageButton_CLICK!");
                finish();
            });
        }
    }

    /**
     * Picks the record by whichever id is non-zero, with the user id checked first. When both are
     * zero, nothing is saved. It re-reads the record on each call and then writes the whole field.
     */
    void saveTaskCommentInDB() {
        final EditText detailEditText = (EditText)findViewById(R.id.detailEditText);
        int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        if (m_user_id != 0) {
            ProjectTaskUser projectTaskUser = Components.sharedProject().getDatabaseHelper().findProjectTaskUser(project_id,m_task_id,m_user_id);
            projectTaskUser.setStringValue("Comment", detailEditText.getText().toString());
            projectTaskUser.save();
        }
        else if (m_trade_point_id != 0) {
            ProjectTaskTradePoint projectTaskTradePoint = Components.sharedProject().getDatabaseHelper().findProjectTaskTradePoint(project_id,m_task_id,m_trade_point_id);
            projectTaskTradePoint.setStringValue("Comment", detailEditText.getText().toString());
            projectTaskTradePoint.save();
        }
    }

    /**
     * Only hides buttons; any button not hidden keeps its layout visibility. For MY_TASK, finish
     * and save are always hidden. Status 4 also hides reject, rework and accept, status 2 hides
     * accept, and status 3 hides reject. For other types, reject, rework and accept are always
     * hidden, and finish and save are hidden for statuses 1–3.
     */
    void loadButtons(int Status) {
        Button finishTaskButton = (Button)findViewById(R.id.finishTaskButton);
        Button rejectTaskButton = (Button)findViewById(R.id.rejectTaskButton);
        Button inprocessTaskButton = (Button)findViewById(R.id.inprocessTaskButton);
        Button saveTaskButton = (Button)findViewById(R.id.saveTaskButton);
        Button acceptTaskButton = (Button)findViewById(R.id.acceptTaskButton);
        if (taskType == ProjectTasksActivity.TaskType.MY_TASK) {
            if (Status == 4) {
                rejectTaskButton.setVisibility(View.GONE);
                inprocessTaskButton.setVisibility(View.GONE);
                acceptTaskButton.setVisibility(View.GONE);
            }
            else if (Status == 2) {
                acceptTaskButton.setVisibility(View.GONE);
            }
            else if (Status == 3) {
                rejectTaskButton.setVisibility(View.GONE);
            }
            finishTaskButton.setVisibility(View.GONE);
            saveTaskButton.setVisibility(View.GONE);
        }
        else {
            if ((Status == 1) || (Status == 2) || (Status == 3)) {
                finishTaskButton.setVisibility(View.GONE);
                saveTaskButton.setVisibility(View.GONE);
            }
            rejectTaskButton.setVisibility(View.GONE);
            inprocessTaskButton.setVisibility(View.GONE);
            acceptTaskButton.setVisibility(View.GONE);
        }
        // Each button sends a fixed status: finish 1, save 0, reject 3, rework 4, accept 2.
        // Listeners are set even on hidden buttons.
        finishTaskButton.setOnClickListener(view -> {
            setStatusTask(1);
        });
        saveTaskButton.setOnClickListener(view -> {
            setStatusTask(0);
        });

        rejectTaskButton.setOnClickListener(view -> {
            setStatusTask(3);
        });
        inprocessTaskButton.setOnClickListener(view -> {
            setStatusTask(4);
        });
        acceptTaskButton.setOnClickListener(view -> {
            setStatusTask(2);
        });

    }


    /**
     * Two independent paths. A request code of 23 carries a Uri, which Utils.copyFileFromUri turns
     * into a file path. A result code of 20 carries the path in the "path" extra. Either way the
     * task manager stores a link for this task and assignee, and a row is added for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 23 && data != null) {
            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

            AppLog.writeToLog("TAG", String.format("broowse file %s", data.toString()));
            String filePath = Utils.copyFileFromUri(data.getData());
            ProjectTaskLink link = Components.sharedProject().getTaskManager().addLink(project_id, m_task_id, m_trade_point_id, m_user_id, filePath);
            addLink(link);
            m_addedFiles.add(link);
        }

        if (resultCode == 20 && data != null) {
            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

            String filePath = data.getStringExtra("path");
            ProjectTaskLink link = Components.sharedProject().getTaskManager().addLink(project_id, m_task_id, m_trade_point_id, m_user_id, filePath);
            addLink(link);
            m_addedFiles.add(link);
        }
    }

    /**
     * Builds one file row. The shown name is "LinkName", or the text after the last '/' of "Path"
     * when that is null. For example, "/data/files/a.JPG" gives the name "a.JPG" and the extension
     * "JPG", which matches "jpg" because the comparison ignores case. A path with no '.' yields
     * the whole path as the extension. Extensions other than mp3, jpg, jpeg, png and rar keep the
     * layout's icon.
     */
    void addLink(ProjectTaskLink link) {
        int linkId = link.getIntValue("id");
        String linkName = link.getStringValue("Path");
        Log.e("TEST", "---- link = " + linkId + " " + linkName);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.filesLinearLayout);
        linearLayout.setVisibility(View.VISIBLE);
        final LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.row_link_with_delete, null);
        TextView textView = (TextView)row.findViewById(R.id.nameTextView);
        ImageView imageView = (ImageView)row.findViewById(R.id.iconImageView);
        String Name = link.getStringValue("LinkName");
        if (Name == null) {
            Name = linkName.substring(linkName.lastIndexOf("/") + 1);
            textView.setText(Name);
        }
        else {
            textView.setText(Name);
        }

        final String ext = linkName.substring(linkName.lastIndexOf(".") + 1);
        if (ext.equalsIgnoreCase("mp3")) {
            imageView.setImageResource(R.drawable.file_ext_mp3);
        }
        else if ((ext.equalsIgnoreCase("jpg")) || (ext.equalsIgnoreCase("jpeg"))) {
            imageView.setImageResource(R.drawable.file_ext_jpg);
        }
        else if ((ext.equalsIgnoreCase("png"))) {
            imageView.setImageResource(R.drawable.file_ext_png);
        }
        else if ((ext.equalsIgnoreCase("rar"))) {
            imageView.setImageResource(R.drawable.file_ext_rar);
        }

        // The link's path is read again from the database by id when the button is tapped, and
        // turned into a viewable Uri. The MIME type is derived from the captured extension.
        Button openFileButton = (Button)row.findViewById(R.id.openFileButton);
        openFileButton.setOnClickListener(view -> {
            int project_id_ = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            ProjectTaskLink projectTaskLink = Components.sharedProject().getDatabaseHelper().findTaskLinkByID(project_id_, m_task_id,linkId);
            String linkPath = projectTaskLink.getStringValue("Path");
            Uri linkUri = Utils.viewableUri(this, linkPath);
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(linkUri,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the
            // chosen app open the Uri. A missing viewer is shown as an error alert instead of
            // crashing.
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = Intent.createChooser(target, "Открыть файл");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showAlert(getString(R.string.error),e.getLocalizedMessage());
            }
        });

        m_addedFiles.add(link);
        final ImageButton deleteImageButton = (ImageButton)row.findViewById(R.id.deleteImageButton);
        // Locked screens keep the row but hide its delete control.
        if (!m_canEdit) {
            deleteImageButton.setVisibility(View.GONE);
        }
        deleteImageButton.setOnClickListener(view -> {
            // Acts only when the alert callback reports 1. The row is removed, the first matching
            // m_addedFiles entry is dropped and the database record is deleted. The file list is
            // hidden only when the database count for this task and assignee reaches zero, not
            // when the visible rows run out.
            showAlert(null, "Удалить файл?","Да","Нет", i -> {
                if (i == 1) {
                    linearLayout.removeView(row);
                    for (int j = 0; j < m_addedFiles.size(); j++) {
                        if (m_addedFiles.elementAt(j).getIntValue("id") == link.getIntValue("id")) {
                            m_addedFiles.remove(j);
                            break;
                        }
                    }
                    link.delete();
                    int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                    int linksCount = Components.sharedProject().getDatabaseHelper().countTaskLinks(project_id, m_task_id, m_trade_point_id, m_user_id);
                    if (linksCount == 0) {
                        linearLayout.setVisibility(View.GONE);
                    }
                }
            });
        });
        linearLayout.addView(row);
    }


    /**
     * Loads every stored link for this task, project, trade point and user, and builds a row for
     * each. Locale.US keeps %d as ASCII digits; for example, task 7, project 3, trade point 0 and
     * user 12 give "task_id=7 and project_id=3 and trade_point_id=0 and user_id=12".
     */
    void loadLinks() {
        int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        Vector<DBBase> links = Components.sharedProject().getDatabase().find(
                "ProjectTaskLink",
                String.format(Locale.US,"task_id=%d and project_id=%d and trade_point_id=%d and user_id=%d", m_task_id, project_id, m_trade_point_id, m_user_id),
                null
        );
        for (int j = 0; j < links.size(); j++) {
            ProjectTaskLink projectTaskLink = (ProjectTaskLink)links.elementAt(j);
            addLink(projectTaskLink);
        }
    }


    /**
     * Reject (3) and rework (4) ask for a reason in a non-cancelable AddCommentDialog. The typed
     * reason is then passed as the comment argument, with a null reason. Other statuses use the
     * comment field's current text.
     */
    void setStatusTask(final int Status) {
        final EditText detailEditText = (EditText)findViewById(R.id.detailEditText);

        if (Status == 3 || Status == 4) { // отклонить или доработать
            openDialog(() -> {
                m_addCommentDialog = new AddCommentDialog();
                m_addCommentDialog.setStyle(0, R.style.dialog);
                m_addCommentDialog.setCancelable(false);
                m_addCommentDialog.setStatusId(Status);

                m_addCommentDialog.setDelegate(new AddCommentDialog.InProcessSetDialogDelegate() {
                    @Override
                    public void OnSetCommentForForm(String reason) {
                        m_addCommentDialog = null;
                        checkCommentAndAnswerTask(Status, reason, null);
                    }

                    @Override
                    public void OnClose() {
                        m_addCommentDialog = null;
                    }

                    @Override
                    public void OnAddImage() {
                    }
                });
                m_addCommentDialog.show(getSupportFragmentManager(), "popup_dialog");
            });
        }
        else {  // завершить, сохранить или принять
            checkCommentAndAnswerTask(Status, detailEditText.getText().toString(), null);
        }
    }

    /**
     * An empty comment gets the must_enter_comment message. A comment under three characters, such
     * as "ok", gets comment_required, while "done" passes. Only then is answerTask called and the
     * screen closed. The empty check runs first because "" would also fail the length test but has
     * its own message.
     */
    void checkCommentAndAnswerTask(int Status, String comment, String reason) {
       if (comment.equalsIgnoreCase("")){
           showAlert(getString(R.string.error), getString(R.string.must_enter_comment));
           return;
       }
       if (comment.length() < 3) {
           showAlert(getString(R.string.error), getString(R.string.comment_required));
           return;
       }
       answerTask(Status, comment, reason);
       finish();
    }
}
