/*
 * Implements many loader, bitmap, codec, extractor and callback interfaces in one class, where the
 * integer kind passed at construction picks the branch taken by create, setRetrieverSource,
 * createAdapter and applyTheme, while many other overrides are empty or return fixed defaults. The
 * branching methods build a SHA-256 digest wrapper or a cached thread pool, feed a
 * MediaMetadataRetriever from a ByteBuffer or a file descriptor, produce a MediaCodec adapter that
 * is asynchronous on newer SDKs or configured and started synchronously, and restyle a
 * PlayerBinding in one of two looks. The companion adds static helpers for codec creation,
 * one-segment paths and emoji-aware deletion.
 */
package app.media2

import adapter.ObjectPool
import analytics.Callback
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Path
import android.media.MediaCodec
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.support.v4.media.a_2
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.method.TransformationMethod
import android.util.Log
import androidx.emoji2.text.EmojiSpan
import api.ApiException
import api.ServiceApiException
import app.car.CarCallback
import app.media.PlaybackCallback
import app.media.ThreadFactories
import app.player2.TypefaceCache
import app.secureprefs.DensityHolder
import app.ui.pool.ObjectFactory
import async.AsyncCodecAdapterFactory
import binding.PlayerBinding
import bitmap.BitmapTarget
import colors.ContextColors
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.StatusExceptionMapper
import decoder.ItemsFragment
import decoder.ItemsListener
import decoder.SourceCallback
import digest.DigestWrapper
import drawable.DrawableLoader
import extractor.DefaultTrackOutput
import extractor.ExtractorInput
import extractor.ExtractorOutput
import extractor.SeekMap
import extractor.TrackOutput
import extractor.UnseekableSeekMap
import format.FavoritesFragment
import input.BatchEditor
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import loading.DefaultAllocator
import loading.LoadRequest
import loading.LoadState
import loading.RetryHandler
import loading.Themeable
import mediacodec.CodecAdapter
import mediacodec.CodecAdapterFactory
import mediacodec.CodecRequest
import metadata.MediaMetadataBuilder
import output.MetadataOutput
import player.PlaybackThread
import sample.SampleInfo
import sources.MediaSourceListener
import statuscodes.Strings
import style.ResolvedStyle
import tasks.Continuation
import tasks.TaskResult
import util.MathUtil
import util.Trace
import util.TrackTypes
import versions.StyleSource

