package app.purchase

/** The contrast helper under the name the Sesame icon code uses. */
typealias ColorUtils = common.ColorContrast
