/*
 * Part of the rxdownload4 replacement (see Download.kt).
 */
package zlc.season.rxdownload4.utils

import io.reactivex.disposables.Disposable

/** Disposes the subscription unless it already is, which stops its download. */
fun Disposable.safeDispose() {
    if (!isDisposed) dispose()
}
