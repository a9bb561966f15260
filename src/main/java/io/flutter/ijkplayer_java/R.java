package io.flutter.ijkplayer_java;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int ijkplayer_dummy = 2131296279;
  }
}
