/*
 * Derives a device identifier from build properties.
 */
package com.melderia.pic2word.utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 应用与设备相关工具类
 */
public class AppUtils {
    /**
     * 由设备的硬件信息生成的设备标识，同一台设备每次得到的值相同
     */
    public static String getUniquePsuedoID() {
        String devInfo = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // A name-based UUID of the joined strings, so two devices with the same board, brand,
        // model and product strings get the same id.
        return UUID.nameUUIDFromBytes(devInfo.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
