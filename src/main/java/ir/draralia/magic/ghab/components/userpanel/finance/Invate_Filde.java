/*
 * Plain holder for one invited person's strings, filled from JSON by InvateFirnd.
 */
package ir.draralia.magic.ghab.components.userpanel.finance;

public class Invate_Filde {

    public String  rowid;
    public String  namefamily;
    public String  moblie;
    public String  gcode;
    public String  dateentry;
}
