/*
 * Integer resource identifiers are grouped into four nested holder classes: view ids, raw data
 * files, layouts and drawable images. Every field is a static final int set from a literal, so
 * each one is a compile-time constant. The compiler copies its number straight into any class that
 * reads it, and it can serve as a case label in a switch. Nothing here runs at load time and there
 * is no state. Each nested class is its own namespace, so the same short name can sit in two of
 * them with different numbers.
 */
package com.radaee.res;

/**
 * Идентификаторы ресурсов: идентификаторы view, raw-файлы (шрифты, таблицы cmap),
 * макеты и изображения.
 */
public final class AppResources {

    /**
     * View ids, meant for lookups by id and for matching the id of a clicked view. Because these
     * are constants, a changed number only reaches classes that are recompiled; classes built
     * earlier keep the old value inlined.
     */
    public static final class IdRes {

        /**
         * Reader toolbar buttons share the activity_reader_ prefix, and their numbers are close
         * together but not in declaration order. Code should refer to them by name and never
         * assume the numbers run in sequence.
         */
        public static final int activity_reader_ibSearch = 2131296295;
        public static final int activity_reader_ibShare = 2131296296;
        public static final int activity_reader_ibBookmark = 2131296292;
        public static final int activity_reader_ibTOC = 2131296297;
        public static final int activity_reader_ibBrightness = 2131296293;
        public static final int activity_reader_ibFont = 2131296294;
        public static final int activity_reader_btnLIbrary = 2131296291;


        /**
         * DrawableRes also has a btn_right with a different number, so an unqualified name is
         * ambiguous when both nested classes are statically imported. Always write IdRes.btn_right
         * when a view id is meant.
         */
        public static final int btn_right = 2131296543;

        public static final int btn_left = 2131296537;

        public static final int lab_page = 2131297203;

        /**
         * LayoutRes.pdf_nav holds another number under this name. Passing this view id where a
         * layout id is expected compiles without error but points at the wrong kind of resource.
         */
        public static final int pdf_nav = 2131297395;

        /**
         * The btn_annot_* view ids pair by name with DrawableRes entries only in part. For
         * example, btn_annot_oval has no DrawableRes counterpart of the same name, so do not
         * derive one name from the other.
         */
        public static final int btn_annot_ink = 2131296520;

        public static final int btn_annot_rect = 2131296524;

        public static final int btn_annot_oval = 2131296523;

        public static final int btn_annot_line = 2131296521;

        public static final int btn_annot_note = 2131296522;

        public static final int btn_annot_stamp = 2131296525;

        public static final int lst_outline = 2131297266;

        public static final int btn_goto = 2131296534;

        public static final int btn_perform = 2131296541;

        public static final int btn_back = 2131296526;

        public static final int btn_remove = 2131296542;

        public static final int btn_edit = 2131296531;

        /**
         * Keep these distinct from LayoutRes.pop_edit and pop_combo. Those are layouts, while
         * annot_text and annot_combo are views looked up inside an inflated layout.
         */
        public static final int annot_text = 2131296333;

        public static final int annot_combo = 2131296332;

        public static final int seek_page = 2131297657;

        public static final int btn_find = 2131296532;

        public static final int pdf_view = 2131297418;

        public static final int btn_annot = 2131296519;

        public static final int btn_view = 2131296549;

        /**
         * The three view_* ids are for views. Their images sit in DrawableRes under
         * btn_view_single, btn_view_vert and btn_view_dual, whose names differ.
         */
        public static final int view_single = 2131298177;

        public static final int view_vert = 2131298178;

        public static final int view_dual = 2131298175;

        /**
         * rad_group is followed by the rad_* ids. Code that switches on a checked id compares
         * against these constants, so each number must stay distinct from the others it is tested
         * against.
         */
        public static final int rad_group = 2131297515;

        public static final int rad_strikeout = 2131297518;

        public static final int rad_squiggly = 2131297517;

        public static final int rad_underline = 2131297519;

        public static final int rad_highlight = 2131297516;

        public static final int rad_copy = 2131297514;

        public static final int btn_select = 2131296545;

        /**
         * Names with the pdf_toc_ prefix belong to the view tree of the layouts named
         * pdf_toc_activity, pdf_toc_adapter and pdf_toc_fragment in LayoutRes. They are only found
         * after that layout has been inflated.
         */
        public static final int toc_bm_listview = 2131297901;

        public static final int pdf_toc_activity_tvBookmark = 2131297403;

        public static final int pdf_toc_activity_tvTOC = 2131297404;

        public static final int pdf_toc_adapter_title = 2131297408;

        public static final int pdf_toc_adapter_page = 2131297407;

        public static final int pdf_toc_activity_pager = 2131297402;

        public static final int pdf_toc_fragment_lv = 2131297417;

        public static final int txt_name = 2131297949;

        public static final int txt_path = 2131297951;

        public static final int txt_password = 2131297950;

        public static final int txt_find = 2131297948;

        public static final int txt_subj = 2131297952;

        public static final int txt_content = 2131297947;

        public static final int lab_subj = 2131297204;

        public static final int lab_content = 2131297202;

