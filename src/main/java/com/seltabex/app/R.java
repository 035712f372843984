package com.seltabex.app;

public final class R {
  public static final class layout {
    public static final int widget_valuation = 0x7f040000;
  }
  public static final class id {
    public static final int w_name1 = 0x7f030000, w_val1 = 0x7f030008;
    public static final int w_name2 = 0x7f030001, w_val2 = 0x7f030009;
    public static final int w_name3 = 0x7f030002, w_val3 = 0x7f03000a;
    public static final int w_name4 = 0x7f030003, w_val4 = 0x7f03000b;
    public static final int w_refresh = 0x7f030004, w_stamp = 0x7f030006, w_title = 0x7f030007, w_root = 0x7f030005;
  }
  public static final class drawable {
    public static final int widget_bg = 0x7f020046;
    public static final int widget_refresh = 0x7f020047;
    public static final int coin_logo = 0x7f020042;
    public static final int ic_launcher_background = 0x7f020043;
    public static final int ic_launcher_foreground = 0x7f020044;
    public static final int brand_cat = 0x7f020000;
    public static final int brand_i01 = 0x7f020001, brand_i02 = 0x7f020002, brand_i03 = 0x7f020003, brand_i04 = 0x7f020004;
    public static final int brand_i05 = 0x7f020005, brand_i06 = 0x7f020006, brand_i07 = 0x7f020007, brand_i08 = 0x7f020008;
    public static final int brand_i09 = 0x7f020009, brand_i10 = 0x7f02000a, brand_i11 = 0x7f02000b, brand_i12 = 0x7f02000c;
    public static final int brand_i13 = 0x7f02000d, brand_i14 = 0x7f02000e, brand_i15 = 0x7f02000f, brand_i16 = 0x7f020010;
    public static final int brand_i17 = 0x7f020011, brand_i18 = 0x7f020012, brand_i19 = 0x7f020013, brand_i20 = 0x7f020014;
    public static final int brand_i21 = 0x7f020015, brand_i22 = 0x7f020016, brand_i23 = 0x7f020017, brand_i24 = 0x7f020018;
    public static final int brand_i25 = 0x7f020019, brand_i26 = 0x7f02001a, brand_i27 = 0x7f02001b, brand_i28 = 0x7f02001c;
    public static final int brand_i29 = 0x7f02001d, brand_i30 = 0x7f02001e, brand_i31 = 0x7f02001f, brand_i32 = 0x7f020020;
    public static final int brand_i33 = 0x7f020021, brand_i34 = 0x7f020022, brand_i35 = 0x7f020023, brand_i36 = 0x7f020024;
    public static final int brand_i37 = 0x7f020025, brand_i38 = 0x7f020026, brand_i39 = 0x7f020027, brand_i40 = 0x7f020028;
    public static final int brand_i41 = 0x7f020029, brand_i42 = 0x7f02002a, brand_i43 = 0x7f02002b, brand_i44 = 0x7f02002c;
    public static final int brand_i45 = 0x7f02002d, brand_i46 = 0x7f02002e, brand_i47 = 0x7f02002f, brand_i48 = 0x7f020030;
    public static final int brand_i49 = 0x7f020031, brand_i50 = 0x7f020032, brand_i51 = 0x7f020033, brand_i52 = 0x7f020034;
    public static final int brand_i53 = 0x7f020035, brand_i54 = 0x7f020036, brand_i55 = 0x7f020037, brand_i56 = 0x7f020038;
    public static final int brand_i57 = 0x7f020039, brand_i58 = 0x7f02003a, brand_i59 = 0x7f02003b, brand_i60 = 0x7f02003c;
    public static final int brand_i61 = 0x7f02003d, brand_i62 = 0x7f02003e, brand_i63 = 0x7f02003f, brand_i64 = 0x7f020040;
    public static final int brand_planet = 0x7f020041;
    public static final int user_avatar = 0x7f020045;
  }
  public static final class string {
    public static final int app_name = 0x7f060000, widget_label = 0x7f060003, widget_desc = 0x7f060002;
    public static final int widget_title = 0x7f060005, widget_refresh = 0x7f060004, retry = 0x7f060001;
  }
  public static final class style {
    public static final int AppTheme = 0x7f070000, WidgetName = 0x7f070001, WidgetValue = 0x7f070003, WidgetRow = 0x7f070002;
  }
  public static final class xml {
    public static final int valuation_widget_info = 0x7f080000;
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f050000;
  }
  public static final class color {
    public static final int bg = 0x7f010000;
    public static final int textDim = 0x7f010002;
    public static final int brand = 0x7f010001;
    public static final int widget_ink = 0x7f010005;
    public static final int widget_up = 0x7f010007;
    public static final int widget_down = 0x7f010004;
    public static final int widget_accent = 0x7f010003;
    public static final int widget_mut = 0x7f010006;
  }
}
