package ir.draralia.magic.ghab.components.ticket;

/**
 * One message in a ticket conversation. orin "1" marks the user's own message.
 */
public class Tikect_Filde {
    public String rowid = "";
    public String description = "";
    public String dateentry = "";
    public String timeentry = "";
    public String namefamily = "";
    public String orin = "";
    public String avatar = "";
}
