package utils

import model.ContainerStyle
import sdk.ViewDimension

/**
 * Calculates a container's size from its style.
 *
 * @param parent the size the style's percentages are of.
 * @param style the container's style.
 * @return the style's percentages of the parent's width and height.
 */
fun calculateDimension(parent: ViewDimension, style: ContainerStyle): ViewDimension {
    return ViewDimension((parent.width * style.width / 100).toInt(), (parent.height * style.height / 100).toInt())
}
