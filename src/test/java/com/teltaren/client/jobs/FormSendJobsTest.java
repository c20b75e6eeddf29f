package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.List;

/** J12 sending forms and J32 the managers' mass actions on forms (by name: the successful send of 902 comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormSendJobsTest extends FormJobsBase {

    @Test
    public void sendOnlyUploadsTheSavedFormWithItsValuesAndMarksItSent() throws Exception {
        locationOn();
        Activity forms = openForms("merch", "merch123", 14);
        tap(fillPromoForm(forms), "Сохранить");
        // The refresh after saving lets the list count the saved form as unsent; the send button's
        // label carries that count, 1.
        forms.findViewById(R.id.refreshButton).performClick();
        tap(forms, "Отправить 1 анкету");
        // The upload runs in the background; dirty dropping to 0 marks the form as accepted by the
        // server.
        assertTrue(idleUntil(() -> localForm(902).getIntValue("dirty") == 0, 20000));
        show(forms);

        JsonObject sent = serverForm(14, 902);
        assertEquals(2, sent.get("StatusId").getAsInt());
        assertEquals(1, sent.getAsJsonObject("Values").get("StandInstalled").getAsInt());
        assertEquals(21, sent.getAsJsonObject("Values").get("Visitors").getAsInt());
        assertEquals(2, localForm(902).getIntValue("StatusId"));
        // No unsent forms remain after the send.
        assertEquals(0, Components.sharedProject().getDatabaseHelper().getCountUnSentForm());
        // The last history row, the newest, records the send.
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
        // The form is removed after the list has opened, so the app still holds it locally and
        // tries to send it.
        serverProject(14).getAsJsonArray("Forms").remove(deleted);
        Activity form = fillPromoForm(forms);
        try {
            tap(form, "Отправить");
            assertTrue(idleUntil(() -> texts(form).contains("Анкета 902 не найдена."), 20000));
            show(form);
        } finally {
            // The form is put back even on failure. Later tests, which run by name, find 902 on
            // the server, including the successful send that runs last. It returns at the end of
            // the array.
            serverProject(14).getAsJsonArray("Forms").add(deleted);
        }

        DBBase kept = localForm(902);
        // After the refused send the form still counts as unsent and its value stays dirty, so it
        // can be sent again later.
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
        // Selecting rows shows the right menu button; the mass actions are reached only through
        // it.
        assertTrue(forms.findViewById(R.id.rightMenuImageButton).isShown());
        forms.findViewById(R.id.rightMenuImageButton).performClick();
        tap(forms, forms.getString(R.string.rmenu_assign));
        tap(forms, "Петров Пётр Петрович");
        show(forms);
        tap(forms, "OK");
        // The wait covers one form's value only; both forms are checked after it.
        assertTrue(idleUntil(() -> serverForm(12, 781).getAsJsonObject("Values").has("Merchandiser_Id"), 10000));

        assertEquals(201, serverForm(12, 781).getAsJsonObject("Values").get("Merchandiser_Id").getAsInt());
        assertEquals(201, serverForm(12, 777).getAsJsonObject("Values").get("Merchandiser_Id").getAsInt());
        // The value the server took is not left dirty locally.
        assertEquals(0, localValue(781, "Merchandiser_Id").getIntValue("dirty"));
        // Once the action is done the selection clears and the menu button hides again.
        assertFalse(forms.findViewById(R.id.rightMenuImageButton).isShown());

        // one value for both forms
        row(list, 1, "777").findViewById(R.id.selectorButton).performClick();
        row(list, 1, "781").findViewById(R.id.selectorButton).performClick();
        forms.findViewById(R.id.rightMenuImageButton).performClick();
        tap(forms, forms.getString(R.string.rmenu_fill_value));
        tap(forms, "Замечания");
        // Every open dialog must hold the value field; one without it would throw here.
        for (Dialog d : dialogs(forms)) ((EditText) d.findViewById(R.id.valueEditText)).setText("Проверить ценники");
        tap(forms, "Выбрать");
        assertTrue(idleUntil(() -> serverForm(12, 781).getAsJsonObject("Values").has("Notes"), 10000));
        assertEquals("Проверить ценники", serverForm(12, 777).getAsJsonObject("Values").get("Notes").getAsString());
    }

    @Test
    public void managerDuplicatesAndDeletesFormsAndFillsAValueAfterViewingAnAcceptedForm() throws Exception {
        // The deep copy is taken before 778's status is changed, so the finally block restores the
        // original array with its status, and without the copies made below.
        JsonArray serverForms = serverProject(12).getAsJsonArray("Forms").deepCopy();
        // 778 is given status 7 so that it opens as the accepted form further on.
        serverForm(12, 778).addProperty("StatusId", 7);
        try {
            Activity forms = openForms("manager", "manager123", 12);
            ListView list = forms.findViewById(R.id.anketsListView);
            List<String> before = formIds(list);
            row(list, 1, "777").findViewById(R.id.selectorButton).performClick();
            row(list, 1, "781").findViewById(R.id.selectorButton).performClick();
            forms.findViewById(R.id.rightMenuImageButton).performClick();
            tap(forms, forms.getString(R.string.rmenu_duplicate));
            // One copy is made for each selected form, so two new ids appear in the list and on
            // the server.
            for (Dialog d : dialogs(forms)) ((EditText) d.findViewById(R.id.numberEditText)).setText("1");
            tap(forms, "OK");
            assertTrue(idleUntil(() -> formIds(list).size() == before.size() + 2, 20000));
            assertEquals(serverForms.size() + 2, serverProject(12).getAsJsonArray("Forms").size());

            // one copy deleted, after the confirmation
            List<String> copies = formIds(list);
            // The copies' ids are what remains once the earlier ids are taken out.
            copies.removeAll(before);
            row(list, 1, copies.get(0)).findViewById(R.id.selectorButton).performClick();
            forms.findViewById(R.id.rightMenuImageButton).performClick();
            tap(forms, forms.getString(R.string.rmenu_delete));
            // Deleting asks for confirmation, and nothing is removed until "Да".
            tap(forms, "Да");
            assertTrue(idleUntil(() -> !formIds(list).contains(copies.get(0)), 10000));
            assertNull(serverForm(12, Integer.parseInt(copies.get(0))));
            assertTrue(formIds(list).contains(copies.get(1)));
            assertFalse(forms.findViewById(R.id.rightMenuImageButton).isShown());

            // the accepted form opens read-only; the fill-value dialog after it does not
            tapRow(list, 1, "778");
            // the preview syncs first, and the app takes a form opened in the second of a sync for a clock problem
            idleUntil(() -> texts(forms).contains("Открыть"), 10000);
            idleUntil(() -> false, 1500);
            tap(forms, "Открыть");
            followNext(10000).findViewById(R.id.backButton).performClick();
            row(list, 1, "777").findViewById(R.id.selectorButton).performClick();
            forms.findViewById(R.id.rightMenuImageButton).performClick();
            tap(forms, forms.getString(R.string.rmenu_fill_value));
            tap(forms, "Замечания");
            View[] value = new View[1];
            assertTrue(idleUntil(() -> dialogs(forms).stream().anyMatch(d -> (value[0] = d.findViewById(R.id.valueEditText)) != null), 3000));
            // The fill-value field must be editable; the read-only state of the form viewed before
            // must not carry over.
            assertTrue(value[0].isEnabled());
        } finally {
            // Replacing the whole Forms member undoes the duplicates, the deletion and the status
            // change in one step.
            serverProject(12).add("Forms", serverForms);
        }
    }
}
