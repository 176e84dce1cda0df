package ua.peltano.timeofbirth;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
