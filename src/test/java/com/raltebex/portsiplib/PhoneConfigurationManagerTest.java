/*
 * Checks that PhoneConfigurationManager keeps the account, user status and codec switches, and
 * that one codec update changes nothing else. A restart is played by Singletons.reset followed by
 * getInstance and loadConfiguration, which must read back what the first instance wrote.
 */
package com.raltebex.portsiplib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PhoneConfigurationManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Finds a setting by preference name; an unknown name fails the test instead of reading as
     * disabled.
     */
    private static boolean enabled(PhoneConfigurationManager configuration, String prefName) {
        for (SettingItem item : configuration.getConfiguredSettings()) {
            if (item.prefName.equals(prefName)) return item.enabled;
        }
        throw new AssertionError(prefName);
    }

    @Test
    public void accountStatusAndCodecsAreKeptAcrossRestarts() throws Exception {
        PhoneConfigurationManager configuration = PhoneConfigurationManager.getInstance(app);
        configuration.loadConfiguration();
        // 301 is what a fresh configuration reports, the same status the service test sees after
        // setDND(false).
        assertEquals(301, configuration.getUserStatus());
        HashMap<String, String> user = new HashMap<>();
        user.put(PhoneConfigurationManager.SIP_USERNAME, "alice");
        user.put(PhoneConfigurationManager.SIP_PASSWORD, "secret");
        user.put(PhoneConfigurationManager.SIP_SERVER, "sip.example.org");
        // The port is stored and read back as a string.
        user.put(PhoneConfigurationManager.SIP_PORT, "5080");
        configuration.updateUserConfiguration(user);
        configuration.updateUserStatus(302);
        // Turns code 3 on; after the restart the GSM entry reads enabled, so that code is GSM's.
        configuration.updateSettingItem(3, true);

        Singletons.reset(); // the app restarts
        configuration = PhoneConfigurationManager.getInstance(app);
        configuration.loadConfiguration();

        HashMap<String, String> stored = configuration.getConfiguredUser();
        assertEquals("alice", stored.get(PhoneConfigurationManager.SIP_USERNAME));
        assertEquals("secret", stored.get(PhoneConfigurationManager.SIP_PASSWORD));
        assertEquals("sip.example.org", stored.get(PhoneConfigurationManager.SIP_SERVER));
        assertEquals("5080", stored.get(PhoneConfigurationManager.SIP_PORT));
        assertEquals(302, configuration.getUserStatus());
        assertEquals(true, enabled(configuration, PhoneConfigurationManager.AUDIOCODEC_GSM));
    }

    @Test
    public void updateSettingItemChangesOnlyThatCode() {
        PhoneConfigurationManager configuration = PhoneConfigurationManager.getInstance(app);
        configuration.loadConfiguration();
        // Compared item by item, at the same indexes, with the list read after the update, so both
        // must keep one order.
        ArrayList<SettingItem> before = configuration.getConfiguredSettings();

        configuration.updateSettingItem(PhoneConfigurationManager.defineAudioCodec("AUDIOCODEC_PCMA"), false);

        ArrayList<SettingItem> after = configuration.getConfiguredSettings();
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            // Only the item with code 8, the one the test expects defineAudioCodec to give for
            // PCMA, must turn off; every other keeps its old flag.
            boolean expected = before.get(i).code == 8 ? false : before.get(i).enabled;
            assertEquals(before.get(i).prefName, expected, after.get(i).enabled);
        }
        // Without this, a PCMA already off would let the test pass with nothing changed.
        assertEquals(true, before.get(0).enabled); // PCMA was on
    }
}
