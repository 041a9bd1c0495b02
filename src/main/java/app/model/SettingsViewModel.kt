package app.model

import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * The settings screen's state that outlives the fragment: short messages for the user (shown as
 * toasts while the screen is open).
 */
class SettingsViewModel : ViewModel() {
    val messages: Subject<CharSequence> = PublishSubject.create<CharSequence>().toSerialized()
}
