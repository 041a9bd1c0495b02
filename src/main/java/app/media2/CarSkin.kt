/*
 * Styles the car screen for the skin picked at construction: bind dispatches on kind to the blur,
 * LCD or default styling. Each sets fonts from TypefaceCache, text colours from colour resources
 * and icon tints on the given PlayerBinding's views. The blur and LCD skins first make the panel
 * card transparent through clearPanel, while the default gives it an opaque background and
 * elevation. Sizes in dp become pixels through DensityHolder.density, read at the moment bind
 * runs. Only kind is kept between calls.
 */
package app.media2

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.car.ViewBinder
import app.player2.TypefaceCache
import app.playerbinding.PlayerBinding
import androidx.appcompat.content.res.AppCompatResources
import app.secureprefs.DensityHolder
import ru.jalvebex.R

/**
 * The car screen's skins: kind 6 "blur", kind 7 "lcd", and the default for any other kind.
 */
class CarSkin(private val kind: Int = 0) : ViewBinder {

    /**
     * bind only sets what its skin touches and undoes nothing. Views the LCD skin hides or resizes
     * stay so if another skin is later bound to the same views.
     */
    override fun bind(binding: PlayerBinding) {
        when (kind) {
            6 -> applyBlur(binding)
            7 -> applyLcd(binding)
            else -> applyDefault(binding)
        }
    }