        public static final int chk_show = 2131296663;

        public static final int pdf_toc_activity_vTOC = 2131297406;

        public static final int pdf_toc_activity_vBookmark = 2131297405;

        /**
         * pdf_toc_activity_btnTOC and pdf_toc_activity_btnBookmark sit next to the vTOC and
         * vBookmark ids above. They are separate constants, so handlers need to compare against
         * the exact one they mean.
         */
        public static final int pdf_toc_activity_btnTOC = 2131297401;


        public static final int pdf_toc_activity_btnBookmark = 2131297400;

        public static final int top_bar_btn_bookmark = 2131297917;

        public static final int top_bar_btn_search = 2131297918;

        public static final int top_bar_btn_view = 2131297920;

        public static final int top_bar_btn_toc = 2131297919;

        public static final int pdf_pager = 2131297398;
        /**
         * LayoutRes.aks_pdf_reader is the layout with a similar name. This one is a view id, so it
         * is the one to pass to a view lookup.
         */
        public static final int aks_pdf_reader_container = 2131296322;
//NOTIFICATION
        public static final int cancel_action = 2131296555;

        /**
         * These ids come after the marker comment above. Their generic names, such as title, text
         * and icon, make the IdRes. qualifier the only clear way to tell them apart in calling
         * code.
         */
        public static final int end_padder = 2131296939;

        public static final int media_actions = 2131297283;

        public static final int notification_background = 2131297363;

        public static final int action_image = 2131296281;

        public static final int info = 2131297174;

        public static final int chronometer = 2131296668;

        public static final int time = 2131297891;

        public static final int notification_main_column_container = 2131297369;

        public static final int icon = 2131297154;

        public static final int notification_main_column = 2131297368;

        public static final int title = 2131297892;

        public static final int text = 2131297866;

        public static final int text2 = 2131297867;

        public static final int right_icon = 2131297557;

        public static final int icon_group = 2131297155;

        public static final int action_divider = 2131296280;

        public static final int status_bar_latest_event_content = 2131297743;

        public static final int action_container = 2131296278;

        public static final int action_text = 2131296288;

        public static final int actions = 2131296289;

        public static final int right_side = 2131297558;

        public static final int action0 = 2131296270;

        /**
         * The only view id with the curl_ prefix. LayoutRes.pdf_curl is a layout and is a separate
         * constant.
         */
        public static final int curl_view = 2131296745;



        /**
         * These generically named ids are used as they stand. Nothing in this class links them to
         * any view beyond their number.
         */
        public static final int italic = 2131297189;

        public static final int normal = 2131297337;

        public static final int async = 2131296337;

        public static final int blocking = 2131296371;

        public static final int forever = 2131297130;

        public static final int line3 = 2131297251;

        public static final int line1 = 2131297250;

        public static final int imageView1 = 2131297159;

        /**
         * DrawableRes.btn_outline shares this name with a different number.
         */
        public static final int btn_outline = 2131296540;

        public static final int textView1 = 2131297871;

        public static final int imageView3 = 2131297161;

        public static final int imageView2 = 2131297160;

        public static final int dlg_input = 2131296771;

        public static final int dlg_show_note = 2131296772;

        /**
         * The last view id. A new id added here needs a number that matches the resource table it
         * refers to, because nothing in this class checks it.
         */
        public static final int book_detail_toolbar = 2131296430;

    }

    /**
     * Identifiers of raw data files: font files, cmap tables and other binary tables. Each file is
     * read as a stream by its id. A wrong number points at a different file or at none.
     */
    public static final class RawRes {
        /**
         * Numbers in this class are not listed in order. Code must pick a file by its field name
         * and not by counting up from one id.
         */
        public static final int umaps = 2131689489;

        public static final int tinosi = 2131689488;

        public static final int tinosbi = 2131689487;

        public static final int tinosb = 2131689486;

        public static final int tinos = 2131689485;

        public static final int rdf013 = 2131689484;

        public static final int rdf008 = 2131689483;

        public static final int cousinebi = 2131689480;

        public static final int cousineb = 2131689479;

        /**
         * cmyk_rgb, cmaps and umaps are the entries whose names do not follow the font families.
         * Each is a separate file id.
         */
        public static final int cmyk_rgb = 2131689477;

        public static final int cousinei = 2131689481;

        public static final int cousine = 2131689478;

        public static final int arimob = 2131689473;

        public static final int arimoi = 2131689475;

        public static final int arimo = 2131689472;

        public static final int cmaps = 2131689476;

        public static final int arimobi = 2131689474;

    }

    /**
     * Layout ids for inflating screens, dialogs, popups and bars. The same short names also appear
     * in IdRes, for example pdf_nav, so check which nested class a call needs.
     */
    public static final class LayoutRes {
        public static final int dlg_outline = 2131427445;

        public static final int dlg_note = 2131427444;

        public static final int top_bar = 2131427709;

        public static final int pdf_toc_activity = 2131427608;

        public static final int toc_bm = 2131427705;

        public static final int dlg_pswd = 2131427446;

        public static final int dlg_text = 2131427447;

