// Stand-in for the app's backend, which can't be had here: starts Backend for manual runs.
// Usage (from the project root): java -cp ... backend.MainKt [port]   (prints its url; Ctrl-C stops it)
package backend

fun main(args: Array<String>) {
    println(Backend(args.firstOrNull()?.toInt() ?: 0).start().url)
}
