/*
 * Reports list changes as whole resets or as index ranges. Each call passes the observing object
 * and both full item lists, so positions can be read against either list.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Notified of the changes to the items of a {@link PEListObservable}, with the items before and after.
 */
public interface IPEListEventListener<ObserverType, Element> {

    void onListReset(ObserverType observer, List<Element> oldItems, List<Element> newItems);

    void onRangeInserted(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange range);

    void onRangeRemoved(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange range);

    /**
     * A replacement has separate old and new ranges because their lengths may differ.
     */
    void onRangeReplaced(ObserverType observer, List<Element> oldItems, List<Element> newItems, PEIndexRange oldRange, PEIndexRange newRange);
}