open class MediaComponentFactory(@JvmField val kind: Int) :
    Themeable,
    ExtractorOutput,
    MediaSourceListener,
    CarCallback,
    MetadataOutput,
    StatusExceptionMapper,
    BitmapTarget,
    CodecAdapterFactory,
    ObjectFactory,
    PlaybackCallback,
    SourceCallback,
    ItemsListener,
    Callback,
    Continuation {

    /**
     * Returns IDLE for every request and format without inspecting either.
     */
    override fun resolveLoadState(request: LoadRequest, format: FavoritesFragment): LoadState {
        return LoadState.IDLE
    }

    override fun prepare() {
    }

    open fun applyFilters(filters: Array<InputFilter>?): Array<InputFilter>? {
        return filters
    }

    open fun isEnabled(): Boolean {
        return false
    }

    open fun isDisabled(): Boolean {
        return false
    }

    /**
     * Builds a ResolvedStyle(2) from two StyleSource queries: the directory mode becomes action,
     * and configureProviderFactory is called with true only when that mode is zero, its result
     * becoming both directoryId and the threshold that decides status.
     */
    open fun checkStatus(context: Context, styleSource: StyleSource): ResolvedStyle {
        val directoryResult = ResolvedStyle(2)
        directoryResult.action = styleSource.checkDirectoryMode(context)
        val mode = directoryResult.action
        var directorySize = 0
        val threshold: Int
        if (mode != 0) {
            threshold = styleSource.configureProviderFactory(context, false)
            directoryResult.directoryId = threshold
        } else {
            threshold = styleSource.configureProviderFactory(context, true)
            directoryResult.directoryId = threshold
        }
        // status: 0 when both values are zero, -1 when the mode is not below the threshold, else 1
        val actual = directoryResult.action
        if (actual == 0) {
            if (threshold == 0) {
                directoryResult.status = 0
                return directoryResult
            }
        } else {
            directorySize = actual
        }
        // Worked cases: action 3 with threshold 5 gives 1; action 7 with threshold 5 gives -1;
        // action 0 with threshold 4 gives 1, and action 0 with threshold -2 gives -1 because
        // directorySize stays 0.
        if (directorySize >= threshold) {
            directoryResult.status = -1
            return directoryResult
        }
        directoryResult.status = 1
        return directoryResult
    }

    open fun setDither(enabled: Boolean) {
    }

    open fun setFilterBitmap(enabled: Boolean) {
    }

    open fun setSmoothEdges(enabled: Boolean) {
    }

    open fun setKerning(enabled: Boolean) {
    }

    open fun wrapTransformation(method: TransformationMethod?): TransformationMethod? {
        return method
    }

    override fun clear() {
    }

    override fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        return Bitmap.createBitmap(width, height, config)
    }

    /**
     * Recycles immediately instead of keeping the bitmap for reuse, so the caller must not draw it
     * or pass it back afterwards.
     */
    override fun recycleBitmap(bitmap: Bitmap) {
        bitmap.recycle()
    }

    /**
     * Kind 16 returns a DigestWrapper around a fresh SHA-256 MessageDigest; every other kind
     * returns a new cached thread pool whose thread factory comes from ThreadFactories with the
     * grpc-okhttp-%d name pattern.
     */
    override fun create(): Any {
        return when (kind) {
            16 -> try {
                DigestWrapper(MessageDigest.getInstance("SHA-256"))
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            }
            else -> Executors.newCachedThreadPool(ThreadFactories.create("grpc-okhttp-%d"))
        }
    }

    override fun reset() {
    }

    /**
     * Kind 20 expects a ByteBuffer, wrapped in an ItemsFragment; any other kind expects a
     * ParcelFileDescriptor and passes its underlying descriptor. A source of the other type, or
     * null, fails at the cast, and the descriptor is not closed here, so closing it stays with
     * whoever owns the ParcelFileDescriptor.
     */
    override fun setRetrieverSource(retriever: MediaMetadataRetriever, source: Any?) {
        when (kind) {
            20 -> {
                val data = source as ByteBuffer
                val dataSource = ItemsFragment(data)
                retriever.setDataSource(dataSource)
            }
            else -> {
                val fd = (source as ParcelFileDescriptor).getFileDescriptor()
                retriever.setDataSource(fd)
            }
        }
    }

    override fun onResume() {
    }

    /**
     * Only a format carrying drmInitData gets a builder, made from a fresh DefaultAllocator
     * wrapped in a RetryHandler with 6001, plus the argument 1; other formats get null, matching
     * the 0 that getRequestedFlags reports for them.
     */
    override fun buildChunk(request: LoadRequest, format: FavoritesFragment): MediaMetadataBuilder? {
        if (format.drmInitData == null) {
            return null
        }
        val allocator = RetryHandler(DefaultAllocator(), 6001)
        return MediaMetadataBuilder(allocator, 1)
    }

    override fun getTimestampOffset(input: ExtractorInput): Long {
        return -1L
    }

    override fun createSeekMap(): SeekMap {
        return UnseekableSeekMap(-9223372036854775807L)
    }

    override fun getBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        return Bitmap.createBitmap(width, height, config)
    }

    override fun setPlaybackLooper(looper: Looper, playbackThread: PlaybackThread) {
    }

    override fun onSeekMapChanged(seekMap: SeekMap) {
    }

    override fun getSampleOffset(sampleInfo: Any?): Int {
        return (sampleInfo as SampleInfo).offset
    }

    override fun isKeyFrame(sampleInfo: Any?): Boolean {
        return (sampleInfo as SampleInfo).keyFrame
    }

    /**
     * The value of b picks the exception type: 8 gives ServiceApiException, anything else
     * ApiException. When c is null the message falls back to Strings.getStatusString(b), so b of 8
     * with c null yields a ServiceApiException carrying that fallback text.
     */
    override fun getException(status: Status): Exception {
        val code = status.b
        val message = status.c
        if (code == 8) {
            return ServiceApiException(message ?: Strings.getStatusString(status.b))
        }
        return ApiException(message ?: Strings.getStatusString(status.b))
    }

    /**
     * Kind 14 chooses between an asynchronous adapter and the synchronous path by SDK level; every
     * other kind creates, configures and starts a MediaCodec directly and returns it inside an
     * ObjectPool, letting IOException from creation reach the caller.
     */
    @Throws(IOException::class)
    override fun createAdapter(request: CodecRequest): CodecAdapter {
        when (kind) {
            14 -> {
                val sdkInt: Int = MathUtil.sdkInt
                val adapter: CodecAdapter
                // Both tests must hold, so only SDK 31 and above take the asynchronous branch; SDK
                // 28, for instance, goes to a kind-15 factory, whose call lands in the synchronous
                // else branch below.
                if (sdkInt >= 23 && sdkInt >= 31) {
                    val trackType: Int = TrackTypes.getTrackType(request.format.mimeType)
                    Trace.info(
                        "DMCodecAdapterFactory",
                        "Creating an asynchronous MediaCodec adapter for track type " + MathUtil.trackTypeToString(trackType)
                    )
                    adapter = AsyncCodecAdapterFactory(trackType).createAdapter(request)
                } else {
                    adapter = MediaComponentFactory(15).createAdapter(request)
                }
                return adapter
            }
            else -> {
                // codec stays null until createCodec returns, so a failure there releases nothing,
                // while a failure in configure or start releases the created codec before
                // rethrowing, keeping its native resources from leaking.
                var codec: MediaCodec? = null
                try {
                    codec = createCodec(request)
                    Trace.begin("configureCodec")
                    // Configured with the request's format and crypto, no surface and flags 0, so
                    // the codec is not set up as an encoder.
                    codec.configure(request.mediaFormat, null, request.crypto, 0)
                    Trace.end()
                    Trace.begin("startCodec")
                    codec.start()
                    Trace.end()
                    return ObjectPool(codec)
                } catch (exception: IOException) {
                    if (codec != null) {
                        codec.release()
                    }
                    throw exception
                } catch (exception: RuntimeException) {
                    if (codec != null) {
                        codec.release()
                    }
                    throw exception
                }
            }
        }
    }

    override fun applyTheme(binding: PlayerBinding) {
        when (kind) {
            // Kind 6 style: each text view gets a_2.y with its own resource id and a condensed or
            // medium Roboto typeface from assets, the blur image gets visibility 0 and a
            // background resource in place of any bitmap, and the mode, previous and next icons
            // get new drawables.
            6 -> {
                val titleText = binding.titleText
                val trackText = binding.trackText
                val artistText = binding.artistText
                val stationText = binding.stationText
                val rootLayout = binding.rootLayout
                val panelCard = binding.panelCard
                // Both branches first flatten the panel card: background colour 0, no elevation,
                // and its background drawable, when present, at alpha 0.
                panelCard.setCardBackgroundColor(0)
                panelCard.setCardElevation(0.0f)
                panelCard.setMaxCardElevation(0.0f)
                val background = panelCard.background
                if (background != null) {
                    background.alpha = 0
                }
                a_2.y(stationText, 2131099760)
                val context = rootLayout.context
                stationText.typeface = TypefaceCache.get(context, "fonts/RobotoCondensed-Regular.ttf")
                a_2.y(artistText, 2131100482)
                val context1 = rootLayout.context
                artistText.typeface = TypefaceCache.get(context1, "fonts/RobotoCondensed-Regular.ttf")
                a_2.y(trackText, 2131099763)
                val context2 = rootLayout.context
                trackText.typeface = TypefaceCache.get(context2, "fonts/RobotoCondensed-Regular.ttf")
                a_2.y(titleText, 2131100482)
                val context3 = rootLayout.context
                titleText.typeface = TypefaceCache.get(context3, "fonts/Roboto-Medium.ttf")
                val blurImage = binding.blurImage
                blurImage.visibility = 0
                blurImage.setImageBitmap(null)
                blurImage.setBackgroundResource(2131099769)
                binding.menuIcon.setColorFilter(-1)
                val modeIcon = binding.modeIcon
                modeIcon.setColorFilter(-1)
                modeIcon.setImageDrawable(DrawableLoader.load(modeIcon.context, 2131230885))
                binding.artworkCard.setCardBackgroundColor(ContextColors.getColor(rootLayout.context, 2131099768))
                val previousIcon = binding.previousIcon
                previousIcon.setColorFilter(-1)
                previousIcon.setImageDrawable(DrawableLoader.load(previousIcon.context, 2131230945))
                val nextIcon = binding.nextIcon
                nextIcon.setColorFilter(-1)
                nextIcon.setImageDrawable(DrawableLoader.load(nextIcon.context, 2131230947))
                binding.moreIcon.setColorFilter(-1)
            }
            else -> {
                val panelCard = binding.panelCard
                panelCard.setCardBackgroundColor(0)
                panelCard.setCardElevation(0.0f)
                panelCard.setMaxCardElevation(0.0f)
                val background = panelCard.background
                if (background != null) {
                    background.alpha = 0
                }
                val context = binding.rootLayout.context
                val typeface = TypefaceCache.get(context, "fonts/AdvancedLedBoard7.ttf")
                binding.stationText.setTextSize(32.0f)
                binding.stationText.typeface = typeface
                binding.artistText.typeface = typeface
                binding.artistText.setTextSize(32.0f)
                binding.trackText.typeface = typeface
                binding.trackText.setTextSize(32.0f)
                binding.titleText.typeface = TypefaceCache.get(context, "fonts/Roboto-Medium.ttf")
                a_2.y(binding.titleText, 2131099763)
                binding.artworkContainer.visibility = 8
                binding.artworkCard.visibility = 8
                binding.blurImage.setImageBitmap(null)
                binding.blurImage.setBackgroundColor(-16777216)
                val infoContainer = binding.infoContainer
                // 24dp, rounded to the nearest pixel
                val padding = 24.0f * DensityHolder.density
                // Adding 0.5 before the truncating toInt rounds to nearest: density 2.75 gives
                // 66.0 and then 66, density 1.33 gives 31.92, then 32.42, then 32.
                infoContainer.setPadding((if (padding >= 0.0f) padding + 0.5f else padding - 0.5f).toInt(), 0, 0, 0)
                // One resolved colour tints the previous, next, menu, mode and more icons and the
                // play button background, so changing that resource restyles them all together;
                // the ripple uses its own colour.
                val color = ContextColors.getColor(context, 2131099763)
                binding.previousIcon.setColorFilter(color)
                binding.nextIcon.setColorFilter(color)
                binding.playButton.setRippleColor(ContextColors.getColor(context, 2131099766))
                binding.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(color))
                binding.menuIcon.setColorFilter(color)
                binding.modeIcon.setColorFilter(color)
                binding.moreIcon.setColorFilter(color)
            }
        }
    }

    override fun trim(level: Int) {
    }

    override fun createTrackOutput(id: Int, trackType: Int): TrackOutput {
        return DefaultTrackOutput()
    }

    override fun then(task: TaskResult): Any? {
        return null
    }

    /**
     * Flag 1 marks formats with drmInitData and 0 the rest, the same split buildChunk uses to
     * decide whether to return a builder.
     */
    override fun getRequestedFlags(format: FavoritesFragment): Int {
        return when {
            format.drmInitData != null -> 1
            else -> 0
        }
    }

    override fun onDecoded(target: BitmapTarget, bitmap: Bitmap) {
    }

    /**
     * Writes one message only when the tag is loggable at level 3, Log.DEBUG; the bundle itself is
     * never read or forwarded.
     */
    override fun logSkipped(bundle: Bundle) {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null)
        }
    }

    override fun complete() {
    }

    override fun seekTo(position: Long) {
    }

    /**
     * The resource must be an ExecutorService, such as the pool create returns for kinds other
     * than 16; anything else throws at the cast. shutdown stops new submissions but lets queued
     * tasks run and does not wait for them.
     */
    override fun shutdownExecutor(resource: Any?) {
        val executor = resource as Executor
        val executorService = executor as ExecutorService
        executorService.shutdown()
    }

    companion object {
        @JvmField
        var instance: MediaComponentFactory? = null

        /**
         * Creates the codec by the exact name in the request's codecInfo inside a trace section
         * named after it; createByCodecName throws IOException when the codec cannot be created,
         * which createAdapter lets through with no codec to release.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun createCodec(request: CodecRequest): MediaCodec {
            val codecInfo = request.codecInfo
            val name = codecInfo.name
            Trace.begin("createCodec:" + name)
            val createByCodecName = MediaCodec.createByCodecName(name)
            Trace.end()
            return createByCodecName
        }

        /**
         * Returns a fresh Path holding one straight segment from the start point to the end point.
         */
        @JvmStatic
        fun createLine(
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float
        ): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        /**
         * Deletes text around a collapsed cursor only when that range touches at least one
         * EmojiSpan, widening it to cover each such span whole, and returns true only after a
         * deletion. With selection true, offset and length count code points before and after the
         * cursor; with selection false they count chars.
         */
        @JvmStatic
        fun deleteEmojiSpans(
            batchEditor: BatchEditor,
            text: Editable?,
            offset: Int,
            length: Int,
            selection: Boolean
        ): Boolean {
            var end: Int
            // Any failed guard, an unset selection or a non-empty selection returns false and
            // leaves the text untouched.
            if (Build.VERSION.SDK_INT >= 19 && text != null && offset >= 0 && length >= 0) {
                var start = Selection.getSelectionStart(text)
                end = Selection.getSelectionEnd(text)
                if (start == -1 || end == -1 || start != end) {
                    return false
                }
                if (selection) {
                    // step back over `offset` code points; an unpaired surrogate gives -1
                    if (start >= 0 && text.length >= start) {
                        // Example: in a😀b, where the emoji fills indexes 1 and 2 and the cursor is
                        // at 3, offset 1 reads the low half at 2, then the high half at 1, and
                        // stops with start 1.
                        var counter = Math.max(offset, 0)
                        var index = start
                        var foundSurrogate = false
                        while (counter != 0) {
                            index += -1
                            if (index < 0) {
                                // Running past index 0 clamps to 0, so an offset larger than the
                                // text stops at its start; only a half-read pair gives -1.
                                index = if (foundSurrogate) -1 else 0
                                break
                            }
                            val c = text[index]
                            if (foundSurrogate) {
                                if (!Character.isHighSurrogate(c)) {
                                    index = -1
                                    break
                                }
                                counter += -1
                                foundSurrogate = false
                            } else if (Character.isSurrogate(c)) {
                                if (Character.isHighSurrogate(c)) {
                                    index = -1
                                    break
                                }
                                foundSurrogate = true
                            } else {
                                counter += -1
                            }
                        }
                        start = index
                    } else {
                        start = -1
                    }
                    // step forward over `length` code points; an unpaired surrogate fails
                    var counter = Math.max(length, 0)
                    val textLength = text.length
                    if (end < 0 || textLength < end || counter < 0) {
                        return false
                    }
                    var index = end
                    var foundSurrogate = false
                    // Example: in a😀b with the cursor at 1, length 1 reads the high half at 1 and
                    // the low half at 2 and stops with index 3.
                    while (counter != 0) {
                        if (index < textLength) {
                            val c = text[index]
                            if (foundSurrogate) {
                                if (!Character.isLowSurrogate(c)) {
                                    return false
                                }
                                counter += -1
                                index += 1
                                foundSurrogate = false
                            } else if (Character.isSurrogate(c)) {
                                if (Character.isLowSurrogate(c)) {
                                    return false
                                }
                                index += 1
                                foundSurrogate = true
                            } else {
                                counter += -1
                                index += 1
                            }
                        } else if (foundSurrogate) {
                            return false
                        } else {
                            break
                        }
                    }
                    if (start == -1 || index == -1) {
                        return false
                    }
                    end = index
                } else {
                    // Example without code-point counting: cursor 5, offset 2 and length 10 in a
                    // text of 8 chars give the range 3 to 8.
                    start = Math.max(start - offset, 0)
                    end = Math.min(end + length, text.length)
                }
                // Spans that intersect the range pull its ends outward, so a range 4 to 5 inside a
                // span 2 to 6 becomes 2 to 6; with no span found nothing is deleted and false is
                // returned.
                val emojiSpans = text.getSpans(start, end, EmojiSpan::class.java)
                if (emojiSpans != null && emojiSpans.size > 0) {
                    for (span in emojiSpans) {
                        val spanStart = text.getSpanStart(span)
                        start = Math.min(spanStart, start)
                        end = Math.max(text.getSpanEnd(span), end)
                    }
                    // The widened ends are clamped to the text bounds again before the delete runs
                    // between beginBatchEdit and endBatchEdit.
                    start = Math.max(start, 0)
                    end = Math.min(end, text.length)
                    batchEditor.beginBatchEdit()
                    text.delete(start, end)
                    batchEditor.endBatchEdit()
                    return true
                }
            }
            return false
        }
    }
}
