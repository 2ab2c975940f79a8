package com.lorsalin.tv;

public final class R {
  private R() {}

  public static final class color {
    public static int uzair_black = 0x7f030011;
    public static int uzair_card = 0x7f030012;
    public static int uzair_card_edge = 0x7f030013;
    public static int uzair_gold = 0x7f030014;
    public static int uzair_green = 0x7f030015;
    public static int uzair_metal_light = 0x7f030016;
    public static int uzair_red = 0x7f030017;
    public static int uzair_red_dark = 0x7f030018;
    public static int uzair_red_deep = 0x7f030019;
    public static int uzair_surface = 0x7f03001a;
    public static int uzair_text = 0x7f03001b;
    public static int uzair_text_secondary = 0x7f03001c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_clapperboard = 0x7f050058;
    public static int ic_crown = 0x7f050059;
    public static int ic_device_id = 0x7f05005a;
    public static int ic_logo = 0x7f05005b;
    public static int uzair_khan_logo = 0x7f050069;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int uzair_khan_intro = 0x7f0c0000;

    private raw() {}
  }

  public static final class string {
    public static int activation_instruction = 0x7f0d0000;
    public static int activation_panel_title = 0x7f0d0001;
    public static int app_name = 0x7f0d0003;
    public static int button_pre_trial = 0x7f0d0006;
    public static int button_reload = 0x7f0d0007;
    public static int button_subscription = 0x7f0d0008;
    public static int check_error = 0x7f0d0010;
    public static int content_mode_adult = 0x7f0d0013;
    public static int content_mode_family = 0x7f0d0014;
    public static int copied_message = 0x7f0d0015;
    public static int copy_button = 0x7f0d0016;
    public static int device_id_label = 0x7f0d0019;
    public static int device_key_label = 0x7f0d001a;
    public static int expiry_label = 0x7f0d0050;
    public static int home_announcement_empty = 0x7f0d0051;
    public static int home_coming_next = 0x7f0d0052;
    public static int home_design_note = 0x7f0d0053;
    public static int home_empty_card = 0x7f0d0054;
    public static int home_nav_favourites = 0x7f0d0055;
    public static int home_nav_live_tv = 0x7f0d0056;
    public static int home_nav_movies = 0x7f0d0057;
    public static int home_nav_search = 0x7f0d0058;
    public static int home_nav_series = 0x7f0d0059;
    public static int home_nav_settings = 0x7f0d005a;
    public static int home_no_notifications = 0x7f0d005b;
    public static int home_no_playlist = 0x7f0d005c;
    public static int home_reload_error = 0x7f0d005d;
    public static int home_reloaded_format = 0x7f0d005e;
    public static int home_row_continue_watching = 0x7f0d005f;
    public static int home_row_live_tv = 0x7f0d0060;
    public static int home_row_movies = 0x7f0d0061;
    public static int home_row_series = 0x7f0d0062;
    public static int home_tap_to_reload = 0x7f0d0063;
    public static int home_title = 0x7f0d0064;
    public static int loading_message = 0x7f0d0067;
    public static int reload_tip = 0x7f0d00a5;
    public static int status_active = 0x7f0d00aa;
    public static int status_blocked = 0x7f0d00ac;
    public static int status_connected = 0x7f0d00ad;
    public static int status_disabled = 0x7f0d00ae;
    public static int status_expired = 0x7f0d00af;
    public static int status_label = 0x7f0d00b0;
    public static int status_not_connected = 0x7f0d00b1;
    public static int status_pending = 0x7f0d00b2;
    public static int subscription_close = 0x7f0d00b3;
    public static int subscription_dialog_title = 0x7f0d00b4;
    public static int subscription_methods = 0x7f0d00b5;
    public static int subscription_not_live = 0x7f0d00b6;
    public static int subscription_package_1 = 0x7f0d00b7;
    public static int subscription_package_12 = 0x7f0d00b8;
    public static int subscription_package_3 = 0x7f0d00b9;
    public static int subscription_package_6 = 0x7f0d00ba;
    public static int subscription_price_format = 0x7f0d00bb;
    public static int trial_already_active = 0x7f0d00c1;
    public static int trial_already_used = 0x7f0d00c2;
    public static int trial_available = 0x7f0d00c3;
    public static int trial_blocked = 0x7f0d00c4;
    public static int trial_cancel = 0x7f0d00c5;
    public static int trial_closed = 0x7f0d00c6;
    public static int trial_closed_message = 0x7f0d00c7;
    public static int trial_content_adult = 0x7f0d00c8;
    public static int trial_content_family = 0x7f0d00c9;
    public static int trial_dialog_title = 0x7f0d00ca;
    public static int trial_error = 0x7f0d00cb;
    public static int trial_in_progress = 0x7f0d00cc;
    public static int trial_name_hint = 0x7f0d00cd;
    public static int trial_queued = 0x7f0d00ce;
    public static int trial_rate_limit = 0x7f0d00cf;
    public static int trial_submit = 0x7f0d00d0;
    public static int trial_used = 0x7f0d00d1;
    public static int trial_waiting_countdown = 0x7f0d00d2;
    public static int trial_waiting_hint = 0x7f0d00d3;
    public static int trial_waiting_overtime = 0x7f0d00d4;
    public static int trial_waiting_title = 0x7f0d00d5;
    public static int update_default_message = 0x7f0d00d6;
    public static int update_download_complete = 0x7f0d00d7;
    public static int update_downloading = 0x7f0d00d8;
    public static int update_downloading_status = 0x7f0d00d9;
    public static int update_install = 0x7f0d00da;
    public static int update_install_permission = 0x7f0d00db;
    public static int update_later = 0x7f0d00dc;
    public static int update_now = 0x7f0d00dd;
    public static int update_open_settings = 0x7f0d00de;
    public static int update_retry = 0x7f0d00df;
    public static int update_title = 0x7f0d00e0;
    public static int update_version = 0x7f0d00e1;
    public static int vip_badge = 0x7f0d00e2;
    public static int welcome_customer = 0x7f0d00e3;

    private string() {}
  }

  public static final class style {
    public static int Theme_UzairKhanService = 0x7f0e002f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }
}
