/*
 * Binds a cursor of gallery rows for one form into list views: each row is either a section header
 * or a pair of audio, photo or video items, chosen by the cursor's column 4. bindView works out
 * the row's edit permission from the active project's form status and field structure and stores
 * it in the shared isEdit field. A per-type setup method then copies that flag and wires the left
 * and right halves of the row. A tap clears the selection and opens the matching viewer activity,
 * while a long tap on an editable item toggles its file id in m_selectedItems and notifies the
 * delegate. setActivity must be called before any tap, since every viewer launch and toast uses
 * m_activity.
 */
package com.teltaren.client.ui.activities.project.form.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectForm;
import com.teltaren.client.main.db.coredata.ProjectFormFile;
import com.teltaren.client.main.db.coredata.ProjectFormStructure;
import com.teltaren.client.ui.activities.project.form.galery.AudioActivity;
import com.teltaren.client.ui.activities.project.form.galery.PhotoPreviewActivity;
import com.teltaren.client.ui.activities.project.form.galery.VideoActivity;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;

import static com.teltaren.client.main.Components.sharedProject;

/**
 * Cursor columns read here: 1 is the header text or the index of the row's first item, 2 the item
 * count, 3 the field id, 4 the row type, 10 and 11 the left and right file ids, 8 and 9 the paths
 * handed to thumbnail download, and 12 and 13 the local paths.
 */
public class FilesAdapter extends CursorAdapter {

    /**
     * Context that every tap handler uses to start viewer activities and show toasts; it stays
     * null until setActivity is called.
     */
    Context m_activity = null;
    /**
     * Shared by every row: each bindView overwrites it, and each setup method copies it into a
     * local when bound, so a tap sees the edit flag of its own row.
     */
    boolean isEdit = false;
    /**
     * File ids the user has marked with long taps, in the order they were marked;
     * toogleFileSelected adds an id only when it is absent, so each id appears at most once.
     */
    public Vector<Integer> m_selectedItems = new Vector<Integer>();

    /**
     * Callback for the owner of this adapter; it fires on every toggle but not on clearSelection.
     */
    public interface FilesAdapterDelegate {
        void didChangeSelected();
    }

    FilesAdapterDelegate m_delegate = null;

    public void setDelegate(FilesAdapterDelegate delegate) {
        m_delegate = delegate;
    }

    private final static String TAG = "FilesAdapter";

    /**
     * The list keeps a separate pool of recycled views for each type, so every value
     * getItemViewType returns must be at least 0 and below this count; only the codes 1 to 4 get a
     * layout here.
     */
    @Override
    public int getViewTypeCount() {
        return 32;
    }

    /**
     * Reads the row type from column 4 of the cursor at that position, so header, audio, photo and
     * video rows are never recycled into each other's layouts.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getInt(4);
    }

    int m_form_id;

    /**
     * m_form_id selects the form whose status and per-field orientation are read while binding
     * rows.
     */
    public FilesAdapter(Context context, Cursor cursor, int m_form_id) {
        super(context, cursor, 0);
        this.m_form_id = m_form_id;
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Type codes: 1 is a header, 2 a photo, 3 an audio and 4 a video row; any other code
        // inflates nothing.
        int type = cursor.getInt(4);
        View mainView = null;
        switch (type) {
            case 3:
                mainView = LayoutInflater.from(context).inflate(R.layout.table_row_gallery_audio, viewGroup, false);
                break;
            case 2:
                mainView = LayoutInflater.from(context).inflate(R.layout.table_row_gallery_photo, viewGroup, false);
                break;
            case 4:
                mainView = LayoutInflater.from(context).inflate(R.layout.table_row_gallery_video, viewGroup, false);
                break;
            case 1:
                mainView = LayoutInflater.from(context).inflate(R.layout.table_row_gallery_header, viewGroup, false);
                break;
            default:
                break;
        }
        return mainView;
    }

