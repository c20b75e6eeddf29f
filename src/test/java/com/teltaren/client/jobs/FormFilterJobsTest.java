package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsFilterActivity;

import org.junit.Test;

import java.util.List;

/** J10 filtering and searching forms: the merchandiser's local list and a manager's list from the server. */
public class FormFilterJobsTest extends FormJobsBase {

    @Test
    public void searchAndStatusFilterNarrowTheMerchandisersList() throws Exception {
        Activity projects = login("merch", "merch123");
        tapRow(projects.findViewById(R.id.projectsListView), 11, "12");
        Activity forms = followNext(10000);
        ListView list = forms.findViewById(R.id.anketsListView);
        assertEquals(List.of("777", "779"), formIds(list));
        // Typing narrows the list with no submit step: only 777 matches the text, so filtering
        // follows each change of the field.
        forms.findViewById(R.id.searchImageButton).performClick();
        ((EditText) forms.findViewById(R.id.editText)).setText("ленина");
        assertEquals(List.of("777"), formIds(list));
        forms.findViewById(R.id.searchImageButton).performClick();

        forms.findViewById(R.id.filterImageButton).performClick();
        Activity filter = followNext(10000);
        assertTrue(filter instanceof ProjectFormsFilterActivity);
        filter.findViewById(R.id.statusButton).performClick();
        tap(filter, "На доработке");
        assertEquals("На доработке", ((TextView) filter.findViewById(R.id.statusButton)).getText().toString());
        assertTrue(texts(filter).contains("Найдено 1 из 3"));
        filter.finish();

        // the list as it opens next
        tapRow(projects.findViewById(R.id.projectsListView), 11, "12");
        // The status chosen on the filter screen is not applied to the list already open; it shows
        // when project 12's list opens again, leaving only 779.
        assertEquals(List.of("779"), formIds(followNext(10000).findViewById(R.id.anketsListView)));
    }

    @Test
    public void managersFieldFilterTakesItsValuesAndFormsFromTheServer() throws Exception {
        Activity forms = openForms("manager", "manager123", 12);
        ListView list = forms.findViewById(R.id.anketsListView);
        // A manager's list comes from the server, so this waits for its 4 rows instead of reading
        // the count at once.
        assertTrue(idleUntil(() -> list.getCount() == 4, 10000));
        forms.findViewById(R.id.filterImageButton).performClick();
        Activity filter = followNext(10000);
        filter.findViewById(R.id.addFieldImageButton).performClick();
        tap(filter, "Тип выкладки");
        ListView[] values = new ListView[1];
        // The values dialog fills from the server. The one-element array lets the lambda keep the
        // list from the last open dialog, and the wait ends once both values are there.
        assertTrue(idleUntil(() -> {
            for (Dialog d : dialogs(filter)) values[0] = d.findViewById(R.id.valuesListView);
            return values[0] != null && values[0].getCount() == 2;
        }, 10000));
        row(values[0], 2, "Основная полка").findViewById(R.id.checkedValueImageButton).performClick();
        tap(filter, "Выбрать");
        assertTrue(idleUntil(() -> texts(filter).containsAll(List.of("Тип выкладки: 'Основная полка'", "Найдено: 1")), 10000));
        show(filter);
        filter.finish();

        // The field filter reaches the list only on refresh, and the server then returns just 778.
        forms.findViewById(R.id.refreshDataImageButton).performClick();
        assertTrue(idleUntil(() -> formIds(list).equals(List.of("778")), 10000));
    }
}
