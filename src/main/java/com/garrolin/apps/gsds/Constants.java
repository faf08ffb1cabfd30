/*
 * Central constants for the app: the server endpoints for the version check, orders, speed-up and
 * recharge pay objects, plus the WeChat application id.
 */
package com.garrolin.apps.gsds;

/**
 * 常量
 */
public class Constants {
    /**
     * 版本更新接口地址
     */
    public static final String URL_VERSION="http://api.example/index.php/wap/getversion/";

    /**
     * 订单接口地址
     */
    public static final String URL_ORDER="http://api.example/index.php/wap/wxpay/";

    /**
     * 加速接口地址
     */
    public static final String URL_SPEED_UP="http://api.example/index.php/memberpanel/speedUp/";

    /**
     * WeChat application identifier.
     */
    public static final String WX_APP_ID="YOUR_WX_APP_ID";

    public static final String URL_RECHARGE_PAY_OBJECTS="http://api.example/index.php/wap/getpayobjects/60005";
}
