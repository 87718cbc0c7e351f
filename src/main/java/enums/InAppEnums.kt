package enums

/** How large a nudge is shown: the whole screen, the container style's size, or as it is. */
enum class DisplayMode { FULLSCREEN, MINIMISED, NONE }

/** How the parent lays out its children. */
enum class ParentOrientation { VERTICAL, HORIZONTAL }
