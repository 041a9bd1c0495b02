/*
 * Bottom sheet of actions for one station. onViewCreated reads the StationMenuArguments under the
 * "arguments" key, shows the title and a logo with a generated letter avatar as fallback, and
 * lists the options that fit the station's kind. StationMenuClickListener reads the same arguments
 * when an option is tapped and uses streamRepository from here. onCreateDialog opens the sheet
 * fully expanded, with the theme from getTheme.
 */
package app.station.edit

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.player2.LetterAvatarDrawable
import app.player2.ModeType
import app.player2.TypefaceCache
import app.common.isSettingEnabled
import app.secureprefs.SecurePreferences
import app.station.KeyHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import ru.jalvebex.R
import ru.jalvebex.databinding.FragmentStationMenuBinding

class StationMenuFragment : BottomSheetDialogFragment() {
    /**
     * Read by StationMenuClickListener for the add-to-favourites option.
     */
    val streamRepository: KeyHandler by inject()

    val settingsStore: SecurePreferences by inject()

    /**
     * Inflated without attaching; onViewCreated binds the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_station_menu, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bundle = requireArguments()
        val arguments = requireNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("arguments", StationMenuArguments::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<StationMenuArguments>("arguments")
            }
        )
        val stationId = arguments.key
        val stationTitle = arguments.title
        val imageUrl = arguments.imageUrl
        // When the SYSTEM mode setting is off, the title gets the cached typeface and
        // OptionsAdapter is given false.
        val isEnabled = settingsStore.isSettingEnabled(ModeType.SYSTEM)

        val binding = FragmentStationMenuBinding.bind(view)
        val imageView = binding.dialogIcon
        val titleView = binding.dialogTitle

        titleView.text = stationTitle

        if (!isEnabled) {
            val context = view.context
            titleView.typeface = TypefaceCache.get(context)
        }

        val cornerTransform = RoundedCorners(view.resources.getDimensionPixelSize(R.dimen.logo_corner_radius))

        val drawableRequest = Glide.with(imageView)
            .asDrawable()

        val context = imageView.context
        // The avatar is generated locally, so it is kept out of Glide's disk cache and shown
        // without animation.
        val requestBuilder = drawableRequest
            .load(LetterAvatarDrawable(context, stationTitle, stationId, 0))
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
            .transform(cornerTransform)
            .dontAnimate()

        // The generated letter avatar stands in when the logo fails to load
        if (imageUrl.isNotEmpty()) {
            // The logo fades in over 200 ms; on failure the avatar request loads in its place.
            Glide.with(imageView)
                .asDrawable()
                .load(imageUrl)
                .transform(cornerTransform)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .error(requestBuilder)
                .into(imageView)
        } else {
            // With no logo URL the avatar is shown directly.
            requestBuilder.into(imageView)
        }

        val menuOptions = ArrayList<MenuOption>()
        menuOptions.add(MenuOption.SHARE)
        menuOptions.add(MenuOption.COPY_STATION_NAME)

        // Custom stations can be edited and deleted, the others added to or removed from favorites
        if (!('+' in stationId) && !('*' in stationId)) {
            // Example: key 42 marked as favourite lists SHARE, COPY_STATION_NAME,
            // REMOVE_FROM_FAVORITES; key 42+ lists SHARE, COPY_STATION_NAME, EDIT, DELETE.
            menuOptions.add(
                if (arguments.isFavorite) MenuOption.REMOVE_FROM_FAVORITES
                else MenuOption.ADD_TO_FAVORITES
            )
        } else {
            menuOptions.add(MenuOption.EDIT)
            menuOptions.add(MenuOption.DELETE)
        }

        // The list is found by the platform list id rather than through the binding.
        val listView = view.findViewById<ListView>(android.R.id.list)
        listView.adapter = OptionsAdapter(menuOptions, isEnabled)

        listView.onItemClickListener = StationMenuClickListener(this@StationMenuFragment)
    }

    override fun getTheme(): Int {
        return R.style.Theme_JalveBexBottomSheet
    }

    /**
     * Uses the theme from getTheme; opening expanded with skipCollapsed means a downward drag
     * hides the sheet instead of stopping in the collapsed state.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)

        val behavior = dialog.behavior

        behavior.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

        return dialog
    }
}
