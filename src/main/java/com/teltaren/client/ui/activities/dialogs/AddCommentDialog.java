/*
 * Shows a centered comment popup whose OK button passes the typed text to a delegate and whose
 * cancel button only closes it. Both buttons dismiss the dialog before calling the delegate. The
 * caller sets the delegate, the status id, an optional OK label and the image-button flag before
 * showing it. The image button only asks the delegate for an image, and the caller passes the
 * resulting file id back through addImageFileId, which appends a marker to the text.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DatabaseManager;

import java.io.File;

public class AddCommentDialog extends DialogFragment
{
    public interface InProcessSetDialogDelegate
    {
        public void OnSetCommentForForm(String comment);
        public void OnClose();
        public void OnAddImage();
    }

    InProcessSetDialogDelegate m_delegate = null;
    /**
     * Compared only against 3 in onCreateView; any other value leaves the OK label to
     * m_okButtonTitle or the layout default.
     */
    int m_statusId = 0;
    String m_okButtonTitle = null;
    boolean withAddImages = false;
    ImageButton iconMedMakeImageButton = null;
    EditText mainCommentTextView = null;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Log.d("myLogs", "AddCommentDialog_onCreateView");
        // Skipped when the fragment has no dialog or window, so the layout still inflates without
        // the transparent, centered window.
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
        View v = inflater.inflate(R.layout.popup_add_comment_new, container, false);

        iconMedMakeImageButton = (ImageButton)v.findViewById(R.id.mediaMakeImageButton);
        if (withAddImages)
            iconMedMakeImageButton.setVisibility(View.VISIBLE);
        else
            iconMedMakeImageButton.setVisibility(View.GONE);

        iconMedMakeImageButton.setOnClickListener(v1 -> {
            if (m_delegate != null)
            {
                m_delegate.OnAddImage();
            }
        });

        v.findViewById(R.id.cancelButton).setOnClickListener(view -> {
            dismiss();
            if (m_delegate != null)
                m_delegate.OnClose();
        });

        mainCommentTextView = (EditText)v.findViewById(R.id.commentEditText);
        v.findViewById(R.id.okButton).setOnClickListener(view -> {
            // The text is read before dismissing, and the delegate then receives what was typed at
            // the moment of the click.
            String comment = mainCommentTextView.getText().toString();
            dismiss();
            if (m_delegate != null)
                m_delegate.OnSetCommentForForm(comment);
        });

        // Status id 3 takes precedence over any title given to setOkButtonTitle.
        if (m_statusId == 3)
        {
            ((Button)v.findViewById(R.id.okButton)).setText(R.string.reject);
        }
        else
        {
            if (m_okButtonTitle != null)
            {
                ((Button)v.findViewById(R.id.okButton)).setText(m_okButtonTitle);
            }
        }

        return v;
    }

    public void setDelegate(InProcessSetDialogDelegate delegate)
    {
        m_delegate = delegate;
    }

    public void setStatusId(int statusId)
    {
        m_statusId = statusId;
    }

    public void setOkButtonTitle(String okButtonTitle)
    {
        m_okButtonTitle = okButtonTitle;
    }

    /**
     * Works before or after the view exists: before, onCreateView applies the stored flag; after,
     * the existing button is updated at once.
     */
    public void setWithAddImages(boolean withAddImages)
    {
        this.withAddImages = withAddImages;
        if (iconMedMakeImageButton != null)
        {
            if (withAddImages)
                iconMedMakeImageButton.setVisibility(View.VISIBLE);
            else
                iconMedMakeImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Appends an image marker to the current text. A negative id with a local path also carries
     * the file's base name: id -5 with path .../photo.jpg gives |img|-5;photo|/img|, while id 12
     * gives |img|12|/img|. It reads the comment field, so the view must already exist.
     */
    public void addImageFileId(int fileId)
    {
        String comment = mainCommentTextView.getText().toString();
        String imageFileName = "";

        DatabaseManager dbAdapter = Components.sharedProject().getDatabase();
        String filePath = dbAdapter.getLocalFilePath(fileId);
        if (!filePath.isEmpty() && fileId < 0)
        {
            File file = new File(filePath);
            imageFileName = file.getName();
            // Only the last dot is cut, so archive.tar.gz becomes archive.tar; a name without a
            // dot is kept whole.
            int dotIndex = imageFileName.lastIndexOf(".");
            if (dotIndex >= 0)
                imageFileName = imageFileName.substring(0, dotIndex);
            Log.d("myLogs", imageFileName);

            imageFileName = "|img|" + fileId + ";" + imageFileName + "|/img|";
        }
        else
        {
            imageFileName = "|img|" + fileId + "|/img|";
        }


        comment = comment + imageFileName;

        mainCommentTextView.setText(comment);
    }
}
