/*
 * Holds the research profiles together with the id of the selected profile, if any.
 */
package com.alrerio.vpn

data class StoredResearchProfiles(
    val profiles: List<ResearchProfile>,
    val selectedId: String?,
)
