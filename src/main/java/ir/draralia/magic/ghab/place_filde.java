package ir.draralia.magic.ghab;

import java.io.Serializable;

/**
 * A place picked in LocationSelect, passed back as the "code" extra. rowid is the place,
 * parentrowid and titleparent its city; Lat and Lng are "" when the place has no point.
 */
public class place_filde implements Serializable {
    private static final long serialVersionUID = 1L;

    public String rowid = "";
    public String parentrowid = "";
    public String title = "";
    public String titleparent = "";
    public String Lat = "";
    public String Lng = "";
}
