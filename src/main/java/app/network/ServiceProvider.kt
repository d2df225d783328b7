package app.network

object ServiceProvider {

    val certService : StreamingApi= NetworkFactory.jsonRetrofit.e().b(StreamingApi::class.java)

    val insecureService : StreamingApi =NetworkFactory.trustAllRetrofit.e().b(StreamingApi::class.java)

    val apiService : ApiService =NetworkFactory.scalarRetrofit.e().b(ApiService::class.java)

}
