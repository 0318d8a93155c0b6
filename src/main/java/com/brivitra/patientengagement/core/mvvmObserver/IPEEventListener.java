/*
 * Each notification passes only the observing object and carries no value.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Notified when a {@link PEEventObservable} fires.
 */
public interface IPEEventListener<ObserverType> {
    void onEvent(ObserverType observer);
}
