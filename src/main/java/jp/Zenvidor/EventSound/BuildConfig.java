package jp.Zenvidor.EventSound;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
