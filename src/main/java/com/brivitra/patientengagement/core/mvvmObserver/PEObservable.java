package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class that is an observable target to event listeners
 * @param <BindingType> the type of binding held by this observable
 */
public abstract class PEObservable<BindingType extends PEBinding> {

    private List<BindingType> bindings = new ArrayList<>();

    /**
     * Performs a function on each binding in the target group
     * @param action the method performed for each binding
     */
    void notifyBindings(IAction<BindingType> action) {
        // Bindings that are no longer alive are removed before every notification, so collected
        // observers are never called.
        bindings = ListUtil.filter(bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType value) {
                return value.isAlive();
            }
        });

        if (bindings == null) {
            bindings = new ArrayList<>();
        }

        // Iterates the list itself, so a callback that adds or releases a binding on this
        // observable while notification is running may fail the iteration.
        for (BindingType binding : bindings) {
            action.perform(binding);
        }
    }

    /**
     * Removes all bindings to a specified observer
     * @param owner observer to unbind
     */
    public void release(final Object owner) {
        // The local list is filtered first, then the manager's record is cleared, so the manager
        // never points at bindings already gone here.
        bindings = ListUtil.filter(bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType value) {
                return !value.isBoundTo(owner);
            }
        });

        PEBindingManager.unbind(owner, this);
    }

    /**
     * An action to run on every binding
     */
    interface IAction<BindingType> {
        /**
         * Method called when performing as an IAction.
         *
         * @param context the binding context to work on
         */
        void perform(BindingType context);
    }

    /**
     * Sets up the event listeners for the target observer
     * @param binding the observer and event targets to bind
     */
    void addBinding(final BindingType binding) {
        final Object owner = binding.getOwner();

        if (owner == null) {
            return;
        }

        // Dropping any earlier binding of the same owner gives one binding per owner, and a later
        // subscribe replaces the earlier callback. Bindings with collected owners are removed here
        // as well.
        bindings = ListUtil.filter(bindings, new ListUtil.IConditionalPredicate<BindingType>() {
            @Override
            public boolean apply(BindingType value) {
                Object targetObserver = value.getOwner();
                if (targetObserver == null) {
                    return false;
                } else {
                    return !(targetObserver == owner);
                }
            }
        });

        if (bindings == null) {
            bindings = new ArrayList<>();
        }

        bindings.add(binding);
        // Registers the pair with the manager so that PEBindingManager.release on the owner can
        // later detach it from this observable.
        PEBindingManager.bind(owner, this);
    }
}
