/*
 * Abstract RecyclerView adapter base that keeps an ordered list of HistoryProject items and leaves
 * view holder creation and binding to subclasses. Items can be added, removed or cleared, each
 * followed by a full data-set refresh, while addAll merges forms into a project already present.
 * Item ids come from each project's hashCode, so ids stay stable only while that hash stays fixed
 * for an item.
 */
package com.teltaren.client.ui.activities.project.history;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import com.teltaren.client.main.data.HistoryProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public abstract class HistoryAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private ArrayList<HistoryProject> items = new ArrayList<>();

    public HistoryAdapter() {
        setHasStableIds(true);
    }

    public void add(HistoryProject item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void add(int position, HistoryProject item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    /**
     * A project equal to one already held, as found by indexOf, gets its forms appended to that
     * one instead of being added twice. The refresh is posted 100 ms later through a Handler on
     * the calling thread's Looper. A null collection changes nothing.
     */
    public void addAll(Collection<? extends HistoryProject> collection) {
        if (collection != null) {
            for (HistoryProject historyProject : collection) {
                int index = items.indexOf(historyProject);
                if (index != -1) {
                    items.get(index).addForms(historyProject.getHistoryForms());
                } else {
                    items.add(historyProject);
                }
            }
            new Handler().postDelayed(() -> {
                notifyDataSetChanged();
            }, 100);
        }
    }

    public void addAll(HistoryProject... items) {
        addAll(Arrays.asList(items));
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void remove(HistoryProject item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public HistoryProject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Two projects with equal hashCode values get the same id.
        return getItem(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
