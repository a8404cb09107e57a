/*
 * Each instance loads the children of one place id in an AsyncTask and shows them through
 * CardLocation. allItem and allSub are handed to the adapter by reference, then cleared and
 * refilled in place before notifyDataSetChanged. The arguments come from
 * LocationSelect.addFragment: "param1" is the id whose children are loaded, and "parent" is the
 * tapped place, offered as the head row. At the root no parent is passed, so a head row is built
 * from the first result's parent fields.
 */
package ir.draralia.magic.ghab.components.location;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.place_filde;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One level of the place tree from api/Get_Place.php. The first row is the parent itself (all
 * provinces, or the whole city), so it can be chosen as well as its children.
 */
public class ListOfLocation extends Fragment {
    private RecyclerView rv;
    public ArrayList<place_filde> allItem = new ArrayList<>();
    public ArrayList<String> allSub = new ArrayList<>();
    public CardLocation adapter;
    private ProgressBar progressBar;
    /**
     * onCreateView calls equals on this, so the "param1" argument is required.
     */
    private String mParam1;
    /**
     * Null at the root until the first result builds it; after that it stays set, so when the view
     * is created again the head row is reused, not rebuilt.
     */
    private place_filde mParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParent = (place_filde) getArguments().getSerializable("parent");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_of_location, container, false);
        Context context = inflater.getContext();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        rv = (RecyclerView) view.findViewById(R.id.recycler_view);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(context));

        // The adapter gets the same list objects that onPostExecute refills, so a reload needs no
        // new adapter.
        adapter = new CardLocation(allItem, allSub);
        rv.setAdapter(adapter);

        // "0" is the root: its children are the cities under "همه استان ها" ("1").
        getPlaceTask get = new getPlaceTask();
        // For example, the root "0" asks for parentrowid "1", while a tapped city with rowid "25"
        // asks for its own children under "25".
        get.execute(mParam1.equals("0") ? "1" : mParam1);
        return view;
    }

    private class getPlaceTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The list is hidden while loading, so old or empty rows are not shown during the
            // request.
            rv.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            return config.post("Get_Place.php", new Uri.Builder()
                    .appendQueryParameter("parentrowid", params[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);

            try {
                JSONArray jsonArray = new JSONArray(result);

                // Cleared on each load, because onCreateView runs again when the fragment comes
                // back from the back stack and starts a new task on the same lists.
                allItem.clear();
                allSub.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = jsonArray.getJSONObject(i);
                    place_filde item = new place_filde();
                    item.rowid = json_data.getString("rowid");
                    item.parentrowid = json_data.getString("parentrowid");
                    item.title = json_data.getString("title");
                    item.titleparent = json_data.getString("titleparent");
                    item.Lat = json_data.getString("Lat");
                    item.Lng = json_data.getString("Lng");
                    // Only the first row is used, on the basis that every row of one level shares
                    // a parent: a first row with parentrowid "1" yields a head row with rowid "1"
                    // titled with its titleparent.
                    if (i == 0 && mParent == null) {
                        // The root has no tapped node: it is the rows' own parent.
                        mParent = new place_filde();
                        mParent.rowid = item.parentrowid;
                        // Its parentrowid equals its rowid, so if it is chosen, ReturnFinish's "1"
                        // check keeps it as its own parent.
                        mParent.parentrowid = item.parentrowid;
                        mParent.title = item.titleparent;
                        mParent.titleparent = item.titleparent;
                    }
                    allItem.add(item);
                    allSub.add(json_data.getString("issub"));
                }
                // An empty root result leaves mParent null and adds no head row; an empty level
                // that has a tapped parent still shows that parent alone.
                if (mParent != null) {
                    allItem.add(0, mParent);
                    // "0" hides the arrow for the head row, so tapping it returns it instead of
                    // reopening the same level.
                    allSub.add(0, "0");
                }

                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // A body that is not a JSON array fails before the clear, so the rows already
                // shown stay in place.
                Toast.makeText(getContext(), "خطا در ارتباط با سرور.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
