/*
 * Declares storage of long values under string keys, plus deadline queries.
 */
package fido.authenticator;

public interface SecureStorage {
	boolean storeValue(String key, long value);
	
	long readValue(String key);
	
	void clearEntry(String key);
	
	long getDeadline();
	
	boolean isBefore(long deadline);
}
