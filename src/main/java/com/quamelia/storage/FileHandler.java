/*
 * Moves plists between the backend and the app's private files directory. storePlist checks that
 * downloaded text parses before writing it under the plist's name, and getScreen parses that file
 * into a Screen of elements. Reading home.plist has side effects: it sets Screen's app-wide values
 * and copies appVersion into AppPreferences, so those are current only after home has been read.
 * Both methods catch failures, log them, and return false or null instead of throwing.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the plists that the backend serves and reads them back as screens.
 */
public class FileHandler {

    private static final String TAG = "FileHandler";
    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    /**
     * Stores a plist when it parses; false when it does not.
     */
    public boolean storePlist(String plistName, String data) {
        // The same UTF-8 bytes are parsed and then written, so the file holds exactly the text
        // that was checked.
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        try {
            // Parsing comes first, so a malformed download throws before the file is opened and
            // any earlier copy stays intact.
            PropertyListParser.parse(bytes);
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), plistName))) {
                out.write(bytes);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not store " + plistName, e);
            return false;
        }
    }

    /**
     * The stored plist as a screen, null when it is not stored yet.
     */
    public Screen getScreen(String plistName) {
        File file = new File(context.getFilesDir(), plistName);
        if (!file.exists()) {
            return null;
        }
        try {
            // The cast throws when the root is not a dictionary, and the catch turns that into
            // null.
            NSDictionary root = (NSDictionary) PropertyListParser.parse(file);
            List<ScreenElement> screenElements = new ArrayList<>();
            NSObject elements = root.objectForKey("elements");
            // A missing or non-array "elements" gives an empty list, not an error.
            if (elements instanceof NSArray) {
                for (NSObject object : ((NSArray) elements).getArray()) {
                    // An element that is not a dictionary throws, and the whole screen fails, not
                    // just that item.
                    NSDictionary element = (NSDictionary) object;
                    // Missing keys default to "". Example: "Bare|web" yields typeExtra "", and a
                    // title-only element yields type "", which handleEvent ignores.
                    screenElements.add(new ScreenElement(getString(element, "title", ""),
                            getString(element, "type", ""), getString(element, "typeExtra", "")));
                }
            }
            // Only home.plist supplies app-wide values; the root keys of other plists are ignored.
            if (plistName.equals("home.plist")) {
                Screen.setHomeValues(getString(root, "appType", null), getString(root, "loginUrl", null),
                        getString(root, "loginPage", null), getString(root, "incorrectText", null),
                        getString(root, "forgotPasswordUrl", null));
                String appVersion = getString(root, "appVersion", null);
                // A missing appVersion keeps the stored version instead of resetting it.
                if (appVersion != null) {
                    new AppPreferences(context).setAppVersion(appVersion);
                }
            }
            return new Screen(screenElements);
        } catch (Exception e) {
            Log.e(TAG, "Could not read " + plistName, e);
            return null;
        }
    }

    private static String getString(NSDictionary dictionary, String key, String defaultValue) {
        NSObject value = dictionary.objectForKey(key);
        // Any value that is present is turned into text with toString; only a missing key falls
        // back to the default.
        return value == null ? defaultValue : value.toString();
    }
}
