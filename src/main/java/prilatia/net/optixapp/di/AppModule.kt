/*
 * Supplies the Dagger bindings for the application: the application itself, also as Context, one
 * Gson and one OkHttpClient. It also builds a Retrofit client and an Apollo GraphQL client, both
 * pointed at the server_address string resource. Each repository is scoped as a singleton and
 * given the application as its context. Retrofit and Apollo share the base client, and Apollo adds
 * its own header interceptor on a derived copy, so REST calls don't carry that header from here.
 */
package prilatia.net.optixapp.di

import android.content.Context
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.network.okHttpClient
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.feedRepository.FeedAPI
import prilatia.net.optixapp.api.localStores.DiskCache
import prilatia.net.optixapp.api.localStores.MemoryCache
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.presenceRepository.PresenceApi
import prilatia.net.optixapp.api.teamRepository.TeamAPI
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.features.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.FeedItemDeserializer
import prilatia.net.optixapp.venue.VenueManager
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the network clients from the one server address setting, and the repositories.
 */
@Module
class AppModule(private val app: PrilatiaApplication) {

    /**
     * Not scoped, but it always returns the one instance passed to the constructor.
     */
    @Provides
    fun app(): PrilatiaApplication = app

    @Provides
    fun context(): Context = app

    /**
     * The same Gson feeds Retrofit's converter, so every FeedItem in a REST response goes through
     * FeedItemDeserializer.
     */
    @Provides
    @Singleton
    fun gson(): Gson = GsonBuilder().registerTypeAdapter(FeedItem::class.java, FeedItemDeserializer()).create()

    /**
     * One client for the whole app; Apollo derives its client with newBuilder, which keeps the
     * connection pool and dispatcher shared.
     */
    @Provides
    @Singleton
    fun okHttp(): OkHttpClient = OkHttpClient()

    /**
     * Retrofit requires a base URL ending in a slash, which also lets the plain + "graphql" in
     * apollo form a valid path segment.
     */
    @Provides
    @Singleton
    fun retrofit(client: OkHttpClient, gson: Gson): Retrofit = Retrofit.Builder()
        .baseUrl(app.getString(R.string.server_address))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()

    /**
     * The member's token goes with every GraphQL request, read at request time.
     */
    @Provides
    @Singleton
    fun apollo(client: OkHttpClient, auth: AuthManager): ApolloClient = ApolloClient.Builder()
        .serverUrl(app.getString(R.string.server_address) + "graphql")
        .okHttpClient(client.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("access_token", auth.accessToken()).build())
        }.build())
        .build()

    /**
     * Each repository is built once and shares the singleton Retrofit, Apollo, AuthManager and
     * VenueManager instances with the others.
     */
    @Provides
    @Singleton
    fun userRepository(retrofit: Retrofit, auth: AuthManager, venueManager: VenueManager, apollo: ApolloClient) =
        UserRepository(app, retrofit, auth, venueManager, apollo)

    @Provides
    @Singleton
    fun venueRepository(venueManager: VenueManager, auth: AuthManager, retrofit: Retrofit, apollo: ApolloClient,
                        memoryCache: MemoryCache, diskCache: DiskCache, canvasMemoryCache: CanvasMemoryCache) =
        VenueRepository(app, venueManager, auth, retrofit, apollo, memoryCache, diskCache, canvasMemoryCache)

    @Provides
    @Singleton
    fun paymentRepository(retrofit: Retrofit, auth: AuthManager, venueManager: VenueManager, apollo: ApolloClient) =
        PaymentRepository(app, retrofit, auth, venueManager, apollo)

    @Provides
    @Singleton
    fun plansRepository(venueManager: VenueManager, apollo: ApolloClient) = PlansRepository(app, venueManager, apollo)

    @Provides
    @Singleton
    fun productsRepository(venueManager: VenueManager, apollo: ApolloClient) = ProductsRepository(app, venueManager, apollo)

    @Provides
    @Singleton
    fun feedApi(auth: AuthManager, retrofit: Retrofit) = FeedAPI(auth, retrofit)

    /**
     * TeamAPI takes Retrofit before the application, unlike the other constructors here.
     */
    @Provides
    @Singleton
    fun teamApi(retrofit: Retrofit, auth: AuthManager, venueManager: VenueManager) = TeamAPI(retrofit, app, auth, venueManager)

    /**
     * PresenceApi gets no AuthManager, unlike the other clients built here.
     */
    @Provides
    @Singleton
    fun presenceApi(retrofit: Retrofit, venueManager: VenueManager) = PresenceApi(app, retrofit, venueManager)
}
