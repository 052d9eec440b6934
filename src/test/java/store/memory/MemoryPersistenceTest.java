/*
 * Checks the in-memory persistence that the MQTT client stores publishes in: entries are kept by
 * key and returned as the same object, remove drops one key, and after close or a new open the
 * store is empty.
 */
package store.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.junit.Test;

public class MemoryPersistenceTest {
    @Test
    public void storesUntilRemovedClosedOrReopened() throws Exception {
        MemoryPersistence store = new MemoryPersistence();
        store.open("client", "dir");
        MqttPersistable message = new MqttPublish("push", new MqttMessage("hi".getBytes()));
        store.put("s-1", message);
        // Two keys may hold the same message object, and both count in keys().
        store.put("s-2", message);
        assertSame(message, store.get("s-1"));
        assertEquals(2, Collections.list(store.keys()).size());
        store.remove("s-1");
        assertFalse(store.containsKey("s-1"));
        assertTrue(store.containsKey("s-2"));
        // After close, get answers null instead of failing, and a put made while closed does not
        // survive the next open.
        store.close();
        assertNull(store.get("s-2"));
        store.put("s-3", message);
        store.open("client", "dir");
        assertFalse(store.containsKey("s-3"));
    }
}
