/*
 * Shows a list of file names and narrows it with a case-insensitive search. The adapter keeps the
 * caller's list as originalData. It reads every row, count and item from filteredData, which the
 * Filter swaps for a new list when it publishes results. Removals go through removeFromList so
 * that both lists stay in step.
 */
package de.elronex.luatest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.elronex.luatest.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements Filterable {
    private Context context;

    /**
     * filteredData starts as the very same list as originalData. Once a filter publishes results
     * it is a copy, and removeFromList removes from both lists.
     */
    private List<String> filteredData = null;
    private final List<String> originalData;
    private final LayoutInflater inflater;

    public FileListAdapter(Context context, List<String> clipboard) {
        this.context = context;
        originalData = clipboard;
        filteredData = originalData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Before any filter has run, both fields point to one list, so a single remove is enough;
     * after a filter has run, the name is also removed from the original. The return value
     * reflects filteredData only: a name hidden by the current filter is still removed from
     * originalData, but the method returns false.
     */
    public boolean removeFromList(String fileName) {
        if (filteredData != originalData) {
            originalData.remove(fileName);
        }
        return filteredData.remove(fileName);
    }

    static class ViewHolder {
        TextView tv;
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; a recycled row brings its
        // ViewHolder in the tag, which saves repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.file_item, null);
            holder.tv = convertView.findViewById(R.id.file_item_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv.setId(position);

        String item = filteredData.get(position);
        holder.tv.setText(item);
        holder.position = position;

        return convertView;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Replaces the displayed list with the new copy; later filters still start from
                // originalData, not from this list.
                filteredData = (List<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                // Matching is a lowercase substring test against originalData, so an empty
                // constraint keeps every name and "LUA" matches "test.lua".
                String stringConstraint = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                final List<String> list = originalData;
                int count = list.size();
                final ArrayList<String> newValues = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    if (list.get(i).toLowerCase().contains(stringConstraint)) {
                        newValues.add(list.get(i));
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
                return results;
            }
        };
    }
}
