package app.station.edit

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.db2.Station
import app.db2.StationRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject
import ru.jalvebex.R
import java.util.UUID

/**
 * Adds a custom station or edits one. Arguments: STATION_ID (edit that station), or NAME, LOGO and
 * PATH (prefilled, from the activity's deep link), or none (a new station). While the name is
 * empty, it is filled from the ICY-NAME header of the stream URL typed in. A new station gets a
 * "+" key, the custom form that the station sync keeps.
 */
class EditStationDialogFragment : DialogFragment() {
    private val repository: StationRepository by inject()

    private val disposables = CompositeDisposable()

    private var nameLookup: Disposable? = null

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val stationId = arguments.getString("STATION_ID")
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_station, null)
        val pathView = view.findViewById<EditText>(R.id.stationPath)
        val nameView = view.findViewById<EditText>(R.id.stationName)
        val logoView = view.findViewById<EditText>(R.id.stationLogo)

        if (savedInstanceState == null) {
            pathView.setText(arguments.getString("PATH"))
            nameView.setText(arguments.getString("NAME"))
            logoView.setText(arguments.getString("LOGO"))
            if (stationId != null) {
                disposables.add(
                    repository.getStation(stationId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ station ->
                            pathView.setText(station.url)
                            nameView.setText(station.name)
                            logoView.setText(station.logo)
                        }, {})
                )
            }
        }

        pathView.doAfterTextChanged { text -> lookUpName(text.toString(), nameView) }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (stationId == null) R.string.title_add_station else R.string.title_edit_station)
            .setView(view)
            .setPositiveButton(R.string.action_save, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The save button is wired here so that a refused URL leaves the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                save(stationId, pathView.text.toString().trim(), nameView.text.toString().trim(), logoView.text.toString().trim())
            }
        }
        return dialog
    }

    /** Fills an empty name with the stream's ICY name; a newer URL replaces a pending lookup. */
    private fun lookUpName(path: String, nameView: EditText) {
        nameLookup?.dispose()
        val lookup = PathToStreamLambda().invoke(path.trim())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { name ->
                if (name.isNotEmpty() && nameView.text.isEmpty()) {
                    nameView.setText(name)
                }
            }
        nameLookup = lookup
        disposables.add(lookup)
    }

    private fun save(stationId: String?, path: String, name: String, logo: String) {
        if (path.isEmpty()) {
            Toast.makeText(requireContext(), R.string.error_empty_station_path, Toast.LENGTH_SHORT).show()
            return
        }
        val stationName = name.ifEmpty { path }
        val write = if (stationId != null) {
            repository.dao.updateStation(stationName, logo, path, stationId)
        } else {
            val station = Station("+" + UUID.randomUUID())
            station.name = stationName
            station.logo = logo
            station.url = path
            station.favorite = true
            Completable.fromAction { repository.dao.replaceAll(listOf(station)) }
        }
        // Not tied to the dialog: the write finishes after the dialog is gone.
        write.subscribeOn(Schedulers.io()).onErrorComplete().subscribe()
        dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    companion object {
        const val TAG = "edit_station"
    }
}
