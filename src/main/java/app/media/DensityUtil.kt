/*
 * Multiplies dp by the display density: 10 dp at 2.0 gives 20 px.
 */
package app.media

import android.content.Context

object DensityUtil {

    fun dp2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
