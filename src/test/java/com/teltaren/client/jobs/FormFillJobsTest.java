package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.ui.activities.project.form.FormActivity;
import com.teltaren.client.ui.activities.project.form.LocationWaitActivity;

import org.junit.Test;

import java.util.List;

/** J11 opening and filling in a form, J11a the presence check before opening, and the gates on the way. */
public class FormFillJobsTest extends FormJobsBase {

    @Test
    public void filledInFormIsStoredLocallyAsSavedNotSent() throws Exception {
        locationOn();
        Activity forms = openForms("merch", "merch123", 14);
        Activity form = fillPromoForm(forms);
        assertTrue(form instanceof FormActivity);
        assertTrue(texts(form).containsAll(List.of("902, Гастроном №1, ул. Ленина, 1", "Да", "21")));
        show(form);
        tap(form, "Сохранить");
        assertTrue(form.isFinishing());

        DBBase stored = localForm(902);
        assertEquals(9, stored.getIntValue("StatusId"));
        DBBase installed = localValue(902, "StandInstalled");
        assertEquals(1, installed.getIntValue("ValueInt"));
        assertEquals(1, installed.getIntValue("dirty"));
        assertEquals(21, localValue(902, "Visitors").getIntValue("ValueInt"));
        assertEquals(1, serverForm(14, 902).get("StatusId").getAsInt());
    }

    @Test
    public void presenceCheckOpensInsteadOfTheFormWhenTheProjectAsksForIt() throws Exception {
        JsonObject settings = serverProject(14).getAsJsonObject("Settings");
        settings.addProperty("AllowMobAlwaysLocation", true);
        try {
            locationOn();
            Activity forms = openForms("merch", "merch123", 14);
            tapRow(forms.findViewById(R.id.anketsListView), 1, "902");
            tap(forms, "Открыть");
            Activity wait = followNext(10000);
            // the map and the fused location need Play services: no fix arrives here, so opening stays locked
            assertTrue(wait instanceof LocationWaitActivity);
            assertEquals("902, Гастроном №1, ул. Ленина, 1", ((TextView) wait.findViewById(R.id.formNameTextView)).getText().toString());
            assertFalse(wait.findViewById(R.id.openFormButton).isEnabled());
            assertNull(startedActivity());
        } finally {
            settings.addProperty("AllowMobAlwaysLocation", false);
        }
    }

    @Test
    public void unfilledFormNeedsAWorkDayAndSavingChecksTheRequiredFieldsOfEveryPage() throws Exception {
        locationOn();
        Activity forms = openForms("merch", "merch123", 12);
        ListView list = forms.findViewById(R.id.anketsListView);
        tapRow(list, 1, "777");
        tap(forms, "Открыть");
        assertTrue(texts(forms).contains(forms.getString(R.string.start_working_day_question)));
        assertNull(startedActivity());
        tap(forms, "Отмена");

        tapRow(list, 1, "779");
        assertTrue(texts(forms).containsAll(List.of("ID: 779", "Визит выполнен", "Холодильник")));
        tap(forms, "Открыть");
        Activity form = followNext(10000);
        ListView fields = form.findViewById(R.id.fieldsListView);
        idleUntil(() -> fields.getCount() > 0, 5000);
        ((EditText) row(fields, 1, "Комментарий к визиту").findViewById(R.id.valueEditText)).setText("");
        // the second page: a list field and a cell of a table record
        form.findViewById(R.id.pageButton).performClick();
        tap(form, "Товары и фото");
        row(fields, 1, "Тип выкладки").performClick();
        tap(form, "Основная полка");
        row(fields, 1, "Молоко 3,2% 1 л").performClick();
        ((EditText) row(fields, 1, "Facings").findViewById(R.id.valueEditText)).setText("5");
        assertEquals(1, localValue(779, "DisplayType").getIntValue("ValueInt"));
        DBBase cell = Components.sharedProject().getDatabase().find("ProjectFormTableValue", "FormId=779 and BaseItem_Id=5001 and Field='Facings'", null).get(0);
        assertEquals(5, cell.getIntValue("ValueInt"));
        assertEquals(1, cell.getIntValue("dirty"));

        tap(form, "Сохранить");
        assertTrue(texts(form).contains("Поле 'Комментарий к визиту' является обязательным."));
        assertFalse(form.isFinishing());
        assertEquals(4, localForm(779).getIntValue("StatusId"));
    }
}
