/*
 * Groups device facts (screen size, stored token, account email) and registration-record storage
 * behind one interface. DeviceEnvironment implements it with Android services.
 */
package uaf.asm;

import storage.AuthRecord;

import java.util.List;

public interface Environment2 {
	List<AuthRecord> getRegistrations();

	String getAccountEmail();

	boolean isRegistered(int id, String extra, String pubKey, String some);

	void saveRecord(int id, String extra, String pubKey, String some, String token, String some2);

	List<AuthRecord> getRecords(int id);

	String getScreenSize();

	String getAsmToken();
}
