/*
 * Gathers many small interface implementations in one class, most returning fixed answers or
 * passing calls to platform APIs, alongside helpers for views, load errors and a player bar's
 * styling. The companion holds reflection lookups shared by all instances. View.setFrame and the
 * mViewFlags field are looked up on first use, and a checked flag stops a failed lookup from being
 * tried again. Transition alpha is kept relative to a saved alpha held in a view tag: save stores
 * it once, set multiplies by it, get divides by it, and clear drops it. isFatalLoadError decides
 * which errors make retryDelayMs stop retrying.
 */
package app.viewcompat

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Matrix
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaMetadataRetriever
import android.os.Build
import android.support.v4.media.a_2
import android.text.method.KeyListener
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import app.secureprefs.DisplayScale
import async.PendingResult
import async.TaskContinuation
import bindings.PlayerBarBinding
import buffers.SizedBuffer
import bytes.ByteBufferWriter
import cache.CacheKey
import cache.DataEncoder
import cache.EncodeOptions
import cache.ResourceWriter
import cachedata.PoolEntry
import cachedata.ResourceRef
import codecs.CodecListSource
import colors.ColorLookup
import config.StyleConfig
import diskcache.EntryWriter
import drawing.DrawingHooks
import extractor.PositionMapper
import extractor.SeekIndex
import extractor.TrackSink
import extractor.TrackWriter
import failures.FailureInfo
import fallback.DefaultController
import fontdata.FontVariant
import fonts.FontStyleReader
import gif.FrameLoader
import gif.GifResource
import insets.ControllerApi20
import insets.ControllerApi30
import insets.OptionSet
import levels.Priority
import loaders.LoaderFactory
import loaders.LoaderRegistry
import loaders.RemoteModel
import loaders.SourceLoader
import loaders.StreamLoader
import loading.HttpStatusException
import loading.LoadingBlockedException
import loading.MalformedContentException
import loading.RetryPolicy
import loading.SourceIoException
import memory.BufferSource
import modules.ModuleLoader
import modules.ModuleVersions
import playback.ParserFailure
import pools.PoolFactory
import retriever.RetrieverInitializer
import selection.FallbackChoice
import theming.BindingStyler
import app.player2.TypefaceCache
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException

