/*
 * Declares the current user's profile: an id, email and phone that are set and read back,
 * attributes typed as string, int, long, float or boolean gathered into one map, and string
 * aliases, each map with per-key removal and a clear-all.
 */
package co.ab180.airbridge;

import java.util.Map;

/**
 * The current user: id, email, phone, typed attributes and aliases.
 */
public interface AirbridgeUser {
    void setId(String userId);

    String getId();

    void setAttribute(String key, String value);

    void setAttribute(String key, int value);

    void setAttribute(String key, long value);

    void setAttribute(String key, float value);

    void setAttribute(String key, boolean value);

    Map<String, Object> getAttributes();

    void removeAttribute(String key);

    void clearAttributes();

    void setEmail(String email);

    String getEmail();

    void setPhone(String phoneNumber);

    String getPhone();

    void setAlias(String key, String value);

    Map<String, String> getAlias();

    void removeAlias(String key);

    void clearAlias();
}
