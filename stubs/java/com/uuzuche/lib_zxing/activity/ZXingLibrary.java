// Stand-in for the lib_zxing library (com.uuzuche.lib_zxing), which no registry serves: only the
// members this app calls, written for it.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    /**
     * The library sizes its camera preview from the display here; the stand-in camera shows no
     * preview, so there is nothing to measure.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
