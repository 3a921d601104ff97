package ai.zalberia.app.testing

import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.auth.ClerkTokenProvider
import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.database.MIGRATION_5_6
import ai.zalberia.app.core.database.ZalberiaDatabase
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
import ai.zalberia.app.feature.organize.data.OrganizeRepositoryImpl
import ai.zalberia.app.feature.profile.data.ProfileRepositoryImpl
import ai.zalberia.app.feature.recent.data.RecentRepositoryImpl
import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * The data layer built the way core/AppGraph builds it (same classes, same arguments), pointed at
 * the backend stand-in through AppEnvironment's settings, for a freshly signed-in user.
 */
class DataGraph {
    val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * A random address makes a new account per instance. signIn reuses it with the same password
     * to sign that user back in.
     */
    private val email = "user-${UUID.randomUUID()}@example.com"

    init {
        System.setProperty("zalberia.apiBaseUrl", BackendStandIn.baseUrl)
        System.setProperty("zalberia.socketBaseUrl", BackendStandIn.baseUrl)
        Clerk.initialize(context, AppEnvironment.clerkPublishableKey)
        signIn()
    }

    /** Signs the same user in again (after a sign-out). */
    fun signIn() = runBlocking {
        Clerk.auth.signInWithPassword {
            identifier = email
            password = "secret"
        }
    }

    /**
     * Initialized after the init block, so the user is already signed in. The !! fails
     * construction otherwise.
     */
    val userId: String = Clerk.userFlow.value!!.id
    val tokenProvider: TokenProvider = ClerkTokenProvider()
    /**
     * A file-backed database named zalberia.db. MIGRATION_5_6 handles an upgrade from version 5,
     * and any version gap without a migration drops and recreates the tables.
     */
    val database: ZalberiaDatabase = Room.databaseBuilder(context, ZalberiaDatabase::class.java, "zalberia.db")
        .addMigrations(MIGRATION_5_6)
        .fallbackToDestructiveMigration()
        .build()
    val syncRemote = SyncRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider)
    val folderRemote = FolderRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider)
    val contentProcessingRemote = ContentProcessingRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider)
    val deviceFileProcessingRemote = DeviceFileProcessingRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider)
    /**
     * The engine and the repository below are given the same database instance and the same sync
     * source.
     */
    val syncEngine = SyncEngine(context, database, syncRemote)
    val aiUsageRefreshCoordinator = AiUsageRefreshCoordinator()
    val contentSyncCoordinator = ContentSyncCoordinator(context, syncEngine)
    /**
     * Named arguments wire the socket coordinator to the same database, token provider and
     * coordinators that the repository uses.
     */
    val contentSocketCoordinator = ContentSocketCoordinator(
        database = database,
        tokenProvider = tokenProvider,
        contentSyncCoordinator = contentSyncCoordinator,
        aiUsageRefreshCoordinator = aiUsageRefreshCoordinator,
    )
    val recentRepository = RecentRepositoryImpl(
        context,
        database,
        contentSyncCoordinator,
        aiUsageRefreshCoordinator,
        syncRemote,
        contentProcessingRemote,
        deviceFileProcessingRemote,
    )
    val organizeRepository = OrganizeRepositoryImpl(database, folderRemote)
    val profileRepository = ProfileRepositoryImpl(
        AudioUsageRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider),
        AiUsageV2RemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider),
        StudioRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider),
        UserProfileRemoteDataSource(AppEnvironment.apiBaseUrl, tokenProvider),
    )

    /**
     * The socket and sync coordinators close before the database they use, and sign-out comes
     * last.
     */
    fun close() {
        contentSocketCoordinator.close()
        contentSyncCoordinator.close()
        database.close()
        runBlocking { Clerk.auth.signOut() }
    }

    /** Polls [probe] until it gives a non-null value; fails after [timeoutMs]. */
    suspend fun <T : Any> eventually(timeoutMs: Long = 15_000, probe: suspend () -> T?): T {
        // The probe always runs at least once, even with a zero timeout. Between tries it suspends
        // for 100 ms, so the default 15 000 ms allows about 150 tries. A probe that throws ends
        // the wait at once.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            delay(100)
        }
    }
}
