/*
 * Turns platform audio-focus callbacks into AudioFocusChange values pushed onto the owner's
 * focusSubject. Codes it does not recognise are not forwarded; they are reported to the owner's
 * errorHandler as an IllegalArgumentException that carries the code.
 */
package app.audio

import android.media.AudioManager

class AudioFocusListener(val owner: AudioFocusController) : AudioManager.OnAudioFocusChangeListener {

    override fun onAudioFocusChange(focusChange: Int) {
        val subject = owner.focusSubject
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> subject.onNext(AudioFocusChange.GAIN)
            AudioManager.AUDIOFOCUS_LOSS -> subject.onNext(AudioFocusChange.LOSS)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> subject.onNext(AudioFocusChange.LOSS_TRANSIENT)
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> subject.onNext(AudioFocusChange.LOSS_TRANSIENT_CAN_DUCK)
            else -> owner.errorHandler.log(IllegalArgumentException("focusChange=$focusChange"))
        }
    }
}
