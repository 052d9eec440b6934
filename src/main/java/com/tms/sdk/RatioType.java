package com.tms.sdk;

/** Aspect of the expanded image of a custom-layout notification (stored as the ordinal). */
public enum RatioType {
    FIXED,
    FLEXIBLE
}
