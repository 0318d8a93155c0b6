package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * LiveData subclass that triggers a refresh of the Feed when this LiveData object transitions from inactive to active.
 * @param <T> The type of feed
 */
public class FeedLiveData<T> extends MutableLiveData<T> {

    /**
     * Interface used to implement a callback to the parent container from this LiveData.
     */
    public interface FeedRefreshListener {
        void onRefreshRequested();
    }

    /**
     * The references are weak, so an observer that is no longer reachable elsewhere can be
     * collected without removeObserver. Callers must skip entries whose get() returns null.
     */
    private List<WeakReference<FeedLiveModel.FeedObserver>> observers = new ArrayList<>();
    private FeedRefreshListener owner;

    public FeedLiveData(FeedRefreshListener owner) {
        this.owner = owner;
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, observer);

        if (observer instanceof FeedLiveModel.FeedObserver) {
            observers.add(new WeakReference<>((FeedLiveModel.FeedObserver)observer));
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        //triggers only when Live Data goes from inactive to active.
        //Lets the owner reload the feed if a reload is pending.
        if(owner != null){
            owner.onRefreshRequested();
        }
    }

    @Override
    public void removeObserver(Observer<? super T> observer) {
        super.removeObserver(observer);
        if (observer instanceof FeedLiveModel.FeedObserver) {
            for (WeakReference<FeedLiveModel.FeedObserver> ref : observers) {
                // Matches by identity and removes only the first match. Returning at once avoids
                // going on through a list that was just changed.
                if (ref.get() == observer) {
                    observers.remove(ref);
                    return;
                }
            }
        }
    }

    public List<WeakReference<FeedLiveModel.FeedObserver>> getObservers() {
        return observers;
    }
}
