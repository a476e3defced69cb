package com.welmerio.ga;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_bg=0x7f030004;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f050006;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;
    public static int ic_launcher_round=0x7f090001;
  }
  public static final class string {
    private string() {}

    public static int a11y_desc=0x7f0b0000;
    public static int app_name=0x7f0b0002;
    public static int sc_sense_start_long=0x7f0b0015;
    public static int sc_sense_start_short=0x7f0b0016;
    public static int sc_sense_stop_long=0x7f0b0017;
    public static int sc_sense_stop_short=0x7f0b0018;
  }
  public static final class style {
    private style() {}

    public static int AppTheme=0x7f0c0000;
  }
  public static final class xml {
    private xml() {}

    public static int a11y_config=0x7f0e0000;
    public static int file_paths=0x7f0e0001;
    public static int shortcuts=0x7f0e0002;
  }
}
