/*
 * Holds one AndServer web server on port 8080 with a 10-second timeout. initServer must run before
 * startServer, or accessing the lateinit mServer throws.
 */
package app.server

import android.content.Context
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import java.util.concurrent.TimeUnit

/**
 * @desc 本地服务
 */
object LocalServer {

  lateinit var mServer: Server

  fun initServer(context: Context) {
    mServer = AndServer.webServer(context) // 创建Builder实例
        .port(8080) // 服务器端口
        .timeout(10, TimeUnit.SECONDS) // 超时时间
        .listener(ServerCallbacks()) // 事件回调
        .build()
  }

  fun startServer(){
    // Startup is skipped when the server is already running, so repeated calls have no effect.
    if (!mServer.isRunning)
      mServer.startup()
  }

  class ServerCallbacks : Server.ServerListener {
    override fun onStarted() {
    }
    override fun onStopped() {
    }
    override fun onException(e: Exception?) {
    }
  }


}
