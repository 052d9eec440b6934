/*
 * Lists the three environments, Development, Staging and Production, in ordinal order.
 */
package vellezo.sdk

enum class Environment {
    Development,
    Staging,
    Production
}