    /**
     * Runs for each visible row, whether newly inflated or recycled. Header rows skip the edit
     * check because they have no tap handlers.
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final int type = cursor.getInt(4);
        final int fieldId = cursor.getInt(3);

        // Looked up once per bind and passed to the photo and video setup, which use its project
        // id for downloads and file lookups.
        Project activeProject = sharedProject().getUserManager().getActiveProject();

        switch (type) {
            case 3:
                // isEdit must be assigned before the setup call, because each setup method reads
                // the field on entry.
                isEdit = getEdit(fieldId);
                setupAudio(view, cursor);
                break;
            case 2:
                Log.d("myLogs", "PHOTO_" + fieldId);
                isEdit = getEdit(fieldId);
                setupPhoto(view, cursor, activeProject, fieldId);
                break;
            case 4:
                isEdit = getEdit(fieldId);
                setupVideo(view, cursor, activeProject);
                break;
            case 1:
                setupDetault(view, cursor);
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether files of fieldId in this form may be selected. The project and period come
     * from the active project, and a missing structure or form gives false. Example: form status 3
     * with editing 0 gives false even for a writable field, while status 5 with ReadOnlyField 0
     * gives true.
     */
    boolean getEdit(int fieldId){

        boolean tempEdit;

        int projectId = sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        int periodId = sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");

        ProjectFormStructure structure = sharedProject().getDatabaseHelper().findFormStructure(projectId,periodId,fieldId);
        if(structure != null) {
            ProjectForm form = sharedProject().getDatabaseHelper().findFormByFormId(projectId, periodId, m_form_id);
            if(form != null){
                // The status code comes from the form record; the field structure only supplies
                // the read-only flag.
                int statusId = form.getIntValue("StatusId");

                // statuses 7 and 8 are never editable
                if(Arrays.asList(new Integer[] {7, 8}).contains(statusId)){
                    return false;
                }

                // Status 3 needs both the form's editing flag set to 1 and a field that is not
                // read-only.
                if(statusId == 3){
                    tempEdit = form.getIntValue("editing") == 1 && structure.getIntValue("ReadOnlyField") != 1;
                }else{
                    tempEdit = structure.getIntValue("ReadOnlyField") != 1;
                }
            }else{
                tempEdit = false;
            }
        }else{
            tempEdit = false;
        }

        return tempEdit;
    }


