/*
 * Grants user assignment only when an active project exists and its roleId is 1, 2, 3, 4, 10 or
 * 11; every other case returns false.
 */
package com.teltaren.client.main.project;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;

public class PermissionManager {

    public  Boolean canAssignUser() {
        Project activeProject=Components.sharedProject().getUserManager().getActiveProject();
        if (activeProject != null){
            int roleId= activeProject.getIntValue("roleId");
            if (roleId == 1 || roleId == 2 || roleId == 3 || roleId == 4 || roleId == 10 || roleId == 11){
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

}
