/*
 * Orders pairs by their Instant component, earliest first, ignoring the second value.
 */
package com.alrerio.vpn

import java.time.Instant
import java.util.Comparator

private class TimelineDeltasComparator : Comparator<Pair<Instant, *>> {
    override fun compare(a: Pair<Instant, *>, b: Pair<Instant, *>): Int =
        a.first.compareTo(b.first)
}
