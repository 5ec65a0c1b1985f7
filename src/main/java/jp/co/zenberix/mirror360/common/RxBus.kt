/*
 * Event bus for the whole process: send pushes any object into a PublishSubject, so a subscriber
 * from toObservable gets only events sent after it subscribes. The instance getter creates the bus
 * on first access.
 */
package jp.co.zenberix.mirror360.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

const val ADMOB_INITIALIZED = "ADMOB_INITIALIZED"

class RxBus private constructor() {
    private val bus: PublishSubject<Any> = PublishSubject.create<Any>()
    fun send(event: Any) {
        bus.onNext(event)
    }

    fun toObservable(): Observable<Any> {
        return bus
    }

    fun hasObservers(): Boolean {
        return bus.hasObservers()
    }

    companion object {
        private var rxBus: RxBus? = null

        val instance: RxBus
            get() {
                if (rxBus == null) {
                    rxBus = RxBus()
                }
                return rxBus as RxBus
            }
    }
}
