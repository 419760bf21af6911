package com.quamelia.ontrackmobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int splashscreen_background = 2131034905;
    public static int colorPrimaryDark = 2131034167;
    public static int colorPrimary = 2131034166;
    public static int notification_icon_color = 2131034889;
    public static int activityBackground = 2131034139;
    public static int iconBackground = 2131034232;
  }

  public static final class drawable {
    private drawable() {}

    public static int splashscreen_logo = 2131165459;
    public static int notification_icon = 2131165446;
    public static int rn_edit_text_material = 2131165457;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165434;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask =
        2131165435;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165436;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165437;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165438;
    public static int node_modules_exporouter_assets_unmatched = 2131165433;
    public static int node_modules_exporouter_assets_sitemap = 2131165432;
    public static int node_modules_exporouter_assets_pkg = 2131165431;
    public static int node_modules_exporouter_assets_forward = 2131165430;
    public static int node_modules_exporouter_assets_file = 2131165429;
    public static int node_modules_exporouter_assets_error = 2131165428;
    public static int node_modules_exporouter_assets_arrow_down = 2131165427;
    public static int ic_launcher_background = 2131165354;
    public static int variants_deftac_mark = 2131165463;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296324;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623939;
    public static int ic_launcher_monochrome = 2131623938;
    public static int ic_launcher_foreground = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather =
        2131755013;
    public static int
        node_modules_expogooglefonts_overpassmono_500medium_overpassmono_500medium =
            2131755049;
    public static int
        node_modules_expogooglefonts_overpassmono_600semibold_overpassmono_600semibold =
            2131755050;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial =
        2131755028;
    public static int node_modules_expogooglefonts_overpass_100thin_italic_overpass_100thin_italic =
        2131755029;
    public static int
        node_modules_expogooglefonts_overpass_200extralight_italic_overpass_200extralight_italic =
            2131755031;
    public static int
        node_modules_expogooglefonts_overpass_300light_italic_overpass_300light_italic =
            2131755033;
    public static int
        node_modules_expogooglefonts_overpass_400regular_italic_overpass_400regular_italic =
            2131755035;
    public static int
        node_modules_expogooglefonts_overpass_500medium_italic_overpass_500medium_italic =
            2131755037;
    public static int keep = 2131755009;
    public static int
        node_modules_expogooglefonts_overpass_600semibold_italic_overpass_600semibold_italic =
            2131755039;
    public static int
        node_modules_expogooglefonts_overpass_700bold_italic_overpass_700bold_italic =
            2131755041;
    public static int node_modules_expogooglefonts_overpassmono_300light_overpassmono_300light =
        2131755047;
    public static int node_modules_expogooglefonts_overpass_200extralight_overpass_200extralight =
        2131755032;
    public static int node_modules_expogooglefonts_overpass_100thin_overpass_100thin = 2131755030;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons =
        2131755026;
    public static int
        node_modules_expogooglefonts_overpass_800extrabold_italic_overpass_800extrabold_italic =
            2131755043;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons =
            2131755023;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons =
            2131755025;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid =
            2131755020;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid =
            2131755017;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular =
            2131755019;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons =
            2131755027;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular =
            2131755016;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto =
            2131755021;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo =
        2131755011;
    public static int node_modules_expogooglefonts_overpass_900black_overpass_900black = 2131755046;
    public static int node_modules_expogooglefonts_overpassmono_700bold_overpassmono_700bold =
        2131755051;
    public static int node_modules_expogooglefonts_overpass_700bold_overpass_700bold = 2131755042;
    public static int node_modules_expogooglefonts_overpass_300light_overpass_300light = 2131755034;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign =
            2131755010;
    public static int node_modules_expogooglefonts_overpass_800extrabold_overpass_800extrabold =
        2131755044;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome =
            2131755014;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands =
            2131755015;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons =
            2131755024;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons =
            2131755012;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation =
            2131755022;
    public static int
        node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands =
            2131755018;
    public static int node_modules_expogooglefonts_overpass_900black_italic_overpass_900black_italic =
        2131755045;
    public static int node_modules_expogooglefonts_overpassmono_400regular_overpassmono_400regular =
        2131755048;
    public static int node_modules_expogooglefonts_overpass_400regular_overpass_400regular =
        2131755036;
    public static int node_modules_expogooglefonts_overpass_600semibold_overpass_600semibold =
        2131755040;
    public static int node_modules_expogooglefonts_overpass_500medium_overpass_500medium =
        2131755038;
  }

  public static final class string {
    private string() {}

    public static int expo_splash_screen_resize_mode = 2131820647;
    public static int google_api_key = 2131820658;
    public static int google_app_id = 2131820659;
    public static int react_native_dev_server_ip = 2131820789;
    public static int app_name = 2131820573;
    public static int expo_splash_screen_status_bar_translucent = 2131820648;
    public static int expo_system_ui_user_interface_style = 2131820649;
    public static int google_storage_bucket = 2131820661;
    public static int gcm_defaultSenderId = 2131820657;
    public static int project_id = 2131820787;
    public static int google_crash_reporting_api_key = 2131820660;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131886630;
    public static int AppTheme = 2131886093;
  }
}
