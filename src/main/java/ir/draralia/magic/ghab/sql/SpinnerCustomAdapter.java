package ir.draralia.magic.ghab.sql;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;

/**
 * Spinner adapter over parallel arrays: row i shows titles[i] and stands for ids[i]. Callers map
 * the selected position back through their own ids array, so there is no extra prompt row.
 */
public class SpinnerCustomAdapter extends BaseAdapter {
    private final Context context;
    private final String[] titles;
    private final String[] ids;

    public SpinnerCustomAdapter(Context context, String[] titles, String[] ids) {
        this.context = context;
        this.titles = titles;
        this.ids = ids;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int i) {
        return ids[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // spiner_row's root is the TextView itself.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spiner_row, viewGroup, false);
        }
        ((TextView) view).setText(titles[i]);
        return view;
    }
}
