package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * A PEChangeObservable contains a single object, and provides the ability to add
 * observers listening for when that object is set to a new value.
 *
 * @param <Value> the object type being stored in the PEChangeObservable
 */
public final class PEChangeObservable<Value> extends PEObservable<PEChangeBinding<Value>> {
    private Value value;

    /**
     * Constructor for the PEChangeObservable class. Sets the base value
     * for the PEChangeObservable.
     * @param baseValue the initial value, before any call to setValue
     */
    public PEChangeObservable(Value baseValue) {
        this.value = baseValue;
    }

    /**
     * Binds an observer and function to be called when the PEChangeObservable's value
     * is changed.
     *
     * @param owner      the object to bind as an observer
     * @param onValueSet the function to be fired to update out to the owner observer
     * @param <ObserverType> the object type of the observer
     */
    public <ObserverType> void subscribe(ObserverType owner, IPEChangeEventListener<ObserverType, Value> onValueSet) {
        this.addBinding(new PEChangeBinding<>(owner, onValueSet));
    }

    /**
     * Binds an observer and function to be called immediately and when the PEChangeObservable's
     * value is changed.
     *
     * @param owner      the object to bind as an observer
     * @param onValueSet the function to be fired to update the owner observer
     * @param <ObserverType> the object type of the observer
     */
    public <ObserverType> void subscribeAndNotify(ObserverType owner, IPEChangeEventListener<ObserverType, Value> onValueSet) {
        // Registering comes before the first fire, so a listener that changes the value in its
        // callback is already subscribed and sees the change.
        PEChangeBinding<Value> binding = new PEChangeBinding<>(owner, onValueSet);
        addBinding(binding);

        // The first notification reports null as the previous value, so a listener cannot tell it
        // apart from a real change away from null.
        binding.changeEvent.fire(new PEChangeBinding.PEChangeOutputs<>(null, value));
    }

    /**
     * gets the value currently held by the PEChangeObservable
     *
     * @return the value held by the PEChangeObservable
     */
    public Value getValue() {
        return value;
    }

    /**
     * sets the value held by the PEChangeObservable
     *
     * @param value the new value of type Value to be stored by the mvvmObservable
     */
    public void setValue(final Value value) {
        // Captured before assignment so each listener is given both the old and the new value.
        // Listeners are called even when the new value equals the old one.
        final Value previousValue = this.value;
        this.value = value;

        notifyBindings(new PEObservable.IAction<PEChangeBinding<Value>>() {
            @Override
            public void perform(PEChangeBinding<Value> binding) {
                // Reads the field at fire time, so a listener that sets the value again causes
                // later listeners to see the newer value.
                binding.changeEvent.fire(new PEChangeBinding.PEChangeOutputs<>(previousValue, PEChangeObservable.this.value));
            }
        });
    }

    static Object currentValueOf(PEChangeObservable observable) {
        return observable.value;
    }
}
