/*
 * Wraps one private SharedPreferences file with a getter and a setter per key, so every instance,
 * wherever it is created, sees the same values. Writes use apply, which updates memory at once and
 * saves to disk in the background. Each getter names its own default for a missing key: null for
 * the member number, username, password and emergency number. The registration id and session id
 * default to "", the app version to "0", and both flags to false.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's stored settings and login, kept in SharedPreferences.
 */
public class AppPreferences {

    private static final String SETUP_DONE = "setupDone";
    private static final String MEMBER_NUMBER = "memberNumber";
    private static final String APP_VERSION = "appVersion";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String REG_ID = "regId";
    private static final String DEVICE_REGISTERED = "deviceRegistered";
    private static final String DEVICE_ID = "deviceId";
    private static final String SID = "sid";
    private static final String SECURITY_LEVEL = "securityLevel";
    private static final String EMERGENCY_CONTACT_NUMBER = "emergencyContactNumber";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // This file name is what ties all instances together; renaming it would lose every stored
        // value.
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public boolean isSetupDone() {
        return preferences.getBoolean(SETUP_DONE, false);
    }

    public void setSetupDone(boolean setupDone) {
        preferences.edit().putBoolean(SETUP_DONE, setupDone).apply();
    }

    public String getMemberNumber() {
        return preferences.getString(MEMBER_NUMBER, null);
    }

    public void setMemberNumber(String memberNumber) {
        preferences.edit().putString(MEMBER_NUMBER, memberNumber).apply();
    }

    public String getAppVersion() {
        // Stays "0" until FileHandler copies a home plist's appVersion here; a plist without that
        // key leaves the last value in place.
        return preferences.getString(APP_VERSION, "0");
    }

    public void setAppVersion(String appVersion) {
        preferences.edit().putString(APP_VERSION, appVersion).apply();
    }

    public String getUsername() {
        return preferences.getString(USERNAME, null);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    /**
     * Both keys are written in a single edit, so they change together.
     */
    public void updateUsernamePassword(String username, String password) {
        preferences.edit().putString(USERNAME, username).putString(PASSWORD, password).apply();
    }

    /**
     * After this, getUsername and getPassword return null, and isCredentialAvailable in
     * BasicActivity returns false.
     */
    public void removeLoginCredential() {
        preferences.edit().remove(USERNAME).remove(PASSWORD).apply();
    }

    public String getRegId() {
        return preferences.getString(REG_ID, "");
    }

    public void setRegId(String regId) {
        preferences.edit().putString(REG_ID, regId).apply();
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean(DEVICE_REGISTERED, false);
    }

    public void setDeviceRegistered(boolean deviceRegistered) {
        preferences.edit().putBoolean(DEVICE_REGISTERED, deviceRegistered).apply();
    }

    /**
     * An id made for this install on first use.
     */
    public String getDeviceId() {
        // Generated on first call and saved, so later calls return the same value until the app's
        // data is cleared.
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public String getSID() {
        return preferences.getString(SID, "");
    }

    public void setSID(String sid) {
        preferences.edit().putString(SID, sid).apply();
    }

    public void updateSecurityLevel(String securityLevel) {
        preferences.edit().putString(SECURITY_LEVEL, securityLevel).apply();
    }

    public String getEmergencyContactNumber() {
        // Null until it is set. BasicActivity reads it when an emergency page returns OK and dials
        // what it holds.
        return preferences.getString(EMERGENCY_CONTACT_NUMBER, null);
    }

    public void setEmergencyContactNumber(String emergencyContactNumber) {
        preferences.edit().putString(EMERGENCY_CONTACT_NUMBER, emergencyContactNumber).apply();
    }
}
