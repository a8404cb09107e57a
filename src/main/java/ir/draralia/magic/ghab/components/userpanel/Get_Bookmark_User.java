package ir.draralia.magic.ghab.components.userpanel;

import android.content.Intent;
import android.widget.ArrayAdapter;

import ir.draralia.magic.ghab.components.post_cardview_user_user;
import ir.draralia.magic.ghab.posts_filde;

/**
 * The member's bookmarked users and shops (list=bookmark_user, bookmark type "2"): Get_Bookmark_AD
 * with post_cardview_user_user rows, which open the user's page.
 */
public class Get_Bookmark_User extends Get_Bookmark_AD {
    {
        list = "bookmark_user";
        type = "2";
    }

    @Override
    protected ArrayAdapter<posts_filde> newAdapter() {
        return new post_cardview_user_user(this, allItem);
    }

    @Override
    protected Intent open(String rowid) {
        Intent intent = new Intent(this, UserProfile.class);
        intent.putExtra("IdPost", rowid);
        return intent;
    }
}
