/*
 * A dated group in the history list, holding the projects for that date and an isExpanded flag
 * that starts true.
 */
package com.teltaren.client.main.data;

import java.util.List;
import java.util.Objects;

public class HistoryDate {

    private List<HistoryProject> projectList;

    private String date;

    /**
     * The expandable adapter reads this flag to show or hide the project list; nothing in this
     * class toggles it.
     */
    public boolean isExpanded = true;

    public HistoryDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setProjectList(List<HistoryProject> projectList) {
        this.projectList = projectList;
    }

    public List<HistoryProject> getProjectList() {
        return projectList;
    }

    /**
     * Equality and hash use the date string alone, ignoring the projects and isExpanded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof HistoryDate) {
            HistoryDate other = (HistoryDate) o;
            return date.equals(other.date);

        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(date);
    }
}
