package co.ab180.airbridge;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static final int airbridge_auto_backup_rules = 2132017152;
    }

    public static final class array {
        private array() {}
        public static final int co_ab180_airbridge_custom_domains;

        static {
            co_ab180_airbridge_custom_domains = 2130903041;
        }
    }
}
