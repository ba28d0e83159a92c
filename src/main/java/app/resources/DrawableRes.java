/*
 * Holds a fixed table of named int constants, one per drawable name, that other code reads by
 * field reference; there are no methods and no mutable state, so nothing has to be called or set
 * up first. Each field is a compile-time constant, so javac copies its value into every class that
 * reads it, and a changed number here only takes effect elsewhere once those classes are
 * recompiled. The values rise strictly in declaration order, with gaps between some groups.
 */
package app.resources;

/**
 * Final and holding nothing but static fields, the class serves only as a namespace; an instance
 * made through its implicit public constructor carries no state.
 */
public final class DrawableRes {

    /**
     * From here to abc_vector_test the values run without a gap, each one above the previous by
     * exactly one: 86 fields, so 2131230837 plus 85 steps ends at 2131230922. Every value in the
     * class is distinct, so any of them can share one switch as case labels; a new field that
     * repeats an existing value would make such a switch fail to compile.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131230837;
    public final static int abc_action_bar_item_background_material = 2131230838;
    public final static int abc_btn_borderless_material = 2131230839;
    public final static int abc_btn_check_material = 2131230840;
    public final static int abc_btn_check_material_anim = 2131230841;
    /**
     * Numeric suffixes such as 000 and 015 are part of the identifier only and play no part in the
     * value, which still follows the one-step sequence.
     */
    public final static int abc_btn_check_to_on_mtrl_000 = 2131230842;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131230843;
    public final static int abc_btn_colored_material = 2131230844;
    public final static int abc_btn_default_mtrl_shape = 2131230845;
    public final static int abc_btn_radio_material = 2131230846;
    public final static int abc_btn_radio_material_anim = 2131230847;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131230848;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131230849;
    /**
     * These two fields stay adjacent in value (2131230850 and 2131230851) even though their
     * suffixes differ by eleven.
     */
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230850;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230851;
    public final static int abc_cab_background_internal_bg = 2131230852;
    public final static int abc_cab_background_top_material = 2131230853;
    public final static int abc_cab_background_top_mtrl_alpha = 2131230854;
    public final static int abc_control_background_material = 2131230855;
    public final static int abc_dialog_material_background = 2131230856;
    public final static int abc_edit_text_material = 2131230857;
    public final static int abc_ic_ab_back_material = 2131230858;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131230859;
    public final static int abc_ic_clear_material = 2131230860;
    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230861;
    public final static int abc_ic_go_search_api_material = 2131230862;
    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230863;
    public final static int abc_ic_menu_cut_mtrl_alpha = 2131230864;
    public final static int abc_ic_menu_overflow_material = 2131230865;
    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230866;
    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230867;
    public final static int abc_ic_menu_share_mtrl_alpha = 2131230868;
    public final static int abc_ic_search_api_material = 2131230869;
    public final static int abc_ic_star_black_16dp = 2131230870;
    public final static int abc_ic_star_black_36dp = 2131230871;
    public final static int abc_ic_star_black_48dp = 2131230872;
    public final static int abc_ic_star_half_black_16dp = 2131230873;
    public final static int abc_ic_star_half_black_36dp = 2131230874;
    public final static int abc_ic_star_half_black_48dp = 2131230875;
    public final static int abc_ic_voice_search_api_material = 2131230876;
    public final static int abc_item_background_holo_dark = 2131230877;
    public final static int abc_item_background_holo_light = 2131230878;
    public final static int abc_list_divider_material = 2131230879;
    public final static int abc_list_divider_mtrl_alpha = 2131230880;
    public final static int abc_list_focused_holo = 2131230881;
    public final static int abc_list_longpressed_holo = 2131230882;
    public final static int abc_list_pressed_holo_dark = 2131230883;
    public final static int abc_list_pressed_holo_light = 2131230884;
    /**
     * Long names take no more room than short ones; each field is still a single int, and only the
     * value matters to readers of the table.
     */
    public final static int abc_list_selector_background_transition_holo_dark = 2131230885;
    public final static int abc_list_selector_background_transition_holo_light = 2131230886;
    public final static int abc_list_selector_disabled_holo_dark = 2131230887;
    public final static int abc_list_selector_disabled_holo_light = 2131230888;
    public final static int abc_list_selector_holo_dark = 2131230889;
    public final static int abc_list_selector_holo_light = 2131230890;
    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230891;
    public final static int abc_popup_background_mtrl_mult = 2131230892;
    public final static int abc_ratingbar_indicator_material = 2131230893;
    public final static int abc_ratingbar_material = 2131230894;
    public final static int abc_ratingbar_small_material = 2131230895;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131230896;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230897;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230898;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131230899;
    public final static int abc_scrubber_track_mtrl_alpha = 2131230900;
    public final static int abc_seekbar_thumb_material = 2131230901;
    public final static int abc_seekbar_tick_mark_material = 2131230902;
    public final static int abc_seekbar_track_material = 2131230903;
    public final static int abc_spinner_mtrl_am_alpha = 2131230904;
    public final static int abc_spinner_textfield_background_material = 2131230905;
    public final static int abc_switch_thumb_material = 2131230906;
    public final static int abc_switch_track_mtrl_alpha = 2131230907;
    public final static int abc_tab_indicator_material = 2131230908;
    public final static int abc_tab_indicator_mtrl_alpha = 2131230909;
    public final static int abc_text_cursor_material = 2131230910;
    public final static int abc_text_select_handle_left_mtrl_dark = 2131230911;
    public final static int abc_text_select_handle_left_mtrl_light = 2131230912;
    public final static int abc_text_select_handle_middle_mtrl_dark = 2131230913;
    public final static int abc_text_select_handle_middle_mtrl_light = 2131230914;
    public final static int abc_text_select_handle_right_mtrl_dark = 2131230915;
    public final static int abc_text_select_handle_right_mtrl_light = 2131230916;
    public final static int abc_textfield_activated_mtrl_alpha = 2131230917;
    public final static int abc_textfield_default_mtrl_alpha = 2131230918;
    public final static int abc_textfield_search_activated_mtrl_alpha = 2131230919;
    public final static int abc_textfield_search_default_mtrl_alpha = 2131230920;
    public final static int abc_textfield_search_material = 2131230921;
    /**
     * 2131230922 is the end of the first unbroken run; the next field does not follow it by one.
     */
    public final static int abc_vector_test = 2131230922;
    /**
     * The sequence jumps by 32 here, from 2131230922 to 2131230954, so code must not compute a
     * constant by adding an offset to abc_vector_test or any other field; read each field by name.
     * The eight btn_ fields from here on are consecutive again, up to 2131230961.
     */
    public final static int btn_checkbox_checked_mtrl = 2131230954;
    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230955;
    public final static int btn_checkbox_unchecked_mtrl = 2131230956;
    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230957;
    public final static int btn_radio_off_mtrl = 2131230958;
    public final static int btn_radio_off_to_on_mtrl_animation = 2131230959;
    public final static int btn_radio_on_mtrl = 2131230960;
    public final static int btn_radio_on_to_off_mtrl_animation = 2131230961;
    /**
     * Another jump, of 199, from 2131230961 to 2131231160, starts the notification group, whose
     * first seven fields run one apart up to 2131231166.
     */
    public final static int notification_action_background = 2131231160;
    public final static int notification_bg = 2131231161;
    public final static int notification_bg_low = 2131231162;
    public final static int notification_bg_low_normal = 2131231163;
    public final static int notification_bg_low_pressed = 2131231164;
    public final static int notification_bg_normal = 2131231165;
    public final static int notification_bg_normal_pressed = 2131231166;
    /**
     * 2131231167 is skipped between notification_bg_normal_pressed and this field, so the value
     * here is two above its predecessor.
     */
    public final static int notification_icon_background = 2131231168;
    /**
     * 2131231169 is skipped as well, so this field is again two above the one before; the next
     * three follow it by one each, ending at 2131231173.
     */
    public final static int notification_template_icon_bg = 2131231170;
    public final static int notification_template_icon_low_bg = 2131231171;
    public final static int notification_tile_bg = 2131231172;
    public final static int notify_panel_notification_icon_bg = 2131231173;
    /**
     * The last two values, 2131231246 and 2131231247, are the largest in the class, yet still
     * below 2131492864, the smallest value in LayoutRes, so no drawable constant equals a layout
     * constant.
     */
    public final static int tooltip_frame_dark = 2131231246;
    public final static int tooltip_frame_light = 2131231247;

}
