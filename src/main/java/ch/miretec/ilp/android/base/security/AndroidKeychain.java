package ch.miretec.ilp.android.base.security;

import android.app.Activity;
import android.content.Context;

import ch.miretec.ilp.android.base.AppUtils;
import ch.miretec.ilp.base.text.Keychain;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The keychain the app starts with: an empty keystore in memory, locked with the device's Android
 * id. It has no file, so it is never saved; initKeychains later installs the file keychains.
 */
public class AndroidKeychain extends Keychain {
    private static Logger logger = Logger.getLogger(AndroidKeychain.class);

    public AndroidKeychain(Context context, Activity activity) {
        super();
        try {
            loadStore(String.valueOf(AppUtils.getAndroidId(context)).toCharArray(), null);
        } catch (IOException e) {
            logger.error("Could not create the keystore", e);
        }
    }
}