    /**
     * A row holds up to two videos: the left one at item index position and the right one at
     * position + 1, each shown only while its index is below count. Example: with count 3 and
     * position 2 the left slot shows (2 < 3) and the right slot is hidden (3 < 3 is false).
     */
    void setupVideo(View v, Cursor cursor, Project prj) {
        final boolean isEdit = this.isEdit;
        LinearLayout leftImage = (LinearLayout) v.findViewById(R.id.leftImage);
        LinearLayout rightImage = (LinearLayout) v.findViewById(R.id.rightImage);
        ImageView leftImageView = (ImageView) v.findViewById(R.id.leftImageView);
        ImageView rightImageView = (ImageView) v.findViewById(R.id.rightImageView);
        Button leftButton = (Button) v.findViewById(R.id.leftButton);
        Button rightButton = (Button) v.findViewById(R.id.rightButton);
        LinearLayout leftBgImage = (LinearLayout) v.findViewById(R.id.leftBgImage);
        LinearLayout rightBgImage = (LinearLayout) v.findViewById(R.id.rightBgImage);

        // A recycled view may still carry another row's highlight, so both halves are reset before
        // the selection state is applied again below.
        leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
        rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));

        // Column 2 holds the number of items in this group and column 1 the index of this row's
        // first item.
        int count = cursor.getInt(2);
        int position = cursor.getInt(1);
        if (position < count) {
            
            final int fileId =  cursor.getInt(10);
            String leftPath = cursor.getString(8);
            if (leftPath != null) {
                String localPath = cursor.getString(12);
                // With no local copy yet, a download is requested, keyed by the cursor position,
                // and the image stays hidden.
                if (localPath == null) {
                    sharedProject().getFileManager().downloadThumbnail(prj.getIntValue("project_id"), fileId, cursor.getPosition(), leftPath);
                    leftImageView.setVisibility(View.INVISIBLE);
                }
                else{
                    File fileImg = new File(localPath);
                    Glide.with(leftImageView.getContext())
                            .load(Uri.fromFile(fileImg))
                            .into(leftImageView);

                    // Glide loads asynchronously; visibility follows whether the local file exists
                    // at bind time, so a path with no file behind it leaves the slot blank.
                    boolean exists = fileImg.exists();
                    leftImageView.setVisibility(exists?View.VISIBLE:View.INVISIBLE);
                }
            }
            // A tap drops any current selection, then opens the viewer with the file id and this
            // row's edit flag.
            leftButton.setOnClickListener(v1 -> {
                clearSelection();
                Intent intent = new Intent(m_activity, VideoActivity.class);
                intent.putExtra("file_id",fileId);
                intent.putExtra("editing", isEdit);
                m_activity.startActivity(intent);
            });
            // toogleFileSelected returns true when the id was already present and has now been
            // removed, so a false result means newly selected and gets the green highlight. The
            // long tap is always consumed, so no click follows it.
            leftButton.setOnLongClickListener(v1 -> {

                if(isEdit){
                    if(!toogleFileSelected(fileId)){
                        leftBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
                    }else{
                        leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                    }
                }

                return true;
            });
            leftImage.setVisibility(View.VISIBLE);

            // Restores the highlight from the shared selection, since this row may be rebound
            // after scrolling.
            if(isSelectedFileId(fileId)){
                leftBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
            }else{
                leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }

        } else {
            leftImage.setVisibility(View.INVISIBLE);
            leftImageView.setVisibility(View.INVISIBLE);
        }

        // The right half repeats the left-half steps with columns 11, 9 and 13.
        if (position + 1 < count) {
            
            final int fileId =  cursor.getInt(11);
            String rightPath = cursor.getString(9);
            if (rightPath != null) {
                String localPath = cursor.getString(13);
                if (localPath == null) {
                    sharedProject().getFileManager().downloadThumbnail(prj.getIntValue("project_id"), fileId, cursor.getPosition(), rightPath);
                    rightImageView.setVisibility(View.INVISIBLE);
                }
                else{
                    File fileImg = new File(localPath);
                    Glide.with(rightImageView.getContext())
                            .load(Uri.fromFile(fileImg))
                            .into(rightImageView);
                    
                    boolean exists = fileImg.exists();
                    rightImageView.setVisibility(exists?View.VISIBLE:View.INVISIBLE);
                }
            }

            rightButton.setOnClickListener(v1 -> {
                clearSelection();
                Intent intent = new Intent(m_activity, VideoActivity.class);
                intent.putExtra("file_id",fileId);
                intent.putExtra("editing", isEdit);
                m_activity.startActivity(intent);
            });
            rightButton.setOnLongClickListener(v1 -> {

                if(isEdit){
                    if(!toogleFileSelected(fileId)){
                        rightBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
                    }else{
                        rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                    }
                }

                return true;
            });
            rightImage.setVisibility(View.VISIBLE);

            if(isSelectedFileId(fileId)){
                rightBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
            }else{
                rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }
        } else {
            rightImage.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Audio rows follow the video layout logic but show no thumbnail; only the buttons, highlights
     * and slot visibility are set.
     */
    void setupAudio(View v, Cursor cursor) {
        final boolean isEdit = this.isEdit;
        LinearLayout leftImage = (LinearLayout) v.findViewById(R.id.leftImage);
        LinearLayout rightImage = (LinearLayout) v.findViewById(R.id.rightImage);
        ImageView leftImageView = (ImageView) v.findViewById(R.id.leftImageView);
        Button leftButton = (Button) v.findViewById(R.id.leftButton);
        Button rightButton = (Button) v.findViewById(R.id.rightButton);
        LinearLayout leftBgImage = (LinearLayout) v.findViewById(R.id.leftBgImage);
        LinearLayout rightBgImage = (LinearLayout) v.findViewById(R.id.rightBgImage);

        int count = cursor.getInt(2);
        int position = cursor.getInt(1);

        leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
        rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));

        if (position < count) {
            
            final int fileId =  cursor.getInt(10);
            // Opens the audio viewer with the file id and edit flag after clearing the selection.
            leftButton.setOnClickListener(v1 -> {
                clearSelection();
                Log.d("myLogs", "ЛЕВАЯ_КАРТИНКА");
                Intent intent = new Intent(m_activity, AudioActivity.class);
                intent.putExtra("file_id",fileId);
                intent.putExtra("editing", isEdit);
                m_activity.startActivity(intent);
            });
            leftButton.setOnLongClickListener(v1 -> {

                if(isEdit){
                    if(!toogleFileSelected(fileId)){
                        leftBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
                    }else{
                        leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                    }
                }

                return true;
            });

            leftImage.setVisibility(View.VISIBLE);

            if(isSelectedFileId(fileId)){
                leftBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
            }else{
                leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }

        } else {
            leftImage.setVisibility(View.INVISIBLE);
            leftImageView.setVisibility(View.INVISIBLE);
        }

        if (position + 1 < count) {
            
            final int fileId =  cursor.getInt(11);
            rightButton.setOnClickListener(v1 -> {
                clearSelection();
                Log.d("myLogs", "ПРАВАЯ_КАРТИНКА");
                Intent intent = new Intent(m_activity, AudioActivity.class);
                intent.putExtra("file_id",fileId);
                intent.putExtra("editing", isEdit);
                m_activity.startActivity(intent);
            });
            rightButton.setOnLongClickListener(v1 -> {
                if(isEdit){
                    if(!toogleFileSelected(fileId)){
                        rightBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
                    }else{
                        rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                    }
                }
                return true;
            });
            rightImage.setVisibility(View.VISIBLE);

            if(isSelectedFileId(fileId)){
                rightBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
            }else{
                rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }
        } else {
            rightImage.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Photo rows add a progress spinner to each slot and fall back to the stored file path on the
     * server. Long-tap selection is refused for fields whose precision marks recognized photos.
     */
    void setupPhoto(View v, Cursor cursor, Project prj, int fieldId) {
        final boolean isEdit = this.isEdit;
        LinearLayout leftImage = (LinearLayout) v.findViewById(R.id.leftImage);
        LinearLayout rightImage = (LinearLayout) v.findViewById(R.id.rightImage);
        ImageView leftImageView = (ImageView) v.findViewById(R.id.leftImageView);
        ImageView rightImageView = (ImageView) v.findViewById(R.id.rightImageView);
        Button leftButton = (Button) v.findViewById(R.id.leftButton);
        Button rightButton = (Button) v.findViewById(R.id.rightButton);
        ProgressBar leftProgressBar = (ProgressBar) v.findViewById(R.id.leftProgressBar);
        ProgressBar rightProgressBar = (ProgressBar) v.findViewById(R.id.rightProgressBar);
        LinearLayout leftBgImage = (LinearLayout) v.findViewById(R.id.leftBgImage);
        LinearLayout rightBgImage = (LinearLayout) v.findViewById(R.id.rightBgImage);

        leftProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        rightProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

        int count = cursor.getInt(2);
        int position = cursor.getInt(1);

        leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
        rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));

        if (position < count) {
            
            final int fileId =  cursor.getInt(10);
            // Column 12 is the local path; when it is null, the image comes from the file's stored
            // record instead.
            String leftPath = cursor.getString(12);

            if (leftPath != null) {
                String localPath = cursor.getString(12);

                if (localPath == null) {
                    if (prj != null) {
                        sharedProject().getFileManager().downloadThumbnail(prj.getIntValue("project_id"), fileId, cursor.getPosition(), leftPath);
                        leftImageView.setVisibility(View.INVISIBLE);
                        leftProgressBar.setVisibility(View.VISIBLE);
                    }
                }else{
                    File fileImg = new File(localPath);
                    boolean exists = fileImg.exists();
                    // A local file that is present is drawn, rotated if needed; if it is missing,
                    // the spinner shows until a later rebind finds the file.
                    if (exists) {
                        loadImageInView(leftImageView, fileImg, prj, m_form_id, fieldId);
                        leftImageView.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                        leftImageView.setVisibility(View.VISIBLE);
                        leftProgressBar.setVisibility(View.INVISIBLE);
                        leftImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                    }else{
                        leftImageView.setVisibility(View.INVISIBLE);
                        leftProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                int idProject = prj.getIntValue("project_id");
                ProjectFormFile file = sharedProject().getDatabaseHelper().findProjectFileByFileId(idProject, fileId);

                String strPath  ="";
                try {
                    strPath = URLDecoder.decode(file.getStringValue("File"),"UTF-8");
                }catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                if(!strPath.startsWith("http")){
                    strPath = String.format("https://%s",strPath);
                }

                // Loads at half size, center-cropped, with the red placeholder shown if the load
                // fails.
                Glide.with(leftImageView.getContext())
                        .load(strPath)
                        .sizeMultiplier(0.5f)
                        .error( R.drawable.image_placeholder_red )
                        .centerCrop()
                        .into(leftImageView);

                leftImageView.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                leftImageView.setVisibility(View.VISIBLE);
                leftProgressBar.setVisibility(View.INVISIBLE);
                leftImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }

            
            // The field's precision is looked up at tap time from the active project and passed to
            // the preview together with the form and field ids.
            leftButton.setOnClickListener(view -> {
                clearSelection();

                int projectId = sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                int periodId = sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");

                ProjectFormStructure structure = sharedProject().getDatabaseHelper().findFormStructure(projectId,periodId,fieldId);
                int m_precision = 0;
                if(structure != null){
                    m_precision = structure.getIntValue("precision");
                }
                
                Log.d("myLogs", "ЛЕВАЯ_КАРТИНКА_ФОТО");
                Intent intent = new Intent(m_activity, PhotoPreviewActivity.class);
                intent.putExtra("file_id",fileId);
                intent.putExtra("editing", isEdit);
                intent.putExtra("formId", m_form_id);
                intent.putExtra("fieldId", fieldId);
                intent.putExtra("field_precision", m_precision);
                m_activity.startActivity(intent);
            });
            
            // Fields with camera or smart recognition precision, or with PRECISION_AILET, only
            // show a toast saying the photo cannot be deleted; other photos toggle their selection
            // when the row is editable.
            leftButton.setOnLongClickListener(view -> {

                Log.d("myLogs", "leftButton_setOnLongClickListener_"+fileId);
                
                int projectId = sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                int periodId = sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");
                ProjectFormStructure structure = sharedProject().getDatabaseHelper().findFormStructure(projectId,periodId,fieldId);
                int m_precision = 0;
                if(structure != null){
                    m_precision = structure.getIntValue("precision");
                }

                if(m_precision == Constants.PRECISION_CAMERA_RECOGNIZE ||  m_precision == Constants.PRECISION_SMART_RECOGNIZE) {

                    Toast.makeText(m_activity, m_activity.getText(R.string.prohibition_deletion),Toast.LENGTH_LONG).show();

                } else if(m_precision == Constants.PRECISION_AILET) {
                    Toast.makeText(m_activity, m_activity.getText(R.string.prohibition_ailet_deletion),Toast.LENGTH_LONG).show();

                }else{

                    if (isEdit) {
                        if (!toogleFileSelected(fileId)) {
                            leftBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
                        } else {
                            leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                        }
                    }
                }
                
                return true;
            });
            
            leftImage.setVisibility(View.VISIBLE);

            if (isSelectedFileId(fileId)) {
                leftBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
            } else {
                leftBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }

        } else {
            leftImage.setVisibility(View.INVISIBLE);
            leftImageView.setVisibility(View.INVISIBLE);
        }

        // The right half repeats the left-half logic on columns 11 and 13. Here a null project
        // falls back to project id 0 for the record lookup.
        if (position + 1 < count) {

            
            final int fileId =  cursor.getInt(11);


            String pathRight = cursor.getString(13);
            if (pathRight != null) {
                String localPath = cursor.getString(13);

                if (localPath == null) {
                    if (prj != null) {
                        sharedProject().getFileManager().downloadThumbnail(prj.getIntValue("project_id"), fileId, cursor.getPosition(), pathRight);
                        rightImageView.setVisibility(View.INVISIBLE);
                        rightProgressBar.setVisibility(View.VISIBLE);
                    }
                }else{
                    File fileImg = new File(localPath);
                    boolean exists = fileImg.exists();
                    if (exists) {

                        loadImageInView(rightImageView, fileImg, prj, m_form_id, fieldId);
                        rightImageView.setVisibility(View.VISIBLE);
                        rightProgressBar.setVisibility(View.INVISIBLE);
                        rightImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                    }else{
                        rightImageView.setVisibility(View.INVISIBLE);
                        rightProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                int idProject =0;
                if (prj != null) {
                    idProject = prj.getIntValue("project_id");
                }

                ProjectFormFile file = sharedProject().getDatabaseHelper().findProjectFileByFileId(idProject, fileId);

                String strPath  ="";
                try {
                    strPath = URLDecoder.decode(file.getStringValue("File"),"UTF-8");

                }catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                if(!strPath.startsWith("http")){
                    strPath = String.format("https://%s",strPath);
                }

                Glide.with(rightImageView.getContext())
                        .load(strPath)
                        .sizeMultiplier(0.5f)
                        .error( R.drawable.image_placeholder_red )
                        .centerCrop()
                        .into(rightImageView);

                rightImageView.setVisibility(View.VISIBLE);
                rightProgressBar.setVisibility(View.INVISIBLE);
                rightImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }

            
            rightButton.setOnClickListener(view -> {

                clearSelection();

                int projectId = sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                int periodId = sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");

                ProjectFormStructure structure = sharedProject().getDatabaseHelper().findFormStructure(projectId,periodId,fieldId);
                int m_precision = 0;
                if(structure != null){
                    m_precision = structure.getIntValue("precision");
                }

                Log.d("myLogs", "ПРАВАЯ_КАРТИНКА_ФОТО");
                Intent intent = new Intent(m_activity, PhotoPreviewActivity.class);
                intent.putExtra("file_id", fileId);
                intent.putExtra("editing", isEdit);
                intent.putExtra("formId", m_form_id);
                intent.putExtra("fieldId", fieldId);
                intent.putExtra("field_precision", m_precision);

                m_activity.startActivity(intent);

            });
            
            rightButton.setOnLongClickListener(view -> {

                Log.d("myLogs", "rightButton_setOnLongClickListener_"+fileId);
                
                
                int projectId = sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
                int periodId = sharedProject().getUserManager().getActiveProject().getIntValue("current_period_id");
                ProjectFormStructure structure = sharedProject().getDatabaseHelper().findFormStructure(projectId,periodId,fieldId);
                int m_precision = 0;
                if(structure != null){
                    m_precision = structure.getIntValue("precision");
                }

                if(m_precision == Constants.PRECISION_CAMERA_RECOGNIZE ||  m_precision == Constants.PRECISION_SMART_RECOGNIZE) {
                    Toast.makeText(m_activity, m_activity.getText(R.string.prohibition_deletion),Toast.LENGTH_LONG).show();

                } else if(m_precision == Constants.PRECISION_AILET) {
                    Toast.makeText(m_activity, m_activity.getText(R.string.prohibition_ailet_deletion),Toast.LENGTH_LONG).show();

                }else{

                    if (isEdit) {
                        if (!toogleFileSelected(fileId)) {
                            rightBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
                        } else {
                            rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
                        }
                    }
                }
                
                return true;
            });
            
            rightImage.setVisibility(View.VISIBLE);

            if (isSelectedFileId(fileId)) {
                rightBgImage.setBackgroundResource(R.drawable.placeholder_green_round);
            } else {
                rightBgImage.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.transparent_color));
            }
        } else {
            rightImage.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Draws a local photo center-cropped to 256 by 256. A positive orientation stored for this
     * form and field first rotates the decoded bitmap by that many degrees; zero or a negative
     * value loads the file directly. Example: an orientation of 90 turns a 4000 by 3000 photo into
     * a 3000 by 4000 bitmap before cropping.
     */
    private void loadImageInView(ImageView imageView, File fileImg, Project prj, int m_form_id, int fieldId) {
        Matrix matrix = new Matrix();
        int orientation = sharedProject().getDatabaseHelper().getOrientationFromSmart(prj, m_form_id, fieldId);

        if (orientation>0) {
            Bitmap photo;
            matrix.postRotate(orientation);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full size with default options. A file that cannot be decoded yields
            // null and is handed to Glide unrotated.
            photo = BitmapFactory.decodeFile(fileImg.getAbsolutePath(), options);
            if (photo == null) {
                Glide.with(imageView.getContext())
                        .load(Uri.fromFile(fileImg))
                        .centerCrop()
                        .override(256, 256)
                        .into(imageView);
                return;
            }
            // Makes a filtered, rotated copy of the whole decoded bitmap, so memory use grows with
            // the photo's full size.
            Bitmap myImg = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            Glide.with(imageView.getContext())
                    .load(myImg)
                    .centerCrop()
                    .override(256, 256)
                    .into(imageView);

        } else {
            Glide.with(imageView.getContext())
                    .load(Uri.fromFile(fileImg))
                    .centerCrop()
                    .override(256, 256)
                    .into(imageView);
        }
    }


    /**
     * Stores the context used for launches and toasts; the constructor does not set it.
     */
    public void setActivity(Context con) {
        m_activity = con;
    }

    /**
     * Header rows show column 1 as text and fall back to the integer reading of the same column
     * when the string is null.
     */
    void setupDetault(View v, Cursor cursor) {
        TextView t1 = (TextView) v.findViewById(R.id.fieldNameTextView);
        String text = cursor.getString(1);
        if (text == null) {
            text = String.format("%s", cursor.getInt(1));
        }
        t1.setText(text);
    }

    /**
     * Removes the first occurrence of fileId if present, or appends it if absent, then notifies
     * the delegate either way, and returns whether the id was present before. Example: from [5,
     * 9], toggling 9 leaves [5] and returns true, while toggling 7 gives [5, 9, 7] and returns
     * false.
     */
    Boolean toogleFileSelected(int fileId) {
        boolean result = false;
        for (int i = 0; i < m_selectedItems.size(); i++) {
            // The Integer element is unboxed for the comparison, so ids compare by value and not
            // by reference.
            if (m_selectedItems.get(i) == fileId) {
                result = true;
                m_selectedItems.remove(i);
                break;
            }
        }

        if(!result) {
            m_selectedItems.add(fileId);
        }

        if (m_delegate != null) {
            m_delegate.didChangeSelected();
        }
        return result;
    }

    /**
     * A linear scan over the selection, run once per visible half each time a row is bound.
     */
    Boolean isSelectedFileId(int fileId) {
        for (int i = 0; i < m_selectedItems.size(); i++) {
            if (m_selectedItems.get(i) == fileId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the selection without notifying the delegate; highlights already drawn on visible
     * rows stay until those rows are bound again.
     */
    void clearSelection() {
        m_selectedItems.clear();
    }
}
