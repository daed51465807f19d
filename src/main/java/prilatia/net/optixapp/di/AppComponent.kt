/*
 * Declares the app-wide Dagger graph built from AppModule. Singleton-scoped bindings are shared
 * for the component's lifetime. The accessors hand them to code that isn't injected, such as
 * services and activities that call retrofit() or authManager() directly. The inject methods fill
 * the @Inject fields of classes the system instantiates.
 */
package prilatia.net.optixapp.di

import com.apollographql.apollo3.ApolloClient
import com.google.gson.Gson
import dagger.Component
import javax.inject.Singleton
import prilatia.net.optixapp.api.ProductsRepository
import prilatia.net.optixapp.api.ResourceAssignmentsRepository
import prilatia.net.optixapp.api.feedRepository.FeedRepository
import prilatia.net.optixapp.api.paymentRepository.PaymentRepository
import prilatia.net.optixapp.api.plansRepository.PlansRepository
import prilatia.net.optixapp.api.presenceRepository.PresenceApi
import prilatia.net.optixapp.api.teamRepository.TeamAPI
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.features.login.RequestAccessActivity
import prilatia.net.optixapp.features.payments.ui.InvoicePaymentActivity
import prilatia.net.optixapp.features.settings.SettingsActivity
import prilatia.net.optixapp.geolocation.LocationRepository
import prilatia.net.optixapp.geolocation.service.ReportingService
import prilatia.net.optixapp.venue.VenueManager
import retrofit2.Retrofit

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun retrofit(): Retrofit
    fun apolloClient(): ApolloClient
    fun gson(): Gson
    fun authManager(): AuthManager
    fun venueManager(): VenueManager
    fun userRepository(): UserRepository
    fun venueRepository(): VenueRepository
    fun paymentRepository(): PaymentRepository
    fun plansRepository(): PlansRepository
    fun productsRepository(): ProductsRepository
    fun feedRepository(): FeedRepository
    fun teamApi(): TeamAPI
    fun presenceApi(): PresenceApi
    fun locationRepository(): LocationRepository
    fun resourceAssignmentsRepository(): ResourceAssignmentsRepository

    /**
     * Members injection: each of these classes must call its inject method before reading its
     * injected fields.
     */
    fun inject(activity: InvoicePaymentActivity)
    fun inject(activity: SettingsActivity)
    fun inject(activity: RequestAccessActivity)
    fun inject(service: ReportingService)
}
