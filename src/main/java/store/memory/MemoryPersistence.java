/*
 * Keeps MQTT client persisted data in a Hashtable in memory, so nothing outlives the process. open
 * creates the table and must run before any other method, because store is null until then and
 * every other method would throw NullPointerException. close and clear both empty the table, and
 * calling open again replaces it with a new empty one.
 */
package store.memory;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import java.util.Enumeration;
import java.util.Hashtable;

public class MemoryPersistence implements MqttClientPersistence {
	private Hashtable store;

	@Override
	public MqttPersistable get(String key) throws MqttPersistenceException {
		// Returns null when the key is absent.
		MqttPersistable ret=(MqttPersistable)store.get(key);
		return ret;
	}

	@Override
	public void put(String key, MqttPersistable persistable) throws MqttPersistenceException {
		// Hashtable rejects a null key or value with NullPointerException.
		store.put(key, persistable);
	}

	@Override
	public Enumeration keys() throws MqttPersistenceException {
		return store.keys();
	}

	@Override
	public void clear() throws MqttPersistenceException {
		store.clear();
	}
	
	@Override
	public void close() throws MqttPersistenceException {	
		store.clear();
	}

	@Override
	public void open(String persistenceId,String persistenceDirectory) throws MqttPersistenceException {
		// Both the id and the directory are ignored, because nothing is written outside this
		// table.
		store = new Hashtable();
	}

	@Override
	public void remove(String key) throws MqttPersistenceException {
		store.remove(key);
	}

	@Override
	public boolean containsKey(String key)  throws MqttPersistenceException {
		return store.containsKey(key);
	}

}
