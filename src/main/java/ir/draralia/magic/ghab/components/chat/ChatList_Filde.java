package ir.draralia.magic.ghab.components.chat;

/**
 * Holder for one chat list row. All values are strings, so flags and counts are compared as text,
 * e.g. newm "0" means no new messages.
 */
public class ChatList_Filde {
    public String fromuser ;
    public String touser ;
    public String avatar ;
    public String gcode ;
    public String namefamily ;
    public String newm ;
    public String count_recipt ;
    public String lastmsg ;
    public String ock ;
    public String title ; // عنوان آگهی مربوط به این چت
    public String myad ; // اگر 1 باشد یعنی آگهی مربوط به خود کاربر است
    public String is_give ; // اگر یک باشد نشان میدهد که پیام مربوط به هدیه است
    public String isblock ; // اگر یک باشد نشان میدهد که چت مسدود شده است
    public String adrowid ; // شناسه اگهی مربوط به این چت
    public String adpic ; // تصویر آگهی
}