class CompatUtils : PositionMapper, TrackSink, FontStyleReader, BindingStyler, DataEncoder,
    RetrieverInitializer, CodecListSource, PoolFactory, ModuleVersions, LoaderFactory, DrawingHooks,
    TaskContinuation, RetryPolicy, ResourceWriter {

  constructor()
  constructor(config: StyleConfig)
  constructor(view: View) {
    val sdkInt = Build.VERSION.SDK_INT
    when {
      sdkInt >= 30 -> {
        ControllerApi30(view)
      }
      sdkInt >= 20 -> {
        ControllerApi20(view)
      }
      else -> {
        DefaultController(9)
      }
    }
  }

  companion object {
    @JvmField
    var setFrameMethod: Method? = null
    @JvmField
    var setFrameChecked = false
    @JvmField
    var viewFlagsField: Field? = null
    @JvmField
    var viewFlagsChecked = false
    @JvmField
    var instance: CompatUtils? = null

    @JvmStatic
    fun priorityOf(name: String?): Priority {
      // A null or unknown name falls back to MEDIUM.
      val found = Priority.byName[name]
      return (found ?: Priority.MEDIUM) as Priority
    }

    // True for load errors that retrying will not fix.
    @JvmStatic
    fun isFatalLoadError(e: Throwable?): Boolean {
      if (e != null) {
        if (e is HttpStatusException) {
          val code = e.responseCode
          // code / 100 == 4 picks out every 4xx code, so 404 is fatal while 500 and 503 return
          // false. Of the 5xx codes, only the six listed count as fatal.
          if (code / 100 != 4 && code != 501 && code != 505 && code != 506 && code != 508 && code != 510 && code != 511) {
            return false
          }
        } else if (e !is ParserFailure && e !is FileNotFoundException && e !is MalformedContentException
            && e !is LoadingBlockedException && e !is UnknownHostException) {
          // Walks the whole cause chain, so a SourceIoException with reason 2008 is fatal even
          // when wrapped in other IOExceptions.
          if (e is IOException) {
            var cause: Throwable? = e
            @Suppress("UNUSED_VARIABLE")
            val baseReason = SourceIoException.baseReason
            while (cause != null) {
              if (cause is SourceIoException && cause.reason == 2008) {
                return true
              }
              cause = cause.cause
            }
          }
          // Recursing on the cause lets a wrapper inherit fatality. A RuntimeException around a
          // FileNotFoundException matches none of the checks above, but its cause does, so it
          // returns true.
          if (!hasSslCause(e) && !isFatalLoadError(e.cause)) {
            return false
          }
        }
        return true
      }
      return false
    }

    @JvmStatic
    fun hasSslCause(e: Throwable?): Boolean {
      if (e == null) {
        return false
      }
      if (e is SSLException) {
        return true
      }
      // Follows getCause until it reaches null, so an SSLException at any depth counts.
      return hasSslCause(e.cause)
    }

    @JvmStatic
    fun newBoundedBuffer(size: Int): SizedBuffer {
      // Clamps size to the range 4096 to 1048576: 100 gives 4096, 65536 stays, and 2,000,000 gives
      // 1048576.
      val min = Math.min(1048576, Math.max(4096, size))
      return SizedBuffer(BufferSource(), min)
    }
  }

  fun clearSavedAlpha(view: View) {
    if (view.visibility == View.VISIBLE) {
      // Only a visible view drops its saved alpha; hidden views keep it for later calls.
      view.setTag(2131362428, null)
    }
  }

  fun wrapKeyListener(listener: KeyListener?): KeyListener? {
    return listener
  }

  fun getTransitionAlpha(view: View): Float {
    val savedAlpha = view.getTag(2131362428) as Float?
    return if (savedAlpha != null) {
      // With alpha 0.25 and saved 0.5, this returns 0.5, undoing setTransitionAlpha. A saved 0
      // gives Infinity or NaN under float division.
      view.alpha / savedAlpha
    } else {
      view.alpha
    }
  }

  fun wrapInputConnection(
      inputConnection: InputConnection?,
      editorInfo: EditorInfo?
  ): InputConnection? {
    return inputConnection
  }

  fun saveTransitionAlpha(view: View) {
    // Stores only when no value is saved yet, so repeated calls keep the first alpha.
    if (view.getTag(2131362428) == null) {
      view.setTag(2131362428, view.alpha)
    }
  }

  fun setSuppressLayout(suppress: Boolean) {}

  fun setLeftTopRightBottom(view: View, left: Int, top: Int, right: Int, bottom: Int) {
    if (!setFrameChecked) {
      try {
        setFrameMethod = View::class.java.getDeclaredMethod(
            "setFrame",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType
        )
        setFrameMethod?.isAccessible = true
      } catch (e: NoSuchMethodException) {
        Log.i("ViewUtilsBase", "Failed to retrieve setFrame method", e)
      }
      // Set even after a failed lookup, so a missing method is logged once and every later call
      // does nothing.
      setFrameChecked = true
    }
    if (setFrameMethod != null) {
      try {
        // An IllegalAccessException leaves the view's frame unchanged. An exception thrown inside
        // setFrame is rethrown as its own cause wrapped in a RuntimeException.
        setFrameMethod?.invoke(view, left, top, right, bottom)
      } catch (ignored: IllegalAccessException) {
      } catch (e: InvocationTargetException) {
        throw RuntimeException(e.cause)
      }
    }
  }

  fun setTransitionAlpha(view: View, alpha: Float) {
    val saved = view.getTag(2131362428) as Float?
    if (saved != null) {
      // Pairs with getTransitionAlpha: alpha 0.5 over saved 0.5 sets the view to 0.25, and reading
      // back gives 0.5.
      view.alpha = alpha * saved
    } else {
      view.alpha = alpha
    }
  }

  fun setViewFlags(view: View, flags: Int) {
    if (!viewFlagsChecked) {
      try {
        viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
        viewFlagsField?.isAccessible = true
      } catch (e: NoSuchFieldException) {
        Log.i("ViewUtilsBase", "fetchViewFlagsField: ")
      }
      viewFlagsChecked = true
    }
    if (viewFlagsField != null) {
      try {
        val viewFlags = viewFlagsField?.getInt(view) ?: 0
        // Clears bits 2 and 3 (mask 12 is 0b1100) and then ORs in flags, so viewFlags 0b1111 with
        // flags 0b0100 becomes 0b0111. Any bits of flags outside the mask are set as well.
        viewFlagsField?.setInt(view, viewFlags and 12.inv() or flags)
      } catch (ignored: IllegalAccessException) {
      }
    }
  }

  /**
   * Recurses to the top View first, then each level prepends its own steps, so the matrix maps
   * this view's local coordinates to the top view's. For example, a view at left 10, top 20 in a
   * parent scrolled down by 5 maps its point (0, 0) to (10, 15) before the parent's own offsets
   * apply.
   */
  fun transformMatrixToGlobal(view: View, matrix: Matrix) {
    val parent = view.parent
    if (parent is View) {
      val parentView = parent as View
      transformMatrixToGlobal(parentView, matrix)
      matrix.preTranslate(-parentView.scrollX.toFloat(), -parentView.scrollY.toFloat())
    }
    matrix.preTranslate(view.left.toFloat(), view.top.toFloat())
    val vm = view.matrix
    if (!vm.isIdentity) {
      matrix.preConcat(vm)
    }
  }

  /**
   * Builds the inverse of transformMatrixToGlobal, using post operations in reverse order. A view
   * matrix that cannot be inverted is skipped rather than failing.
   */
  fun transformMatrixToLocal(view: View, matrix: Matrix) {
    val parent = view.parent
    if (parent is View) {
      val parentView = parent as View
      transformMatrixToLocal(parentView, matrix)
      matrix.postTranslate(parentView.scrollX.toFloat(), parentView.scrollY.toFloat())
    }
    matrix.postTranslate(-view.left.toFloat(), -view.top.toFloat())
    val vm = view.matrix
    if (!vm.isIdentity) {
      val inverted = Matrix()
      if (vm.invert(inverted)) {
        matrix.postConcat(inverted)
      }
    }
  }

  override fun supportsFeature(
      encoderCaps: MediaCodecInfo.CodecCapabilities?,
      s: String?
  ): Boolean {
    return false
  }

  /**
   * index should lie in 0 until codecCount(), the platform's count of installed codecs.
   */
  override fun codecInfoAt(index: Int): MediaCodecInfo? {
    return MediaCodecList.getCodecInfoAt(index)
  }

  /**
   * Every lookup misses, and store below writes nothing.
   */
  override fun cachedFile(key: CacheKey): File? {
    return null
  }

  override fun create(): Any {
    return PoolEntry()
  }

  override fun retryDelayMs(exceptionInfo: FailureInfo): Long {
    // The cast throws ClassCastException if the error is not an IOException. Fatal errors return
    // this fixed negative value instead of a delay.
    if (isFatalLoadError(exceptionInfo.error as IOException?)) return -9223372036854775807L

    var errorCount = exceptionInfo.errorCount
    // Up to five errors, the delay is (errorCount - 1) seconds: 1 gives 0 ms, 3 gives 2000 ms and
    // 5 gives 4000 ms. Six or more errors give 5000 ms.
    if (errorCount > 5) return 5000L
    errorCount--
    return errorCount * 1000L
  }

  override fun initialize(mmr: MediaMetadataRetriever, o: Any) {
    val afd = o as AssetFileDescriptor
    // Reads only the descriptor's slice, from startOffset for length bytes, not the whole file.
    mmr.setDataSource(
        afd.fileDescriptor,
        afd.startOffset,
        afd.length
    )
  }

  /**
   * finishTracks, onSeekIndex and track all throw, so callers must not use this object as an
   * extractor output.
   */
  override fun finishTracks() {
    throw UnsupportedOperationException()
  }

  override fun fallbackSelection(
      options: OptionSet,
      info: FailureInfo
  ): FallbackChoice? {
    return null
  }

  override fun encodeStrategy(options: EncodeOptions): Int {
    return 1
  }

  override fun adjustTime(factor: Long): Long {
    return factor
  }

  override fun codecCount(): Int {
    return MediaCodecList.getCodecCount()
  }

  override fun updateDigest(
      bytes: ByteArray,
      value: Any,
      messageDigest: MessageDigest
  ) {
  }

  override fun onSeekIndex(seekIndex: SeekIndex) {
    throw UnsupportedOperationException()
  }

  override fun weightOf(a: Any): Int {
    return (a as FontVariant).weight
  }

  override fun isItalic(a: Any): Boolean {
    return (a as FontVariant).italic
  }

  override fun build(registry: LoaderRegistry): SourceLoader {
    return StreamLoader(
        registry.loaderFor(
            RemoteModel::class.java,
            InputStream::class.java
        ),
        1
    )
  }

  override fun localVersion(context: Context): Int {
    return ModuleLoader.getLocalVersion(context, "com.google.android.gms.providerinstaller.dynamite")
  }

  override fun applyStyle(binding: PlayerBarBinding) {
    val context = binding.rootLayout.context
    val view = binding.titleText

    view.typeface =
      TypefaceCache.load(
          context,
          "fonts/RobotoCondensed-Regular.ttf"
        )

    binding.summaryText.typeface =
      TypefaceCache.load(context, "fonts/RobotoCondensed-Regular.ttf")

    binding.startText.typeface =
      TypefaceCache.load(context, "fonts/RobotoCondensed-Regular.ttf")

    binding.actionText.typeface =
      TypefaceCache.load(context, "fonts/Roboto-Medium.ttf")

    // 8 is View.GONE, so the divider takes no space in the layout.
    binding.divider.visibility = 8

    val playerUnderlay = binding.playerCard
    playerUnderlay.setCardBackgroundColor(
        ColorLookup.getColor(
            context,
            2131099696
        )
        )
    // 6dp in pixels, rounded to a whole number
    val elevationPx = 6 * DisplayScale.density
    // Rounds half away from zero: at density 2.625 the product is 15.75, plus 0.5 gives 16.25,
    // which truncates to 16.
    val elevation = (if (elevationPx >= 0.0f) elevationPx + 0.5f else elevationPx - 0.5f).toInt().toFloat()
    playerUnderlay.maxCardElevation = elevation
    playerUnderlay.cardElevation = elevation
    val background = playerUnderlay.background
    // Resets the card background, if present, to full opacity.
    background?.alpha = 255
    binding.backgroundCard.setCardBackgroundColor(
        ColorLookup.getColor(
            context,
            2131099696
        )
        )

    val configuration = context.resources.configuration
    // uiMode masked with 48 (UI_MODE_NIGHT_MASK) equals 32 (UI_MODE_NIGHT_YES) in night mode.
    // There, icons and action text turn opaque white (-1); otherwise they turn opaque black
    // (-16777216).
    if (configuration.uiMode and 48 == 32) {
      a_2.y(
          binding.titleText,
          2131099760
      )
      a_2.y(
          binding.summaryText,
          2131100482
      )

      a_2.y(
                binding.startText,
                2131099763
            )

      binding.expandIcon.setColorFilter(-1)
      binding.menuIcon.setColorFilter(-1)
      binding.actionText.setTextColor(-1)
      binding.previousButton.setColorFilter(-1)
      binding.nextButton.setColorFilter(-1)
      binding.playButton.setColorFilter(-1)
    } else {
      a_2.y(
          binding.titleText,
          2131099769
      )
      a_2.y(
          binding.summaryText,
          2131099681
      )
      a_2.y(
          binding.startText,
          2131099766
      )

      binding.actionText.setTextColor(-16777216)
      binding.expandIcon.setColorFilter(-16777216)
      binding.menuIcon.setColorFilter(-16777216)
      binding.previousButton.setColorFilter(-16777216)
      binding.nextButton.setColorFilter(-16777216)
      binding.playButton.setColorFilter(-16777216)
    }
  }

  override fun encode(
      src: Any,
      dstFile: File,
      option: EncodeOptions
  ): Boolean {
    val resource = (src as ResourceRef).get() as GifResource
    return try {
      // asReadOnlyBuffer has its own position and limit, so writing it out leaves the decoder
      // buffer's position unchanged.
      ByteBufferWriter.toFile(
          (resource.state.frameLoader as FrameLoader).decoder.buffer.
          asReadOnlyBuffer(),
          dstFile
      )
      true
    } catch (e: IOException) {
      // The warning is logged only when the tag allows WARN, and false is returned either way.
      if (Log.isLoggable("GifEncoder", Log.WARN)) {
        Log.w(
            "GifEncoder",
            "Failed to encode GIF drawable data",
            e
        )
      }
      false
    }
  }

  override fun track(index: Int, length: Int): TrackWriter {
    throw UnsupportedOperationException()
  }

  override fun then(task: PendingResult): Any? {
    // A failed task is logged, and the result is null whether or not it succeeded.
    if (!task.succeeded()) {
      Log.e("FirebaseCrashlytics", "Error fetching settings.", task.failure())
    }

    return null
  }

  override fun minRetryCount(dataType: Int): Int {
    return Int.MAX_VALUE
  }

  override fun requiresFeature(
      type: String?,
      cap: String?,
      caps: MediaCodecInfo.CodecCapabilities?
  ): Boolean {
    // True only for the exact pair "secure-playback" and "video/avc". Putting each literal first
    // makes a null argument give false, and caps is never read.
    return "secure-playback" == type && "video/avc" == cap
  }

  override fun remoteVersion(context: Context, flag: Boolean): Int {
    return ModuleLoader.getRemoteVersion(context, flag)
  }

  override fun store(
      key: CacheKey,
      writer: EntryWriter
  ) {}

  override fun explicitSecureDecoders(): Boolean {
    return false
  }
}
