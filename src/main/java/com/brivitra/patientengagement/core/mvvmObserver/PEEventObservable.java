/*
 * Sends an event without a value to subscribed owners. Each addEventListener call registers a
 * PEEventBinding, and fire passes every binding's event through notifyBindings. The handler then
 * calls onEvent with the owner, skipping bindings whose owner is gone.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An event without a value that owners can listen to.
 */
public final class PEEventObservable extends PEObservable<PEEventObservable.PEEventBinding> {

    static final class PEEventBinding extends PEBinding {
        final PEBindingEvent<Void> event;

        @SuppressWarnings("unchecked")
        <ObserverType> PEEventBinding(ObserverType owner, final IPEEventListener<ObserverType> listener) {
            super(owner);
            event = new PEBindingEvent<>(new PEBindingEvent.IHandler<Void>() {
                @Override
                public void handle(Void outputs) {
                    Object currentOwner = getOwner();
                    if (currentOwner != null) {
                        listener.onEvent((ObserverType) currentOwner);
                    }
                }
            });
        }
    }

    public <ObserverType> void addEventListener(ObserverType owner, IPEEventListener<ObserverType> listener) {
        addBinding(new PEEventBinding(owner, listener));
    }

    public void fire() {
        notifyBindings(new PEObservable.IAction<PEEventBinding>() {
            @Override
            public void perform(PEEventBinding binding) {
                // Void has no instances, so null is the only value this event can carry.
                binding.event.fire(null);
            }
        });
    }
}
