package ir.draralia.magic.ghab;

/**
 * One gallery or billboard page: img is the image (or the video poster), vsrc the video, type "1"
 * marks a video page and link is the billboard's target.
 */
public class post_pic {
    public String img = "";
    public String vsrc = "";
    public String type = "";
    public String link = "";
}
