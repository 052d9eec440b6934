package com.tms.sdk;

/** Padding around the expanded image of a custom-layout notification (stored as the ordinal). */
public enum PaddingType {
    HAS_PADDING,
    NO_PADDING
}
