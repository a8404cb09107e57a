/*
 * Hosts the user tab: when its view is created, it puts the anonymous desk into user_container if
 * config.user_login is "0", and otherwise the signed-in desktop kept in User. addFragment does the
 * swap through the activity's fragment manager, and onActivityResult hands request 2001 results on
 * to User.
 */
package ir.draralia.magic.ghab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.draralia.magic.ghab.components.anynomuse.anynomuse_desk;
import ir.draralia.magic.ghab.components.userpanel.User_Desktop;

public class fragment_anyuser extends Fragment {

    public FragmentTransaction tfuser;
    private FragmentManager fmanager;
    /**
     * Created once per instance, so the same desktop is shown again and is the one that receives
     * forwarded results.
     */
    public Fragment User = new User_Desktop();


    public static fragment_anyuser newInstance() {
        fragment_anyuser fragment = new fragment_anyuser();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_anyuser, container, false);
        if (config.user_login.equals("0")) {
            addFragment(new anynomuse_desk(), false, "two2", "0");
        } else {
            addFragment(User, false, "two2", "0");
        }
        return view;
    }


    /**
     * Replaces whatever is in user_container with Child_0, tagged by its simple class name and
     * given title as argument "param1"; with backstck true the swap can be undone with Back.
     * commitAllowingStateLoss lets it run after the activity has saved its state, at the cost that
     * the change can be lost on restore.
     */
    public void addFragment(Fragment Child_0, boolean backstck, String paramater, String title) {
        String cn = Child_0.getClass().getSimpleName();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Bundle data1 = new Bundle();
        data1.putString("param1", title);
        Child_0.setArguments(data1);
        ft.replace(R.id.user_container, Child_0, cn);
        if (backstck) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Only successful results of request 2001 are passed on, and always to User, even while
        // the anonymous desk is showing.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 2001)) {
            User.onActivityResult(requestCode, resultCode, i);
        }
    }
}
