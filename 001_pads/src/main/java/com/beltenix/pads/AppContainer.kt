package com.beltenix.pads

import com.beltenix.pads.data.CatchUpRepository
import com.beltenix.pads.data.CheckInRepository
import com.beltenix.pads.data.LifeRepository
import com.beltenix.pads.data.PackRepository
import com.beltenix.pads.data.PeopleRepository
import com.beltenix.pads.data.PlanRepository
import com.beltenix.pads.data.ToolboxRepository
import com.beltenix.pads.data.ToolsRepository
import com.beltenix.pads.data.db.PadsDatabase
import com.beltenix.pads.data.db.openDesktop
import com.beltenix.pads.data.prefs.SettingsRepository
import com.beltenix.pads.data.security.FileVault
import com.beltenix.pads.data.sharing.SessionStore
import com.beltenix.pads.data.sharing.SharingApi
import com.beltenix.pads.data.sharing.SharingRepository
import com.beltenix.pads.desktop.BuildInfo
import com.beltenix.pads.desktop.DesktopPaths
import com.beltenix.pads.desktop.security.PinVault
import com.beltenix.pads.domain.LocalDays
import com.beltenix.pads.domain.RecoveryPhrase
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds and holds the desktop app's services; each repository is built the
 * first time the app reaches it.
 *
 * The app holds a copy of the database key in memory. That copy is erased
 * when PADS closes and when everything is deleted.
 */
