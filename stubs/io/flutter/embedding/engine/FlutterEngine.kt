// Stand-in for the Flutter engine, a host that can't be had here: it runs no Dart, and holds only
// the messenger of its channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
