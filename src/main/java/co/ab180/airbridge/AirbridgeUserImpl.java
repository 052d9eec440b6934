/*
 * Exposes user id, email, phone, attributes and aliases by passing each call straight to the
 * AttributionStore given at construction, with no checks or caching of its own. Reads therefore
 * return whatever the store holds at that moment, and the store alone decides how values are kept.
 */
package co.ab180.airbridge;

import co.ab180.airbridge.internal.storage.attribution.AttributionStore;

import java.util.Map;

public final class AirbridgeUserImpl implements AirbridgeUser {

  /**
   * The only state; set once in the constructor and never reassigned.
   */
  private final AttributionStore delegate;

  public AirbridgeUserImpl(AttributionStore attributionStore) {
    this.delegate = attributionStore;
  }

  @Override
  public void setId(String userId) {
    this.delegate.setId(userId);
  }

  @Override
  public String getId() {
    return this.delegate.getId();
  }

  @Override
  public void setAttribute(String key, String value) {
    // The cast passes the string as an Object, just as the overloads below box int, long, float
    // and boolean, so every attribute type reaches the store as an object value.
    this.delegate.setAttribute(key, (Object) value);
  }

  @Override
  public void setAttribute(String key, int value) {
    this.delegate.setAttribute(key, Integer.valueOf(value));
  }

  @Override
  public void setAttribute(String key, long value) {
    this.delegate.setAttribute(key, Long.valueOf(value));
  }

  @Override
  public void setAttribute(String key, float value) {
    this.delegate.setAttribute(key, Float.valueOf(value));
  }

  @Override
  public void setAttribute(String key, boolean value) {
    this.delegate.setAttribute(key, Boolean.valueOf(value));
  }

  @Override
  public Map<String, Object> getAttributes() {
    // The map comes back exactly as the store returns it; nothing here copies or filters it.
    return this.delegate.getAttributes();
  }

  @Override
  public void removeAttribute(String key) {
    this.delegate.removeAttribute(key);
  }

  @Override
  public void clearAttributes() {
    this.delegate.clearAttributes();
  }

  @Override
  public void setEmail(String email) {
    this.delegate.setEmail(email);
  }

  @Override
  public String getEmail() {
    return this.delegate.getEmail();
  }

  @Override
  public void setPhone(String phoneNumber) {
    this.delegate.setPhone(phoneNumber);
  }

  @Override
  public String getPhone() {
    return this.delegate.getPhone();
  }

  @Override
  public void setAlias(String key, String value) {
    // Aliases are a string-to-string map separate from attributes, handled through their own store
    // calls.
    this.delegate.setAlias(key, value);
  }

  @Override
  public Map<String, String> getAlias() {
    return this.delegate.getAlias();
  }

  @Override
  public void removeAlias(String key) {
    this.delegate.removeAlias(key);
  }

  @Override
  public void clearAlias() {
    this.delegate.clearAlias();
  }
}
