/*
 * Shows a fixed grid of eight category images and, when one is tapped, selects that category for
 * the search screen. Each click handler overwrites the shared config.C_cat fields with the tapped
 * category's Persian title and row id, empties both price labels and sets the price count to "0",
 * then finds the fragment registered under tag "t4" and calls its ShowResult. The writes come
 * before ShowResult so that the category fragment is asked to show results only after the new
 * selection is in place. The row ids are written directly in each handler, with no lookup or
 * network call.
 */
package ir.draralia.magic.ghab.components.categorysearch;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.fragment_categorys;

/**
 * Keeps no selection state of its own; every choice is written into the static config.C_cat
 * object, which lives outside this fragment.
 */
public class ListOfCategoryStatic extends Fragment {

    private Context mContext;

    private String mParam1;

    /**
     * The Android framework requires an empty public constructor to recreate the fragment from
     * saved state.
     */
    public ListOfCategoryStatic() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them mParam1 stays null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list_of_category_static, container, false);

        // Each of these eight ids maps to one category button, and the inflated layout must
        // contain all of them, or the setOnClickListener calls below fail on a null view.
        ImageView btn_a = v.findViewById(R.id.btn_a);
        ImageView btn_b = v.findViewById(R.id.btn_b);
        ImageView btn_c = v.findViewById(R.id.btn_c);
        ImageView btn_d = v.findViewById(R.id.btn_d);
        ImageView btn_e = v.findViewById(R.id.btn_e);
        ImageView btn_f = v.findViewById(R.id.btn_f);
        ImageView btn_g = v.findViewById(R.id.btn_g);
        ImageView btn_h = v.findViewById(R.id.btn_h);

        btn_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The price labels are emptied and the price count reset to "0" so that values
                // left by a previously selected category do not carry over into this one.
                config.C_cat.title = "پوشاک و وسایل شخصی";
                config.C_cat.rowid = "3";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                // The lookup depends on the category fragment having been added under tag "t4";
                // getActivity() returns the host activity because the fragment is attached while
                // its buttons receive clicks.
                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row ids are not consecutive: this button uses 4 and the next uses 6, so id 5
                // cannot be chosen from this grid.
                config.C_cat.title = "لوازم برقی، خانگی و ظروف";
                config.C_cat.rowid = "4";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.C_cat.title = "ورزشی، اسباب بازی و حیوانات";
                config.C_cat.rowid = "6";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.C_cat.title = "کتاب و لوازم التحریر";
                config.C_cat.rowid = "7";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_e.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.C_cat.title = "مواد غذایی";
                config.C_cat.rowid = "8";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.C_cat.title = "پیشامدها  و مفقودی ها";
                config.C_cat.rowid = "9";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.C_cat.title = "خدماتی و مالی";
                config.C_cat.rowid = "10";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();
            }
        });
        btn_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last button sets row id 11, so the eight buttons cover ids 3, 4 and 6
                // through 11.
                config.C_cat.title = "متفرقه";
                config.C_cat.rowid = "11";
                config.C_cat.labelprice_one = "";
                config.C_cat.labelprice_two = "";
                config.C_cat.count_price = "0";

                fragment_categorys cat_page = (fragment_categorys) getActivity().getSupportFragmentManager().findFragmentByTag("t4");
                cat_page.ShowResult();

            }
        });

        // The view was inflated with attachToRoot set to false, so the fragment manager adds it to
        // the container itself.
        return v;
    }
}
