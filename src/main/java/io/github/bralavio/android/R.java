package io.github.bralavio.android;

/** Resource IDs for the launcher icons and the app name. */
public final class R {
  private R() {
  }

  /** Launcher icons. */
  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;        // @mipmap/ic_launcher
    public static int ic_launcher_round = 0x7f020001;  // @mipmap/ic_launcher_round

    private mipmap() {
    }
  }

  /** The adaptive icon's layers. */
  public static final class drawable {
    public static int ic_launcher_background = 0x7f010000;
    public static int ic_launcher_foreground = 0x7f010001;
    public static int ic_launcher_monochrome = 0x7f010002;

    private drawable() {
    }
  }

  /** The app's name. */
  public static final class string {
    public static int app_name = 0x7f030000;

    private string() {
    }
  }
}
