/*
 * Holds the global state of an offerwall SDK and is its entry point. init stores a weak
 * application context and then calls initialize, which sets up the preference stores and the ad
 * repository, records install and launch times, and rebuilds the user parameters from saved
 * preferences. Later calls read that shared state: user setters write to params and persist the
 * change, setServerType swaps endpoint sets and rebuilds the API services, and the open methods
 * start activities from the application context. Most getters fall back to built-in classes or
 * labels unless an OverrideConfig is set. Rx consumers nested at the end handle the results of
 * participation, postback and ad-load requests.
 */
package vellezo.sdk

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import sk.com.talsavia.R
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.Participate
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.data.source.local.InstallPackages
import co.vellezo.offerwall.data.source.local.MemoryCacheAdDataSource
import co.vellezo.offerwall.data.source.remote.CSServerAdDataSource
import co.vellezo.offerwall.receivers.InstallReceiver
import co.vellezo.offerwall.ui.BaseErrorView
import co.vellezo.offerwall.ui.DefaultErrorView
import co.vellezo.offerwall.ui.ErrorView
import co.vellezo.offerwall.ui.NetworkErrorView
import co.vellezo.offerwall.ui.activity.OfwDetailWebViewActivity
import co.vellezo.offerwall.ui.activity.OfwListActivity
import co.vellezo.offerwall.ui.activity.OfwSupportActivity
import co.vellezo.offerwall.ui.base.list.BaseAdListFragment
import co.vellezo.offerwall.ui.detail2.AdDetailFragment
import co.vellezo.offerwall.ui.detail2.AdListFragment as CategoryFragment
import co.vellezo.offerwall.ui.detail2.HelpFragment
import co.vellezo.offerwall.ui.adlist.AdListFragment
import co.vellezo.offerwall.ui.detail.BaseOfferFragment
import co.vellezo.offerwall.utils.VellezoLog
import app.network.api.UrlTemplate
import co.vellezo.offerwall.api.AdRepository as ParticipateApi
import co.vellezo.offerwall.api.AdListRepository
import co.vellezo.offerwall.api.PostbackRepository
import co.vellezo.offerwall.config.OverrideConfig
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import retrofit2.HttpException
import com.google.gson.GsonBuilder
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.InvalidParameterException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Being an object, every caller shares one copy of this state. Most members assume init has
 * already succeeded, because params and repository are lateinit and reading them earlier throws.
 */
object VellezoSdk {

  /**
   * Whether this lateinit is set is the SDK's only "initialized" flag (see isInitialized). The
   * weak reference means context can later read null, and every user of context checks for that.
   */
  private lateinit var applicationContext: WeakReference<Context?>
  /**
   * Assigned in initialize once a context is available. The user setters test isInitialized before
   * touching it.
   */
  lateinit var params: VellezoParams
  var listener: Listener? = null
    private set
  private var eventListener: Listener2? = null
  var config: CompleteCallback? = null
    private set
  private var installReceiver: InstallReceiver? = null
  lateinit var repository: AdRepository
    private set
  private var monitoring = false
  var customConfig: OverrideConfig? = null
    private set
  var titleProvider = TitleProvider()
    private set
  var tracker = RequestTracker()
    private set
  private var loginListener: SdkEventListener? = null
  /**
   * The seven default UI classes below are returned by the matching getters only while
   * customConfig is null.
   */
  private var defaultFeaturedActivityClass: Class<out AdListFragment> = HelpFragment::class.java
  private var defaultListClass: Class<out BaseAdListFragment> = CategoryFragment::class.java
  private var detailClass: Class<out BaseOfferFragment> = AdDetailFragment::class.java
  private var defaultDetailWebViewClass: Class<out OfwDetailWebViewActivity> = OfwDetailWebViewActivity::class.java
  private var defaultSupportActivityClass: Class<out OfwSupportActivity> = OfwSupportActivity::class.java
  private var defaultItemViewClass: Class<out ErrorView> = NetworkErrorView::class.java
  private var defaultErrorViewClass: Class<out BaseErrorView> = DefaultErrorView::class.java
  var icon: Drawable? = null
    private set
  private var rewardLabel = "리워드"
  private var placeholder = ""
  var supportLabel = "이용문의"
    private set
  /**
   * Read through pageSize_; nothing shown here changes it from 17.
   */
  var pageSize = 17
    private set
  private var enabled = false
  /**
   * serverType and serverUrls are changed together in setServerType, so the named environment and
   * its endpoint set match.
   */
  private var serverType: Environment = Environment.Production
  private var serverUrls: ApiEndpoints.UrlInfo = ApiEndpoints.production
  /**
   * Computed on every read, so setting or clearing the server URL system property takes effect
   * without a restart.
   */
  val serverConfig: ApiEndpoints.UrlInfo
    get() = urlsOf(serverUrls)
  internal var currentActivity: AppCompatActivity? = null

