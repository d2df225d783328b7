package app.config

import app.media.DeviceInfo
import app.media.PrefsHelper

object AppConfig {
	const val clientId = "YOUR_CLIENT_ID"
    const val baseUrl = "http://api.example/"
    const val maxCount = 999
    const val initialValue = 0
    lateinit var projectId: String
    lateinit var zipPath: String
    /**
     * Evaluated when AppConfig is first used, and it needs the application instance to get the
     * package name.
     */
    var appWebDir = "/data/data/" + DeviceInfo.getPackageName() + "/app_webpage"
    var wwwSuffix = "/www"
    var indexUrl = "https://web.example/app/index.html"
    /**
     * Takes the value of appWebDir at init; later changes to appWebDir do not carry over.
     */
    var currentWebDir = appWebDir
	
    /**
     * projectId and zipPath must be assigned first, or reading them throws.
     */
    fun updateSource(value: String) {
        setCommitUrl("https://gitlab.example/api/v4/projects/${projectId}/repository/commits/${value}")
        setFileUrl("https://gitlab.example/api/v4/projects/${projectId}/repository/files/${zipPath}/raw?ref=${value}")
    }
	
    fun setCommitUrl(url: String) {
        // the URL is not stored
    }

    fun setFileUrl(url: String) {
        // the URL is not stored
    }

    /** The web payload's `code` on success. */
    fun getSuccessCode(): Int = 0

    /** The web payload's `code` on failure. */
    fun getFailCode(): Int = -1

    fun getHomeUrl(): String = indexUrl

    /** Keeps the branch the page chose with the app's settings. */
    fun setBranch(branch: String) {
        PrefsHelper.putString("branch", branch)
    }
}