        public static final int pop_edit = 2131427622;

        public static final int pop_view = 2131427623;

        public static final int pop_combo = 2131427621;

        public static final int bar_find = 2131427383;

        public static final int bar_act = 2131427380;

        public static final int bar_annot = 2131427381;

        public static final int bar_cmd = 2131427382;

        public static final int bar_seek = 2131427384;

        /**
         * Compare with IdRes.pdf_view. The layout and the view inside it have different ids.
         */
        public static final int pdf_layout = 2131427604;

        /**
         * The same name as IdRes.pdf_nav but a different number. This one is for inflation, not
         * for a view lookup.
         */
        public static final int pdf_nav = 2131427605;

        public static final int pdf_bottom_bar = 2131427601;

        public static final int item_outline = 2131427534;
        public static final int aks_pdf_reader = 2131427371;

        public static final int pdf_toc_fragment = 2131427613;

        public static final int reader_top_menu = 2131427636;

        public static final int pdf_fragment = 2131427603;

        public static final int pdf_toc_adapter = 2131427609;

        public static final int pdf_curl = 2131427602;

        public static final int pdf = 2131427600;



        /**
         * Layouts with the notification_ prefix go with the view ids grouped after the marker
         * comment in IdRes.
         */
        public static final int notification_media_cancel_action = 2131427582;

        public static final int notification_template_big_media_narrow_custom = 2131427586;

        public static final int notification_action = 2131427578;

        public static final int notification_template_part_time = 2131427593;

        public static final int notification_template_part_chronometer = 2131427592;

        public static final int notification_action_tombstone = 2131427579;

        public static final int notification_template_lines_media = 2131427589;

        public static final int notification_template_icon_group = 2131427588;

        public static final int notification_template_big_media = 2131427583;

        public static final int notification_template_media_custom = 2131427591;

        public static final int notification_template_custom_big = 2131427587;

        public static final int notification_template_big_media_custom = 2131427584;

        public static final int notification_template_big_media_narrow = 2131427585;

        public static final int notification_media_action = 2131427581;

        public static final int notification_template_media = 2131427590;

    }

    /**
     * Drawable image ids for buttons, markers and backgrounds. A name here can also exist in IdRes
     * with a different value, for example btn_left and btn_right, so qualify the class.
     */
    public static final class DrawableRes {
        public static final int bookmark = 2131230858;

        /**
         * IdRes.btn_left is the view. This constant is the image drawn on it.
         */
        public static final int btn_left = 2131230879;

        public static final int btn_search = 2131230885;

        public static final int btn_cancel = 2131230875;

        public static final int btn_annot_line = 2131230871;

        public static final int btn_view = 2131230888;

        public static final int bar_back = 2131230828;

        public static final int btn_annot_ellipse = 2131230869;

        public static final int btn_remove = 2131230883;

        public static final int btn_view_dual = 2131230889;

        public static final int pt_start = 2131231233;

        public static final int theme = 2131231305;

        public static final int btn_right = 2131230884;

        public static final int btn_view_vert = 2131230891;

        public static final int pt_end = 2131231232;

        public static final int btn_annot_rect = 2131230873;

        public static final int character = 2131230893;

        public static final int btn_annot_note = 2131230872;

        public static final int btn_select = 2131230886;

        public static final int btn_ink = 2131230878;

        public static final int btn_perform = 2131230882;

        public static final int btn_view_single = 2131230890;

        /**
         * bookmark and bookmarked are two separate drawables, and code choosing between them has
         * to pick the constant that matches the state.
         */
        public static final int bookmarked = 2131230861;

        public static final int pdf_custom_stamp = 2131231220;

        public static final int file03 = 2131230984;

        public static final int btn_outline = 2131230881;

        public static final int btn_done = 2131230877;

        public static final int btn_back = 2131230874;

        public static final int folder1 = 2131230987;

        public static final int color_selector = 2131230909;

        public static final int btn_annot_ink = 2131230870;

        public static final int folder2 = 2131230988;

        public static final int folder0 = 2131230986;








        /**
         * ic_search, ic_share and ic_list sit among the notification_ drawables but are separate
         * constants with no group order.
         */
        public static final int ic_search = 2131231099;

        public static final int notification_bg_low_pressed = 2131231207;

        public static final int notification_icon_background = 2131231210;

        public static final int notification_tile_bg = 2131231214;

        public static final int notification_bg = 2131231204;

        public static final int notification_action_background = 2131231202;

        public static final int ic_share = 2131231105;

        public static final int notification_template_icon_low_bg = 2131231213;

        public static final int notification_bg_low_normal = 2131231206;

        public static final int notify_panel_notification_icon_bg = 2131231215;

        public static final int notification_template_icon_bg = 2131231212;

        public static final int ic_list = 2131231076;

        public static final int notification_bg_normal_pressed = 2131231209;

        public static final int menu_back = 2131231172;

        public static final int notification_bg_normal = 2131231208;

        /**
         * The last constant in the class. Any new image id goes inside DrawableRes so that it
         * keeps the DrawableRes. qualifier.
         */
        public static final int notification_bg_low = 2131231205;
    }

}
