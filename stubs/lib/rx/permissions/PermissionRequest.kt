/*
 * Stand-in for a runtime-permission helper (RxPermissions style) that is not served here.
 * request(...) answers whether all the permissions are granted: at once when they are, otherwise
 * after asking the activity and reading its permission result.
 */
package lib.rx.permissions

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

class PermissionRequest(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val key = "permission_request_" + counter.incrementAndGet()
        lateinit var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            key, ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            emitter.onNext(result.size == permissions.size && result.values.all { it })
            emitter.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
    }

    companion object {
        private val counter = AtomicInteger()
    }
}
