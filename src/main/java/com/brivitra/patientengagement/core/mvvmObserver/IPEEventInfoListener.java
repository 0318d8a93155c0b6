/*
 * Each notification passes the observing object together with the single event value.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Notified with the event's value when a {@link PEEventInfoObservable} fires.
 */
public interface IPEEventInfoListener<ObserverType, Info> {
    void onEvent(ObserverType observer, Info info);
}
