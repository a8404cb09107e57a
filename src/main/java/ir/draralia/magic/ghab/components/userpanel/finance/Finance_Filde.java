/*
 * Plain holder for one finance entry's strings, filled from JSON by ListFinance.
 */
package ir.draralia.magic.ghab.components.userpanel.finance;

public class Finance_Filde {

    public String  decription;
    public String  dateentry;
    public String  timeentry;
    public String  price;
    public String  typepay;
}
