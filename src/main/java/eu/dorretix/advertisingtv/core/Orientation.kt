package eu.dorretix.advertisingtv.core

/**
 * How the panel is mounted, as set in the backend.
 */
enum class Orientation(
    /** Value as used by the backend API. */
    val apiValue: String,
    /** Rotation in degrees applied to the layout. */
    val degrees: Int
) {
    LANDSCAPE("landscape", 0),
    PORTRAIT("portrait", 90),
    LANDSCAPE_REVERSE("landscape_reverse", 180),
    PORTRAIT_REVERSE("portrait_reverse", 270);

    /**
     * Only LANDSCAPE has 0 degrees, so every other value counts as rotated.
     */
    val isRotated: Boolean get() = degrees != 0

    /**
     * Input is trimmed and compared ignoring case, so " Portrait " gives PORTRAIT.
     */
    companion object {
        /** Lenient parse: unknown or missing values fall back to landscape. */
        fun from(value: String?): Orientation =
            entries.firstOrNull { it.apiValue.equals(value?.trim(), ignoreCase = true) } ?: LANDSCAPE
    }
}
