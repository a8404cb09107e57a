package ir.draralia.magic.ghab.components.chat;

/**
 * One chat message. recd holds "1", "2" or "3" as text, and orin "1" marks the user's own message.
 */
public class Chat_Filde {
    public String fromuser ;
    public String touser ;
    public String ock ;
    public String message ;
    public String id ;
    public String recd ; // وضعیت دریافت پیام
    public String sent ; // تایید ارسال
    public String orin ; // اگر یک بود پیام از طرف کاربر فعال است
}
