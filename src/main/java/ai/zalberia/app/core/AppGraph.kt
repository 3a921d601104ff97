/*
 * A hand-built service locator for the app: one process-wide object holds the application context,
 * a shared coroutine scope, and lazily built singletons for the Room database, the REST data
 * sources, sync, socket, device (Bluetooth and HTTP) services and the feature repositories. [init]
 * must run before the first read of any property that reaches `appContext`, because the `lateinit`
 * field throws until it is set. Each `by lazy` value is built once, on first access, under the
 * default synchronized mode, and is then shared. Properties refer to one another by name, so
 * objects are built in the order they are first used, not in the order they are declared.
 */
package ai.zalberia.app.core

import ai.zalberia.app.core.auth.ClerkTokenProvider
import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.database.MIGRATION_5_6
import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.network.AiQuotaRemoteDataSource
import ai.zalberia.app.core.network.AiUsageV2RemoteDataSource
import ai.zalberia.app.core.network.AudioUsageRemoteDataSource
import ai.zalberia.app.core.network.ContentProcessingRemoteDataSource
import ai.zalberia.app.core.network.DeviceFileProcessingRemoteDataSource
import ai.zalberia.app.core.network.FolderRemoteDataSource
import ai.zalberia.app.core.network.StudioRemoteDataSource
import ai.zalberia.app.core.network.SyncRemoteDataSource
import ai.zalberia.app.core.network.UserProfileRemoteDataSource
import ai.zalberia.app.core.socket.ContentSocketCoordinator
import ai.zalberia.app.core.sync.ContentSyncCoordinator
import ai.zalberia.app.core.sync.SyncEngine
import ai.zalberia.app.core.usage.AiUsageRefreshCoordinator
import ai.zalberia.app.device.DeviceApiService
import ai.zalberia.app.device.HomeSelectedDeviceStore
import ai.zalberia.app.device.bluetooth.BluetoothDeviceControlService
import ai.zalberia.app.device.bluetooth.DeviceSnapshotStore
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.data.DeviceAudioProcessingTaskRepository
import ai.zalberia.app.device.filesync.data.DeviceFileDownloadRecoveryStore
import ai.zalberia.app.device.filesync.data.DeviceFileImportService
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncCoordinator
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncWorkInspector
import ai.zalberia.app.device.http.DeviceHttpAccessPointConnector
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpDiscoveryService
import ai.zalberia.app.feature.organize.data.OrganizeRepositoryImpl
import ai.zalberia.app.feature.organize.domain.OrganizeRepository
import ai.zalberia.app.feature.profile.data.ProfileRepositoryImpl
import ai.zalberia.app.feature.profile.domain.ProfileRepository
import ai.zalberia.app.feature.recent.data.RecentRepositoryImpl
import ai.zalberia.app.feature.recent.domain.RecentRepository

import android.content.Context

