/*
 * Names the numeric tags and algorithm ids of the UAF authenticator layer, each constant carrying
 * its wire value. getValue encodes a constant. toEnumType decodes by scanning values() and falls
 * back to the first constant (UNKNOWN, or NONE for key formats) when nothing matches, so an
 * unknown number never throws.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator;

/**
 * Tag and algorithm numbers of the FIDO UAF 1.0 authenticator command layer (values from the
 * public UAF registry of predefined values). TlvMessageParser switches on AuthCmdTag.ordinal(),
 * so its order is fixed: one default constant, then the tags in low-byte order.
 */
public final class CommonConstants {

    private CommonConstants() {
    }

    public enum CommandTag {
        /**
         * Value 0 also serves as toEnumType's not-found result.
         */
        UNKNOWN(0),
        /**
         * Commands use high byte 0x34 and their responses 0x36 with the same low byte; GETINFO
         * 0x3401 is answered by 0x3601.
         */
        TAG_UAFV1_GETINFO_CMD(0x3401),
        TAG_UAFV1_GETINFO_CMD_RESPONSE(0x3601),
        TAG_UAFV1_REGISTER_CMD(0x3402),
        TAG_UAFV1_REGISTER_CMD_RESPONSE(0x3602),
        TAG_UAFV1_SIGN_CMD(0x3403),
        TAG_UAFV1_SIGN_CMD_RESPONSE(0x3603),
        TAG_UAFV1_DEREGISTER_CMD(0x3404),
        TAG_UAFV1_DEREGISTER_CMD_RESPONSE(0x3604),
        TAG_UAFV1_OPEN_SETTINGS_CMD(0x3406),
        TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE(0x3606);

        private final int value;

        CommandTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CommandTag toEnumType(int value) {
            for (CommandTag t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return UNKNOWN;
        }

        public static boolean isCommandTag(int value) {
            // The mask keeps a response tag from passing as a command. 0x3601 fails the 0x3400
            // test even though toEnumType knows it, and an unlisted 0x3405 passes the mask but
            // maps to UNKNOWN.
            return value != 0 && (value & 0xFF00) == 0x3400 && toEnumType(value) != UNKNOWN;
        }

        public static boolean isCommandResponseTag(int value) {
            // Mirror of isCommandTag for the 0x36 range: 0x3602 gives true, 0x3402 false.
            return value != 0 && (value & 0xFF00) == 0x3600 && toEnumType(value) != UNKNOWN;
        }
    }

    public enum AuthCmdTag {
        UNKNOWN(0),
        /**
         * Most tags have high byte 0x28, but the username-and-keyhandle and authenticator-info
         * tags use 0x38. The low bytes run from 0x01 to 0x12 in declaration order.
         */
        TAG_KEYHANDLE(0x2801),
        TAG_USERNAME_AND_KEYHANDLE(0x3802),
        TAG_USERVERIFY_TOKEN(0x2803),
        TAG_APPID(0x2804),
        TAG_KEYHANDLE_ACCESS_TOKEN(0x2805),
        TAG_USERNAME(0x2806),
        TAG_ATTESTATION_TYPE(0x2807),
        TAG_STATUS_CODE(0x2808),
        TAG_AUTHENTICATOR_METADATA(0x2809),
        TAG_ASSERTION_SCHEME(0x280A),
        TAG_TC_DISPLAY_PNG_CHARACTERISTICS(0x280B),
        TAG_TC_DISPLAY_CONTENT_TYPE(0x280C),
        TAG_AUTHENTICATOR_INDEX(0x280D),
        TAG_API_VERSION(0x280E),
        TAG_AUTHENTICATOR_ASSERTION(0x280F),
        TAG_TRANSACTION_CONTENT(0x2810),
        TAG_AUTHENTICATOR_INFO(0x3811),
        TAG_SUPPORTED_EXTENSION_ID(0x2812);

        private final int value;

        AuthCmdTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Zero or any unlisted tag gives UNKNOWN.
         */
        public static AuthCmdTag toEnumType(int value) {
            for (AuthCmdTag t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    public enum UAFProtocolTag {
        UNKNOWN(0),
        /**
         * The constants split by high byte: 0x3E for the assertion, KRD, signed-data and
         * attestation-basic tags, 0x2E for the rest.
         */
        TAG_UAFV1_REG_ASSERTION(0x3E01),
        TAG_UAFV1_AUTH_ASSERTION(0x3E02),
        TAG_UAFV1_KRD(0x3E03),
        TAG_UAFV1_SIGNED_DATA(0x3E04),
        TAG_ATTESTATION_CERT(0x2E05),
        TAG_SIGNATURE(0x2E06),
        TAG_ATTESTATION_BASIC_FULL(0x3E07),
        TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
        TAG_KEYID(0x2E09),
        TAG_FINAL_CHALLENGE(0x2E0A),
        TAG_AAID(0x2E0B),
        TAG_PUB_KEY(0x2E0C),
        TAG_COUNTERS(0x2E0D),
        TAG_ASSERTION_INFO(0x2E0E),
        TAG_AUTHENTICATOR_NONCE(0x2E0F),
        TAG_TRANSACTION_CONTENT_HASH(0x2E10);

        private final int value;

        UAFProtocolTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Zero or any unlisted tag gives UNKNOWN.
         */
        public static UAFProtocolTag toEnumType(int value) {
            for (UAFProtocolTag t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    public enum AuthenticationAlgorithm {
        UNKNOWN(0),
        /**
         * RAW and DER come in pairs: odd ids are RAW, the next even id the DER form of the same
         * algorithm.
         */
        UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW(0x0001),
        UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER(0x0002),
        UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW(0x0003),
        UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER(0x0004),
        UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW(0x0005),
        UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER(0x0006);

        private final int value;

        AuthenticationAlgorithm(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AuthenticationAlgorithm toEnumType(int value) {
            for (AuthenticationAlgorithm a : values()) {
                if (a.value == value) {
                    return a;
                }
            }
            return UNKNOWN;
        }

        /** Every UAF 1.0 signature algorithm hashes with SHA-256. */
        public static String getHashAlgorithm(AuthenticationAlgorithm algorithm) {
            // Null and UNKNOWN give null instead of an algorithm name.
            return algorithm == null || algorithm == UNKNOWN ? null : "SHA-256";
        }
    }

    public enum PubKeyRepresentationFormat {
        /** No public key format: written as nothing (sign assertions carry no key). */
        NONE(0),
        /**
         * Formats start at 0x0100 so 0 is free for NONE; even values are RAW, odd ones DER.
         */
        UAF_ALG_KEY_ECC_X962_RAW(0x0100),
        UAF_ALG_KEY_ECC_X962_DER(0x0101),
        UAF_ALG_KEY_RSA_2048_PSS_RAW(0x0102),
        UAF_ALG_KEY_RSA_2048_PSS_DER(0x0103);

        private final int value;

        PubKeyRepresentationFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PubKeyRepresentationFormat toEnumType(int value) {
            for (PubKeyRepresentationFormat f : values()) {
                if (f.value == value) {
                    return f;
                }
            }
            // Falls back to NONE rather than an UNKNOWN constant, so an unlisted format decodes as
            // no key.
            return NONE;
        }
    }
}
