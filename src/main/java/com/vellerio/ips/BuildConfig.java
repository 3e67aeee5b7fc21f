package com.vellerio.ips;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.vellerio.ips";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 203000046;
    public static final String VERSION_NAME = "2.0.3.46";
    public static final String[] TRANSLATION_ARRAY = {
            "en","ar","de","es-rES","fr-rFR","hi","in","it","ja","ko","pt-rPT","ro","ru","sl","th","tl","tr","vi","zh-rCN"
    };
    public static final String BUILD_DATE = "Apr 28, 2019";
}
