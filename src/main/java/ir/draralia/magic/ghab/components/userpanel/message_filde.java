package ir.draralia.magic.ghab.components.userpanel;

/**
 * One message to the user about an ad. statusad "1" means the ad is published and can be opened
 * by adrowid.
 */
public class message_filde {
    public String rowid = "";
    public String title = "";
    public String description = "";
    public String status = "";
    public String datesend = "";
    public String timesend = "";
    public String statusad = "";
    public String picture = "";
    public String adrowid = "";
}
