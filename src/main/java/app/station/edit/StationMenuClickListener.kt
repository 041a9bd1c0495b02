/*
 * Runs the option tapped in a station's bottom sheet. It reads the StationMenuArguments stored
 * under the "arguments" key of the sheet's arguments, acts on the MenuOption, then dismisses the
 * sheet. Share builds a link and copy puts the title on the clipboard. Edit opens
 * EditStationDialogFragment, add calls the sheet's streamRepository, and remove or delete go
 * through the host JalvebexActivity.
 */
package app.station.edit

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

class StationMenuClickListener(
    private val fragment: StationMenuFragment,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Taps on anything that is not a MenuOption return early and leave the sheet open.
        val item = parent.getItemAtPosition(position) as? MenuOption ?: return
        val argumentsBundle = fragment.requireArguments()
        val sdkInt = Build.VERSION.SDK_INT
        // Throws IllegalArgumentException when the bundle holds no arguments parcel; API 33 and
        // later use the typed getParcelable.
        val arguments = requireNotNull(
            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                argumentsBundle.getParcelable("arguments", StationMenuArguments::class.java)
            } else {
                @Suppress("DEPRECATION")
                argumentsBundle.getParcelable<StationMenuArguments>("arguments")
            }
        )
        val stationId = arguments.key

        when (item) {
            MenuOption.SHARE -> {
                // Custom stations are shared by their fields, the others by their key
                val isCustom = '+' in stationId || '*' in stationId

                // The custom link uses path /a with n, l and p parameters for title, logo and
                // subtitle; the other link puts the key in the URI fragment of the root path.
                val url = if (isCustom) {
                    Uri.Builder()
                        .scheme("https")
                        .encodedAuthority("jalvebex.ru")
                        .encodedPath("/a")
                        .apply {
                            // Empty fields are left out rather than sent as empty parameters;
                            // appendQueryParameter percent-encodes the values.
                            if (arguments.title.isNotEmpty()) appendQueryParameter(
                                "n",
                                arguments.title
                            )
                            if (arguments.imageUrl.isNotEmpty()) appendQueryParameter(
                                "l",
                                arguments.imageUrl
                            )
                            if (arguments.subtitle.isNotEmpty()) appendQueryParameter(
                                "p",
                                arguments.subtitle
                            )
                        }
                        .build()
                } else {
                    Uri.Builder()
                        .scheme("https")
                        .encodedAuthority("jalvebex.ru")
                        .encodedPath("/")
                        .fragment(stationId)
                        .build()
                }

                val context = fragment.requireActivity()
                ShareCompat.IntentBuilder(context)
                    .setType("text/plain")
                    .setText(url.toString())
                    .setSubject(arguments.title)
                    .startChooser()
            }

            MenuOption.COPY_STATION_NAME -> {
                // Throws if the clipboard service is unavailable.
                val clipboard = requireNotNull(
                    ContextCompat.getSystemService(fragment.requireContext(), ClipboardManager::class.java)
                )
                // The clip has no label, only the title as plain text.
                val clip = ClipData.newPlainText(null, arguments.title)
                clipboard.setPrimaryClip(clip)

                // Android 13 and later show their own confirmation
                if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
                    val rootView = fragment.requireActivity().window.decorView
                    Snackbar.make(rootView, R.string.tooltip_copied_to_clipboard, Snackbar.LENGTH_SHORT).show()
                }
            }

            MenuOption.EDIT -> {
                val bundle = Bundle()
                bundle.putString("STATION_ID", stationId)
                val dialog = EditStationDialogFragment()
                dialog.arguments = bundle
                // Shown on the parent fragment manager, so the dialog is not tied to this sheet,
                // which is dismissed right after.
                dialog.show(fragment.parentFragmentManager)
            }

            MenuOption.ADD_TO_FAVORITES -> {
                fragment.streamRepository.toggleFavorite(stationId)
            }

            // Both options remove the station. If the host is not a JalvebexActivity, nothing
            // happens, but the sheet still closes.
            MenuOption.REMOVE_FROM_FAVORITES, MenuOption.DELETE -> {
                // activity is null once the sheet is detached, which also fails the type check.
                val activity = fragment.activity
                if (activity is JalvebexActivity) {
                    activity.removeStation(stationId)
                }
            }
        }

        // Reached for every MenuOption, including when the remove branch found no
        // JalvebexActivity.
        fragment.dismiss()
    }
}
