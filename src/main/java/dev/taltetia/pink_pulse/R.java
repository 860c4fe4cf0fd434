package dev.taltetia.pink_pulse;

/** R complet minim. */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131361794;
    public static int ic_cherry_ribbon = 2131361792;
    public static int ic_cherry_ribbon_round = 2131361793;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_reminder = 2131099655;
    public static int launch_background = 2131099656;
    public static int cherry_ribbon_foreground = 2131099648;
    public static int velaritm_launcher = 2131099670;

    private drawable() {}
  }

  public static final class color {
    public static int cherry_ribbon_background = 2130968580;

    private color() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131492864;
    public static int NormalTheme = 2131492865;

    private style() {}
  }

  public static final class string {
    public static int reminder_channel = 2131427336;
    public static int reminder_title = 2131427339;
    public static int reminder_done = 2131427337;
    public static int reminder_tomorrow = 2131427340;
    public static int reminder_hour = 2131427338;

    private string() {}
  }

  public static final class xml {
    public static int update_paths = 2131623937;
    public static int feedback_loopback_security = 2131623936;

    private xml() {}
  }
}
