package com.torlatia.ctv.fire;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131558428;
  }

  public static final class id {
    private id() {}
    public static int root = 2131362225;
    public static int trillboardWebView = 2131362361;
    public static int nativeUploadedVideoPlayer = 2131362171;
    public static int webViewContainer = 2131362377;
    public static int loadingOverlay = 2131362107;
    public static int errorOverlay = 2131361983;
    public static int loadingText = 2131362108;
    public static int errorDetailText = 2131361982;
    public static int blackoutView = 2131361887;
  }

  public static final class drawable {
    private drawable() {}
    public static int tv_banner = 2131231057;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131689472;
  }

  public static final class xml {
    private xml() {}
    public static int device_admin = 2132017152;
  }

  public static final class string {
    private string() {}
    public static int overlay_url = 2131820780;
    public static int app_name = 2131820572;
  }

  public static final class color {
    private color() {}
    public static int trillboard_blue = 2131100425;
    public static int trillboard_dark = 2131100426;
    public static int trillboard_light = 2131100427;
  }

  public static final class style {
    private style() {}
    public static int Theme_TrillboardCTV = 2131886782;
  }
}
