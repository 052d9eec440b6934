/*
 * Groups the OIDC and FIDO value enums. Each enum maps a constant to the text sent on the wire,
 * and three of them also map text back to a constant by a linear scan.
 */
package com.skplanet.fido.uaf.tidclient.util;

/** Values of the OIDC authorize request the RP server takes. Lookups of unknown text give null. */
public final class Request {
    private Request() {
    }

    /**
     * Only the forward mapping exists here; there is no lookup from text back to a FIDO_TYPE.
     */
    public enum FIDO_TYPE {
        REG("reg"), AUTH("auth"), DEREG("dereg");

        private final String op;

        FIDO_TYPE(String op) {
            this.op = op;
        }

        public String getOp() {
            return op;
        }
    }

    public enum RESPONSE_TYPE {
        /**
         * CODE_ID_TOKEN is a space-separated pair, so a lookup needs the exact text "code
         * id_token" with one space.
         */
        CODE("code"), TOKEN("token"), ID_TOKEN("id_token"), CODE_ID_TOKEN("code id_token");

        private final String type;

        RESPONSE_TYPE(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Compares case-sensitively with the constant's text on the left, so a null value matches
         * nothing and returns null instead of throwing.
         */
        public static RESPONSE_TYPE getType(String value) {
            for (RESPONSE_TYPE t : values()) {
                if (t.type.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum DISPLAY {
        PAGE("page"), POPUP("popup"), TOUCH("touch"), WAP("wap");

        private final String display;

        DISPLAY(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }

        public static DISPLAY getDisplay(String value) {
            for (DISPLAY d : values()) {
                if (d.display.equals(value)) {
                    return d;
                }
            }
            return null;
        }
    }

    public enum PROMPT {
        /**
         * The fido_ values extend the standard prompt values. getValue("FIDO_AUTH") gives null
         * because case matters.
         */
        NONE("none"), LOGIN("login"), CONSENT("consent"), SELECT_ACCOUNT("select_account"),
        FIDO_REG("fido_reg"), FIDO_AUTH("fido_auth"), FIDO_DEREG("fido_dereg");

        private final String value;

        PROMPT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static PROMPT getValue(String text) {
            for (PROMPT p : values()) {
                if (p.value.equals(text)) {
                    return p;
                }
            }
            return null;
        }
    }
}
