/*
 * Static helpers: a pow wrapper, money formatting in the device locale with grouping and two
 * decimals, and the external-storage folder that holds downloaded apks.
 */
package com.belbelor.emicaone.utils;

import android.content.Context;
import android.os.Environment;

public class StringFormatUtils {

    public static double power(double a, double b) {
        return Math.pow(a, b);
    }

    public static String moneyFormat(double money, Context context) {
        // In an English locale 106618.55 gives "106,618.55"; other locales change the separators.
        return String.format(context.getResources().getConfiguration().locale, "%,.2f", money);
    }

    public static String getDownloadPath() {
        // The path ends in a slash and is built from the external storage root, not from a
        // Context.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.belbelor.emicaone/files/";
    }
}