import androidx.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AppGraph {
  private const val DB_NAME = "zalberia.db"

  private lateinit var appContext: Context
  /**
   * Scope shared across the app for work that must outlive single screens. The SupervisorJob keeps
   * one failing child from cancelling its siblings or the scope. Main.immediate runs work at once
   * when the caller is already on the main thread. Nothing here ever cancels this scope.
   */
  val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /** Application context — only safe after [init]. */
  val context: Context
    get() = appContext

  /**
   * Keeps the application context, not the context passed in, so a short-lived Activity is not
   * held by this object for the life of the process. A second call replaces the stored context,
   * but singletons already built keep the one they were given.
   */
  fun init(context: Context) {
    appContext = context.applicationContext
  }

  /**
   * One token source, shared by every remote data source, the socket coordinator and the device
   * API.
   */
  val tokenProvider: TokenProvider by lazy { ClerkTokenProvider() }

  /**
   * Only the 5→6 upgrade has an explicit migration. Any other version change without a path falls
   * back to dropping and recreating the tables, which deletes local data, so new schema versions
   * need their own migration added here.
   */
  val database: ZalberiaDatabase by lazy {
    Room.databaseBuilder(appContext, ZalberiaDatabase::class.java, DB_NAME)
      .addMigrations(MIGRATION_5_6)
      .fallbackToDestructiveMigration()
      .build()
  }

  /**
   * Every remote data source reads the base URL once, on first access. A later change to the
   * environment's URL does not reach instances that already exist.
   */
  val syncRemote: SyncRemoteDataSource by lazy {
    SyncRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val folderRemote: FolderRemoteDataSource by lazy {
    FolderRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val contentProcessingRemote: ContentProcessingRemoteDataSource by lazy {
    ContentProcessingRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val deviceFileProcessingRemote: DeviceFileProcessingRemoteDataSource by lazy {
    DeviceFileProcessingRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val aiQuotaRemote: AiQuotaRemoteDataSource by lazy {
    AiQuotaRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val aiUsageV2Remote: AiUsageV2RemoteDataSource by lazy {
    AiUsageV2RemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val audioUsageRemote: AudioUsageRemoteDataSource by lazy {
    AudioUsageRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val userProfileRemote: UserProfileRemoteDataSource by lazy {
    UserProfileRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val studioRemote: StudioRemoteDataSource by lazy {
    StudioRemoteDataSource(ai.zalberia.app.core.AppEnvironment.apiBaseUrl, tokenProvider)
  }

  val syncEngine: SyncEngine by lazy {
    SyncEngine(appContext, database, syncRemote)
  }

  /**
   * Refers to coordinators declared further down. That works because lazy resolves them at access
   * time. If a dependency ever pointed back at this property, the reentrant synchronized lazy
   * would run the initializer again and recurse until the stack overflows.
   */
  val contentSocketCoordinator: ContentSocketCoordinator by lazy {
    ContentSocketCoordinator(
      database = database,
      tokenProvider = tokenProvider,
      contentSyncCoordinator = contentSyncCoordinator,
      aiUsageRefreshCoordinator = aiUsageRefreshCoordinator,
    )
  }

  val aiUsageRefreshCoordinator: AiUsageRefreshCoordinator by lazy { AiUsageRefreshCoordinator() }

  val contentSyncCoordinator: ContentSyncCoordinator by lazy {
    ContentSyncCoordinator(appContext, syncEngine)
  }

  val bluetoothFileService: BluetoothFileService by lazy { BluetoothFileService(appContext) }

  val bluetoothDeviceControlService: BluetoothDeviceControlService by lazy {
    BluetoothDeviceControlService(bluetoothFileService)
  }

  val deviceHttpClient: DeviceHttpClient by lazy { DeviceHttpClient(appContext) }

  val deviceHttpDiscoveryService: DeviceHttpDiscoveryService by lazy {
    DeviceHttpDiscoveryService(appContext)
  }

  /**
   * Gets the same discovery service instance as the snapshot store and the file-sync coordinator,
   * so all three act on shared discovery state.
   */
  val deviceHttpAccessPointConnector: DeviceHttpAccessPointConnector by lazy {
    DeviceHttpAccessPointConnector(
      context = appContext,
      discoveryService = deviceHttpDiscoveryService,
    )
  }

  /**
   * Passes a lambda instead of a token value, so each call fetches a current token rather than one
   * captured when this service was built.
   */
  val deviceApiService: DeviceApiService by lazy {
    DeviceApiService(
      tokenProvider = { tokenProvider.getToken() },
    )
  }

  /**
   * Building the snapshot store also builds the work inspector, its repository and the database.
   * The first read of this property therefore opens Room.
   */
  val deviceSnapshotStore: DeviceSnapshotStore by lazy {
    DeviceSnapshotStore(
      context = appContext,
      bluetoothDeviceControlService = bluetoothDeviceControlService,
      deviceFileSyncWorkInspector = deviceFileSyncWorkInspector,
      httpClient = deviceHttpClient,
      httpDiscoveryService = deviceHttpDiscoveryService,
    )
  }

  val homeSelectedDeviceStore: HomeSelectedDeviceStore by lazy {
    HomeSelectedDeviceStore(appContext)
  }

  val deviceFileSyncRepository: DeviceFileSyncRepository by lazy {
    DeviceFileSyncRepository(database)
  }

  val deviceAudioProcessingTaskRepository: DeviceAudioProcessingTaskRepository by lazy {
    DeviceAudioProcessingTaskRepository(database)
  }

  /**
   * Ties device file import to the recent-content repository, so first use also builds that
   * repository's sync, socket-free remote and database chain.
   */
  val deviceFileImportService: DeviceFileImportService by lazy {
    DeviceFileImportService(
      context = appContext,
      recentRepository = recentRepository,
      taskRepository = deviceAudioProcessingTaskRepository,
    )
  }

  val deviceFileDownloadRecoveryStore: DeviceFileDownloadRecoveryStore by lazy {
    DeviceFileDownloadRecoveryStore(appContext)
  }

  /**
   * Takes both the Bluetooth file service and the HTTP client and discovery service, along with
   * the recovery store for downloads that were interrupted. The coordinator can therefore move
   * files over either transport.
   */
  val deviceFileSyncCoordinator: DeviceFileSyncCoordinator by lazy {
    DeviceFileSyncCoordinator(
      repository = deviceFileSyncRepository,
      taskRepository = deviceAudioProcessingTaskRepository,
      bluetoothFileService = bluetoothFileService,
      deviceApiService = deviceApiService,
      deviceFileImportService = deviceFileImportService,
      downloadRecoveryStore = deviceFileDownloadRecoveryStore,
      httpClient = deviceHttpClient,
      httpDiscoveryService = deviceHttpDiscoveryService,
    )
  }

  val deviceFileSyncWorkInspector: DeviceFileSyncWorkInspector by lazy {
    DeviceFileSyncWorkInspector(deviceFileSyncRepository)
  }

  /**
   * Shared by the UI features and by device file import, so both work on one instance and one sync
   * coordinator.
   */
  val recentRepository: RecentRepository by lazy {
    RecentRepositoryImpl(
      appContext,
      database,
      contentSyncCoordinator,
      aiUsageRefreshCoordinator,
      syncRemote,
      contentProcessingRemote,
      deviceFileProcessingRemote,
    )
  }

  val organizeRepository: OrganizeRepository by lazy {
    OrganizeRepositoryImpl(database, folderRemote)
  }

  /**
   * Built only from remote data sources: it needs no database or context of its own.
   */
  val profileRepository: ProfileRepository by lazy {
    ProfileRepositoryImpl(audioUsageRemote, aiUsageV2Remote, studioRemote, userProfileRemote)
  }
}