  /** The SDK; its state is usable once init has run (see [getInitializedInstance]). */
  @JvmStatic
  val instance: VellezoSdk
    get() = this

  /**
   * Returns the SDK only after init has stored a context, and null before that. init uses this to
   * refuse a second initialization.
   */
  @JvmStatic
  fun getInitializedInstance(): VellezoSdk? {
      val vellezo = VellezoSdk
      return if (vellezo.isInitialized) {
        vellezo
      } else null
  }

  /**
   * Setting: the system property [SERVER_URL_PROPERTY], when set, points every server role (ads,
   * list, postbacks, support page) at that one base URL, e.g. a local stand-in.
   */
  const val SERVER_URL_PROPERTY = "vellezo.server.url"

  /**
   * When the property is unset, the URLs pass through unchanged. When it is set, all five roles
   * use the property value. The fourth role gets "help_requests/new?headless=true" added directly
   * after it, so the base needs a trailing slash for that path to join cleanly.
   */
  private fun urlsOf(urls: ApiEndpoints.UrlInfo): ApiEndpoints.UrlInfo {
    val base = System.getProperty(SERVER_URL_PROPERTY) ?: return urls
    return ApiEndpoints.UrlInfo(base, base, base, base + "help_requests/new?headless=true", base)
  }

  private val context: Context?
      get() = applicationContext.get()

