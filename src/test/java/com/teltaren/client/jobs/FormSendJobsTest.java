package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12 sending forms and J32 the managers' mass actions on forms (by name: the successful send of 902 comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormSendJobsTest extends FormJobsBase {

    @Test
    public void sendOnlyUploadsTheSavedFormWithItsValuesAndMarksItSent() throws Exception {
        locationOn();
        Activity forms = openForms("merch", "merch123", 14);
        tap(fillPromoForm(forms), "Сохранить");
        forms.findViewById(R.id.refreshButton).performClick();
        tap(forms, "Отправить 1 анкету");
        assertTrue(idleUntil(() -> localForm(902).getIntValue("dirty") == 0, 20000));
        show(forms);

        JsonObject sent = serverForm(14, 902);
        assertEquals(2, sent.get("StatusId").getAsInt());
        assertEquals(1, sent.getAsJsonObject("Values").get("StandInstalled").getAsInt());
        assertEquals(21, sent.getAsJsonObject("Values").get("Visitors").getAsInt());
        assertEquals(2, localForm(902).getIntValue("StatusId"));
        assertEquals(0, Components.sharedProject().getDatabaseHelper().getCountUnSentForm());
        assertEquals("FORM_SENT", Components.sharedProject().getDatabase().find("ProjectHistoryTable", "form_id=?", new String[]{"902"})
                .lastElement().getStringValue("status"));
        assertTrue(idleUntil(() -> texts(forms).contains(forms.getString(R.string.forms_not_found)), 5000));
    }

    @Test
    public void formTheServerNoLongerHasStaysUnsentWithTheServersMessage() throws Exception {
        locationOn();
        Activity forms = openForms("merch", "merch123", 14);
        // a manager deletes the form on the server meanwhile
        JsonObject deleted = serverForm(14, 902);
        serverProject(14).getAsJsonArray("Forms").remove(deleted);
        Activity form = fillPromoForm(forms);
        try {
            tap(form, "Отправить");
            assertTrue(idleUntil(() -> texts(form).contains("Анкета 902 не найдена."), 20000));
            show(form);
        } finally {
            serverProject(14).getAsJsonArray("Forms").add(deleted);
        }

        DBBase kept = localForm(902);
        assertEquals(9, kept.getIntValue("StatusId"));
        assertEquals(1, Components.sharedProject().getDatabaseHelper().getCountUnSentForm());
        assertEquals(1, localValue(902, "StandInstalled").getIntValue("dirty"));
    }

    @Test
    public void managerAssignsAMerchandiserAndFillsAValueForTheSelectedForms() throws Exception {
        Activity forms = openForms("manager", "manager123", 12);
        ListView list = forms.findViewById(R.id.anketsListView);
        row(list, 1, "777").findViewById(R.id.selectorButton).performClick();
        row(list, 1, "781").findViewById(R.id.selectorButton).performClick();
        assertTrue(forms.findViewById(R.id.rightMenuImageButton).isShown());
        forms.findViewById(R.id.rightMenuImageButton).performClick();
        tap(forms, forms.getString(R.string.rmenu_assign));
        tap(forms, "Петров Пётр Петрович");
        show(forms);
        tap(forms, "OK");
        assertTrue(idleUntil(() -> serverForm(12, 781).getAsJsonObject("Values").has("Merchandiser_Id"), 10000));

        assertEquals(201, serverForm(12, 781).getAsJsonObject("Values").get("Merchandiser_Id").getAsInt());
        assertEquals(201, serverForm(12, 777).getAsJsonObject("Values").get("Merchandiser_Id").getAsInt());
        assertEquals(0, localValue(781, "Merchandiser_Id").getIntValue("dirty"));
        assertFalse(forms.findViewById(R.id.rightMenuImageButton).isShown());

        // one value for both forms
        row(list, 1, "777").findViewById(R.id.selectorButton).performClick();
        row(list, 1, "781").findViewById(R.id.selectorButton).performClick();
        forms.findViewById(R.id.rightMenuImageButton).performClick();
        tap(forms, forms.getString(R.string.rmenu_fill_value));
        tap(forms, "Замечания");
        for (Dialog d : dialogs(forms)) ((EditText) d.findViewById(R.id.valueEditText)).setText("Проверить ценники");
        tap(forms, "Выбрать");
        assertTrue(idleUntil(() -> serverForm(12, 781).getAsJsonObject("Values").has("Notes"), 10000));
        assertEquals("Проверить ценники", serverForm(12, 777).getAsJsonObject("Values").get("Notes").getAsString());
    }
}
