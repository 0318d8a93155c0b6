/*
 * Lets owners subscribe to an event that carries a value, and sends each fired value to them.
 * addEventListener wraps each owner and listener in a PEEventInfoBinding and registers it through
 * addBinding. fire walks the registered bindings with notifyBindings and fires every binding's
 * event with the same info object. That event's handler calls onEvent only while the binding still
 * has an owner.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An event with a value that owners can listen to.
 */
public final class PEEventInfoObservable<Info> extends PEObservable<PEEventInfoObservable.PEEventInfoBinding<Info>> {

    static final class PEEventInfoBinding<Info> extends PEBinding {
        final PEBindingEvent<Info> event;

        /**
         * The unchecked cast in the handler restores the owner's type, which is known only here at
         * construction; erasure means it is not checked at run time.
         */
        @SuppressWarnings("unchecked")
        <ObserverType> PEEventInfoBinding(ObserverType owner, final IPEEventInfoListener<ObserverType, Info> listener) {
            super(owner);
            event = new PEBindingEvent<>(new PEBindingEvent.IHandler<Info>() {
                @Override
                public void handle(Info info) {
                    Object currentOwner = getOwner();
                    if (currentOwner != null) {
                        listener.onEvent((ObserverType) currentOwner, info);
                    }
                }
            });
        }
    }

    public <ObserverType> void addEventListener(ObserverType owner, IPEEventInfoListener<ObserverType, Info> listener) {
        addBinding(new PEEventInfoBinding<>(owner, listener));
    }

    public void fire(final Info info) {
        notifyBindings(new PEObservable.IAction<PEEventInfoBinding<Info>>() {
            @Override
            public void perform(PEEventInfoBinding<Info> binding) {
                binding.event.fire(info);
            }
        });
    }
}
