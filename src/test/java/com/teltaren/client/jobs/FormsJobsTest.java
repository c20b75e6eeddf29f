package com.teltaren.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;

import org.junit.Test;

import java.util.List;

/** J8 work by trade point, J9 the forms list with its pages. */
public class FormsJobsTest extends FormJobsBase {

    @Test
    public void tradePointListsItsProjectsAndOpensOnlyItsForms() throws Exception {
        Activity projects = login("merch", "merch123");
        projects.findViewById(R.id.showModeButton).performClick();
        idleUntil(() -> false, 300);
        assertEquals("Торговые точки", ((TextView) projects.findViewById(R.id.titleTextView)).getText().toString());
        // the map page needs Play services; here it only shows in place of the list
        projects.findViewById(R.id.btmMapMode).performClick();
        assertTrue(projects.findViewById(R.id.tab2Layout).isShown());
        projects.findViewById(R.id.btnFormMode).performClick();
        tapRow(projects.findViewById(R.id.projectsListView), 1, "777, Гастроном №1, ул. Ленина, 1");

        Activity point = followNext(10000);
        assertTrue(point instanceof ProjectsActivity);
        assertEquals("777, Гастроном №1, ул. Ленина, 1", ((TextView) point.findViewById(R.id.pointNameTextView)).getText().toString());
        assertTrue(texts(point).containsAll(List.of("Выкладка молочной продукции", "Промо-акция «Зима»")));
        tapRow(point.findViewById(R.id.projectsListView), 11, "12");

        Activity forms = followNext(10000);
        assertTrue(forms instanceof ProjectFormsActivity);
        assertEquals(List.of("777"), formIds(forms.findViewById(R.id.anketsListView)));
        assertEquals(View.GONE, forms.findViewById(R.id.tabsLinearLayout).getVisibility());
    }

    @Test
    public void managersListLoadsTheNextPageAtItsEnd() throws Exception {
        JsonArray serverForms = serverProject(14).getAsJsonArray("Forms");
        for (int i = 0; i < 605; i++) {
            serverForms.add(JsonParser.parseString("{\"FormId\":" + (60000 + i) + ",\"PeriodId\":202412,\"StatusId\":1,\"BaseItem_Id\":302,\"Values\":{}}"));
        }
        Activity forms = openForms("manager", "manager123", 14);
        ListView list = forms.findViewById(R.id.anketsListView);
        assertTrue(idleUntil(() -> list.getCount() > 0, 10000));
        assertEquals(600, list.getCount());
        list.setSelection(list.getCount() - 1);
        assertTrue(idleUntil(() -> list.getCount() == 607, 10000));
        assertTrue(formIds(list).containsAll(List.of("901", "902", "60604")));
        assertEquals(607, Components.sharedProject().getDatabase().find("ProjectForm", "project_id=14", null).size());
    }

    /** A manager's preview reloads the files of its own form and keeps those of the other forms. */
    @Test
    public void managersPreviewOfAFormKeepsTheOtherFormsFiles() throws Exception {
        Activity forms = openForms("manager", "manager123", 12);
        ListView list = forms.findViewById(R.id.anketsListView);
        tapRow(list, 1, "778");
        assertTrue(idleUntil(() -> texts(forms).contains("Открыть"), 10000));
        assertEquals(1, MediaJobsTest.formFiles(778, 14).size());
        for (Dialog d : dialogs(forms)) d.findViewById(R.id.cancelButton).performClick();
        tapRow(list, 1, "777");
        assertTrue(idleUntil(() -> texts(forms).contains("Открыть"), 10000));
        assertEquals(1, MediaJobsTest.formFiles(778, 14).size());
    }

    @Test
    public void listShowsTheServersErrorWhenTheProjectIsNoLongerOpen() throws Exception {
        Activity forms = openForms("manager", "manager123", 12);
        assertTrue(idleUntil(() -> ((ListView) forms.findViewById(R.id.anketsListView)).getCount() == 4, 10000));
        JsonObject members = serverProject(12).getAsJsonObject("Members");
        members.remove("5f0c2d7e-0202");
        try {
            forms.findViewById(R.id.refreshDataImageButton).performClick();
            TextView caption = forms.findViewById(R.id.noFormsCaptionTextView);
            assertTrue(idleUntil(() -> caption.isShown() && caption.getText().toString().equals("Нет доступа к проекту 12"), 10000));
            show(forms);
        } finally {
            members.addProperty("5f0c2d7e-0202", 1);
        }
    }
}
