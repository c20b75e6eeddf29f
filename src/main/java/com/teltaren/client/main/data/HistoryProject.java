/*
 * One project in the history list for a given date, holding its forms. Equality uses the date and
 * projectId, while sorting uses projectId alone.
 */
package com.teltaren.client.main.data;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class HistoryProject implements Comparable<HistoryProject> {

    private int projectId;
    private String date;
    private String name;

    private List<HistoryForm> historyForms;

    public HistoryProject(int projectId, String name, String date) {
        this.projectId = projectId;
        this.date = date;
        this.name = name;
    }

    /**
     * Null is ignored. The list is created on first use, so getHistoryForms stays null until forms
     * are added or set. After setHistoryForms, additions go into the list that was passed in.
     */
    public void addForms(@Nullable Collection<? extends HistoryForm> forms) {
        if (forms != null) {
            if (historyForms == null) {
                historyForms = new ArrayList<>();
            }
            historyForms.addAll(forms);
        }
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public List<HistoryForm> getHistoryForms() {
        return historyForms;
    }

    public void setHistoryForms(List<HistoryForm> historyForms) {
        this.historyForms = historyForms;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HistoryProject)) return false;
        HistoryProject other = (HistoryProject) o;
        return date.equals(other.date) &&
                projectId == other.projectId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, projectId);
    }

    /**
     * Sorts ascending by projectId; two projects with the same id but different dates compare as
     * 0.
     */
    @Override
    public int compareTo(HistoryProject o) {
        return Integer.compare(projectId, o.projectId);
    }
}
