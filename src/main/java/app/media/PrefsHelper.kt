/*
 * Reads and writes string keys and an HTTPS switch in the private "sp_config" preferences file;
 * writes use commit, which blocks and reports success.
 */
package app.media

import android.content.Context
import com.jalvavan.boai.application.BoxApplication

object PrefsHelper {

    private const val FILE_NAME = "sp_config"
	private const val HTTPS_SWITCH = "HTTPS_SWITCH"

	fun isHttpsEnabled(): Boolean {
		val sp = BoxApplication.requireInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
		// An unset switch reads as false.
		return sp?.getBoolean(HTTPS_SWITCH, false) ?: false
	}

    fun putString(key: String, value: String): Boolean? {
        // Returns null when there is no application instance, otherwise commit's true or false.
        return BoxApplication.getInstance()?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(key, value)
                ?.commit()
    }


    fun getString(key: String): String {
        // A missing key and a missing application instance both read as an empty string.
        return BoxApplication.getInstance()?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                ?.getString(key, "") ?: ""
    }


    fun removeKey(key: String): Boolean? {
        return BoxApplication.getInstance()?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.remove(key)
                ?.commit()
    }


    fun clearAll(): Boolean? {
        return BoxApplication.getInstance()?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.clear()
                ?.commit()
    }

}
