/*
 * Wraps a handler in PEBindingEvent, whose fire calls it synchronously on the caller's thread with
 * the outputs. The owner is kept behind a WeakReference, so holding a binding does not keep its
 * owner alive.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * Ties a listener to the object that owns it. The owner is held weakly, so a binding dies with its owner.
 */
public abstract class PEBinding {

    /**
     * An event of a binding, handed the outputs of a change of the observable.
     */
    static final class PEBindingEvent<Outputs> {
        interface IHandler<Outputs> {
            void handle(Outputs outputs);
        }

        private final IHandler<Outputs> handler;

        PEBindingEvent(IHandler<Outputs> handler) {
            this.handler = handler;
        }

        void fire(Outputs outputs) {
            handler.handle(outputs);
        }
    }

    private final WeakReference<Object> owner;

    PEBinding(Object owner) {
        this.owner = new WeakReference<>(owner);
    }

    Object getOwner() {
        return owner.get();
    }

    boolean isAlive() {
        return owner.get() != null;
    }

    /**
     * Compares by identity, not equals; an owner that has been collected matches nothing, not even
     * a null argument.
     */
    boolean isBoundTo(Object object) {
        Object current = owner.get();
        return current != null && current == object;
    }
}
