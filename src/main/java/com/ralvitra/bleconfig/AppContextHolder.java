/*
 * Holds the application context that BleNetConfig saves and BleConfigManager reads.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

public class AppContextHolder {

    public static Context context;
}
