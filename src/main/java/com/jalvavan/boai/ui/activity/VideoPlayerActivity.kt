/*
 * Plays one video described by a VideoBean that arrives in the launching Intent, using an
 * ExoPlayer attached to the layout's PlayerView. start packs the bean under "key_data". onCreate
 * sets the layout and status bar colour, then initView builds the player from that bean and wires
 * the back and enlarge buttons to onClick. The player lives from onCreate until onDestroy stops
 * and releases it, and the screen is kept awake only between onResume and onPause.
 * toggleFullscreen switches between a landscape full-screen mode and a portrait mode, and
 * isFullscreen records which one is active.
 */
package com.jalvavan.boai.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.storage.StorageManager
import com.jalvavan.boai.R
import com.jalvavan.boai.entity.VideoBean
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
import com.google.android.exoplayer2.ui.PlayerView
import com.trello.rxlifecycle3.components.support.RxFragmentActivity
import com.google.android.exoplayer2.ExoPlayer

class VideoPlayerActivity: RxFragmentActivity(), View.OnClickListener {

    companion object {
        /**
         * initPlayer reads the bean back with getSerializableExtra under the same "key_data" key,
         * so the two key strings must stay equal.
         */
        fun start(activity: Activity, bean: VideoBean) {
            val intent = Intent(activity, VideoPlayerActivity::class.java)
            intent.putExtra("key_data", bean)
            activity.startActivity(intent)
        }
    }

    /**
     * Assigned in initPlayer, so reading it before initView has run throws because it is lateinit.
     */
    lateinit var mVideoBean: VideoBean

    /**
     * Created in initPlayer and released in onDestroy, so it cannot be reused after that point.
     */
    lateinit var mPlayer: ExoPlayer
    /**
     * False means the portrait layout; toggleFullscreen branches on the old value and then inverts
     * it.
     */
    private var isFullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wp_player)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        initView()
    }

    fun initView() {
        initPlayer()
        findViewById<RelativeLayout>(R.id.back_layout).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_live_enlarge).setOnClickListener(this)
    }

    fun initPlayer() {
        // The cast throws if the extra is missing or of another type, so this activity must be
        // opened through start.
        mVideoBean = intent.getSerializableExtra("key_data") as VideoBean
        mPlayer = ExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.exo_player).player = mPlayer
        val url = mVideoBean.current.replace(StorageManager.baseUrl, "file://")
        val mext = MediaItem.fromUri(Uri.parse(url))
        mPlayer.setMediaItem(mext)
        // prepare only loads the item. With autoplay false the player stays prepared but paused.
        mPlayer.prepare()
        // Muting sets the volume to zero and does not remove the audio track.
        if (mVideoBean.mute) {
            mPlayer.setVolume(0f)
        }
        if (mVideoBean.autoplay) {
            mPlayer.play()
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.back_layout -> this@VideoPlayerActivity.finish()
            R.id.iv_live_enlarge ->  {
                toggleFullscreen()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mPlayer.stop()
        mPlayer.release()
    }

    override fun onPause() {
        super.onPause()
        // Together with onResume, this keeps the screen awake only while the activity is in the
        // foreground.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStart() {
        super.onStart()
        // Forwards visibility to the PlayerView, which is resumed here and paused again in onStop.
        findViewById<PlayerView>(R.id.exo_player).onResume()
    }

    override fun onStop() {
        super.onStop()
        findViewById<PlayerView>(R.id.exo_player).onPause()
    }

    fun toggleFullscreen() {
        // Entering full screen forces landscape, hides the status bar through the window flags,
        // and uses RESIZE_MODE_FILL, which stretches the video to fill the view. It also hides the
        // action bar and swaps the icon. The else branch undoes each step and uses
        // RESIZE_MODE_FIT, which keeps the aspect ratio.
        if (!isFullscreen) {
            // 横屏模式
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            findViewById<PlayerView>(R.id.exo_player).resizeMode = RESIZE_MODE_FILL
            findViewById<View>(R.id.action_bar).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_live_enlarge).setImageResource(R.drawable.planet_hy_ioc_zoom_in_nor)
        } else {
            // 竖屏模式
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            findViewById<PlayerView>(R.id.exo_player).resizeMode = RESIZE_MODE_FIT
            findViewById<View>(R.id.action_bar).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_live_enlarge).setImageResource(R.drawable.plane_hy_ioc_enlarge_nor)
        }
        // Flipped after the branch, so the branch always acts on the state from before the click.
        isFullscreen = !isFullscreen
    }

}
