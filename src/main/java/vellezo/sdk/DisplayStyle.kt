/*
 * Two-way choice between an icon and a text presentation.
 */
package vellezo.sdk

enum class DisplayStyle {
    Icon, Text
}
