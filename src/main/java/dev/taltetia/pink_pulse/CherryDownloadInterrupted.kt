package dev.taltetia.pink_pulse

import java.io.IOException

/**
 * Thrown when the stall limit or the session time is reached.
 */
internal class CherryDownloadInterrupted : IOException()
