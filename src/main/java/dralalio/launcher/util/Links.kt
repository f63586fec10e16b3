package dralalio.launcher.util

/** Opens web links (the URL helper under the name the Sesame code uses). */
typealias Links = UrlOpener
