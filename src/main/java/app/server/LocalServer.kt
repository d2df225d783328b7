package app.server

import android.content.Context
import e.n.a.e_2
import java.util.concurrent.TimeUnit

/**
 * @desc 本地服务
 */
object LocalServer {

  lateinit var mServer: e_2

  fun initServer(context: Context) {
    mServer = e.n.a.a.a(context) // 创建Builder实例
        .c(8080) // 服务器端口
        .b(10, TimeUnit.SECONDS) // 超时时间
        .a(ServerCallbacks()) // 事件回调
        .build()
  }

  fun startServer(){
    if (!mServer.isRunning)
      mServer.a()
  }

  class ServerCallbacks : e_2.b {
    override fun a() {
    }
    override fun b(e: Exception?) {
    }
  }


}
