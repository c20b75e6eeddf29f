package com.teltaren.client.ui.activities.project.form;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltaren.client.R;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.data.PhotoInfo;
import com.teltaren.client.ui.activities.project.form.galery.base.FileBaseActivity;

import java.util.ArrayList;

/**
 * Full-screen viewer of the photos just taken in the camera; the inherited delete button removes the
 * photo on screen (not for recognition fields or read-only fields), and the camera reloads its list.
 */
public class PhotosDetailsActivity extends FileBaseActivity {
    private ArrayList<PhotoInfo> m_pictures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        boolean isRecognize = false;
        int position = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isRecognize = extras.getBoolean("isRecognize", false);
            ArrayList<PhotoInfo> pictures = extras.getParcelableArrayList("pictures_uri_list_extra");
            if (pictures != null) {
                // A missing list keeps the empty list, which gives a pager with no pages.
                m_pictures = pictures;
            }
            position = extras.getInt("currentPosition", 0);
            // The read-only extra is inverted. When it is absent, the photos can be edited.
            m_editing = !extras.getBoolean("fieldIsReadOnly", false);
            ((TextView) findViewById(R.id.titleTextView)).setText(extras.getString("alternativeRowName"));
        }
        field_precision = isRecognize ? Constants.PRECISION_CAMERA_RECOGNIZE : 0;

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PhotosPagerAdapter(this, m_pictures, isRecognize));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // m_file_id follows the page on screen, so the inherited delete acts on the photo
                // being shown.
                m_file_id = m_pictures.get(position).getId();
            }
        });
        // An out-of-range position is ignored. The pager then stays on its first page, and
        // m_file_id is left unset until a page is selected.
        if (position >= 0 && position < m_pictures.size()) {
            viewPager.setCurrentItem(position, false);
            // The id is set here as well, so it matches the opening page before any swipe.
            m_file_id = m_pictures.get(position).getId();
        }
        // This is called last, once m_editing, field_precision and m_file_id hold this screen's
        // values.
        setupControls();
    }
}
