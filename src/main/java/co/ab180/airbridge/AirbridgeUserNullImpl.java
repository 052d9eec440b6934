/*
 * User that keeps only id, email and phone, in plain fields of this instance, and ignores
 * attributes and aliases. Setters for those three overwrite the field and getters return it, so
 * values last only as long as this object.
 */
package co.ab180.airbridge;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AirbridgeUserNullImpl implements AirbridgeUser {

  private String userId;

  private String email;

  private String phone;

  /**
   * All three fields start null, so each getter returns null until its setter is called.
   */
  public AirbridgeUserNullImpl() {
    this(null, null, null);
  }

  public AirbridgeUserNullImpl(
          final String userId, final String email, final String phone
  ) {
    this.userId = userId;
    this.email = email;
    this.phone = phone;
  }

  @Override public void setId(String userId) {
    this.userId = userId;
  }

  @Override public String getId() {
    return this.userId;
  }

  /**
   * Attribute writes of every type are dropped, consistent with getAttributes reporting no
   * attributes.
   */
  @Override public void setAttribute(String s, String s1) {

  }

  @Override public void setAttribute(String s, int i) {

  }

  @Override public void setAttribute(String s, long l) {

  }

  @Override public void setAttribute(String s, float v) {

  }

  @Override public void setAttribute(String s, boolean b) {

  }

  @Override
  public Map<String, Object> getAttributes() {
    // A new empty map on each call, so changes a caller makes to it are neither kept nor seen by
    // later calls.
    return new LinkedHashMap<String, Object>();
  }

  @Override public void removeAttribute(String s) {

  }

  @Override public void clearAttributes() {

  }

  @Override public void setEmail(String email) {
    this.email = email;
  }

  @Override public String getEmail() {
    return this.email;
  }

  @Override public void setPhone(String phoneNumber) {
    this.phone = phoneNumber;
  }

  @Override public String getPhone() {
    return this.phone;
  }

  /**
   * Alias writes are discarded; getAlias below likewise returns a fresh empty map each time.
   */
  @Override public void setAlias(String s, String s1) {

  }

  @Override
  public Map<String, String> getAlias() {
    return new LinkedHashMap<String, String>();
  }

  @Override public void removeAlias(String s) {

  }

  @Override public void clearAlias() {

  }
}
