/*
 * Carries four kinds of list notification from an observed list to one owner's
 * IPEListEventListener. Each kind has its own PEBindingEvent and output object: a whole-list
 * change goes to onListReset, inserts to onRangeInserted, deletes to onRangeRemoved and
 * replacements to onRangeReplaced. Every output holds the list both before and after the change,
 * and the range-based ones add the affected PEIndexRange values. All four handlers check
 * getOwner() first and drop the notification when it returns null.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Binds an owner's {@link IPEListEventListener} to a {@link PEListObservable}.
 */
public final class PEListBinding<Element> extends PEBinding {

    /**
     * Not final, because the insert, delete and replace outputs extend it to reuse the two list
     * fields.
     */
    static class PEChangeOutputs<Element> {
        final List<Element> previousItems;
        final List<Element> items;

        PEChangeOutputs(List<Element> previousItems, List<Element> items) {
            this.previousItems = previousItems;
            this.items = items;
        }
    }

    static final class PEInsertOutputs<Element> extends PEChangeOutputs<Element> {
        final PEIndexRange range;

        PEInsertOutputs(List<Element> previousItems, List<Element> items, PEIndexRange range) {
            super(previousItems, items);
            this.range = range;
        }
    }

    /**
     * Same shape as the insert outputs; only the listener callback it reaches differs.
     */
    static final class PEDeleteOutputs<Element> extends PEChangeOutputs<Element> {
        final PEIndexRange range;

        PEDeleteOutputs(List<Element> previousItems, List<Element> items, PEIndexRange range) {
            super(previousItems, items);
            this.range = range;
        }
    }

    /**
     * Holds two ranges, which are passed to onRangeReplaced as oldRange and then newRange, in that
     * order.
     */
    static final class PEReplaceOutputs<Element> extends PEChangeOutputs<Element> {
        final PEIndexRange oldRange;
        final PEIndexRange newRange;

        PEReplaceOutputs(List<Element> previousItems, List<Element> items, PEIndexRange oldRange, PEIndexRange newRange) {
            super(previousItems, items);
            this.oldRange = oldRange;
            this.newRange = newRange;
        }
    }

    /**
     * There is one event per notification kind, so firing one of them reaches only its matching
     * listener callback.
     */
    final PEBindingEvent<PEChangeOutputs<Element>> changeEvent;
    final PEBindingEvent<PEInsertOutputs<Element>> insertEvent;
    final PEBindingEvent<PEDeleteOutputs<Element>> deleteEvent;
    final PEBindingEvent<PEReplaceOutputs<Element>> replaceEvent;

    /**
     * The casts in the handlers restore ObserverType, the owner's type known only here; erasure
     * means they are not checked at run time.
     */
    @SuppressWarnings("unchecked")
    <ObserverType> PEListBinding(ObserverType owner, final IPEListEventListener<ObserverType, Element> listener) {
        super(owner);
        changeEvent = new PEBindingEvent<>(new PEBindingEvent.IHandler<PEChangeOutputs<Element>>() {
            @Override
            public void handle(PEChangeOutputs<Element> outputs) {
                Object currentOwner = getOwner();
                if (currentOwner != null) {
                    listener.onListReset((ObserverType) currentOwner, outputs.previousItems, outputs.items);
                }
            }
        });
        insertEvent = new PEBindingEvent<>(new PEBindingEvent.IHandler<PEInsertOutputs<Element>>() {
            @Override
            public void handle(PEInsertOutputs<Element> outputs) {
                Object currentOwner = getOwner();
                if (currentOwner != null) {
                    listener.onRangeInserted((ObserverType) currentOwner, outputs.previousItems, outputs.items, outputs.range);
                }
            }
        });
        deleteEvent = new PEBindingEvent<>(new PEBindingEvent.IHandler<PEDeleteOutputs<Element>>() {
            @Override
            public void handle(PEDeleteOutputs<Element> outputs) {
                Object currentOwner = getOwner();
                if (currentOwner != null) {
                    listener.onRangeRemoved((ObserverType) currentOwner, outputs.previousItems, outputs.items, outputs.range);
                }
            }
        });
        replaceEvent = new PEBindingEvent<>(new PEBindingEvent.IHandler<PEReplaceOutputs<Element>>() {
            @Override
            public void handle(PEReplaceOutputs<Element> outputs) {
                Object currentOwner = getOwner();
                if (currentOwner != null) {
                    listener.onRangeReplaced((ObserverType) currentOwner, outputs.previousItems, outputs.items, outputs.oldRange, outputs.newRange);
                }
            }
        });
    }
}
