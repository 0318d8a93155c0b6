/*
 * Each notification passes the observing object first, then the value from before and after the
 * set.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Notified with the previous and the new value when the value of a {@link PEChangeObservable} is set.
 */
public interface IPEChangeEventListener<ObserverType, Value> {
    void onChange(ObserverType observer, Value oldValue, Value newValue);
}
