package com.obnovia.operations;

/** Application-level resource identifiers. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060031;
    public static int colorPrimaryDark = 0x7f060032;
    public static int iconBackground = 0x7f060075;
    public static int notification_icon_color = 0x7f0603b1;
    public static int splashscreen_background = 0x7f0603c1;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_avatar = 0x7f080077;
    public static int assets_images_barcode = 0x7f080078;
    public static int assets_images_box = 0x7f080079;
    public static int assets_images_boxes = 0x7f08007a;
    public static int assets_images_forgot = 0x7f08007b;
    public static int assets_images_ic_launcher = 0x7f08007c;
    public static int assets_images_logotransparent = 0x7f08007d;
    public static int assets_images_menu_adhoc = 0x7f08007e;
    public static int assets_images_menu_approval = 0x7f08007f;
    public static int assets_images_menu_audit = 0x7f080080;
    public static int assets_images_menu_binmapping = 0x7f080081;
    public static int assets_images_menu_binmovement = 0x7f080082;
    public static int assets_images_menu_cer = 0x7f080083;
    public static int assets_images_menu_corporate_orders = 0x7f080084;
    public static int assets_images_menu_damage = 0x7f080085;
    public static int assets_images_menu_demand = 0x7f080086;
    public static int assets_images_menu_deshelving = 0x7f080087;
    public static int assets_images_menu_fdn = 0x7f080088;
    public static int assets_images_menu_history = 0x7f080089;
    public static int assets_images_menu_inventorycount = 0x7f08008a;
    public static int assets_images_menu_lifestyle = 0x7f08008b;
    public static int assets_images_menu_manualwastage = 0x7f08008c;
    public static int assets_images_menu_mrpupdate = 0x7f08008d;
    public static int assets_images_menu_ncz = 0x7f08008e;
    public static int assets_images_menu_packing = 0x7f08008f;
    public static int assets_images_menu_partnershop = 0x7f080090;
    public static int assets_images_menu_picking = 0x7f080091;
    public static int assets_images_menu_picturesurvey = 0x7f080092;
    public static int assets_images_menu_po = 0x7f080093;
    public static int assets_images_menu_profile = 0x7f080094;
    public static int assets_images_menu_profiletransparent = 0x7f080095;
    public static int assets_images_menu_receiving = 0x7f080096;
    public static int assets_images_menu_return = 0x7f080097;
    public static int assets_images_menu_rtv = 0x7f080098;
    public static int assets_images_menu_search = 0x7f080099;
    public static int assets_images_menu_shelving = 0x7f08009a;
    public static int assets_images_menu_stockcount = 0x7f08009b;
    public static int assets_images_menu_stockmovement = 0x7f08009c;
    public static int assets_images_menu_storagelocationmovement = 0x7f08009d;
    public static int assets_images_menu_survey = 0x7f08009e;
    public static int assets_images_menu_task = 0x7f08009f;
    public static int assets_images_menu_test = 0x7f0800a0;
    public static int assets_images_menu_tpn = 0x7f0800a1;
    public static int assets_images_menu_wastage = 0x7f0800a2;
    public static int assets_images_menu_zonal_assessment = 0x7f0800a3;
    public static int assets_images_nopictureavailable = 0x7f0800a4;
    public static int assets_images_offerprice = 0x7f0800a5;
    public static int assets_images_optionchoose = 0x7f0800a6;
    public static int assets_images_optionsurvey = 0x7f0800a7;
    public static int assets_images_pocreate = 0x7f0800a8;
    public static int assets_images_product = 0x7f0800a9;
    public static int assets_images_profile_android = 0x7f0800aa;
    public static int assets_images_profile_application = 0x7f0800ab;
    public static int assets_images_profile_avatars_av1 = 0x7f0800ac;
    public static int assets_images_profile_avatars_av10 = 0x7f0800ad;
    public static int assets_images_profile_avatars_av11 = 0x7f0800ae;
    public static int assets_images_profile_avatars_av12 = 0x7f0800af;
    public static int assets_images_profile_avatars_av13 = 0x7f0800b0;
    public static int assets_images_profile_avatars_av14 = 0x7f0800b1;
    public static int assets_images_profile_avatars_av15 = 0x7f0800b2;
    public static int assets_images_profile_avatars_av16 = 0x7f0800b3;
    public static int assets_images_profile_avatars_av17 = 0x7f0800b4;
    public static int assets_images_profile_avatars_av18 = 0x7f0800b5;
    public static int assets_images_profile_avatars_av19 = 0x7f0800b6;
    public static int assets_images_profile_avatars_av2 = 0x7f0800b7;
    public static int assets_images_profile_avatars_av20 = 0x7f0800b8;
    public static int assets_images_profile_avatars_av3 = 0x7f0800b9;
    public static int assets_images_profile_avatars_av4 = 0x7f0800ba;
    public static int assets_images_profile_avatars_av5 = 0x7f0800bb;
    public static int assets_images_profile_avatars_av6 = 0x7f0800bc;
    public static int assets_images_profile_avatars_av7 = 0x7f0800bd;
    public static int assets_images_profile_avatars_av8 = 0x7f0800be;
    public static int assets_images_profile_avatars_av9 = 0x7f0800bf;
    public static int assets_images_profile_changepassword = 0x7f0800c0;
    public static int assets_images_profile_delete = 0x7f0800c1;
    public static int assets_images_profile_info = 0x7f0800c2;
    public static int assets_images_profile_mood = 0x7f0800c3;
    public static int assets_images_profile_password = 0x7f0800c4;
    public static int assets_images_profile_qrscan = 0x7f0800c5;
    public static int assets_images_profile_requestaccess = 0x7f0800c6;
    public static int assets_images_profile_rtvtouch = 0x7f0800c7;
    public static int assets_images_profile_scanner = 0x7f0800c8;
    public static int assets_images_profile_sign = 0x7f0800c9;
    public static int assets_images_profile_touch = 0x7f0800ca;
    public static int assets_images_profile_version = 0x7f0800cb;
    public static int assets_images_profile_whatsapp = 0x7f0800cc;
    public static int assets_images_regularprice = 0x7f0800cd;
    public static int assets_images_resetpassword = 0x7f0800ce;
    public static int assets_images_sap = 0x7f0800cf;
    public static int assets_images_sitedefault = 0x7f0800d0;
    public static int assets_images_stonotpicked = 0x7f0800d1;
    public static int assets_images_stopicked = 0x7f0800d2;
    public static int assets_images_supplier = 0x7f0800d3;
    public static int assets_images_swgreen = 0x7f0800d4;
    public static int assets_images_swred = 0x7f0800d5;
    public static int assets_images_taka = 0x7f0800d6;
    public static int assets_images_vat = 0x7f0800d7;
    // aapt resource value: 0x7f08015e
    public static int ic_launcher_background = 0x7f08015e;
    // aapt resource value: 0x7f0801f1
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801f1;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801f2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801f3;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801f4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801f5;
    public static int rn_edit_text_material = 0x7f080207;
    public static int splashscreen_logo = 0x7f08020f;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f11000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110014;
    public static int notification = 0x7f110015;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_splash_screen_resize_mode = 0x7f1200af;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1200b0;
    public static int expo_system_ui_user_interface_style = 0x7f1200b1;
    public static int hot_updater_channel = 0x7f1200b8;
    public static int react_native_dev_server_ip = 0x7f120139;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f130280;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths_custom_ota = 0x7f150001;
  }
}
