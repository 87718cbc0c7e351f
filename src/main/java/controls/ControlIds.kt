package controls

import inapp.video.R

/** The controls of a video nudge, each with its drawable. */
enum class ControlIds(val drawable: Int) {
    PLAY(R.drawable.play),
    PAUSE(R.drawable.pause),
    MUTE(R.drawable.mute),
    UNMUTE(R.drawable.unmute),
    FULLSCREEN(R.drawable.fullscreen),
    MINIMISE(R.drawable.minimise)
}