  /**
   * Reached only from init, after applicationContext is set. If the weak reference is already
   * empty, it returns at once and leaves params unset.
   */
  private fun initialize(appId: String?, packageName: String?) {
    val ctx = context ?: return
    // Both stores are initialised first because everything below reads or writes them.
    Preferences.init(ctx)
    PreferenceStore.init(ctx)
    repository = AdRepository(MemoryCacheAdDataSource(), CSServerAdDataSource())
    var appId_ = appId
    var pkgName_ = packageName
    if (appId_ == null) {
      // init rejects a null app id before storing applicationContext, so a later init call can
      // still succeed.
      throw InvalidParameterException("VelleZo must be initialized with a valid app id")
    }
    // A null or blank package name falls back to the host app's own package name.
    if (pkgName_.isNullOrBlank()) {
      pkgName_ = ctx.packageName
    }


    // The first-launch time is written only when none is stored, so it keeps the very first launch
    // across later inits.
    if (PreferenceStore.getString(PreferenceStore.Accessor.PrefField.FIRST_LAUNCH_TIME) == null) {
      FirstLaunchLogger.instance.invoke()
    }

    // Install and update times come from PackageManager and are overwritten on every init. Any
    // failure is only logged, so init continues without them.
    try {
      val packageManager = ctx.packageManager
      val info = packageManager.getPackageInfo(ctx.packageName, 0)

      val firstInstallDate = Date(info.firstInstallTime)
      val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
      val timestamp1 = format.format(firstInstallDate)
      VellezoLog.print("firstInstallTime = $timestamp1")
      PreferenceStore.putString(PreferenceStore.Accessor.PrefField.FIRST_INSTALL_TIME, timestamp1)

      val lastUpdateDate = Date(info.lastUpdateTime)
      val timestamp2 = format.format(lastUpdateDate)
      VellezoLog.print("lastUpdateTime= $timestamp2")
      PreferenceStore.putString(PreferenceStore.Accessor.PrefField.LAST_UPDATE_TIME, timestamp2)
    } catch (e: Exception) {
      VellezoLog.print("timestamp e = $e")
    }


    // Rebuilds the user profile from preferences. The stored uid is copied as is, possibly null.
    params = VellezoParams(ctx, appId_, pkgName_).also {
      Preferences.let { pref ->
        it.uid = pref.getString(Preferences.PrefsAccessor.PrefKey.USER_ID)
        // Int.MIN_VALUE marks "no birth year stored"; in that case birthYear keeps VellezoParams'
        // own default.
        val year = pref.getInt(Preferences.PrefsAccessor.PrefKey.BIRTH_YEAR, Int.MIN_VALUE)
        if (year != Int.MIN_VALUE) {
          it.birthYear = year
        }
        // A missing gender, or a label that fromLabel maps to null, ends up as Gender.UNKNOWN.
        val gender = pref.getString(Preferences.PrefsAccessor.PrefKey.GENDER)?.let { Gender.fromLabel(it) }
            ?: Gender.UNKNOWN
        it.gender = gender
      }
    }
    // setAppId writes into params, so it must come after params is assigned above.
    setAppId(appId_)
    // The package-added receiver is registered at runtime only on Android O (API 26) and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      registerInstallReceiver(ctx)
    }
    // Activity lifecycle callbacks can be registered only on an Application. init passes
    // context.applicationContext, which normally is one.
    if (ctx is Application) {
      ctx.registerActivityLifecycleCallbacks(FacetUtils)
    }
  }

  /**
   * Unregisters and drops any earlier receiver first, so repeated registration leaves only one
   * InstallReceiver active. An unregister failure is ignored so the new registration still
   * happens.
   */
  private fun registerInstallReceiver(context: Context) {
    installReceiver?.also { receiver ->
      try {
        context.unregisterReceiver(receiver)
      } catch (e: Exception) {
      }

      installReceiver = null
    }
    val filter = IntentFilter()
    filter.addAction(Intent.ACTION_PACKAGE_ADDED)
    // The "package" data scheme is needed because package broadcasts carry a package: URI. Without
    // it, the filter would match none of them.
    filter.addDataScheme("package")
    val installReceiver = InstallReceiver()
    context.registerReceiver(installReceiver, filter)
    this.installReceiver = installReceiver
  }

  /**
   * Synchronized, so concurrent calls cannot both pass the already-initialized check. Returns
   * false on a repeat call, throws on a null context or app id, and returns true after setup.
   */
  @JvmStatic
  @JvmOverloads
  @Synchronized
  fun init(context: Context?, appIdParam: String? = null, packageName: String? = null): Boolean {
    if (getInitializedInstance() != null) {
      VellezoLog.print("VelleZo is already initialized")
      return false
    }

    if (context == null) {
      throw InvalidParameterException("VelleZo must be initialized with a valid context")
    }

    if (appIdParam == null) {
      throw InvalidParameterException("VelleZo must be initialized with a valid app id")
    }

    VellezoLog.print("Initializing VelleZo version " + SdkInfo.instance.sdkVersion())
    // The application context is stored instead of the caller's context, so an Activity passed in
    // is not retained.
    applicationContext = WeakReference(context.applicationContext)

    initialize(appIdParam, packageName)
    registerInstalledPackages()
    return true
  }


  val isInitialized: Boolean
    get() = this::applicationContext.isInitialized

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, which yields
   * false. A cleared context also yields false.
   */
  fun isPackageInstalled(packageName: String): Boolean {
    context?.also {
      try {
        val packageInfo = it.packageManager.getPackageInfo(packageName, 0)
        if (packageInfo.packageName == packageName) {
          return true
        }
      } catch (e: PackageManager.NameNotFoundException) {
      }

    }

    return false
  }

  /**
   * True only when some activity that can handle a market "details" VIEW intent belongs to the
   * Play Store package (com.android.vending). It is false when the context is gone.
   */
  val hasPlayStore: Boolean
    get() = context?.run {
      val link = Intent()
      link.action = Intent.ACTION_VIEW
      link.data = Uri.parse("market://details?id=com.google.android.youtube")
      packageManager.queryIntentActivities(link, 0).any {
        "com.android.vending" == it.activityInfo.packageName
      }
    } ?: false

  val isMonitoring: Boolean
    get() = monitoring

  /**
   * Result handling is split across the nested consumers: ParticipateSuccessHandler on success and
   * ParticipateErrorHandler on failure.
   */
  fun participate(adId: Int, callback: OfferwallCallback?) {
    VellezoLog.printf("participate")
    ParticipateApi.participate(adId)
        .subscribe(ParticipateSuccessHandler(callback), ParticipateErrorHandler(callback), NoOpAction)
  }

  /**
   * Fire-and-forget. The result is dropped, and ErrorMessageLogger only logs the message of a 4xx
   * response body.
   */
  fun trackClick(clickKey: String) {
    PostbackRepository.postback(clickKey)
        .subscribe(IgnoreResultConsumer, ErrorMessageLogger, NoOpCompletion)
  }

  /**
   * Reads params, so it needs init to have completed.
   */
  fun logCurrentInfo() {
    VellezoLog.print(StringBuilder().apply {
      append("Display current info\n")
      append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n")
      append("user:\n")
      append("  user_id: ${params.uid}\n")
      append("  gender: ${params.gender}\n")
      append("  birth_year: ${params.birthYear}\n")
      append("device:\n")
      append("  google_ad_id: ${params.googleAdId}\n")
      append("  is_lat: ${params.latEnabled}\n")
      append("app:\n")
      append("  package_name: ${params.packageName}\n")
      append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n")
    }.toString())
  }

  fun setAppId(appId: String) {
    params.appId = appId
  }

  /**
   * Before init this does nothing. The preference write is skipped when the year is unchanged.
   */
  @JvmStatic
  fun setBirthYear(year: Int) {
    if (this::params.isInitialized) {
      VellezoLog.print("set birth year: from='${params.birthYear}' to='$year'")
      if (params.birthYear == year) {
        return
      }
      params.birthYear = year
      Preferences.putInt(Preferences.PrefsAccessor.PrefKey.BIRTH_YEAR, year)
    }
  }


  /**
   * Replaces the provider used for the in-app browser title read by openInAppBrowser.
   */
  fun setTitleProvider(titleProvider: TitleProvider) {
    this.titleProvider = titleProvider
  }

  /**
   * Works like setBirthYear: nothing happens before init, and an unchanged value writes nothing.
   * The gender is persisted by its label, the same form initialize parses with fromLabel.
   */
  @JvmStatic
  fun setGender(gender: Gender) {
    if (this::params.isInitialized) {
      VellezoLog.print("set gender: from='${params.gender}' to='$gender'")
      if (params.gender == gender) {
        return
      }
      params.gender = gender
      Preferences.putString(Preferences.PrefsAccessor.PrefKey.GENDER, gender.label)
    }
  }

  fun setEventListener(eventListener: Listener2?) {
    this.eventListener = eventListener
  }

  fun setListener(listener: Listener?) {
    this.listener = listener
  }

  /** The action waiting for the host's log-in: it runs when the host then sets a user id. */
  fun setLoginListener(listener: SdkEventListener?) {
    loginListener = listener
  }

  /**
   * Null before init or while params is unset; otherwise the current uid, which may itself be
   * null.
   */
  fun getUid(): String? = getInitializedInstance()?.let { if (this::params.isInitialized) params.uid else null }

  /** The server's time: the local clock corrected by the gap the server last reported. */
  fun now(): Long = System.currentTimeMillis() + Preferences.getLong(Preferences.PrefsAccessor.PrefKey.SERVER_TIME_GAP, 0)

  /** Turns the SDK's log on or off. */
  @JvmStatic
  fun setLogEnabled(enabled: Boolean) {
    VellezoLog.enabled = enabled
  }

  /**
   * Returns early when the environment is unchanged, so the cached ads and services are left
   * alone. Any type other than Staging or Development maps to production. It calls
   * repository.clearAll, so it needs init to have run.
   */
  @JvmStatic
  fun setServerType(serverType: Environment) {
    if (this.serverType == serverType) {
      return
    }

    this.serverType = serverType
    VellezoLog.print("Server Change -> " + this.serverType.name)
    repository.clearAll()
    serverUrls = when (serverType) {
      Environment.Staging -> ApiEndpoints.staging
      Environment.Development -> ApiEndpoints.dev
      else -> ApiEndpoints.production
    }
    // The three services are re-initialised only after serverUrls has changed. Anything they read
    // from serverConfig at that point therefore sees the new environment.
    ParticipateApi.initService()
    AdListRepository.initService()
    PostbackRepository.initService()
  }

  /**
   * The user id is written to preferences after Preferences.clear(), so the clear does not remove
   * the new id. Clearing the id to null still marks the cache dirty and clears preferences, but
   * neither listener is called.
   */
  @JvmStatic
  fun setUserId(uid: String?) {
    if (this::params.isInitialized) {
      VellezoLog.print("set uid: from='${params.uid}' to='$uid'")
      if (params.uid == uid) {
        return
      }
      params.uid = uid
      repository.setCacheIsDirty(true)
      Preferences.clear()
      if (uid != null) {
        eventListener?.onUserIdChanged()
      }
      Preferences.putString(Preferences.PrefsAccessor.PrefKey.USER_ID, uid)
      if (uid != null) {
        loginListener?.onEvent()
      }
    }
  }

  /**
   * If DeepLinkRouter cannot build an intent, a plain ACTION_VIEW for viewUrl is used. NEW_TASK is
   * required because the activity is started from the application context, not from an Activity. A
   * missing handler is only logged.
   */
  fun openUrl(viewUrl: String, landingUrl: String?, config: Map<String, String>? = null) {
    context?.also { ctx ->
      val viewUri = Uri.parse(viewUrl)
      val deepLinkIntent = DeepLinkRouter.buildIntent(ctx, viewUri, landingUrl, config) ?:
          Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl))
      try {
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(deepLinkIntent)
      } catch (e: ActivityNotFoundException) {
        VellezoLog.print("Failed to open detail page")
        e.printStackTrace()
      }

    }
  }

  fun openInAppBrowser(keepParent: Boolean = false) {
    context?.also { ctx ->
      val link = Uri.parse("vellezo://inappbrowser")
      link.buildUpon().run {
        appendQueryParameter("url", serverConfig.contactUrl)
        appendQueryParameter("title", titleProvider.title())
        build()
      }.let { uri ->
        DeepLinkRouter.createIntent(ctx, uri)?.apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      }?.also {
        ctx.startActivity(it)
      }
    }
  }

  /**
   * Every call clears cached ads and starts a fresh RequestTracker before opening the list. Given
   * an adId, the ad is loaded first and AdListLauncher opens the list; if the load fails, nothing
   * is shown. Without one, the list opens at once.
   */
  @JvmStatic
  @JvmOverloads
  fun openOfferWall(adId: Int? = null,
                    keepParent: Boolean = true,
                    tabSlug: String? = null,
                    tagSlug: String? = null,
                    data: Map<String, String>? = null,
                    options: TaskStackBuilder? = null) {
    repository.clearAll()
    logCurrentInfo()
    tracker = RequestTracker()
    context?.also { ctx ->
      if (adId != null) {
        // load one
        ParticipateApi.loadAd(adId, "deeplink")
            .subscribe(AdListLauncher(ctx, adId, keepParent, tabSlug, tagSlug, options), IgnoreErrorConsumer)
      } else {
        // build activity
        Intent(ctx, OfwListActivity::class.java).also {
          // NEW_TASK is needed to start from the application context. SINGLE_TOP together with
          // CLEAR_TOP brings back an existing list activity and removes anything above it instead
          // of stacking a second copy.
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
          it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }.let {
          if (tabSlug != null) {
            it.putExtra("EXTRA_TAB_SLUG", tabSlug)
          }
          tagSlug?.also { tag ->
            it.putExtra("EXTRA_TAG_SLUG", tag)
          }
          // With a TaskStackBuilder, the list intent is added last and the whole stack is started.
          // Otherwise only the list activity starts.
          options?.run {
            addNextIntent(it)
            startActivities()
          } ?: ctx.startActivity(it)
        }
      }
    }
  }

  /**
   * Called by init after setup. Each package from InstallPackages that is currently installed is
   * passed to InstallReceiver.onPackageInstalled. A null list does nothing.
   */
  fun registerInstalledPackages() {
    context?.also { ctx ->
      val packages = InstallPackages.getPackages(ctx)
      packages?.forEach { pkg ->
        if (isPackageInstalled(pkg)) {
          InstallReceiver.onPackageInstalled(ctx, pkg)
        }
      }
    }
  }

  val titleProvider_: TitleProvider
    get() = titleProvider

  val icon_: Drawable?
    get() = icon

  val supportLabel_: String
    get() = supportLabel

  /**
   * This and the similar getters below return the override's value whenever customConfig is set,
   * even when that value is null. The default is used only when customConfig itself is null.
   */
  val detailWebViewClass: Class<out OfwDetailWebViewActivity>?
    get() {
      customConfig?.apply {
        return detailActivityClass
      }

      return defaultDetailWebViewClass
    }

  val errorViewClass: Class<out BaseErrorView>
    get() {
      customConfig?.apply {
        return mainFragmentClass
      }

      return defaultErrorViewClass
    }

  /**
   * Resolves the SDK highlight color from resources, or returns 0 when the context has been
   * released.
   */
  val highlightColor: Int
    get() {
      return context?.run {
        ContextCompat.getColor(this, R.color.colorVellezoHighLightText)
      } ?: 0
    }

  val config_: CompleteCallback?
    get() = config

  val itemViewClass: Class<out ErrorView>
    get() {
      customConfig?.apply {
        return adListFragmentClass
      }

      return defaultItemViewClass
    }

  val listener_: Listener?
    get() = listener

  val detailFragmentClass: Class<out BaseOfferFragment>?
    get() {
      customConfig?.apply {
        return rewardFragmentClass
      }

      return detailClass
    }

  val listClass: Class<out BaseAdListFragment>?
    get() {
      customConfig?.apply {
        return listClass
      }

      return defaultListClass
    }

  val featuredActivityClass: Class<out AdListFragment>?
    get() {
      customConfig?.apply {
        return supportFragmentClass
      }

      return defaultFeaturedActivityClass
    }

  val params_: VellezoParams
    get() = params

  val customConfig_: OverrideConfig?
    get() = customConfig


  val repository_: AdRepository
    get() = repository

  val rewardLabel_: String
    get() = rewardLabel

  val placeholder_: String
    get() = placeholder

  val serverConfig_: ApiEndpoints.UrlInfo
    get() = serverConfig

  val tracker_: RequestTracker
    get() = tracker

  val supportActivityClass: Class<out OfwSupportActivity>?
    get() {
      customConfig?.apply {
        return supportActivityClass
      }

      return defaultSupportActivityClass
    }

  val pageSize_: Int
    get() = pageSize

  /**
   * Nothing shown here sets enabled, so this reports its initial false.
   */
  fun isEnabled(): Boolean {
    return enabled
  }

  val currentActivity_: AppCompatActivity?
    get() = currentActivity

  /**
   * Handles a successful participate call. An optional delayed click postback runs first, then the
   * landing URL is resolved through UrlTemplate and may be opened.
   */
  private class ParticipateSuccessHandler(private val callback: OfferwallCallback?) : Consumer<Participate> {
    override fun accept(participate: Participate) {
      // completeDelayTime is in seconds. For example, 5 becomes 5 × 1000 = 5000 ms before
      // trackClick fires. Handler() binds to the calling thread's Looper, so this consumer must
      // run on a thread that has one.
      participate.completeDelayTime?.also { delay ->
        Handler().postDelayed(DelayedClickTask(participate), delay * 1000L)
      }
      val landingUrl = UrlTemplate.replaceParams(participate.landingUrl)
      VellezoLog.printf("landing_url=%s", landingUrl)
      if (callback?.handleUrl(landingUrl) != true) {
        return
      }
      // The landing URL is opened only when the callback's handleUrl returned true. A null
      // callback never opens it.
      VellezoSdk.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private class DelayedClickTask(private val participate: Participate) : Runnable {
      override fun run() {
        VellezoSdk.trackClick(participate.clickKey)
      }
    }
  }

  /**
   * A 4xx response (code / 100 == 4, e.g. 404 → 4 but 500 → 5) goes to onApiError with the
   * server's JSON body parsed into a VellezoError. Every other failure goes to onError unchanged.
   */
  private class ParticipateErrorHandler(private val callback: OfferwallCallback?) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      var vellezoError = VellezoError()
      if (error is HttpException && error.code() / 100 == 4) {
        val errorBody = error.response()
        val gson = GsonBuilder().create()
        try {
          val str = errorBody?.errorBody()?.string()
          // On a read or parse failure, or an empty body, the default VellezoError built above is
          // passed on.
          vellezoError = gson.fromJson(str, VellezoError::class.java) ?: vellezoError
        } catch (e: Exception) {
        }

        callback?.apply {
          onApiError(vellezoError)
        }
      } else {
        callback?.onError(error)
      }
    }
  }

  private object NoOpAction : Action {
    override fun run() {}
  }

  private object IgnoreResultConsumer : Consumer<Unit> {
    override fun accept(t: Unit) {}
  }

  /**
   * Same 4xx test and parsing as ParticipateErrorHandler, but it only logs the message. Non-4xx
   * errors and parse failures are dropped silently.
   */
  private object ErrorMessageLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
      if (error is HttpException && error.code() / 100 == 4) {
        val errorBody = error.response()
        val gson = GsonBuilder().create()

        try {
          val str = errorBody?.errorBody()?.string()
          val vellezoError: VellezoError? = gson.fromJson(str, VellezoError::class.java)
          vellezoError?.message?.also { VellezoLog.print(it) }
        } catch (e: Exception) {
        }

      }
    }
  }

  private object NoOpCompletion : Action {
    override fun run() {}
  }

  /**
   * Opens the list activity for an ad loaded by id in openOfferWall, using the same flags and
   * TaskStackBuilder handling as the direct path.
   */
  private class AdListLauncher(private val ctx: Context,
                               adId: Int?,
                               private val keepParent: Boolean,
                               private val tabSlug: String?,
                               private val tagSlug: String?,
                               private val options: TaskStackBuilder?) : Consumer<Ad> {
    override fun accept(ad: Ad) {
      val intent = Intent(ctx, OfwListActivity::class.java).also {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
      with(VellezoSdk) {
        // The checks are chained with else-if, so only the first failing one sets ERROR_MESSAGE. A
        // non-native ad below Lollipop is reported before the target-package and visibility
        // checks. The list still opens, carrying that message.
        if (!ad.isNativeView() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          intent.putExtra("ERROR_MESSAGE", "Android OS 버전 5.0 이상 유저만 \n참여 가능합니다.")
        } else if (!ad.isPassedTargetPackages) {
          intent.putExtra("ERROR_MESSAGE", "이미 앱이 설치되어 있으며 신규 설치자만 참여 가능합니다.")
        } else if (!ad.isVisible) {
          intent.putExtra("ERROR_MESSAGE", "광고 참여 대상이 아닙니다.")
        }

        // The view URL, title-bar text and keepParent are always passed, whether or not an error
        // message was set.
        intent.putExtra("EXTRA_VIEW_URL", ad.viewUrl)
        intent.putExtra("EXTRA_DETAIL_TITLE", ad.viewItemsInfo?.titleBar)
        intent.putExtra("EXTRA_KEEP_PARENT", keepParent)
        if (tabSlug != null) {
          intent.putExtra("EXTRA_TAB_SLUG", tabSlug)
        }
        tagSlug?.also {
          intent.putExtra("EXTRA_TAG_SLUG", it)
        }

        options?.run {
          addNextIntent(intent)
          startActivities()
        } ?: ctx.startActivity(intent)
      }
    }

  }

  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
  }

  /**
   * Writes the current local time, with its numeric zone offset, as the first-launch time.
   * initialize calls it only while no first-launch time is stored.
   */
  private class FirstLaunchLogger : () -> Unit {
    companion object {
      val instance = FirstLaunchLogger()
    }

    override operator fun invoke() {
      val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
      val timestamp2 = format.format(Date())
      VellezoLog.print("firstLaunchTime= $timestamp2")
      PreferenceStore.putString(PreferenceStore.Accessor.PrefField.FIRST_LAUNCH_TIME, timestamp2)
    }
  }
}
