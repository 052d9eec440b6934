package cloud.ixmerio.sdk;

/** Build constants of the video SDK as built into this app (the "product" flavor). */
public final class BuildConfig {
    public static final String FLAVOR = "product";
}
