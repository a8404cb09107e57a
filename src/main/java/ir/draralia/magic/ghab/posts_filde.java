package ir.draralia.magic.ghab;

/**
 * One ad in the home, category, bookmark and user lists. Every field starts as "" because the
 * adapters call String methods on fields that some lists never fill (isgive, status).
 */
public class posts_filde {
    public String rowid = "";
    public String linkt = "";
    public String title = "";
    public String type_ad = "";
    public String city = "";
    public String showcity = "";
    public String datediff = "";
    public String dateentry = "";
    public String picture = "";
    public String titleshop = "";
    public String isvideo = "";
    public String tpost = "";
    public String isgive = "";
    public String status = "";
}
