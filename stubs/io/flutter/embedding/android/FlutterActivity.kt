// Stand-in for the Flutter engine, a host that can't be had here: an activity that creates an
// engine and lets the app configure it, and shows no Dart screen.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
