package sdk

/** A width and a height in pixels; views change both while they size themselves. */
data class ViewDimension(var width: Int, var height: Int)
