/*
 * Splits a server label into a leading emoji icon and the remaining name text. parse takes the
 * first emoji cluster from nextEmojiCluster as the icon, then keeps consuming clusters so that
 * every leading emoji is removed from the name. A cluster is either a pair of regional indicators,
 * or an emoji code point with its modifiers and any zero-width-joiner continuations. A label with
 * no leading cluster takes its icon from text matching in inferredCountryIcon, and its name is the
 * fully trimmed label.
 */
package com.alrerio.vpn

import java.util.Locale

object ServerDisplayNameParser {
    fun parse(value: String): ServerDisplayName {
        val trimmed = value.trimStart()
        if (trimmed.isBlank()) return ServerDisplayName(icon = null, displayName = "")

        val firstCluster = nextEmojiCluster(trimmed, 0) ?: return ServerDisplayName(
            icon = inferredCountryIcon(trimmed),
            displayName = value.trim(),
        )
        val icon = firstCluster.value
        // For example, a flag pair, a space, another emoji, then " Warsaw" gives the flag as icon
        // and "Warsaw" as name; only the first cluster is kept.
        var index = firstCluster.endIndex
        while (true) {
            val nextCluster = nextEmojiCluster(trimmed, index) ?: break
            index = nextCluster.endIndex
        }
        return ServerDisplayName(
            icon = icon,
            displayName = trimmed.substring(index).trimStart(),
        )
    }

    private fun nextEmojiCluster(value: String, startIndex: Int): EmojiCluster? {
        // Whitespace is skipped first, so space-separated emoji still form one leading run.
        val start = skipWhitespace(value, startIndex)
        if (start >= value.length) return null

        val first = value.codePointAt(start)
        val firstEnd = start + Character.charCount(first)
        // Regional indicators count only in pairs; a lone one returns null and ends the run. Each
        // is a supplementary code point taking two chars.
        if (isRegionalIndicator(first)) {
            if (firstEnd >= value.length) return null
            val second = value.codePointAt(firstEnd)
            if (!isRegionalIndicator(second)) return null
            val end = firstEnd + Character.charCount(second)
            return EmojiCluster(value.substring(start, end), end)
        }

        if (!isEmojiCodePoint(first)) return null

        var end = consumeEmojiModifiers(value, firstEnd)
        while (end < value.length) {
            val joiner = value.codePointAt(end)
            // A joiner that ends the text, or is followed by a non-emoji, is not consumed; end
            // stays before it.
            if (joiner != ZERO_WIDTH_JOINER) break
            val afterJoiner = end + Character.charCount(joiner)
            if (afterJoiner >= value.length) break
            val next = value.codePointAt(afterJoiner)
            if (!isEmojiCodePoint(next) && !isRegionalIndicator(next)) break
            end = consumeEmojiModifiers(value, afterJoiner + Character.charCount(next))
        }

        return EmojiCluster(value.substring(start, end), end)
    }

    private fun skipWhitespace(value: String, startIndex: Int): Int {
        var index = startIndex
        while (index < value.length && value[index].isWhitespace()) {
            index += 1
        }
        return index
    }

    private fun consumeEmojiModifiers(value: String, startIndex: Int): Int {
        var index = startIndex
        while (index < value.length) {
            val codePoint = value.codePointAt(index)
            // Variation selector 16, skin-tone modifiers and the combining keycap are absorbed
            // into the current cluster.
            if (codePoint == VARIATION_SELECTOR_16 ||
                codePoint in SKIN_TONE_RANGE ||
                codePoint == COMBINING_ENCLOSING_KEYCAP
            ) {
                index += Character.charCount(codePoint)
                continue
            }
            return index
        }
        return index
    }

    private fun isEmojiCodePoint(codePoint: Int): Boolean =
        codePoint in 0x1F300..0x1FAFF ||
            codePoint in 0x2600..0x27BF ||
            codePoint in 0x2300..0x23FF

    private fun isRegionalIndicator(codePoint: Int): Boolean = codePoint in 0x1F1E6..0x1F1FF

    private fun inferredCountryIcon(value: String): String? {
        // Root-locale upper-casing keeps matching independent of the device locale; null when no
        // pattern matches.
        val upper = value.uppercase(Locale.ROOT)
        return when {
            "".toRegex().containsMatchIn(upper) -> ""
            "(^|\\s)(PL|POLAND|POLSKA)(\\s|$)".toRegex().containsMatchIn(upper) -> ""
            "".toRegex().containsMatchIn(upper) -> ""
            else -> null
        }
    }

    /**
     * endIndex is the exclusive end position in the string that was scanned.
     */
    private data class EmojiCluster(val value: String, val endIndex: Int)

    private const val VARIATION_SELECTOR_16 = 0xFE0F
    private const val ZERO_WIDTH_JOINER = 0x200D
    private const val COMBINING_ENCLOSING_KEYCAP = 0x20E3
    private val SKIN_TONE_RANGE = 0x1F3FB..0x1F3FF
}
