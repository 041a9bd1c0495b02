/*
 * Four audio-focus outcomes that AudioFocusManager publishes through its state subject.
 */
package app.audio

enum class AudioFocusChange {
    GAIN,
    LOSS,
    LOSS_TRANSIENT,
    LOSS_TRANSIENT_CAN_DUCK
}
