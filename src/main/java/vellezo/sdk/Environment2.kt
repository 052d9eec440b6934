package vellezo.sdk

/**
 * Each constant's ordinal follows declaration order, so reordering the entries changes those
 * values.
 */
enum class Environment2 {
    Development,
    Staging,
    Production
}
