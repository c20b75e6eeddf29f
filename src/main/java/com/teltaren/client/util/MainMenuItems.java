/*
 * Integer identifiers for main menu buttons and project screens. The values are distinct but not
 * consecutive, so code that compares them should use these constants, not ranges or order.
 */
package com.teltaren.client.util;

public class MainMenuItems {
    public static final int PROJECT_ANALITICS_BUTTON = 1;
    public static final int SETTINGS_MENU_BUTTON = 2;
    public static final int PROJECT_TASKS_BUTTON = 3;
    public static final int PROJECT_FORMS_BUTTON = 4;
    public static final int PROJECT_MATERIALS_BUTTON = 5;
    public static final int PROJECT_TESTS_BUTTON = 6;
    public static final int PROJECT_TASK = 7;
    public static final int PROJECT_NEW_TASK = 8;
    public static final int PROJECT_FORM = 9;
    public static final int PROJECT_TASK_FROM_FORM = 47;
    public static final int PROJECT_TASK_FROM_TASKS = 37;
    public static final int PROJECT_NEW_TASK_FROM_FORM = 48;
}
