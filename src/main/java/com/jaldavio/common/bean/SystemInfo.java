/*
 * Carries the device and screen facts the game asks for. Gson turns it into JSON by reading the
 * private fields directly, so each field name is the key the game sees, and renaming a field
 * changes the message. The class has setters only: it is filled and then serialised. Window sizes
 * are kept apart from screen sizes, and the status bar height has its own field.
 */
package com.jaldavio.common.bean;

/**
 * What getSystemInfo() tells the game; Gson writes its fields under these names.
 */
public class SystemInfo {
    private String brand;
    private String model;
    private int screenHeight;
    private int screenWidth;
    private int windowHeight;
    private int windowWidth;
    private String imei;
    private String deviceId;
    private int statusBarHeight;
    private String language;
    /**
     * A long rather than an int. Gson writes it as a plain number, and GameTest reads it back with
     * getInt.
     */
    private long androidVersion;
    private String countryCode;
    private int phoneType;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAndroidVersion(long androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }
}
