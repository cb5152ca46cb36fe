package com.dalretec.msso;

public class MobileSsoFactory {
    private static MobileSso mobileSso;

    /**
     * The one MobileSso, created on first use.
     */
    public static synchronized MobileSso getInstance() {
        if (mobileSso == null)
            mobileSso = new MobileSso();
        return mobileSso;
    }
}
