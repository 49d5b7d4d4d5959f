/*
 * Checks how Utility chooses the server address and the shape of its device id and encrypted
 * token. The alternate address is used only when the event database holds server_alternate as TRUE
 * and the address is not empty. Otherwise it falls back to localhost, even when the
 * server_address_enabled pref is set.
 */
package ru.garreza.bayerconferenceprague2018;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.utility.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void alternateServerNeedsAFlagAndAnAddress() {
        DataStorePrefs prefs = new DataStorePrefs(context);
        prefs.saveStringByKey("ALTER_SERVER_IP", "alt.example");
        // An address alone, without the database flag, still gives localhost.
        assertEquals("localhost", Utility.getServerIp(context));
        new EventSQLiteHelper(context).insertEventVariable(new EventVariable("server_alternate", "TRUE", "server_"));
        assertEquals("alt.example", Utility.getServerIp(context));
        prefs.saveStringByKey("ALTER_SERVER_IP", "");
        prefs.saveBooleanByKey("server_address_enabled", true);
        // The pref flag is set, but with an empty address the result falls back to localhost.
        assertEquals("localhost", Utility.getServerIp(context));
    }

    @Test
    public void deviceIdAndAuthTokenHaveTheirWireForm() {
        // 40 lowercase hex digits, and the same value on every call.
        assertTrue(Utility.getDeviceID(context).matches("[0-9a-f]{40}"));
        assertEquals(Utility.getDeviceID(context), Utility.getDeviceID(context));
        // The Base64-decoded ciphertext is exactly 256 bytes.
        assertEquals(256, Base64.decode(Utility.encryptRsa("PUSH2018|device"), Base64.DEFAULT).length);
    }
}
