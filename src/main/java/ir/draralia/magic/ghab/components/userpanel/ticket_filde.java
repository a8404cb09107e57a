package ir.draralia.magic.ghab.components.userpanel;

/**
 * One support ticket in the user's ticket list (note datasend, not datesend).
 */
public class ticket_filde {
    public String rowid = "";
    public String title = "";
    public String description = "";
    public String isread = "";
    public String datasend = "";
    public String timesend = "";
    public String status = "";
}
