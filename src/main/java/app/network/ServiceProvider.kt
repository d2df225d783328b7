package app.network

object ServiceProvider {

    val certService : StreamingApi= NetworkFactory.jsonRetrofit.build().create(StreamingApi::class.java)

    val insecureService : StreamingApi =NetworkFactory.trustAllRetrofit.build().create(StreamingApi::class.java)

    val apiService : ApiService =NetworkFactory.scalarRetrofit.build().create(ApiService::class.java)

}
