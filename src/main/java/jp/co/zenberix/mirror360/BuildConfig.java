package jp.co.zenberix.mirror360;

public final class BuildConfig {
    public final static String VERSION_NAME             ="2.0.0";
    public final static int    VERSION_CODE             =47;
    public final static String BASE_DOMAIN              ="backend.example";
    public final static String SHARE_APP_LINK           ="https://app.adjust.com/SHARE_TRACKER_TOKEN";
    public final static String OSUSUME_APP_LINK_1       ="https://redirect.example/ad_redirect.php?AC=AD_CODE";
    public final static String OSUSUME_APP_LINK_2       ="https://app.adjust.com/RECOMMEND_TRACKER_TOKEN?redirect_android=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.example.recommended%26hl%3Dja&redirect_ios=https%3A%2F%2Fapps.apple.com%2Fjp%2Fapp%2Fid0000000000";
    public final static String ADMOB_APPLICATION_ID     ="YOUR_ADMOB_APPLICATION_ID";
    public final static String ADMOB_UNIT_1_ID          ="YOUR_ADMOB_UNIT_1_ID";

    public final static String APPLICATION_ID   = "jp.co.zenberix.mirror360";
    public final static String BUILD_TYPE       = "release";
    public final static String FLAVOR           = "Production";
    public final static boolean DEBUG           = false;
}
