package com.teltaren.client.main.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.DatabaseHelper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lookups that login, sync, the forms list, an open form, sending, the work day and tasks rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper helper;

    @Before
    public void open() {
        // The tests expect empty tables at their start; 318, for example, sees no unsent forms
        // before one is added.
        helper = Components.sharedProject().getDatabaseHelper();
    }

    /** Adds a row through its table class: name, value pairs (Integer, Double or String). */
    private static DBBase row(String table, Object... pairs) {
        // Columns are set by name on one row object, which is saved once after all pairs. An odd
        // number of arguments runs past the array end.
        DBBase row = Components.sharedProject().getDatabase().addItem(table);
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            // Any value that is not an Integer or a Double is cast to String, so a Long or Boolean
            // throws ClassCastException.
            if (pairs[i + 1] instanceof Integer) row.setIntValue(name, (Integer) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Double) row.setDoubleValue(name, (Double) pairs[i + 1]);
            else row.setStringValue(name, (String) pairs[i + 1]);
        }
        row.save();
        return row;
    }

    private static DBBase form(int projectId, int periodId, int formId, int statusId, int dirty) {
        return row("ProjectForm", "project_id", projectId, "period_id", periodId, "FormId", formId,
                "StatusId", statusId, "dirty", dirty, "Title", "Shop " + formId);
    }

    @Test
    public void formsWaitForSendingWhileLocalOnlyOrDirty() {
        assertFalse(helper.hasUnsavingForms());
        // StatusId 9 counts as unsent even when clean, while StatusId 2 counts only when dirty.
        // That gives 3 unsent (101, 102 and 104), 2 of them in project 5, period 1.
        form(5, 1, 101, 9, 0);
        form(5, 1, 102, 2, 1);
        form(5, 2, 103, 2, 0);
        form(6, 1, 104, 9, 0);
        assertEquals(3, helper.getCountUnSentForm());
        assertTrue(helper.hasUnsavingForms());
        assertTrue(helper.hasUnsavingForms(5));
        assertFalse(helper.hasUnsavingForms(7));
        assertEquals(2, helper.findCountNoSendingForms(5, 1));
        assertFalse(helper.hasUnsavingForms(5, 2));
        assertTrue(helper.hasForms(5, 2));
        assertFalse(helper.hasForms(7, 1));
    }

    @Test
    public void formsAreFoundByIdsOrByTheirBasePointInAProjectOfTheRole() {
        form(5, 2, 103, 2, 0);
        DBBase atShop = form(5, 1, 101, 2, 0);
        // The second save updates the same row with its base point.
        atShop.setDoubleValue("base_latitude", 55.75);
        atShop.setDoubleValue("base_longitude", 37.61);
        atShop.save();
        // The project ties project 5 to role 6, which findFormByBaseLocationCorrect checks.
        row("Project", "project_id", 5, "roleId", 6);

        assertEquals("Shop 103", helper.findFormByFormId(5, 2, 103).getStringValue("Title"));
        assertNull(helper.findFormByFormId(5, 1, 103));
        assertEquals(2, helper.findFormByFormId(5, 103).getIntValue("period_id"));
        assertNull(helper.findFormByFormId(6, 103));
        assertEquals(101, helper.findFormByBaseLocation(55.75, 37.61).getIntValue("FormId"));
        assertEquals(101, helper.findFormByBaseLocationCorrect(101, 55.75, 37.61, 6).getIntValue("FormId"));
        // Role 3 is not the role of project 5, so the same point and form give null.
        assertNull(helper.findFormByBaseLocationCorrect(101, 55.75, 37.61, 3));
        // A point 0.01 degrees north of the saved one finds nothing.
        assertNull(helper.findFormByBaseLocation(55.76, 37.61));
    }

    @Test
    public void roleAndWorkDayComeFromTheUsersProjects() {
        assertFalse(helper.isMerchandaser());
        assertFalse(helper.workDaySettingIsActive());
        // The two projects disagree on every work-day setting. Active and video control match
        // project 5, while the interval (120) matches project 6.
        row("Project", "project_id", 5, "name", "Shops", "roleId", 6, "workDaySettingIsActive", 1,
                "workDaySettingIsVideoControl", 0, "workDayInterval", 300);
        row("Project", "project_id", 6, "roleId", 3, "workDaySettingIsActive", 0,
                "workDaySettingIsVideoControl", 1, "workDayInterval", 120);
        row("ProjectPeriod", "project_id", 5, "period_id", 2, "name", "March");

        assertEquals("Shops", helper.findProjectByProjectId(5).getStringValue("name"));
        assertNull(helper.findProjectByProjectId(9));
        assertEquals("March", helper.findPeriodById(5, 2).getStringValue("name"));
        assertNull(helper.findPeriodById(6, 2));
        assertTrue(helper.isMerchandaser());
        assertTrue(helper.workDaySettingIsActive());
        assertFalse(helper.workDaySettingIsVideoControl());
        assertEquals(120, helper.workDayInterval());
    }

    @Test
    public void structureLookupsStayInTheirProjectPeriodAndTable() {
        row("ProjectFormStructure", "project_id", 5, "period_id", 1, "FieldId", 12, "FieldName", "Shelf");
        // The same FieldId in two periods: lookups by id or by name stay inside the period they
        // are given.
        row("ProjectFormStructure", "project_id", 5, "period_id", 2, "FieldId", 12, "FieldName", "Shelf 2");
        // Kept so that its generated id can be looked up below.
        DBBase catalog = row("ProjectFormStructure", "project_id", 5, "period_id", 1, "FieldId", 13, "FieldParam", 3000);
        row("ProjectFormTableStructure", "project_id", 5, "period_id", 1, "parent_id", 40, "FieldId", 41, "FieldName", "Qty");
        row("ProjectFormTableStructure", "project_id", 5, "period_id", 1, "parent_id", 40, "FieldId", 42, "FieldParam", 2000);
        DBBase tableRow = row("ProjectFormTableRow", "project_id", 5, "form_id", 777, "field_id", 40, "BaseItem_Id", 5001, "title", "#1");

        assertEquals("Shelf", helper.findFormStructure(5, 1, 12).getStringValue("FieldName"));
        assertNull(helper.findFormStructure(5, 1, "Shelf 2"));
        assertEquals(2, helper.findFormStructure(5, 2, "Shelf 2").getIntValue("period_id"));
        assertNull(helper.findFormStructure(5, 1, 99));
        assertEquals(13, helper.findFormStructureFieldParam3000(5, 1).getIntValue("FieldId"));
        assertEquals(13, helper.findFormStructureByID(catalog.getIntValue("id")).getIntValue("FieldId"));
        assertEquals("Qty", helper.findFormTableStructure(5, 1, 41, 40).getStringValue("FieldName"));
        assertEquals(41, helper.findFormTableStructure(5, 1, "Qty", 40).getIntValue("FieldId"));
        // The same field under another parent table gives null.
        assertNull(helper.findFormTableStructure(5, 1, 41, 50));
        assertEquals(42, helper.findFormTableStructure2000(5, 1, 40).getIntValue("FieldId"));
        assertEquals("#1", helper.findFormTableRow(5, 777, 40, 5001).getStringValue("title"));
        assertNull(helper.findFormTableRow(5, 777, 40, 5002));
        assertEquals(5001, helper.findFormTableRowByID(tableRow.getIntValue("id")).getIntValue("BaseItem_Id"));
    }

    @Test
    public void fieldFilesLeaveOutRemovedOnesAndWaitForDirtyUploads() {
        row("ProjectFormFile", "project_id", 5, "FormId", 777, "FieldId", 12, "FileId", 9001, "removed", 0);
        row("ProjectFormFile", "project_id", 5, "FormId", 777, "FieldId", 12, "FileId", 9002, "removed", 1);
        // No removed value is set here, yet it is found like an unremoved file: findFormFile
        // returns 9001 and 9003, and 9002 is left out.
        row("ProjectFormFile", "project_id", 5, "FormId", 777, "FieldId", 12, "FileId", 9003);
        row("LocalFile", "project_id", 5, "file_id", 9001, "is_thumbnail", 0, "dirty", 0);
        DBBase unsent = row("LocalFile", "project_id", 5, "file_id", 9003, "is_thumbnail", 0, "dirty", 1);

        assertEquals(2, helper.findFormFile(5, 777, 12).size());
        assertEquals(9002, helper.findProjectFileByFileId(5, 9002).getIntValue("FileId"));
        // Gives false while the local copy of 9003 has dirty 1, and true once dirty is cleared.
        assertFalse(helper.checkExistDirtyFileInDB(5, 777, 12));
        unsent.setIntValue("dirty", 0);
        unsent.save();
        assertTrue(helper.checkExistDirtyFileInDB(5, 777, 12));
        assertEquals(1, helper.findLocalFileByFileId(9003).size());
        // Deleting by file id takes only 9003's local row; 9001's stays.
        helper.deleteLocalFileByFileId(5, 9003);
        assertTrue(helper.findLocalFileByFileId(9003).isEmpty());
        assertEquals(1, helper.findLocalFileByFileId(9001).size());
    }

    @Test
    public void tasksCountWithoutDraftsAndFindTheirPointsAndUsers() {
        // Task 3 has creating 1, so it is left out of both counts. Status 3 is not counted as
        // unfinished, so only task 1 is.
        row("ProjectTask", "project_id", 5, "Id", 1, "type", 0, "creating", 0, "Status", 0);
        row("ProjectTask", "project_id", 5, "Id", 2, "type", 1, "creating", 0, "Status", 3, "AccUserId", "u9");
        row("ProjectTask", "project_id", 5, "Id", 3, "type", 0, "creating", 1, "Status", 0);
        row("ProjectTaskTradePoint", "project_id", 5, "task_id", 1, "Id", 70);
        row("ProjectTaskUser", "project_id", 5, "task_id", 1, "Id", 80, "UserId", "u9");

        assertEquals(2, helper.countTasksForProject(5));
        assertEquals(1, helper.countUnfinishedTasksForProject(5));
        assertEquals(3, helper.findTaskByTaskId(5, 2).getIntValue("Status"));
        assertNull(helper.findTaskByTaskId(6, 2));
        // A null user skips the user match. "u8" finds nothing because the task's AccUserId is
        // "u9".
        assertEquals(2, helper.findTaskByTaskIdAndType(5, 2, 1, null).getIntValue("Id"));
        assertNull(helper.findTaskByTaskIdAndType(5, 2, 0, null));
        assertEquals(2, helper.findTaskByTaskIdAndType(5, 2, 1, "u9").getIntValue("Id"));
        assertNull(helper.findTaskByTaskIdAndType(5, 2, 1, "u8"));
        assertEquals(70, helper.findProjectTaskTradePoint(5, 1, 70).getIntValue("Id"));
        assertNull(helper.findProjectTaskTradePoint(5, 2, 70));
        assertEquals(1, helper.countTradePoints(5, 1));
        assertEquals("u9", helper.findProjectTaskUser(5, 1, 80).getStringValue("UserId"));
        assertEquals(Collections.singletonList("u9"), helper.findProjectTaskUsersNew(5, 1));
        // A task with no users gives null, not an empty list.
        assertNull(helper.findProjectTaskUsersNew(5, 2));
    }
}
