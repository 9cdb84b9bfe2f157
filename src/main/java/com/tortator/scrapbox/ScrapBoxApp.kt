package com.tortator.scrapbox

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.tortator.scrapbox.ai.HttpChatClient
import com.tortator.scrapbox.archive.ArchiveManager
import com.tortator.scrapbox.data.NotesRepository
import com.tortator.scrapbox.data.ScrapDatabase
import com.tortator.scrapbox.ingest.EntryIngest
import com.tortator.scrapbox.ingest.EntryRouter
import com.tortator.scrapbox.ingest.IngestResult
import com.tortator.scrapbox.ingest.RouteOutcome
import com.tortator.scrapbox.ai.TopicRouter
import com.tortator.scrapbox.obsidian.ObsidianController
import com.tortator.scrapbox.obsidian.ObsidianPrefs
import com.tortator.scrapbox.obsidian.ObsidianTransfer
import com.tortator.scrapbox.obsidian.TransferResult
import com.tortator.scrapbox.prefs.AppSettings
import com.tortator.scrapbox.summary.AiSummarizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ScrapBoxApp : Application() {

    lateinit var repository: NotesRepository
        private set
    private lateinit var ingest: EntryIngest
    private lateinit var router: EntryRouter
    lateinit var settings: AppSettings
        private set
    lateinit var archive: ArchiveManager
        private set
    private lateinit var obsidianTransfer: ObsidianTransfer
    lateinit var obsidian: ObsidianController
        private set

    /**
     * Reads settings on every access, so it is valid only after onCreate has assigned settings.
     */
    val obsidianPrefs: ObsidianPrefs
        get() = settings.obsidian

    /** Chat client used for topic routing. */
    val chatClient = HttpChatClient()

    /**
     * Separate [HttpChatClient] for [summarize] with a longer (60 s) read timeout,
     * so the routing [chatClient] keeps its defaults.
     */
    private val summaryClient = HttpChatClient(
        readTimeoutMs = 60_000,
    )

    /**
     * Single-flight gate for [summarize]: a concurrent caller gets null instead of
     * starting a second run. The UI can collect [summarizing] to show a busy state.
     */
    private val _summarizing = kotlinx.coroutines.flow.MutableStateFlow(false)
    val summarizing: kotlinx.coroutines.flow.StateFlow<Boolean> = _summarizing.asStateFlow()

    /**
     * App-scoped coroutine scope for background routing/archive work. NOT tied to any
     * Activity/ViewModel so it survives configuration changes (rotation) and any call
     * site can reach it. SupervisorJob so one failure never cancels siblings.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Serialises [enqueueRoute] runs. */
    private val routeLock = Mutex()

    /** Main-looper handler for [toast]. */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // Order matters: archive needs repository, and the later lambdas and obsidianPrefs read
        // settings, which must be assigned first.
        repository = NotesRepository(ScrapDatabase.getInstance(this).notesDao())
        settings = AppSettings(this)
        archive = ArchiveManager(repository)
        // One-time migration of the AI module switch from the current aiConfig.
        // Best-effort: a failure here must not break startup.
        runCatching { settings.ai.migrateModuleSwitch(settings.aiConfig()) }
        // The lambda is read on each ingest, so a settings change applies to the next save.
        ingest = EntryIngest(repository, aiEnabled = { settings.routingActive })
        router = EntryRouter(repository, TopicRouter(chatClient, { settings.aiConfig() }))
        obsidianTransfer = ObsidianTransfer(
            repository, archive,
            clearAfterExport = { settings.state.value.clearAfterExport },
            showSeconds = { settings.state.value.showSeconds },
        )
        // Summariser settings are read live on each call, so a settings change takes
        // effect without recreating it.
        summarizer = com.tortator.scrapbox.summary.AiSummarizer(
            store = repository,
            client = summaryClient,
            moduleEnabled = { settings.ai.moduleEnabled },
            config = { settings.aiConfig() },
            prompt = { settings.ai.summaryPrompt },
            retention = { settings.ai.retention },
            showSeconds = { settings.state.value.showSeconds },
        )
        // Uses obsidianPrefs, which reads settings, so it must follow the settings assignment.
        obsidian = com.tortator.scrapbox.obsidian.ObsidianController(obsidianPrefs, com.tortator.scrapbox.obsidian.WorkTransferScheduler(this))
        // Best-effort: a failure here must not break startup.
        runCatching { obsidian.onAppStart() }
        // Steps run in this order in one coroutine, so the resume sweep starts after both archive
        // steps have finished or failed.
        appScope.launch {
            // Archive expired summaries, purge expired archived rows, then resume routing
            // for entries still pending. Each step is best-effort and independent.
            runCatching { archive.archiveExpiredSummaries() }
            runCatching { archive.purgeExpired() }
            // Only the pendingIds query and the launches are guarded here; each route runs in its
            // own coroutine and handles its own failure.
            runCatching { repository.pendingIds().forEach { enqueueRoute(it, quiet = true) } }
        }
    }

    /**
     * Insert a raw entry and, if it should be classified, enqueue background
     * routing without waiting for it.
     */
    suspend fun save(text: String, source: String): IngestResult {
        val r = ingest.ingest(text, source)
        // Only inserted entries that still need routing are enqueued; save returns without waiting
        // for routing.
        if (r is IngestResult.Inserted && r.routingPending) enqueueRoute(r.id)
        return r
    }

    /**
     * Toast text for a [save] result; [emptyMessage] is used when nothing was saved
     * because the input was empty.
     */
    fun ingestMessage(r: IngestResult, emptyMessage: String): String = when (r) {
        is IngestResult.Inserted ->
            if (r.routingPending) getString(R.string.toast_inserted_routing)
            else getString(R.string.toast_inserted_into, r.noteName)
        IngestResult.SkippedDuplicate -> getString(R.string.toast_duplicate)
        IngestResult.SkippedEmpty -> emptyMessage
    }

    /** Serialises Obsidian transfer runs. */
    private val obsidianLock = Mutex()

    /**
     * Runs an Obsidian transfer into the configured folder, records the outcome in
     * [obsidianPrefs] and returns it. A failure is turned into an ERROR result
     * (and recorded) instead of being thrown.
     */
    suspend fun runObsidianTransfer(): TransferResult = obsidianLock.withLock {
        // One timestamp is used for both the transfer and the recorded outcome, so they agree.
        val now = System.currentTimeMillis()
        val result = runCatching {
            val sink = com.tortator.scrapbox.obsidian.SafObsidianSink.open(
                this, obsidianPrefs.folderUri
            )
            // A failure to open the folder sink also ends up as the ERROR result below.
            obsidianTransfer.run(sink, now)
        }.getOrElse { e ->
            TransferResult(
                status = com.tortator.scrapbox.obsidian.TransferStatus.ERROR,
                written = 0, failed = 0, files = 0, cleared = 0,
                message = getString(R.string.obsidian_transfer_failed, e.message ?: e.javaClass.simpleName)
            )
        }
        // Recorded for success and ERROR alike, inside the lock, so records follow run order.
        obsidianPrefs.record(result, now)
        result
    }

    private lateinit var summarizer: AiSummarizer

    /** Drafted summary; null if another summarize is already running. */
    suspend fun summarize(scope: com.tortator.scrapbox.summary.SummaryScope): com.tortator.scrapbox.summary.SummaryResult? {
        // Single-flight: compareAndSet makes the check-and-claim atomic.
        if (!_summarizing.compareAndSet(expect = false, update = true)) return null
        // Runs on [appScope] so the run is not torn down with the caller's scope; the
        // gate is released by the run itself when it finishes.
        return appScope.async {
            try {
                try {
                    summarizer.summarize(scope)
                } catch (t: Throwable) {
                    // Report the failure as a typed result instead of rethrowing.
                    com.tortator.scrapbox.summary.SummaryResult.Failed(
                        reason = t.message?.take(80) ?: t.javaClass.simpleName,
                    )
                }
            } finally {
                // Runs in finally so the gate reopens after success, failure or cancellation of
                // the run; cancelling the awaiting caller does not cancel the run, so the gate
                // stays closed until the run itself ends.
                _summarizing.value = false
            }
        }.await()
    }


    /** App-scoped archive sweep of expired summaries. Best-effort. */
    fun cleanupExpiredSummaries() {
        appScope.launch { runCatching { archive.archiveExpiredSummaries() } }
    }

    /** Retry routing for a failed entry: reset its status, then enqueue again. */
    fun retryRoute(entryId: Long) {
        appScope.launch {
            // Set to pending first so that, if routing has been turned off meanwhile,
            // enqueueRoute's reset clears it to null rather than leaving it failed.
            repository.setStatus(entryId, "pending")
            enqueueRoute(entryId)
        }
    }

    /**
     * Run topic routing for one entry on the app scope and toast the outcome.
     * [quiet] is set only for the startup resume sweep so it doesn't show one toast
     * per interrupted entry.
     */
    private fun enqueueRoute(entryId: Long, quiet: Boolean = false) {
        appScope.launch {
            // Held across the settings check, the route call and the status writes, so only one
            // entry is routed at a time.
            routeLock.withLock {
                // Checked inside the lock, so a routing toggle applies to entries already queued
                // when their turn comes, not when they were enqueued.
                if (!settings.routingActive) {
                    // Routing turned off: a previously-pending entry must not stick.
                    // Only pending rows are reset.
                    val e = repository.entry(entryId)
                    // A failed row keeps its status here, so a retry stays possible after routing
                    // is turned back on.
                    if (e != null && e.routeStatus == "pending") {
                        repository.setStatus(entryId, null)
                    }
                    return@withLock
                }
                val outcome = try {
                    router.route(entryId)
                } catch (t: Throwable) {
                    // Status is written before the default-note lookup, so the row is marked
                    // failed even if that lookup throws.
                    repository.setStatus(entryId, "failed") // failure is recorded, not silently reverted
                    RouteOutcome.Failed(repository.defaultNote().name, t.message ?: getString(R.string.error_generic))
                }
                val message = when (outcome) {
                    is RouteOutcome.Routed ->
                        getString(R.string.toast_routed, outcome.noteName)
                    is RouteOutcome.Duplicate ->
                        getString(R.string.toast_routed_duplicate, outcome.noteName)
                    is RouteOutcome.NoTopic ->
                        getString(R.string.toast_route_no_topic, outcome.defaultNoteName)
                    is RouteOutcome.Failed ->
                        getString(R.string.toast_route_failed, outcome.defaultNoteName, outcome.reason)
                    // Skipped produces no toast.
                    RouteOutcome.Skipped -> null
                }
                // quiet suppresses only the toast; status writes above still happen.
                if (message != null && !quiet) toast(message)
            }
        }
    }


    /**
     * Show [msg] as a short toast. Posts to the main looper so it's safe to call
     * from the app IO scope.
     */
    fun toast(msg: String) {
        main.post { android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show() }
    }
}
