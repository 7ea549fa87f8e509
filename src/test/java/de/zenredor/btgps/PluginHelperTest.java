/*
 * Checks PluginHelper's three ways of asking a list of plugin connections. useAlternateSource
 * needs every answering plugin to say true, beforeParse passes the line through each plugin in
 * list order, and getNMEA returns the first sentence that is not null. In each case, a plugin that
 * throws RemoteException or has no service is skipped. A null or empty list gives false.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import de.zenredor.btgps.PluginHelper.PluginServiceConnection;
import de.zenredor.btgps.plugin.IBtgpsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PluginHelperTest {

    /**
     * A connection whose service was never set, standing for a plugin that is not bound yet.
     */
    private static final PluginServiceConnection NOT_CONNECTED = new PluginServiceConnection();

    @Test
    public void allPluginsMustAgreeAndFailingOnesAreSkipped() {
        // A null or empty list gives false, so having no plugins means no alternate source.
        assertFalse(PluginHelper.useAlternateSource(null));
        assertFalse(PluginHelper.useAlternateSource(Collections.<PluginServiceConnection>emptyList()));
        assertTrue(PluginHelper.useAlternateSource(Arrays.asList(plugin(true), plugin(true))));
        assertFalse(PluginHelper.useAlternateSource(Arrays.asList(plugin(false), plugin(true))));
        // A true, a throwing plugin and an unbound one still give true, because only plugins that
        // answer vote.
        assertTrue(PluginHelper.useAlternateSource(Arrays.asList(
                plugin(true), plugin(new RemoteException()), NOT_CONNECTED)));
    }

    @Test
    public void beforeParseChainsAndTheFirstNmeaWins() {
        // "1" and then "2" are appended in list order, while the throwing and unbound plugins
        // leave the line as it was, giving "$GPGGA,12".
        assertEquals("$GPGGA,12", PluginHelper.beforeParse("$GPGGA,", Arrays.asList(
                plugin("1"), plugin(new RemoteException()), NOT_CONNECTED, plugin("2"))));
        // The null answer is skipped, and "1" from the earlier plugin is returned rather than "2".
        assertEquals("1", PluginHelper.getNMEA(Arrays.asList(
                plugin(null), plugin(new RemoteException()), NOT_CONNECTED, plugin("1"), plugin("2"))));
        // When no plugin supplies a sentence, the result is null.
        assertNull(PluginHelper.getNMEA(Arrays.asList(plugin(null), NOT_CONNECTED)));
    }

    /** A bound plugin that answers every call with the answer, throws it, or appends it to the line. */
    private static PluginServiceConnection plugin(final Object answer) {
        PluginServiceConnection connection = new PluginServiceConnection();
        connection.service = (IBtgpsPlugin) Proxy.newProxyInstance(IBtgpsPlugin.class.getClassLoader(),
                new Class<?>[]{IBtgpsPlugin.class}, (proxy, method, args) -> {
                    if (answer instanceof RemoteException) {
                        throw (RemoteException) answer;
                    }
                    // For beforeParse the answer is appended to the incoming line; any other
                    // method returns the answer as it is, e.g. true or false for
                    // useAlternateSource.
                    return "beforeParse".equals(method.getName()) ? args[0] + (String) answer : answer;
                });
        return connection;
    }
}
