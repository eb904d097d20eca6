package com.alrerio.vpn

import java.util.Comparator

// Orders entries by their first counter, largest first.
private class RouteDistributionComparator : Comparator<Map.Entry<String, LongArray>> {
    /**
     * Every value array needs at least one element, or indexing throws.
     */
    override fun compare(a: Map.Entry<String, LongArray>, b: Map.Entry<String, LongArray>): Int =
        b.value[0].compareTo(a.value[0])
}
