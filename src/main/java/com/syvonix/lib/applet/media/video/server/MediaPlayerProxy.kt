/*
 * Wraps one media engine behind the VideoPlayer binder stub and tracks playback as an integer
 * state that drives everything else. Commands such as setDataSource, prepareAsync, start, pause
 * and stop check that state, call the engine obtained from FinMediaPlayerClient, and then assign a
 * new state. The state setter handles audio focus, the noisy-audio receiver, position polling on
 * the main looper, background-playback notifications and state callbacks. Engine events arrive
 * through PlayerListenerImpl, which moves the state forward and relays each event to remote
 * listener lists that hold the proxy weakly and release it when they die. Engine-event listeners
 * must be registered after setDataSource, because that call recreates their lists.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.util.Patterns
import android.view.Surface

import com.syvonix.lib.applet.common.ext.isIn
import com.syvonix.lib.applet.common.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.BackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.BufferingUpdateListener
import com.syvonix.lib.applet.media.video.CompletionListener
import com.syvonix.lib.applet.media.video.ErrorListener
import com.syvonix.lib.applet.media.video.InfoListener
import com.syvonix.lib.applet.media.video.PositionChangeCallback
import com.syvonix.lib.applet.media.video.PreparedCallback
import com.syvonix.lib.applet.media.video.PreparedListener
import com.syvonix.lib.applet.media.video.SeekCompleteListener
import com.syvonix.lib.applet.media.video.StateChangeCallback
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.lib.applet.utils.CertDecoder

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock

class MediaPlayerProxy(private val pageId: Int, private val playerId: String, private val apm: AppPlayerManager) : VideoPlayer.VideoPlayerStub() {

    companion object {
        private const val TAG = "MediaPlayerProxy"
        private const val POSITION_UPDATE_PERIOD = 250L
    }


    override fun getPageId(): Int {
        return pageId
    }

    override fun getPlayerId(): String {
        return playerId
    }

    /**
     * Any other MediaPlayerProxy with the same pageId and playerId counts as equal, whatever its
     * engine or state; other types are left to super.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (null == other)
            return false
        if (other is MediaPlayerProxy)
            return pageId == other.pageId && playerId == other.playerId
        return super.equals(other)
    }

    /**
     * Combines the two equality fields in the usual way: pageId 3 gives 31 * 3 +
     * playerId.hashCode(), that is 93 plus the string hash.
     */
    override fun hashCode(): Int {
        var result = pageId
        result = 31 * result + playerId.hashCode()
        return result
    }

    /**
     * Remote listeners that the state setter tells of every state change; release kills this list.
     */
    private val stateCallback = MyRemoteCallbackList<StateChangeCallback>(this)
    /**
     * Last path accepted by setDataSource while idle; restart uses it to rebuild the player from
     * scratch, and release clears it.
     */
    private var source: String? = null
    internal lateinit var playerEnv: PlayerEnv
    /**
     * Optional cap on the reported duration, set by setPlaybackInfo; a value of zero or below
     * leaves the engine duration unchanged.
     */
    private var userSetDuration: Int = 0
    private var title: String? = null
    private var coverUrl: String? = null
    private var coverBitmap: Bitmap? = null
    /**
     * Volatile so that a change made by start/stopBackgroundPlayback on one thread is seen by the
     * state setter and the getters on another.
     */
    @Volatile
    private var isInBackgroundPlayback = false
    internal var positionCallback = MyRemoteCallbackList<PositionChangeCallback>(this)

    /**
     * Requested looping and mute flags, kept even when no engine exists so that the state setter
     * can apply them again when a new engine enters state 1.
     */
    private var isLooping: Boolean = false
    private var isMuted = false
    /**
     * Created lazily by thePlayer and set back to null by internalRelease; most commands do
     * nothing while it is null.
     */
    private var mediaPlayer: AbsFinMediaPlayer? = null

    /**
     * Only the first non-null PlayerEnv is kept; later calls are ignored once it is set, and a
     * null argument leaves it unset.
     */
    override fun setup(playerEnv: PlayerEnv?) {
        if (isSetup())
            return
        if (playerEnv != null) {
            this.playerEnv = playerEnv
        }
    }

    private fun isSetup() = this::playerEnv.isInitialized

    // -1 error, 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 stopped, 7 completed, 8 released
    private var state: Int = 0
        set(value) {
            // Repeated assignments of the same value are ignored, so focus requests, callbacks and
            // the start of polling happen once per real transition.
            if (field == value)
                return
            // The noisy-audio receiver is registered only while playing and is unregistered on any
            // other transition.
            noisyReceiver.setActive(value == 4)
            if (value == 4) {
                audioManager.requestAudioFocus(
                        audioListener,
                        //请求的音频流，一般都固定写 AudioManager.STREAM_MUSIC
                        AudioManager.STREAM_MUSIC,
                        //请求的焦点类型(短暂的或永久的)，对音频播放管理来讲一般都是固定写法。
                        AudioManager.AUDIOFOCUS_GAIN
                )
            } else {
                // Any transition into a state other than 4 abandons audio focus.
                audioManager.abandonAudioFocus(audioListener)

            }

            // The field is written before callbacks run, so listeners that call getState,
            // getDuration or getCurrentPosition see the new state.
            field = value
            stateCallback.execute("stateCallback") { it.onStateChange(this, value) }
            if (isInBackgroundPlayback) {
                dispatchStateChangeForBackgroundPlayback(state)
            }
            when (value) {
                1 -> {
                    // A freshly loaded source gets the stored looping and mute flags, since
                    // thePlayer may have just created a new engine.
                    setLooping(isLooping)
                    setMuted(isMuted)
                }
                4 -> {
                    // Entering playback applies the requested speed again (setPlaybackSpeed only
                    // touches the engine in state 4), lifts a mute that audio-focus loss imposed,
                    // and begins polling.
                    setPlaybackSpeed(playbackSpeed)
                    audioListener.recoveryIfTemporyMuted()
                    startUpdatePosition()
                }
                7 -> {
                    // On completion without looping, listeners get a final tick with position
                    // equal to duration, for example 60000 of 60000, before polling stops; with
                    // looping, polling keeps going.
                    if (!isLooping) {
                        positionCallback.execute("positionCallback") { it.onPositionChange(this, getDuration(), getDuration()) }
                        stopUpdatePosition()
                    }
                }

                -1, 5, 6, 8 -> {
                    stopUpdatePosition()
                }

            }
        }

    /**
     * Notifications change only during background playback: playing, paused or stopped refresh the
     * notification, and released hides it.
     */
    private fun dispatchStateChangeForBackgroundPlayback(state: Int) {
        if (!isInBackgroundPlayback) {
            return
        }
        when (state) {
            4, 5, 6 -> apm.updateNotify(this)
            8 -> apm.hideNotify(this)
        }
    }

    private var isPositionUpdating: Boolean = false

    /**
     * The flag prevents a second post while one is pending; the first tick comes one period, 250
     * ms, after start.
     */
    private fun startUpdatePosition() {
        if (isPositionUpdating)
            return
        isPositionUpdating = true
        positionUpdateHandler.postDelayed(positionUpdateRun, POSITION_UPDATE_PERIOD)
    }

    private fun stopUpdatePosition() {
        if (!isPositionUpdating)
            return
        isPositionUpdating = false
        positionUpdateHandler.removeCallbacks(positionUpdateRun)
    }

    /**
     * Polling runs on the main looper, so position callbacks from polling are sent on the main
     * thread.
     */
    private val positionUpdateHandler = Handler(Looper.getMainLooper())

    /**
     * Polls every POSITION_UPDATE_PERIOD (250 ms, four times a second) while playing. In states 0,
     * 1, 2 and -1 it returns without posting again and clears isPositionUpdating, so the next
     * start polls again.
     */
    private val positionUpdateRun = object : Runnable {
        override fun run() {
            if (!isPositionUpdating) {
                // A tick that was already queued when stopUpdatePosition ran just removes itself.
                positionUpdateHandler.removeCallbacks(this)
                return
            }
            if (state.isIn(0, 1, 2, -1)) {
                isPositionUpdating = false
                return
            }
            positionCallback.execute("positionCallback") {
                it.onPositionChange(this@MediaPlayerProxy, getCurrentPosition(), getDuration())
            }
            positionUpdateHandler.postDelayed(this, POSITION_UPDATE_PERIOD)
        }
    }

    /**
     * Creates the engine on first use. Setting state to 0 here also recovers from an error:
     * onError leaves state at -1 and mediaPlayer null, and this lets setDataSource load again.
     */
    private fun thePlayer(): AbsFinMediaPlayer {
        return if (mediaPlayer != null)
            mediaPlayer!!
        else {
            val player = FinMediaPlayerClient.getMediaPlayer()
            state = 0
            // Marks engine output as media/movie on the music stream, the same stream the state
            // setter uses for its focus request.
            val attributes = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA) // 媒体
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            player.setAudioAttributes(attributes)
            mediaPlayer = player
            player
        }
    }

    private var playbackSpeed = 1.0F

    private val mediaListeners = PlayerListenerImpl(this)
    private val backgroundPlaybackListener = MyRemoteCallbackList<BackgroundPlaybackListener>(this)

    /**
     * Pauses the engine and marks the player completed, which for a non-looping player sends the
     * final duration tick and stops polling; nothing happens without an engine.
     */
    private fun forceComplete() {
        mediaPlayer?.let {
            it.pause()
            stopUpdatePosition()
            state = 7
        }
    }

    private val noisyReceiver = object : BroadcastReceiver() {

        private var isActive = false

        // Synchronized and guarded by isActive, so the receiver is never registered twice or
        // unregistered while not registered, which Context.unregisterReceiver rejects with an
        // exception.
        @Synchronized fun setActive(active: Boolean) {
            if (isActive == active)
                return

            if (active) {
                apm.context.registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            } else {
                apm.context.unregisterReceiver(this)
            }
            isActive = active
        }

        override fun onReceive(context: Context?, intent: Intent?) {

        }
    }

    /**
     * Stops polling before releasing the engine and drops the reference, so the next thePlayer
     * call builds a new engine and release() does nothing until then.
     */
    private fun internalRelease() {
        stopUpdatePosition()
        mediaPlayer?.apply {
            release()
            mediaPlayer = null
        }
    }


    private val audioManager = apm.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioListener = object : AudioManager.OnAudioFocusChangeListener {

        // A transient loss mutes the player, and regaining focus undoes only a mute that this
        // listener applied; no other focus change is handled here.
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    , AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                -> {
                    muteIfLossAudioFocus()
                }

                AudioManager.AUDIOFOCUS_GAIN
                    , AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                -> {
                    this.recoveryIfTemporyMuted()
                }
            }
        }

        // True only while a mute came from focus loss, so a mute the user set is never undone when
        // focus returns.
        private var mutedTemporary: Boolean = false

        // Example: if the user has not muted, a transient loss calls setMuted(true) and sets the
        // flag, and a later gain calls setMuted(false). If the user had already muted, neither
        // loss nor gain changes the mute. During a temporary mute, isMuted() reports true.
        fun muteIfLossAudioFocus() {
            if (mutedTemporary || this@MediaPlayerProxy.isMuted)
                return
            this@MediaPlayerProxy.setMuted(true)
            this.mutedTemporary = true
        }


        fun recoveryIfTemporyMuted() {
            if (!mutedTemporary)
                return
            this@MediaPlayerProxy.setMuted(false)
            this.mutedTemporary = false
        }
    }

    /**
     * Returns 0 without asking the engine before preparation (states 0, 1, 2 and -1); engine
     * exceptions also yield 0.
     */
    override fun getDuration(): Int {
        if (state.isIn(0, 1, 2, -1)) {
            return 0
        }

        var duration = 0
        try {
            duration = mediaPlayer?.duration ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // A positive user duration caps the engine value: with 30000 from setPlaybackInfo, an
        // engine value of 45000 gives 30000 and 20000 is returned unchanged. Release sets the cap
        // to -1, which disables it.
        if (userSetDuration > 0) {
            duration = Math.min(userSetDuration, duration)
        }
        return duration
    }

    override fun getPlaybackSpeed(): Float {
        return mediaPlayer?.speed ?: 1.0F
    }

    override fun isInBackgroundPlayback(): Boolean {
        return isInBackgroundPlayback
    }

    override fun isLooping(): Boolean {
        // Reports the engine's flag, which is false without an engine even if setLooping stored
        // true.
        return mediaPlayer?.isLooping ?: false
    }

    override fun isMuted(): Boolean {
        return isMuted
    }

    override fun isPaused(): Boolean {
        return state == 5
    }

    override fun isPlaying(): Boolean {
        // After an error the engine has been released, so the engine is not asked and the method
        // returns false.
        if (state == -1) {
            return false
        }

        return mediaPlayer?.isPlaying ?: false
    }

    override fun pause() {
        mediaPlayer?.also {
            // Pausing is allowed only while playing, paused or completed; in other states the
            // engine is left untouched.
            if (!state.isIn(0, 1, 2, 3, 6, -1)) {
                it.pause()
                state = 5
            }
        }
    }

    override fun prepare() {
        // Synchronous preparation from initialized or stopped moves straight to 3; while an async
        // prepare is pending, this call does nothing.
        if (state == 2)
            return
        mediaPlayer?.also {
            if (state.isIn(1, 6)) {
                it.prepare()
                state = 3
            }
        }
    }

    override fun prepareAsync() {
        prepareAsyncWithCallback(null)
    }
    private var onPrepared : PreparedCallback ? = null
    override fun prepareAsyncWithCallback(callback : PreparedCallback?) {
        // While preparing is already under way, the new callback replaces any earlier one, which
        // is then never called; onPrepared calls the single stored callback and clears it.
        if (state == 2) {
            this.onPrepared = callback
            return
        }
        mediaPlayer?.also {
            // Only initialized or stopped can begin preparing; otherwise the callback is not
            // stored and the engine is not touched.
            if (state.isIn(1, 6)) {
                this.onPrepared = callback
                it.prepareAsync()
                state = 2
            }
        }
    }

    /**
     * Does nothing without an engine. internalRelease sets mediaPlayer to null first, so when
     * killing the lists below makes MyRemoteCallbackList call release() again, that nested call
     * returns at once.
     */
    override fun release() {
        mediaPlayer?.also {
            internalRelease()

            // Set after the engine is gone but before stateCallback is killed, so state listeners
            // still learn of state 8.
            state = 8
            title = null
            coverUrl = null
            userSetDuration = -1
            coverBitmap = null
            source = null
            mediaListeners.clear()
            stateCallback.kill()
            positionCallback.kill()
            // A proxy in background playback is also removed from the manager and its notification
            // hidden, even though the state setter has already asked for it to be hidden.
            if (isInBackgroundPlayback) {
                apm.hideNotify(this)
                apm.removeIPlayer(this)
            }

        }
    }

    override fun reset() {
        // Returns to idle with the same engine; source is kept, so restart can load it again.
        mediaPlayer?.also {
            it.reset()
            state = 0
        }
    }

    /**
     * Walks the state machine toward playback using the stored source: idle loads the source and
     * recurses, initialized prepares asynchronously and recurses when prepared, prepared starts,
     * and stopped resets and recurses. From 6, for example: reset gives 0, setDataSource gives 1,
     * prepareAsync gives 2, then onPrepared sets 3 and the callback calls start to reach 4. Other
     * states, or a null source, do nothing.
     */
    fun restart() {
        source?.apply {
            when (state) {
                0 -> {
                    setDataSource(this)
                    restart()
                }
                1 -> {
                    prepareAsyncWithCallback(object : PreparedCallback.PreparedCallbackAdapter() {
                        override fun onPrepared() {
                            this@MediaPlayerProxy.restart()
                        }
                    })
                }
                3 -> start()
                6 -> {
                    reset()
                    restart()
                }
                else -> {

                }
            }
        }
    }

    override fun seekTo(msec: Int) {
        // Seeking needs a prepared engine; after seeking, position listeners get an immediate
        // update instead of waiting for the next 250 ms tick.
        if (state.isIn(0, 1, 2, 6, -1)) {
            return
        }

        mediaPlayer?.seekTo(msec.toLong())

        positionCallback.execute("positionCallback") { it.onPositionChange(this, getCurrentPosition(), getDuration()) }
    }

    /**
     * The source is loaded only while idle; in any other state the call still rebinds the
     * listeners and forces state 1 without loading anything.
     */
    override fun setDataSource(path: String?) {
        val player = thePlayer()
        if (state == 0) {
            player.setDataSource(apm.context, path)
            source = path
        }
        // reset() replaces every engine-event listener list with a new empty one, so those
        // listeners must be registered after this call; before the first call the lists are null
        // and the setOn...Listener methods drop listeners silently.
        mediaListeners.reset()
        player.setPlayerListener(mediaListeners)
        state = 1
    }

    override fun setPlaybackSpeed(speed: Float) {
        // Stored first so that the state setter can apply it when playback starts; the engine is
        // written only while playing, and only when the value differs.
        playbackSpeed = speed
        if (state != 4)
            return
        if (mediaPlayer?.speed == speed)
            return
        mediaPlayer?.speed = speed
    }

    /**
     * In the error state the flag is not even stored; otherwise it is stored and applied if an
     * engine exists.
     */
    override fun setLooping(looping: Boolean) {
        if (state == -1)
            return
        isLooping = looping
        mediaPlayer?.isLooping = looping
    }

    override fun setMuted(muted: Boolean) {
        // Mute switches the volume fully off or on: true sets 0.0 on both channels. The flag is
        // stored even when setVolume skips the call in the error state.
        val volume = if (muted) 0.0F else 1.0F
        setVolume(volume, volume)
        this.isMuted = muted
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        if (state == -1)
            return
        mediaPlayer?.setVolume(leftVolume, rightVolume)
    }

    /**
     * Unlike the engine-event lists, this list and the state and position lists exist from
     * construction, so they accept registrations at any time.
     */
    override fun setOnBackgroundPlaybackListener(listener: BackgroundPlaybackListener?) {
        backgroundPlaybackListener.register(listener)
    }

    override fun setOnBufferingUpdateListener(listener: BufferingUpdateListener?) {
        mediaListeners.outerOnBufferingUpdateListener?.register(listener)
    }

    override fun setOnCompletionListener(listener: CompletionListener?) {
        mediaListeners.outerOnCompletionListener?.register(listener)
    }

    override fun setOnErrorListener(listener: ErrorListener?) {
        mediaListeners.outerOnErrorListener?.register(listener)
    }

    override fun setOnInfoListener(listener: InfoListener?) {
        mediaListeners.outerOnInfoListener?.register(listener)
    }

    override fun setOnPositionChangeCallback(callback: PositionChangeCallback?) {
        positionCallback.register(callback)
    }

    override fun setOnPreparedListener(listener: PreparedListener?) {
        mediaListeners.outerOnPreparedListener?.register(listener)
    }

    override fun setOnSeekCompleteListener(listener: SeekCompleteListener?) {
        mediaListeners.outerOnSeekCompleteListener?.register(listener)
    }

    override fun setOnStateChangeCallback(callback: StateChangeCallback?) {
        stateCallback.register(callback)
    }

    /**
     * The title and bitmap feed the notification shown by onVideoViewPause. A cover that is a web
     * URL is downloaded into the PlayerEnv cache dir, so setup must have run first or the lateinit
     * access throws; any other non-empty cover is read as a local path if that file exists. The
     * bitmap is set only when the download succeeds, so a notification shown before then has no
     * cover.
     */
    override fun setPlaybackInfo(title: String?, cover: String?, duration: Int) {
        this.title = title
        this.coverUrl = cover
        userSetDuration = duration
        if (cover.isNotNullOrEmpty()) {
            if (Patterns.WEB_URL.matcher(cover).matches()) {
                FileDownloader().download(coverUrl, playerEnv.getCacheDir(), CertDecoder.encode(cover),
                        object : FinSimpleCallback<File>() {
                            override fun onSuccess(result: File) {
                                coverBitmap = BitmapFactory.decodeFile(result.absolutePath)
                            }
                        })
            } else {
                val file = File(cover)
                if (file.exists()) {
                    coverBitmap = BitmapFactory.decodeFile(file.absolutePath)
                }
            }
        }
    }

    /**
     * Ignored during background playback, so a view cannot reattach video output then; otherwise
     * it creates the engine if needed.
     */
    override fun setSurface(surface: Surface?) {
        if (!isInBackgroundPlayback) {
            thePlayer().setSurface(surface)
        }
    }

    override fun start() {
        mediaPlayer?.let { player ->
            if (state == 7) {
                // Starting from completed first seeks to 0 so that playback begins again from the
                // start.
                player.seekTo(0L)
            }
            // Starts from prepared, paused or completed; a start while already playing calls the
            // engine again but keeps state 4 and fires no callback.
            if (!state.isIn(0, 1, 2, 6, -1)) {
                player.start()
                state = 4
            }
        }
    }

    /**
     * Detaches the video surface and tells background-playback listeners; without an engine,
     * neither the flag nor the listeners change.
     */
    override fun startBackgroundPlayback() {
        if (isInBackgroundPlayback)
            return
        mediaPlayer?.let { player ->
            player.setSurface(null)
            isInBackgroundPlayback = true
            backgroundPlaybackListener.execute("backgroundPlaybackListener") {
                it.onBackgroundPlaybackChange(this, isInBackgroundPlayback)
            }
        }
    }

    override fun stop() {
        mediaPlayer?.let { player ->
            if (!state.isIn(0, 1, 2, -1)) {
                player.stop()
                state = 6
            }
        }
    }

    /**
     * Seeks to the current position while still flagged as background, then clears the flag and
     * attaches the new surface.
     */
    override fun stopBackgroundPlayback(surface: Surface?) {
        if (!isInBackgroundPlayback)
            return
        mediaPlayer?.let { player ->
            seekTo(getCurrentPosition())
            isInBackgroundPlayback = false
            player.setSurface(surface)
            backgroundPlaybackListener.execute("backgroundPlaybackListener") {
                it.onBackgroundPlaybackChange(this, isInBackgroundPlayback)
            }
        }
    }

    override fun getCurrentPosition(): Int {
        if (state == -1)
            return 0
        try {
            return mediaPlayer?.currentPosition ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return 0
    }

    override fun getState(): Int {
        FLog.d(TAG, "getState state=$state")
        return state
    }

    override fun getVideoWidth(): Int {
        if (state == -1)
            return 0

        return mediaPlayer?.videoWidth ?: 0
    }

    override fun getVideoHeight(): Int {
        if (state == -1)
            return 0
        return mediaPlayer?.videoHeight ?: 0
    }

    override fun onVideoViewPause() {
        // When the view pauses during background playback, a notification with the title and cover
        // is shown.
        if (isInBackgroundPlayback()) {
            apm.showNotify(this, title, coverBitmap)
        }
    }

    override fun onVideoViewResume() {

        if (isInBackgroundPlayback()) {

            // Returning to the view resumes a paused player and removes the notification.
            if (isPaused()) {
                start()
            }
            apm.hideNotify(this)
        }
    }

    override fun getTag(): String {
        return mediaPlayer?.tag ?: "No player"
    }

    /**
     * Receives engine events, moves the proxy state, and relays each event to its remote listener
     * list; the lists are null until reset(), and clear() kills them and sets them to null.
     */
    private class PlayerListenerImpl(private val mediaPlayerProxy: MediaPlayerProxy) : AbsFinMediaPlayer.PlayerListener {

        /**
         * Last reported percent, used to drop repeats: updates of 40, 40, 55 send two callbacks.
         * reset() leaves this value as it is, so a first update from a new source equal to the
         * last one is dropped.
         */
        private var bufferedPercent: Int = 0
        var outerOnBufferingUpdateListener: MyRemoteCallbackList<BufferingUpdateListener>? = null
        var outerOnCompletionListener: MyRemoteCallbackList<CompletionListener>? = null
        var outerOnErrorListener: MyRemoteCallbackList<ErrorListener>? = null
        var outerOnInfoListener: MyRemoteCallbackList<InfoListener>? = null
        var outerOnPreparedListener: MyRemoteCallbackList<PreparedListener>? = null
        var outerOnSeekCompleteListener: MyRemoteCallbackList<SeekCompleteListener>? = null

        fun clear() {
            outerOnPreparedListener?.kill()
            outerOnPreparedListener = null
            outerOnInfoListener?.kill()
            outerOnInfoListener = null
            outerOnBufferingUpdateListener?.kill()
            outerOnBufferingUpdateListener = null
            outerOnSeekCompleteListener?.kill()
            outerOnSeekCompleteListener = null
            outerOnCompletionListener?.kill()
            outerOnCompletionListener = null
            outerOnErrorListener?.kill()
            outerOnErrorListener = null
        }

        fun reset() {
            outerOnPreparedListener = MyRemoteCallbackList(mediaPlayerProxy)
            outerOnInfoListener = MyRemoteCallbackList(mediaPlayerProxy)
            outerOnBufferingUpdateListener = MyRemoteCallbackList(mediaPlayerProxy)
            outerOnSeekCompleteListener = MyRemoteCallbackList(mediaPlayerProxy)
            outerOnCompletionListener = MyRemoteCallbackList(mediaPlayerProxy)
            outerOnErrorListener = MyRemoteCallbackList(mediaPlayerProxy)
        }

        override fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int) {
            if (bufferedPercent == percent)
                return
            bufferedPercent = percent
            outerOnBufferingUpdateListener?.execute("outerOnBufferingUpdateListener") {
                it.onBufferingUpdate(mediaPlayerProxy, percent)
            }
        }

        override fun onCompletion(mp: AbsFinMediaPlayer) {
            // State goes to 7 before listeners run, so the setter has already sent the final
            // position tick when the completion listeners hear of it.
            mediaPlayerProxy.state = 7
            outerOnCompletionListener?.execute("outerOnCompletionListener") {
                it.onCompletion(mediaPlayerProxy)
            }
        }

        override fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, error: String?): Boolean {
            FLog.e(TAG, "onError $what, $extra, $error")
            // The engine is released before state -1 is set, so listeners see a player with no
            // engine, and the next setDataSource creates a fresh one; returning true marks the
            // error as handled.
            mediaPlayerProxy.internalRelease()
            mediaPlayerProxy.state = -1
            outerOnErrorListener?.execute("outerOnErrorListener") {
                it.onError(mediaPlayerProxy, what, extra)
            }
            return true
        }

        override fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean {
            outerOnInfoListener?.execute("outerOnInfoListener") {
                it.onInfo(mediaPlayerProxy, what, extra)
            }
            return true
        }

        override fun onPrepared(mp: AbsFinMediaPlayer) {
            // State 3 is set first, then the single stored callback runs and is cleared, and only
            // then do the remote listeners run; restart depends on this callback to call start.
            mediaPlayerProxy.state = 3
            mediaPlayerProxy.onPrepared?.onPrepared()
            mediaPlayerProxy.onPrepared = null
            outerOnPreparedListener?.execute("outerOnPreparedListener") {
                it.onPrepared(mediaPlayerProxy)
            }
        }

        override fun onSeekComplete(mp: AbsFinMediaPlayer) {
            outerOnSeekCompleteListener?.execute("outerOnSeekCompleteListener") {
                it.onSeekComplete(mediaPlayerProxy)
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
        }
    }

    /**
     * A RemoteCallbackList tied weakly to its player: once the player is gone or the list has
     * died, isKilled is true and broadcasts are skipped.
     */
    internal class MyRemoteCallbackList<E : IInterface>(player: VideoPlayer) : RemoteCallbackList<E>() {

        private var playerRef: WeakReference<VideoPlayer>? = WeakReference(player)
        private val lock = ReentrantLock()

        // Releases the owning player once the list is killed or a callback's process dies
        private fun die() {
            playerRef?.get()?.release()
            playerRef?.clear()
            playerRef = null
        }

        /**
         * The lock serialises broadcasts, since RemoteCallbackList allows only one broadcast at a
         * time; a failing callback is printed and the loop goes on to the next one.
         */
        fun execute(from: String, item: (E) -> Unit) {
            if (isKilled())
                return
            lock.lock()
            try {
                val count = beginBroadcast()
                for (i in 0 until count) {
                    try {
                        item(getBroadcastItem(i))
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
                finishBroadcast()
            } catch (t: Throwable) {
                t.printStackTrace()
            } finally {
                lock.unlock()
            }
        }

        fun isKilled(): Boolean {
            return playerRef?.get() == null
        }

        /**
         * Killing any list releases the owning player through die(), including the lists killed by
         * PlayerListenerImpl.clear(); later calls return early.
         */
        override fun kill() {
            if (isKilled())
                return
            super.kill()
            die()
        }

        /**
         * The death of one remote callback releases the whole player, not just that listener.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            die()
        }
    }

}
