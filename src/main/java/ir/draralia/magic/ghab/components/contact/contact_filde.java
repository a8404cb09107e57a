package ir.draralia.magic.ghab.components.contact;

import android.graphics.Bitmap;

/**
 * One phone contact in the invite list. Image is null when the contact has no photo; isSelected
 * is whether the row is ticked for the invite SMS.
 */
public class contact_filde {
    public String name = "";
    public String number = "";
    public Bitmap Image;
    public boolean isSelected;
}
