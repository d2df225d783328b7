/*
 * Holds a version-check result: download link, same-version flag, level, number and dated release
 * notes.
 */
package com.jalvavan.boai.entity

data class CheckVersionBean(
    var downloadUrl: String,
    var sameVersion: Boolean,
    var versionHistory: List<VersionHistory>,
    var versionLevel: Int,
    var versionNo: String
) {
    data class VersionHistory(
        var versionDesc: String,
        var versionTime: Long
    )
}
