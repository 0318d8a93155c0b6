package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***
 * Observable list that notifies its bindings of inserts, deletes, replacements and changes.
 * @param <Element> the type of the elements in the list
 */
public class PEListObservable<Element> extends PEObservable<PEListBinding<Element>> implements Iterable<Element>{

    private List<Element> items;

    /**
     * Base constructor. Copies baseItems into a private ArrayList
     * @param baseItems list to be inserted
     */
    public PEListObservable(List<Element> baseItems) {
        // Copied so that later changes to the caller's list do not reach this one; baseItems must
        // be non-null.
        items = new ArrayList<>(baseItems);
    }

    /**
     * returns the element at the index specified.
     * @param index the index of the element to get
     * @return the element at the given index.
     */
    public Element get(int index) {
        // An index out of range gives null instead of throwing, so null also stands for "no
        // element".
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * an iterator over the items in the list
     * @return the list iterator
     */
    @Override
    public Iterator<Element> iterator() {
        return items.iterator();
    }

    /**
     * Bulk add items to the end of the list
     * @param items the items to be added
     */
    public void addAll(final List<Element> items) {
        // A snapshot is taken before the mutation; listeners get the old and new contents plus the
        // range. For example, with 3 items and 2 added, the range is start 3, length 2.
        final List<Element> previousItems = new ArrayList<>(this.items);
        final PEIndexRange range = new PEIndexRange(this.items.size(), items.size());
        this.items.addAll(items);

        notifyBindings(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void perform(PEListBinding<Element> binding) {
                binding.insertEvent.fire(new PEListBinding.PEInsertOutputs<>(previousItems, PEListObservable.this.items, range));
            }
        });
    }

    /**
     * Binds an observer to this observable, notifying them of the bound collection.
     *
     * @param owner       the object to bind as an observer
     * @param onListEvent the callback to notify the observer with
     * @param <ObserverType> The type of object being used as the owner
     */
    public <ObserverType> void subscribeAndNotify(ObserverType owner, IPEListEventListener<ObserverType, Element> onListEvent) {
        PEListBinding binding = new PEListBinding<>(owner, onListEvent);
        addBinding(binding);

        binding.changeEvent.fire(new PEListBinding.PEChangeOutputs<>(null, items));
    }

    /**
     * returns a reference to the collection bound to by the PEListObservable
     * @return a reference to the list held by the PEListObservable
     */
    public List<Element> getItems() {
        // This is the live backing list, and writing to it directly bypasses every notification.
        return items;
    }

    /**
     * returns the last element in the list
     * @return the last element found
     */
    public Element getLast() {
        if (this.items.size() == 0) {
            return null;
        }

        return items.get(items.size() - 1);
    }

    /**
     * Clears a list of all of its items
     */
    public void clear() {
        final List<Element> previousItems = new ArrayList<>(items);
        // The range spans the whole former list, for example start 0, length 5 when five items
        // were removed.
        final PEIndexRange range =  new PEIndexRange(0, items.size());
        items.clear();

        notifyBindings(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void perform(PEListBinding<Element> binding) {
                binding.deleteEvent.fire(new PEListBinding.PEDeleteOutputs<>(previousItems, PEListObservable.this.items, range));
            }
        });
    }

    /**
     * Sets an element at a given index to the given item
     *
     * @param index the index at which to replace the element
     * @param item  the object to insert
     */
    public void set(int index, final Element item) {
        // Range length 1 at index. An out-of-range index makes replaceRange do nothing, with no
        // error and no event.
        replaceRange(new PEIndexRange(index, 1), new ArrayList<Element>() {{ add(item); }});
    }

    /**
     * Gets the size of the ArrayList
     *
     * @return the size of the ArrayList
     */
    public int size() {
        return items.size();
    }

    /**
     * Replaces a range of items with new items.
     *
     * @param srcRange the range to replace
     * @param items    the items to insert in the range
     */
    public void replaceRange(final PEIndexRange srcRange, final List<Element> items) {
        final List<Element> previousItems = new ArrayList<>(this.items);
        // Anything outside the current bounds is ignored silently: nothing is changed and no event
        // fires.
        if (srcRange.getStart() >= 0 && srcRange.getEnd() <= this.items.size()) {

            final PEIndexRange newRange = new PEIndexRange(srcRange.getStart(), items.size());

            // Removing from the end backward keeps the lower indices valid while deleting.
            for (int i = srcRange.getEnd() - 1; i >= srcRange.getStart(); i--) {
                this.items.remove(i);
            }

            this.items.addAll(srcRange.getStart(), items);

            notifyBindings(new PEObservable.IAction<PEListBinding<Element>>() {
                @Override
                public void perform(PEListBinding<Element> binding) {
                    binding.replaceEvent.fire(new PEListBinding.PEReplaceOutputs<>(previousItems, PEListObservable.this.items, srcRange, newRange));
                }
            });
        }
    }

    /**
     * Sets the ArrayList of the ListObservable.
     * @param baseItems The new list that the ListObservable will have.
     */
    public void setItems(List<Element> baseItems) {
        // No copy is needed because the old list is replaced rather than mutated.
        final List<Element> previousItems = items;
        this.items = new ArrayList<>(baseItems);

        notifyBindings(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void perform(PEListBinding<Element> binding) {
                // Reads the field when the event fires, not a snapshot taken when setItems was
                // called.
                binding.changeEvent.fire(new PEListBinding.PEChangeOutputs<>(previousItems, items));
            }
        });
    }

    static List itemsOf(PEListObservable observable) {
        return observable.items;
    }
}
