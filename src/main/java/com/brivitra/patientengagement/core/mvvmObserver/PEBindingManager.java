/*
 * Keeps a lazily created, shared registry that maps each observer to the observables it is bound
 * to, holding both sides through weak references so that neither is kept alive by the registry.
 * PEObservable.addBinding calls bind and PEObservable.release calls unbind, so the registry
 * follows each observable's own binding list. The static release method runs the other way: it
 * asks each of the observer's live observables to release the observer, which calls back into
 * unbind, and then drops the observer's entry. Observers and observables are matched by reference
 * identity, and the singleton is discarded once no live entry remains.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.MapUtil;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PEBindingManager manages the binding lifecycle and manages connections between observers
 * and observables.
 */
public final class PEBindingManager {
    /**
     * Set to null by release when hasBindings finds no live entry, so the next getInstance builds
     * a fresh instance whose bindings map is null until bind creates it.
     */
    private static PEBindingManager instance;

    /**
     * WeakReference does not override equals, so two references to the same observer are different
     * keys; every lookup scans the entries and compares referents with == instead of using get or
     * containsKey.
     */
    private HashMap<WeakReference<Object>, List<WeakReference<PEObservable>>> bindings;

    private PEBindingManager() {
    }

    private static PEBindingManager getInstance() {
        if (instance == null) {
            instance = new PEBindingManager();
        }

        return instance;
    }

    /**
     * Returns null for a null observer and when no entry's referent is that exact observer; a
     * cleared reference never matches.
     */
    private List<WeakReference<PEObservable>> findBindings(final Object observer) {
        if (observer == null) {
            return null;
        }

        return MapUtil.findValue(this.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean apply(WeakReference<Object> observerReference, List<WeakReference<PEObservable>> value) {
                return observerReference != null
                        && observerReference.get() != null
                        && observerReference.get() == observer;
            }
        });
    }

    private boolean isEntryDead(Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry) {
        return isDead(entry.getKey(), entry.getValue());
    }

    /**
     * An entry is dead when its observer has been collected or when no observable reference in the
     * list still holds an object, so an empty list also counts as dead.
     */
    private boolean isDead(WeakReference<Object> observer, List<WeakReference<PEObservable>> observables) {
        if (observer == null || observer.get() == null) {
            return true;
        }

        for (WeakReference<PEObservable> observable : observables) {
            if (observable != null && observable.get() != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true on the first live entry, so release keeps the singleton while any observer
     * still has a live observable.
     */
    private boolean hasBindings() {
        for (Map.Entry<WeakReference<Object>, List<WeakReference<PEObservable>>> entry : bindings.entrySet()) {
            if (!isEntryDead(entry)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the entry whose referent is the observer is rewritten, losing its references to this
     * observable; an entry left with an empty list stays until purgeStale finds it dead.
     */
    static void unbind(final Object observer, final PEObservable observable) {
        PEBindingManager instance = PEBindingManager.getInstance();
        instance.bindings = MapUtil.transformEntries(instance.bindings, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(WeakReference<Object> observerReference, List<WeakReference<PEObservable>> value) {
                if (observerReference == null || observerReference.get() == null || observerReference.get() != observer) {
                    return new AbstractMap.SimpleEntry<>(observerReference, value);
                }

                List<WeakReference<PEObservable>> filtered = ListUtil.filter(value, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean apply(WeakReference<PEObservable> value) {
                        return !(value != null && value.get() != null && value.get() == observable);
                    }
                });

                return new AbstractMap.SimpleEntry<>(observerReference, filtered);
            }
        });
    }

    static void bind(final Object observer, final PEObservable observable) {
        PEBindingManager instance = PEBindingManager.getInstance();

        // Purging before the lookup drops cleared observable references from the list that
        // findBindings returns and reuses.
        instance.purgeStale();
        if (instance.bindings == null) {
            instance.bindings = new HashMap<>();
        }

        List<WeakReference<PEObservable>> observables = instance.findBindings(observer);
        if (observables == null) {
            observables = new ArrayList<>();
        }

        // Prevents duplicates: binding observer O to observable A twice leaves a single reference
        // to A in O's list.
        boolean contains = ListUtil.containsMatch(observables, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
            @Override
            public boolean apply(WeakReference<PEObservable> value) {
                PEObservable unwrapped = (value == null) ? null : value.get();

                return unwrapped != null && unwrapped == observable;
            }
        });

        if (!contains) {
            observables.add(new WeakReference<>(observable));
        }

        // A plain put with a new WeakReference would add a second key for the same observer, so an
        // existing entry is replaced through a predicate match instead.
        boolean replacing = MapUtil.containsMatch(instance.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean apply(WeakReference<Object> observerReference, List<WeakReference<PEObservable>> value) {
                Object unwrapped = (observerReference == null) ? null : observerReference.get();

                return unwrapped != null && unwrapped == observer;
            }
        });

        if (replacing) {
            instance.bindings = MapUtil.replaceMatching(instance.bindings, new WeakReference<>(observer), observables, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
                @Override
                public boolean apply(WeakReference<Object> observerReference, List<WeakReference<PEObservable>> value) {
                    Object unwrapped = (observerReference == null) ? null : observerReference.get();

                    return unwrapped != null && unwrapped == observer;
                }
            });
        } else {
            instance.bindings.put(new WeakReference<>(observer), observables);
        }
    }

    private void purgeStale() {
        // Returns null for dead entries and, for live ones, keeps only the observable references
        // that still hold an object.
        bindings = MapUtil.transformEntries(bindings, new MapUtil.ITransformPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public AbstractMap.SimpleEntry<WeakReference<Object>, List<WeakReference<PEObservable>>> transform(WeakReference<Object> key, List<WeakReference<PEObservable>> value) {
                if (isDead(key, value)) {
                    return null;
                }

                List<WeakReference<PEObservable>> filtered = ListUtil.filter(value, new ListUtil.IConditionalPredicate<WeakReference<PEObservable>>() {
                    @Override
                    public boolean apply(WeakReference<PEObservable> value) {
                        return value != null && value.get() != null;
                    }
                });

                return new AbstractMap.SimpleEntry<>(key, filtered);
            }
        });
    }

    /**
     * releases all bindings held for a given observer
     */
    public static void release(final Object observer) {
        PEBindingManager instance = PEBindingManager.getInstance();

        // An observer with no entry, or a null observer, has nothing to release.
        List<WeakReference<PEObservable>> observables = instance.findBindings(observer);

        if (observables == null) {
            return;
        }

        for (WeakReference<PEObservable> observable : observables) {
            if (observable != null && observable.get() != null) {
                // Each observable's release removes its own bindings to this observer and calls
                // unbind, which rewrites instance.bindings during this loop; the loop still walks
                // the list fetched above.
                observable.get().release(observer);
            }
        }

        // Removes the observer's entry whatever unbind left in it.
        instance.bindings = MapUtil.filterMap(instance.bindings, new MapUtil.IConditionalPredicate<WeakReference<Object>, List<WeakReference<PEObservable>>>() {
            @Override
            public boolean apply(WeakReference<Object> observerReference, List<WeakReference<PEObservable>> value) {
                Object unwrapped = (observerReference == null) ? null : observerReference.get();
                return !(unwrapped != null && unwrapped == observer);
            }
        });

        if (!instance.hasBindings()) {
            PEBindingManager.instance = null;
        }
    }
}
