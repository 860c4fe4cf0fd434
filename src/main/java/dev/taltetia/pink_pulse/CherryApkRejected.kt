package dev.taltetia.pink_pulse

import java.io.IOException

/**
 * Download rethrows this immediately rather than retrying it as I/O.
 */
internal class CherryApkRejected(reason: String) : IOException(reason)
