/*
 * Plain mutable record for one post image; id defaults to "0" and isbtnadd to false.
 */
package ir.draralia.magic.ghab;

public class PostImage_Filde {

    public   String id = "0";
    public   String  url;
    public   String  delete;
    public   String  newimage;
    public   boolean isbtnadd = false;
}
