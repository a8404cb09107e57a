/*
 * Runs the category tab inside search_frame_layout and starts it with the static category list.
 * ShowResult turns the category in config.C_cat into the category page's title, filter flag and
 * JSON filter key, then swaps in cat_f, the post list, on the back stack. Results handed to this
 * fragment are forwarded to cat_f, which reloads.
 */
package ir.draralia.magic.ghab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.draralia.magic.ghab.components.categorysearch.ListOfCategoryStatic;

import java.util.ArrayList;

import org.json.JSONObject;

public class fragment_categorys extends Fragment {
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    public ArrayList<posts_filde> allItem = new ArrayList<posts_filde>();
    /**
     * Made once per instance, so every ShowResult call shows the same post list fragment.
     */
    public Fragment cat_f = fragment_cate_show.newInstance("0", "0");
    private post_cardview adapter;
    private boolean loadMoreBlocked = true;
    private String cat = "0";
    private String istype = "0";
    private String datestart = "";
    private String timestart = "";
    private String key = "";
    private ProgressBar bar;
    private ProgressBar morebar;
    private Integer lastFirstVisibleItem = 0;
    private ListView my_recycler_view;
    private TextView titleshearch;
    private Button btncleartxtsearch;
    private Button btnfillter;
    private FloatingActionButton floatingadd;
    private SwipeRefreshLayout swipeContainer;
    private EditText txtfillter;
    private RelativeLayout list_show;
    private FrameLayout search_frame_layout;
    private ObservableScrollView mNestedScrollView;
    private View v;
    private Context context;

    public fragment_categorys() {
    }

    public static fragment_categorys newInstance() {
        fragment_categorys fragment = new fragment_categorys();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categorys, container, false);
        context = inflater.getContext();
        search_frame_layout = (FrameLayout) view.findViewById(R.id.search_frame_layout);
        addFragment(new ListOfCategoryStatic(), false, "two1", "0");
        return view;

    }

    /**
     * Expects config.C_cat to be set already; its rowid, title, two price labels and price count
     * become the C_mkey JSON.
     */
    public void ShowResult() {
        config.C_titlehomelist = config.C_cat.title;
        // Incremented rather than set, so it only grows; fragment_cate_show only checks that it is
        // above zero.
        config.C_isflter++;
        // A failure while building the JSON is swallowed, leaving C_mkey at its previous value
        // even though the title and flag have already changed.
        try {
            JSONObject mobj = new JSONObject();
            mobj.put("cat", config.C_cat.rowid);
            mobj.put("cat_name", config.C_cat.title);
            mobj.put("cat_labelprice_one", config.C_cat.labelprice_one);
            mobj.put("cat_labelprice_two", config.C_cat.labelprice_two);
            mobj.put("cat_count_price", config.C_cat.count_price);
            config.C_mkey = mobj.toString();
        } catch (Exception ex) {

        }
        // cat_f reads C_mkey and C_titlehomelist when it builds its view, which is why they are
        // set before this swap.
        addFragment(cat_f, true, "search_cat", "0");
    }


    /**
     * Replaces the content of search_frame_layout with Child_0, tagged by its simple class name
     * and given title as argument "param1"; with backstck true, Back undoes the swap.
     */
    public void addFragment(Fragment Child_0, boolean backstck, String paramater, String title) {
        String cn = Child_0.getClass().getSimpleName();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Bundle data1 = new Bundle();
        data1.putString("param1", title);
        Child_0.setArguments(data1);
        ft.replace(R.id.search_frame_layout, Child_0, cn);
        if (backstck) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Only RESULT_OK results are passed to cat_f, which then restarts its list.
        if (resultCode == Activity.RESULT_OK) {
            cat_f.onActivityResult(requestCode, resultCode, i);
        }
    }


}