class AppContainer(
    databaseKey: ByteArray,
    val settings: SettingsRepository,
) {
    /**
     * Kept as a copy, so the caller can wipe its own array without affecting this one. Volatile so
     * every thread sees the null once PADS is locked.
     */
    @Volatile
    private var key: ByteArray? = databaseKey.copyOf()

    /**
     * Passes the function rather than the bytes, so the vault reads the current key and fails once
     * it has been wiped.
     */
    val vault = FileVault(this::databaseKey)

    val checkIns by lazy { CheckInRepository(db) }
    val plan by lazy { PlanRepository(db) }
    val life by lazy { LifeRepository(db) }
    val tools by lazy { ToolsRepository(db) }
    val catchUps by lazy { CatchUpRepository(db) }
    val people by lazy { PeopleRepository(db) }
    val toolbox by lazy { ToolboxRepository(db, vault) }
    val packs by lazy { PackRepository(db) }

    private val sessions = SessionStore(this::databaseKey)

    private val sharingApi: SharingApi by lazy {
        SharingApi(
            System.getenv("PADS_SHARING_URL") ?: BuildInfo.SHARING_URL,
            System.getenv("PADS_SHARING_KEY") ?: BuildInfo.SHARING_KEY,
            sessions,
        )
    }

    /**
     * Name for this computer: COMPUTERNAME, with the network name as a
     * fallback.
     */
    internal val computerName: String by lazy {
        val raw = System.getenv("COMPUTERNAME")
            ?: runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull()
            ?: ""
        raw.trim().ifBlank { "Windows computer" }
    }

    val sharing: SharingRepository by lazy {
        SharingRepository(
            db = { db },
            api = sharingApi,
            pins = com.beltenix.pads.data.sharing.KeyPins(DesktopPaths.pins),
            readFile = { copyVaultBytes(this, it) },
            phone = { phoneAndComputerName(this) },
        )
    }

    /**
     * SupervisorJob: one failing sync or live job does not cancel the others.
     */
    private val appScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default,
    )

    /** Sync between this computer and your other devices. */
    val deviceSync: com.beltenix.pads.data.sync.SyncEngine by lazy {
        com.beltenix.pads.data.sync.SyncEngine(
            api = sharingApi,
            platform = com.beltenix.pads.data.sync.DesktopSyncPlatform(
                db = { db },
                vault = vault,
                databaseKey = AppContainerDatabaseKey(this),
            ),
        )
    }
    /** Device-sync requests: 3 s debounce before each pass. */
    private val syncRequests = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1,
    )
    private var deviceSyncJob: kotlinx.coroutines.Job? = null
    private var sharingSyncJob: kotlinx.coroutines.Job? = null

    /** Asks for a device-sync pass. */
    fun requestDeviceSync() {
        // Never suspends. With one buffer slot, requests that pile up while a pass is pending
        // merge into one.
        syncRequests.tryEmit(Unit)
    }

    /**
     * Turns device sync on for this session: prepares it, then runs a sync
     * pass whenever one is requested.
     */
    @OptIn(kotlinx.coroutines.FlowPreview::class)
    fun startDeviceSync() {
        // A null key means PADS is locked. The job check stops a second collector from starting.
        if (deviceSyncJob?.isActive == true || key == null) return
        deviceSyncJob = appScope.launch {
            // A failed prepare is ignored; the status check below decides whether sync runs.
            runCatching { deviceSync.prepare() }
            // When sync is off the job ends, so a later call can start it again.
            if (!deviceSync.status.value.on) return@launch
            launch { sharingChanged.collect { requestDeviceSync() } }
            launch { deviceSync.status.collect { if (it.on) startLive() } }
            launch { observeSyncTables(this@AppContainer) }
            launch { periodicSync(this@AppContainer) }
            requestDeviceSync()
            // A pass runs 3 s after the last request. Requests at 0, 1 and 2 s give one pass at
            // about 5 s.
            syncRequests.debounce(3000).collect(
                // A failed pass is swallowed so the collector keeps listening.
                AppContainerSyncEmitter(this@AppContainer),
            )
        }
        startLive()
    }

    fun restartDeviceSync() {
        deviceSyncJob?.cancel()
        deviceSyncJob = null
        startDeviceSync()
    }

    private val realtime: com.beltenix.pads.data.sharing.RealtimeClient by lazy {
        com.beltenix.pads.data.sharing.RealtimeClient(api = sharingApi, scope = appScope)
    }
    private var liveJob: kotlinx.coroutines.Job? = null

    /** When the last realtime check for sharing news started. */
    internal var liveCheckedAt = System.currentTimeMillis()

    internal val _sharingChanged = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val sharingChanged: SharedFlow<String> = _sharingChanged

    internal val _sharingNews = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val sharingNews: SharedFlow<Int> = _sharingNews

    /** Live updates: a burst of realtime changes is debounced into one pass over its tables. */
    @OptIn(kotlinx.coroutines.FlowPreview::class)
    @Synchronized
    private fun startLive() {
        // Live updates run only while signed in or while device sync is on. realtime.start() is
        // called on every call, but the collector is launched only once.
        if (key == null || (!sharing.status.value.signedIn && !deviceSync.status.value.on)) return
        realtime.start()
        if (liveJob?.isActive == true) return
        liveJob = appScope.launch {
            val collector = LiveTableCollector(this@AppContainer, this)
            // Changes less than 1.2 s apart give one pass: one device-sync request and one sharing
            // refresh and news check, while every other table named in the burst reaches the screens.
            val burst = java.util.Collections.synchronizedSet(LinkedHashSet<String>())
            realtime.events.onEach { burst += it }.debounce(1200).collect {
                val tables = synchronized(burst) { burst.toList().also { burst.clear() } }
                val (device, shared) = tables.partition { it.startsWith("sync_") }
                device.firstOrNull()?.let { collector.emit(it) }
                shared.dropLast(1).forEach { _sharingChanged.tryEmit(it) }
                shared.lastOrNull()?.let { collector.emit(it) }
            }
        }
    }

    @Synchronized
    private fun stopLive() {
        liveJob?.cancel()
        liveJob = null
        realtime.stop()
    }

    /** Keeps a signed-in session's shared data pulled in the background. */
    fun startSharingSync() {
        if (key == null || !sharing.status.value.signedIn) return
        // The watchers start once; every sign-in pulls and goes live again.
        if (sharingSyncJob?.isActive != true) {
            // Reading db here opens the database on the calling thread. The background job then
            // uses this same instance.
            val sharedDb = db
            // Habit entries and check-ins from the last two weeks are watched, the window a share shows.
            val since = LocalDays.key(LocalDays.today().minusDays(14L))
            sharingSyncJob = appScope.launch {
                launch { periodicSharingSync(this@AppContainer) }
                launch { runSharingSync(sharedDb, since, this@AppContainer) }
            }
        }
        appScope.launch(sharingSyncJob!!) { sharing.pull() }
        startLive()
    }

    @Volatile
    private var _db: PadsDatabase? = null
    val db: PadsDatabase
        get() = _db ?: synchronized(this) {
            _db ?: PadsDatabase.openDesktop(DesktopPaths.database, databaseKey()).also { _db = it }
        }

    /** The database key; fails once PADS is locked. */
    internal fun databaseKey(): ByteArray = key
        ?: error("PADS is locked.")

    fun start() {
        db // opens the database now
        vault.closeAll()
        startSharingSync()
        startDeviceSync()
        startLive()
    }

    // ── Settings ────────────────────────────────────────────────────

    fun changePin(pins: PinVault, newPin: String) {
        pins.change(databaseKey(), newPin)
    }

    fun makeRecovery(pins: PinVault, phrase: RecoveryPhrase) {
        pins.addRecovery(databaseKey(), phrase)
    }

    /** Writes a backup that the recovery words open. */
    suspend fun saveBackup(pins: PinVault, target: java.io.File): Int {
        // Null means no recovery words exist yet.
        val recovery = withContext(kotlinx.coroutines.Dispatchers.Default) {
            pins.backupKey(databaseKey())
        }
            ?: throw com.beltenix.pads.desktop.backup.BackupProblem(
                "Make your recovery words first. They're what opens a backup."
            )
        try {
            return com.beltenix.pads.desktop.backup.DesktopBackup.write(
                target, recovery, db, vault,
            )
        } finally {
            // Runs even when the write throws.
            recovery.key.fill(0) // wipes the backup key once the backup is written
        }
    }

    suspend fun restoreBackup(
        source: java.io.File,
        phrase: RecoveryPhrase,
    ): com.beltenix.pads.desktop.backup.RestoreResult =
        com.beltenix.pads.desktop.backup.DesktopBackup.restore(
            source, phrase, db, vault,
        )

    // ── Locking and deleting ────────────────────────────────────────

    fun close() {
        // The database closes before the key is wiped.
        closeDatabase()
        vault.closeAll()
        appScope.cancel()
        // Zeroed in place, then nulled, so databaseKey() fails from here on.
        key?.fill(0)
        key = null
    }

    /**
     * Erases everything this computer holds: the database, the file vault,
     * the PIN file and the cloud session. This is a separate act from
     * locking.
     */
    suspend fun deleteEverything() {
        sharingSyncJob?.cancel()
        deviceSyncJob?.cancel()
        // An unreachable server still ends with everything below (the local
        // erase must complete).
        runCatching { deviceSync.leave() }
        runCatching { deviceSync.stopHere() }
        stopLive()
        // Runs while the key is still held. Closing and wiping come after.
        sessions.destroy()
        // Closed first, so its files can be deleted.
        closeDatabase()
        DesktopPaths.database.delete()
        // Write-ahead log and shared-memory files kept next to the database.
        java.io.File(DesktopPaths.database.path + "-wal").delete()
        java.io.File(DesktopPaths.database.path + "-shm").delete()
        DesktopPaths.pins.delete()
        vault.destroyAll()
        appScope.cancel()
        key?.fill(0)
        key = null
    }

    /** Stops syncing and closes the database. */
    fun closeDatabase() {
        sharingSyncJob?.cancel()
        deviceSyncJob?.cancel()
        stopLive()
        // Same lock as the db getter, so closing cannot overlap an open.
        synchronized(this) {
            _db?.close()
            _db = null
        }
    }
}
