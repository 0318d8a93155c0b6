/*
 * Adapts a typed change listener to the untyped binding machinery: the constructor wraps the
 * listener in a PEBindingEvent whose handler unpacks a previous and new value pair and calls
 * onChange with the owner. When getOwner() returns null, the change is dropped without calling the
 * listener.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Binds an owner's {@link IPEChangeEventListener} to a {@link PEChangeObservable}.
 */
public final class PEChangeBinding<Value> extends PEBinding {

    /**
     * Bundles both values so the single-argument binding event can carry them together.
     */
    static final class PEChangeOutputs<Value> {
        private final Value previousValue;
        private final Value value;

        PEChangeOutputs(Value previousValue, Value value) {
            this.previousValue = previousValue;
            this.value = value;
        }
    }

    final PEBindingEvent<PEChangeOutputs<Value>> changeEvent;

    @SuppressWarnings("unchecked")
    <ObserverType> PEChangeBinding(ObserverType owner, final IPEChangeEventListener<ObserverType, Value> listener) {
        super(owner);
        changeEvent = new PEBindingEvent<>(new PEBindingEvent.IHandler<PEChangeOutputs<Value>>() {
            @Override
            public void handle(PEChangeOutputs<Value> outputs) {
                Object currentOwner = getOwner();
                if (currentOwner != null) {
                    listener.onChange((ObserverType) currentOwner, outputs.previousValue, outputs.value);
                }
            }
        });
    }
}
