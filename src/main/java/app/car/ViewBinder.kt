package app.car

import app.playerbinding.PlayerBinding

/**
 * A car-mode skin: styles the car screen's views.
 */
interface ViewBinder {
    fun bind(binding: PlayerBinding)
}