    /**
     * Keeps the artwork and sets fixed text colors, white icons and condensed fonts.
     */
    private fun applyBlur(binding: PlayerBinding) {
        val titleText = binding.titleText
        val trackText = binding.trackText
        val artistText = binding.artistText
        val stationText = binding.stationText
        val rootLayout = binding.rootLayout
        // The panel is made transparent first so the background image view behind it shows
        // through.
        clearPanel(binding.panelCard)
        setTextColorRes(stationText, R.color.gray_100)
        val context = rootLayout.context
        stationText.typeface = TypefaceCache.get(context, "fonts/RobotoCondensed-Regular.ttf")
        setTextColorRes(artistText, R.color.white)
        artistText.typeface = TypefaceCache.get(context, "fonts/RobotoCondensed-Regular.ttf")
        setTextColorRes(trackText, R.color.gray_400)
        trackText.typeface = TypefaceCache.get(context, "fonts/RobotoCondensed-Regular.ttf")
        setTextColorRes(titleText, R.color.white)
        titleText.typeface = TypefaceCache.get(context, "fonts/Roboto-Medium.ttf")
        val blurImage = binding.blurImage
        // 0 is View.VISIBLE. Dropping any earlier bitmap leaves the gray_900 background as what
        // shows.
        blurImage.visibility = 0
        blurImage.setImageBitmap(null)
        blurImage.setBackgroundResource(R.color.gray_900)
        // The same white filter goes on each icon, so the drawables' own colours do not matter.
        binding.menuIcon.setColorFilter(-1)
        val modeIcon = binding.modeIcon
        modeIcon.setColorFilter(-1)
        modeIcon.setImageDrawable(AppCompatResources.getDrawable(modeIcon.context, R.drawable.car_mode_blur))
        binding.artworkCard.setCardBackgroundColor(ContextCompat.getColor(rootLayout.context, R.color.gray_800))
        val previousIcon = binding.previousIcon
        previousIcon.setColorFilter(-1)
        previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.context, R.drawable.ic_skip_previous_white_36dp))
        val nextIcon = binding.nextIcon
        nextIcon.setColorFilter(-1)
        nextIcon.setImageDrawable(AppCompatResources.getDrawable(nextIcon.context, R.drawable.ic_skip_next_white_36dp))
        binding.moreIcon.setColorFilter(-1)
    }

    /**
     * Hides the artwork, uses the AdvancedLedBoard7 font at size 32, and tints every icon from
     * one color resource.
     */
    private fun applyLcd(binding: PlayerBinding) {
        clearPanel(binding.panelCard)
        val context = binding.rootLayout.context
        val typeface = TypefaceCache.get(context, "fonts/AdvancedLedBoard7.ttf")
        // The float overload of setTextSize takes scaled pixels, so this is 32sp and follows the
        // user's font scale.
        binding.stationText.setTextSize(32.0f)
        binding.stationText.typeface = typeface
        binding.artistText.typeface = typeface
        binding.artistText.setTextSize(32.0f)
        binding.trackText.typeface = typeface
        binding.trackText.setTextSize(32.0f)
        binding.titleText.typeface = TypefaceCache.get(context, "fonts/Roboto-Medium.ttf")
        setTextColorRes(binding.titleText, R.color.gray_400)
        // 8 is View.GONE, so both artwork views take no space and the text block moves to the left
        // edge.
        binding.artworkContainer.visibility = 8
        binding.artworkCard.visibility = 8
        binding.blurImage.setImageBitmap(null)
        binding.blurImage.setBackgroundColor(-16777216)
        val infoContainer = binding.infoContainer
        // 24dp, rounded to the nearest pixel
        val padding = 24.0f * DensityHolder.density
        // With density 2.0 this is 48 + 0.5 = 48.5, truncated to 48 px; with 1.5 it is 36.5,
        // giving 36 px.
        infoContainer.setPadding((if (padding >= 0.0f) padding + 0.5f else padding - 0.5f).toInt(), 0, 0, 0)
        val color = ContextCompat.getColor(context, R.color.gray_400)
        binding.previousIcon.setColorFilter(color)
        binding.nextIcon.setColorFilter(color)
        // The play button gets the same gray_400 tint as the icons, with a darker gray_600 ripple
        // on press.
        binding.playButton.setRippleColor(ContextCompat.getColor(context, R.color.gray_600))
        binding.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(color))
        binding.menuIcon.setColorFilter(color)
        binding.modeIcon.setColorFilter(color)
        binding.moreIcon.setColorFilter(color)
    }

    /**
     * Condensed fonts on opaque cards, colored for the night or day configuration.
     */
    private fun applyDefault(binding: PlayerBinding) {
        val context = binding.rootLayout.context
        binding.stationText.typeface = TypefaceCache.load(context, "fonts/RobotoCondensed-Regular.ttf")
        binding.artistText.typeface = TypefaceCache.load(context, "fonts/RobotoCondensed-Regular.ttf")
        binding.trackText.typeface = TypefaceCache.load(context, "fonts/RobotoCondensed-Regular.ttf")
        binding.titleText.typeface = TypefaceCache.load(context, "fonts/Roboto-Medium.ttf")

        // 8 is View.GONE; the divider takes no space in this skin.
        binding.divider.visibility = 8

        val playerUnderlay = binding.panelCard
        playerUnderlay.setCardBackgroundColor(ContextCompat.getColor(context, R.color.square_card_background))
        // 6dp in pixels, rounded to a whole number
        val elevationPx = 6 * DensityHolder.density
        // Rounds half away from zero, then back to a float. With density 2.75: 6 × 2.75 = 16.5,
        // plus 0.5 gives 17.0, truncated to 17f.
        val elevation = (if (elevationPx >= 0.0f) elevationPx + 0.5f else elevationPx - 0.5f).toInt().toFloat()
        playerUnderlay.maxCardElevation = elevation
        playerUnderlay.cardElevation = elevation
        // Restores full opacity in case a blur or LCD bind set the card background's alpha to 0
        // through clearPanel.
        playerUnderlay.background?.alpha = 255
        binding.artworkCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.square_card_background))

        val configuration = context.resources.configuration
        // The night check, using UI_MODE_NIGHT_MASK (48) and UI_MODE_NIGHT_YES (32).
        val night = configuration.uiMode and 48 == 32
        setTextColorRes(binding.stationText, if (night) R.color.gray_100 else R.color.gray_900)
        setTextColorRes(binding.artistText, if (night) R.color.white else R.color.black)
        setTextColorRes(binding.trackText, if (night) R.color.gray_400 else R.color.gray_600)
        // -1 is opaque white in ARGB, -16777216 opaque black.
        val color = if (night) -1 else -16777216
        binding.titleText.setTextColor(color)
        // The default skin tints the skinButton, previous and next views, where the blur skin
        // tints modeIcon, previousIcon and nextIcon.
        for (icon in listOf(binding.skinButton, binding.menuIcon, binding.previous, binding.next, binding.playButton)) {
            icon.setColorFilter(color)
        }
    }

    /** Color 0, zero elevation and background alpha 0 together make the card fully transparent. */
    private fun clearPanel(panelCard: CardView) {
        panelCard.setCardBackgroundColor(0)
        // Both elevations go to 0, so the card casts no shadow around its now invisible body.
        panelCard.setCardElevation(0.0f)
        panelCard.setMaxCardElevation(0.0f)
        panelCard.background?.alpha = 0
    }

    private fun setTextColorRes(view: TextView, colorRes: Int) {
        view.setTextColor(ContextCompat.getColor(view.context, colorRes))
    }
}
