/*
 * Holds the app's screen state and the unredacted game state, and routes every tap, AI move, timer
 * expiry and network update through one pipeline. Taps become GameAction values and go to submit,
 * which either sends them to the LAN host or reduces them with GameEngine. Every accepted state
 * passes through commit, which stores it, broadcasts it while a server exists, publishes a
 * redacted copy to uiState and re-arms the turn timer. AI turns run in a single coroutine that
 * loops until a non-AI player is current. The role field is set when a game or LAN session starts
 * and reset by goHome, and it decides which branch each of these steps takes. Update checking and
 * installation run alongside, in an UpdateState slice that survives returning home.
 */
package com.bradelix.game.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelix.game.ai.AiPlayer
import com.bradelix.game.data.Prefs
import com.bradelix.game.engine.CardDeck
import com.bradelix.game.engine.GameEngine
import com.bradelix.game.engine.redactedFor
import com.bradelix.game.map.WorldMap
import com.bradelix.game.model.AiDifficulty
import com.bradelix.game.model.GameAction
import com.bradelix.game.model.GameConfig
import com.bradelix.game.model.GameMode
import com.bradelix.game.model.GameState
import com.bradelix.game.model.NO_OWNER
import com.bradelix.game.model.PlayerColor
import com.bradelix.game.model.PlayerType
import com.bradelix.game.model.SeatConfig
import com.bradelix.game.model.TurnPhase
import com.bradelix.game.net.DiscoveredHost
import com.bradelix.game.net.HostSeat
import com.bradelix.game.net.LanClient
import com.bradelix.game.net.LanServer
import com.bradelix.game.net.SeatKind
import com.bradelix.game.net.localIpv4Address
import com.bradelix.game.update.Updater
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The single source of truth that drives every screen. In every mode except being a LAN
 * *client*, the true [GameState] is held here and advanced by [GameEngine]; the UI is derived
 * solely from [uiState]. In LAN-client mode the "true" state is just the last snapshot the
 * host sent us.
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Read at construction and again in goHome, so a fresh UiState always keeps the stored
     * vibration setting.
     */
    private val prefs = Prefs(app)
    /**
     * Supplies the installed version name at construction, and fetches, compares, downloads and
     * installs releases for the update flow.
     */
    private val updater = Updater(app)

    /**
     * Mutable backing flow; screens see it only through the read-only uiState, and every write
     * here is either an atomic update or a whole-value replace.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Null when no game exists, and applyLocally and maybeRunAiTurns then do nothing. Only
     * publishGameState decides how much of this state the screen sees.
     */
    internal var trueState: GameState? = null

    /**
     * Chooses the branch in submit, publishGameState, maybeRunAiTurns and restartTurnTimerWatch;
     * LAN_CLIENT turns off local reducing, the AI loop and the turn timer.
     */
    private var role = GameRole.LOCAL_ONLY

    /** Which seat our device controls in a LAN game (null in local mode). */
    internal var myPlayerId: Int? = null

    /**
     * Hosting creates lanServer and joining creates lanClient; tearDownNetworking stops and nulls
     * both.
     */
    private var lanServer: LanServer? = null
    private var lanClient: LanClient? = null

    /**
     * Kept so a second AI loop is not started while one runs, and so goHome, onCleared and
     * forceSkipTurn can cancel it.
     */
    private var aiJob: Job? = null
    /**
     * Only one watch exists at a time, because each commit cancels the previous one before arming
     * a new one.
     */
    private var timerJob: Job? = null

    /**
     * Passed to every GameEngine and AiPlayer call; startLocalGame replaces it with a new
     * time-based seed.
     */
    internal var rng: Random = Random(System.nanoTime())

    /** The last release fetched by [checkForUpdate]; [downloadAndInstallUpdate] downloads it. */
    private var pendingRelease: Updater.Release? = null
    /** Set when the downloaded APK is ready; null until then. */
    private var pendingUpdateApk: File? = null

    /** Invoked whenever a LAN feature (joining or hosting) is opened. */
    var onLanFeatureOpened: (() -> Unit)? = null

    /**
     * Seeds the first UiState with the stored vibration flag and the installed version, so
     * Settings can show both before any check runs.
     */
    init {
        _uiState.update {
            it.copy(
                vibrationEnabled = prefs.vibrationEnabled,
                update = it.update.copy(installedVersion = updater.getCurrentVersionName()),
            )
        }
    }

    // ---- Navigation ----

    /** Fetches the latest release and shows the result state. */
    fun checkForUpdate() {
        // A second call while CHECKING is ignored, so checks never overlap.
        if (_uiState.value.update.stage == UpdateStage.CHECKING) return
        setUpdate { it.copy(stage = UpdateStage.CHECKING, message = null) }
        viewModelScope.launch {
            val release = updater.fetchLatest()
            // A null release counts as a failed fetch, and pendingRelease keeps whatever it held
            // before.
            if (release == null) {
                setUpdate { it.copy(stage = UpdateStage.FAILED, message = "Couldn't reach the update server.") }
                return@launch
            }
            // Stored even when the release is not newer; downloadAndInstallUpdate reads only this
            // field.
            pendingRelease = release
            if (updater.isNewer(release)) {
                setUpdate {
                    it.copy(
                        stage = UpdateStage.AVAILABLE,
                        availableVersion = release.versionName,
                        notes = release.notes,
                        message = null,
                    )
                }
            } else {
                setUpdate { it.copy(stage = UpdateStage.UP_TO_DATE, availableVersion = release.versionName, message = null) }
            }
        }
    }

    /** Download + hand off to the package installer. */
    fun downloadAndInstallUpdate() {
        // Does nothing until a check has stored a release, and ignores repeat calls while
        // DOWNLOADING.
        val release = pendingRelease ?: return
        if (_uiState.value.update.stage == UpdateStage.DOWNLOADING) return
        setUpdate { it.copy(stage = UpdateStage.DOWNLOADING, message = null) }
        viewModelScope.launch {
            val apk = updater.download(release)
            if (apk == null) {
                setUpdate { it.copy(stage = UpdateStage.FAILED, message = "Download failed.") }
                return@launch
            }
            // Kept so installDownloadedUpdate can reopen the installer without downloading again.
            pendingUpdateApk = apk
            // READY is set before install is tried, so if the installer cannot open, the stage
            // drops from READY to FAILED.
            setUpdate { it.copy(stage = UpdateStage.READY, message = null) }
            runCatching { updater.install(apk) }
                .onFailure { setUpdate { it.copy(stage = UpdateStage.FAILED, message = "Couldn't open the installer.") } }
        }
    }

    /** Re-open the installer for a downloaded APK. */
    fun installDownloadedUpdate() {
        // Does nothing until a download has finished in this view model instance.
        val apk = pendingUpdateApk ?: return
        runCatching { updater.install(apk) }
            .onFailure { setUpdate { it.copy(stage = UpdateStage.FAILED, message = "Couldn't open the installer.") } }
    }

    /**
     * Applies transform to the update slice inside one atomic update of the whole UiState, leaving
     * every other field as it was.
     */
    private fun setUpdate(transform: (UpdateState) -> UpdateState) {
        _uiState.update { it.copy(update = transform(it.update)) }
    }

    /**
     * Stops networking and cancels the AI and timer jobs before clearing game state, role and
     * seat, so the next start begins from LOCAL_ONLY with no seat.
     */
    fun goHome() {
        tearDownNetworking()
        aiJob?.cancel()
        timerJob?.cancel()
        trueState = null
        role = GameRole.LOCAL_ONLY
        myPlayerId = null

        // Replaces UiState wholesale, so screen, setup, selection and game go back to their
        // defaults; only the two fields below carry over.
        _uiState.value = UiState(
            vibrationEnabled = prefs.vibrationEnabled,
            // Preserve update state across goHome() — returning from a game shouldn't
            // wipe a "Downloaded — tap to install" card or a "Version X is available"
            // header the user hasn't acted on yet.
            update = _uiState.value.update,
        )
    }

    /**
     * These only switch the screen; setup seats and mode stay as they were between visits.
     */
    fun goToSetup() {
        _uiState.update { it.copy(screen = AppScreen.SETUP) }
    }

    fun goToHowToPlay() {
        _uiState.update { it.copy(screen = AppScreen.HOW_TO_PLAY) }
    }

    fun goToSettings() {
        _uiState.update { it.copy(screen = AppScreen.SETTINGS) }
    }

    /**
     * Enters client mode: discovery starts at once, and six observers launched in viewModelScope
     * copy the client's flows into this view model.
     */
    fun goToJoinLan() {
        onLanFeatureOpened?.invoke()
        val client = LanClient(getApplication(), viewModelScope)
        lanClient = client
        // Role is set before any observer runs, so actions passed to submit go to the host rather
        // than the local engine.
        role = GameRole.LAN_CLIENT
        client.startDiscovery()
        viewModelScope.launch { observeDiscoveredHosts(client, this@GameViewModel) }
        viewModelScope.launch { observeConnectionStatus(client, this@GameViewModel) }
        viewModelScope.launch { observeLobbyState(client, this@GameViewModel) }
        viewModelScope.launch { observeMySeatIndex(client, this@GameViewModel) }
        viewModelScope.launch { observeGameState(client, this@GameViewModel) }
        viewModelScope.launch { observeLastError(client, this@GameViewModel) }
        _uiState.update { it.copy(screen = AppScreen.LAN_JOIN, role = role) }
    }

    /** Connects to a host listed in [UiState.discoveredHosts]; does nothing when no join is in progress. */
    fun joinDiscoveredHost(host: DiscoveredHost, playerName: String) {
        // When lanClient is null the request is dropped.
        lanClient?.connect(host, playerName)
    }

    /**
     * Same as joinDiscoveredHost, but with a typed address and port.
     */
    fun joinManualAddress(address: String, port: Int, playerName: String) {
        lanClient?.connect(address, port, playerName)
    }

    // ---- Host/setup editing ----

    fun addSeat() {
        // Caps the table at six seats and gives the new seat the first PlayerColor entry not yet
        // used; if every color is taken, the state is returned unchanged. New seats start as AI
        // with the default name for their index.
        _uiState.update { s ->
            if (s.setupSeats.size >= 6) return@update s
            val used = s.setupSeats.map { it.color }.toSet()
            val nextColor = PlayerColor.entries.firstOrNull { it !in used } ?: return@update s
            val newIndex = s.setupSeats.size
            s.copy(setupSeats = s.setupSeats + SeatSetup(nextColor, defaultSeatName(newIndex, SeatUiKind.AI, nextColor), SeatUiKind.AI))
        }
    }

    /**
     * Keeps at least two seats; later seats shift down by one, and an out-of-range index removes
     * nothing.
     */
    fun removeSeat(index: Int) {
        _uiState.update { s ->
            if (s.setupSeats.size <= 2) return@update s
            s.copy(setupSeats = s.setupSeats.filterIndexed { i, _ -> i != index })
        }
    }

    /**
     * Replaces the seat at [index]. When the kind changes while the seat still carries its
     * default name, the name follows to the default for the new kind.
     */
    fun updateSeat(index: Int, seat: SeatSetup) {
        // Example: seat 2 still has its default name and switches from AI to LOCAL with the name
        // untouched, so the name becomes the default for index 2 and LOCAL. A name the user
        // edited, including one edited in this same call, is kept.
        _uiState.update { s ->
            val oldSeat = s.setupSeats.getOrNull(index)
            val updated = if (oldSeat != null && oldSeat.kind != seat.kind &&
                seat.name == oldSeat.name &&
                isDefaultSeatName(index, oldSeat.name, oldSeat.color)
            ) {
                seat.copy(name = defaultSeatName(index, seat.kind, seat.color))
            } else {
                seat
            }

            // An index outside the list matches no element, so the seats stay unchanged.
            s.copy(setupSeats = s.setupSeats.mapIndexed { i, old -> if (i == index) updated else old })
        }
    }

    /**
     * The transform receives the current mode, so callers can change one field with copy.
     */
    fun updateMode(transform: (GameMode) -> GameMode) {
        _uiState.update { it.copy(mode = transform(it.mode)) }
    }

    /**
     * Persists first, then mirrors the value into uiState.
     */
    fun setVibrationEnabled(enabled: Boolean) {
        prefs.vibrationEnabled = enabled
        _uiState.update { it.copy(vibrationEnabled = enabled) }
    }

    // ---- Starting the game ----

    fun startFromSetup() {
        // A single OPEN_LAN seat turns the game into a hosted LAN game; otherwise everything runs
        // on this device.
        val seats = _uiState.value.setupSeats
        if (seats.any { it.kind == SeatUiKind.OPEN_LAN }) {
            startHosting(seats)
        } else {
            startLocalGame(seats)
        }
    }

    private fun startLocalGame(seats: List<SeatSetup>) {
        role = GameRole.LOCAL_ONLY
        myPlayerId = null
        rng = Random(System.nanoTime())
        val configs = seats.map { it.toSeatConfig() }
        val state = GameEngine.startGame(GameConfig(configs, _uiState.value.mode), rng)
        trueState = state
        // PLAYING is set before commit, and commit then picks PLAYING or GAME_OVER from the real
        // state.
        _uiState.update { it.copy(screen = AppScreen.PLAYING, role = role, myPlayerId = null) }
        commit(state)
        // Needed when the first player is an AI, since no tap will start its turn.
        maybeRunAiTurns()
    }

    /** Sets up the [LanServer] with the host's choices and waits for clients in LAN_HOST_LOBBY. */
    private fun startHosting(seats: List<SeatSetup>) {
        onLanFeatureOpened?.invoke()
        role = GameRole.LAN_HOST
        // Maps setup kinds to network seat kinds; open seats get a placeholder name until someone
        // takes them.
        val hostSeats = seats.map { seat ->
            when (seat.kind) {
                SeatUiKind.LOCAL -> HostSeat(seat.color, seat.name, SeatKind.HOST)
                SeatUiKind.AI -> HostSeat(seat.color, seat.name, SeatKind.AI, seat.aiDifficulty)
                // Left open for a LAN client to take.
                SeatUiKind.OPEN_LAN -> HostSeat(seat.color, "Open seat", SeatKind.OPEN)
            }
        }
        // The first HOST seat is ours, and with none the host falls back to seat 0. Example: seats
        // [AI, OPEN, LOCAL] give myPlayerId 2.
        myPlayerId = hostSeats.indexOfFirst { it.kind == SeatKind.HOST }.takeIf { it >= 0 } ?: 0

        val server = LanServer(getApplication(), viewModelScope, hostSeats, _uiState.value.mode)
        lanServer = server
        // server.port is read for the lobby only after start, and both watchers are launched after
        // it.
        server.start()
        viewModelScope.launch { lobbyStateWatch(server) }
        viewModelScope.launch { incomingActionWatch(server) }
        _uiState.update {
            it.copy(
                screen = AppScreen.LAN_HOST_LOBBY,
                role = role,
                myPlayerId = myPlayerId,
                hostAddress = localIpv4Address(),
                hostPort = server.port,
            )
        }
    }

    /** Host-only: begin the game now with whatever clients have joined (and fill any gaps with AI). */
    fun startHostedGameNow() {
        // Ignored unless a server exists; the start runs in a coroutine on the server captured
        // here.
        val server = lanServer ?: return
        viewModelScope.launch { startHostedGameNow(server) }
    }

    /** Open seats nobody took are played by the AI. */
    internal fun HostSeat.toSeatConfig(): SeatConfig {
        // Only HOST seats are played by a human on this device; REMOTE seats belong to clients,
        // and both AI and unclaimed OPEN seats become AI.
        val type = when (kind) {
            SeatKind.HOST -> PlayerType.HUMAN_LOCAL
            SeatKind.REMOTE -> PlayerType.HUMAN_REMOTE
            SeatKind.AI, SeatKind.OPEN -> PlayerType.AI
        }
        // Only AI-played seats get a difficulty, and one with none chosen, such as an OPEN seat
        // nobody took, plays as MEDIUM.
        val difficulty = if (kind != SeatKind.AI && kind != SeatKind.OPEN) {
            null
        } else {
            aiDifficulty ?: AiDifficulty.MEDIUM
        }
        return SeatConfig(color, name, type, difficulty)
    }

    // ---- Playing: user interactions ----

    fun onTerritoryTapped(territoryId: Int) {
        // Taps are checked against the published, possibly redacted game, and ignored when
        // isTurnInteractive rejects this viewer.
        val game = _uiState.value.game ?: return
        if (!isTurnInteractive(role, myPlayerId, game)) return
        val pid = game.currentPlayerIndex
        // Each phase reads a tap differently: CLAIM takes only unowned land, PLACE_INITIAL adds
        // the fixed per-turn amount to an own territory, REINFORCE opens the armies dialog, and
        // ATTACK and FORTIFY use the two-tap selection below.
        when (game.phase) {
            TurnPhase.CLAIM ->
                if (game.ownerOf(territoryId) == NO_OWNER) {
                    submit(GameAction.ClaimTerritory(pid, territoryId))
                }
            TurnPhase.PLACE_INITIAL ->
                if (game.ownerOf(territoryId) == pid) {
                    submit(GameAction.PlaceArmies(pid, territoryId, GameEngine.INITIAL_PLACEMENT_PER_TURN))
                }
            TurnPhase.REINFORCE ->
                if (game.ownerOf(territoryId) == pid) {
                    _uiState.update { it.copy(selection = Selection(armiesDialogFor = territoryId)) }
                }
            TurnPhase.ATTACK -> handleAttackTap(game, territoryId)
            TurnPhase.FORTIFY -> handleFortifyTap(game, territoryId)
        }
    }

    private fun handleAttackTap(state: GameState, territoryId: Int) {
        // While a capture waits for its move-in count, attack taps are ignored until confirmMoveIn
        // settles it.
        if (state.pendingCapture != null) return
        val pid = state.currentPlayerIndex
        val fromId = _uiState.value.selection.fromId
        if (fromId == null) {
            // A source needs at least 2 armies; tapping a weaker own territory selects nothing.
            if (state.ownerOf(territoryId) == pid && state.armiesAt(territoryId) >= 2) {
                _uiState.update { it.copy(selection = Selection(fromId = territoryId)) }
            }
        } else if (fromId == territoryId) {
            // Tapping the selected source again clears it.
            _uiState.update { it.copy(selection = Selection()) }
        } else if (state.ownerOf(territoryId) == pid) {
            // Tapping another own territory switches the attack source.
            if (state.armiesAt(territoryId) >= 2) {
                _uiState.update { it.copy(selection = Selection(fromId = territoryId)) }
            }
        } else if (WorldMap.isAdjacent(fromId, territoryId)) {
            submit(GameAction.Attack(pid, fromId, territoryId))
            _uiState.update { it.copy(selection = Selection()) }
        }
    }

    private fun handleFortifyTap(state: GameState, territoryId: Int) {
        // Once the turn's fortify is used, taps do nothing.
        if (state.fortifyUsedThisTurn) return
        val pid = state.currentPlayerIndex
        val fromId = _uiState.value.selection.fromId
        if (fromId == null) {
            if (state.ownerOf(territoryId) == pid && state.armiesAt(territoryId) >= 2) {
                _uiState.update { it.copy(selection = Selection(fromId = territoryId)) }
            }
        } else if (fromId == territoryId) {
            _uiState.update { it.copy(selection = Selection()) }
        } else if (state.ownerOf(territoryId) == pid && WorldMap.isAdjacent(fromId, territoryId)) {
            // Keeps fromId and adds the destination, so confirmArmiesDialog can send Fortify with
            // both; own territories that are not adjacent are ignored.
            _uiState.update { it.copy(selection = it.selection.copy(armiesDialogFor = territoryId)) }
        }
    }

    fun cancelSelection() {
        _uiState.update { it.copy(selection = Selection()) }
    }

    /**
     * The count means different things by phase: REINFORCE places it on the target, FORTIFY moves
     * it from fromId, and other phases drop it. Once a target exists, the selection is cleared in
     * every case.
     */
    fun confirmArmiesDialog(count: Int) {
        val game = _uiState.value.game ?: return
        val selection = _uiState.value.selection
        val target = selection.armiesDialogFor ?: return
        val pid = game.currentPlayerIndex
        when (game.phase) {
            TurnPhase.REINFORCE -> submit(GameAction.PlaceArmies(pid, target, count))
            TurnPhase.FORTIFY -> {
                val fromId = selection.fromId
                if (fromId != null) {
                    submit(GameAction.Fortify(pid, fromId, target, count))
                }
            }
            else -> Unit
        }
        _uiState.update { it.copy(selection = Selection()) }
    }

    fun confirmMoveIn(count: Int) {
        val game = _uiState.value.game ?: return
        submit(GameAction.MoveArmiesIn(game.currentPlayerIndex, count))
    }

    fun tradeCards(cardIds: List<Int>) {
        val game = _uiState.value.game ?: return
        submit(GameAction.TradeCards(game.currentPlayerIndex, cardIds))
    }

    /**
     * Clearing the selection keeps a half-made attack source from carrying into the next phase.
     */
    fun endAttackPhase() {
        val game = _uiState.value.game ?: return
        submit(GameAction.EndAttackPhase(game.currentPlayerIndex))
        _uiState.update { it.copy(selection = Selection()) }
    }

    fun endTurn() {
        val game = _uiState.value.game ?: return
        submit(GameAction.EndTurn(game.currentPlayerIndex))
    }

    fun dismissActionError() {
        _uiState.update { it.copy(actionError = null) }
    }

    /** LAN clients send actions to the host; everyone else applies them here. */
    private fun submit(action: GameAction) {
        // Clients never reduce locally; their game changes only when the host sends a new
        // snapshot.
        when (role) {
            GameRole.LAN_CLIENT -> lanClient?.sendAction(action)
            else -> applyLocally(action)
        }
    }

    internal fun applyLocally(action: GameAction) {
        // With no game running, the action is dropped.
        val state = trueState ?: return
        // Only IllegalStateException and IllegalArgumentException become actionError, which leaves
        // the state unchanged and starts no AI turn; any other exception reaches the caller.
        val next = try {
            GameEngine.reduce(state, action, rng)
        } catch (e: IllegalStateException) {
            _uiState.update { it.copy(actionError = e.message) }
            return
        } catch (e: IllegalArgumentException) {
            _uiState.update { it.copy(actionError = e.message) }
            return
        }
        commit(next)
        // After a human action the turn may have passed to an AI seat.
        maybeRunAiTurns()
    }

    /**
     * Every accepted state passes through here: store it, broadcast while lanServer exists,
     * publish it locally, then restart the timer for the new state.
     */
    internal fun commit(newState: GameState) {
        trueState = newState
        lanServer?.broadcastState(newState)
        publishGameState(newState)
        restartTurnTimerWatch(newState)
    }

    /** Shows [state] with hidden information removed for whoever is looking at this screen. */
    private fun publishGameState(state: GameState) {
        // A client shows what the host sent. On a shared device the view is redacted for whoever's
        // turn it is, and the host always sees its own seat's view.
        val visible = when (role) {
            GameRole.LAN_CLIENT -> state
            GameRole.LOCAL_ONLY -> state.redactedFor(state.currentPlayerIndex)
            GameRole.LAN_HOST -> state.redactedFor(myPlayerId)
        }
        // A winner moves every viewer to GAME_OVER.
        val screen = if (visible.winnerId != null) AppScreen.GAME_OVER else AppScreen.PLAYING
        _uiState.update { it.copy(screen = screen, game = visible) }
    }

    /** Plays AI turns one action at a time, pausing between actions so the moves can be followed. */
    internal fun maybeRunAiTurns() {
        // Returns without starting anything when there is no game, the role is client, the game is
        // won, a human is current or an AI loop is already running.
        val state = trueState ?: return
        if (role == GameRole.LAN_CLIENT) return
        if (state.winnerId != null) return
        if (state.currentPlayer.type != PlayerType.AI) return
        if (aiJob?.isActive == true) return
        aiJob = viewModelScope.launch {
            // Loops on its own copy of the state, so several AI seats in a row play within one
            // job.
            var current = trueState
            while (isActive && current != null && current.winnerId == null &&
                current.currentPlayer.type == PlayerType.AI
            ) {
                // Cancelling the job during this delay stops the loop before another action is
                // reduced.
                delay(600L)
                // Seats without a stored difficulty play as MEDIUM.
                val difficulty = current.currentPlayer.aiDifficulty ?: AiDifficulty.MEDIUM
                val action = AiPlayer.nextAction(current, current.currentPlayerIndex, difficulty, rng)
                // Any exception from the reducer ends the job without committing, which leaves the
                // AI seat current.
                val next = try {
                    GameEngine.reduce(current, action, rng)
                } catch (e: Exception) {
                    null
                } ?: return@launch
                commit(next)
                current = next
            }
        }
    }

    /** Skips the current turn if it is still running when its deadline passes. */
    private fun restartTurnTimerWatch(state: GameState) {
        // The old watch is cancelled even when the new state has no deadline, so a stale deadline
        // never fires on a later turn.
        timerJob?.cancel()
        if (role == GameRole.LAN_CLIENT) return
        val deadline = state.turnDeadlineMillis ?: return
        timerJob = viewModelScope.launch {
            turnTimerWatch(deadline, state.currentPlayerIndex, state.turnNumber)
        }
    }

    /**
     * Finishes the current turn on the player's behalf: trades the first valid set if a trade
     * is required, drops all reinforcements on the first owned territory, settles a pending
     * capture with the fewest armies it allows, then ends the attack phase and the turn, stops
     * a running CPU turn and clears the selection. Any rejected step leaves the game as it was.
     */
    internal fun forceSkipTurn(start: GameState) {
        // Each reduction updates only this local copy; nothing reaches trueState until the commit
        // near the end.
        var state = start
        val pid = state.currentPlayerIndex
        try {
            if (state.mustTradeCards) {
                val cards = state.currentPlayer.cards
                // Tries every triple i<j<k in hand order and trades the first valid one. For
                // example, five cards give at most ten triples to check.
                search@ for (i in cards.indices) {
                    for (j in i + 1 until cards.size) {
                        for (k in j + 1 until cards.size) {
                            val set = listOf(cards[i], cards[j], cards[k])
                            if (CardDeck.isValidSet(set)) {
                                state = GameEngine.reduce(state, GameAction.TradeCards(pid, set.map { it.id }), rng)
                                break@search
                            }
                        }
                    }
                }
            }
            // All pending reinforcements go to the first territory that territoriesOwnedBy
            // returns.
            if (state.phase == TurnPhase.REINFORCE && state.pendingReinforcements > 0) {
                val target = state.territoriesOwnedBy(pid).firstOrNull()
                if (target != null) {
                    state = GameEngine.reduce(state, GameAction.PlaceArmies(pid, target, state.pendingReinforcements), rng)
                }
            }
            // Settles the capture with the smallest move-in it allows.
            state.pendingCapture?.let {
                state = GameEngine.reduce(state, GameAction.MoveArmiesIn(pid, it.minArmies), rng)
            }
            if (state.phase == TurnPhase.ATTACK) {
                state = GameEngine.reduce(state, GameAction.EndAttackPhase(pid), rng)
            }
            // The running AI job is cancelled before committing, and maybeRunAiTurns then starts a
            // new loop if the next player is an AI.
            aiJob?.cancel()
            _uiState.update { it.copy(selection = Selection()) }
            // If the state has reached FORTIFY, EndTurn is reduced inside the argument; otherwise
            // the state is committed as it stands.
            commit(
                if (state.phase == TurnPhase.FORTIFY) {
                    GameEngine.reduce(state, GameAction.EndTurn(pid), rng)
                } else {
                    state
                }
            )
            maybeRunAiTurns()
        } catch (e: Exception) {
        }
    }

    /**
     * With both fields null, a client's submit and the join calls no longer reach the network.
     */
    private fun tearDownNetworking() {
        lanServer?.stop()
        lanServer = null
        lanClient?.disconnect()
        lanClient = null
    }

    /**
     * viewModelScope is cancelled by the framework, but the server, client and job fields are
     * released here explicitly.
     */
    override fun onCleared() {
        tearDownNetworking()
        aiJob?.cancel()
        timerJob?.cancel()
    }
}
