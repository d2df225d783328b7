/*
 * Creates the app's three service instances on first access, which also triggers NetworkFactory's
 * initialization, and the two StreamingApi instances differ only in the client they use.
 */
package app.network

object ServiceProvider {

    val certService : StreamingApi= NetworkFactory.jsonRetrofit.build().create(StreamingApi::class.java)

    val compatibleService : StreamingApi =NetworkFactory.compatibleRetrofit.build().create(StreamingApi::class.java)

    val apiService : ApiService =NetworkFactory.scalarRetrofit.build().create(ApiService::class.java)

}
