/*
 * Carries one screen's list of elements, plus app-wide values that only the home plist sets.
 * FileHandler writes the static fields when it reads home.plist, and other code reads them from
 * anywhere. They stay null until then, and each read of home replaces all five, so a key missing
 * from the plist becomes null.
 */
package com.quamelia.entity;

import java.util.List;

/**
 * A screen read from a plist. The app-wide values come from home.plist and are kept when it is read.
 */
public class Screen {

    private static String appType;
    private static String loginUrl;
    private static String loginPage;
    private static String incorrectText;
    private static String forgotPasswordUrl;

    private final List<ScreenElement> screenElements;

    public Screen(List<ScreenElement> screenElements) {
        this.screenElements = screenElements;
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    /**
     * Overwrites all five together; the tests pass five nulls here to clear state between runs.
     */
    public static void setHomeValues(String appType, String loginUrl, String loginPage,
                                     String incorrectText, String forgotPasswordUrl) {
        Screen.appType = appType;
        Screen.loginUrl = loginUrl;
        Screen.loginPage = loginPage;
        Screen.incorrectText = incorrectText;
        Screen.forgotPasswordUrl = forgotPasswordUrl;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getLoginPage() {
        return loginPage;
    }

    public static String getIncorrectText() {
        // The only getter with a fallback: a missing incorrectText reads as "", so callers can
        // compare without checking for null.
        return incorrectText == null ? "" : incorrectText;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }
}
