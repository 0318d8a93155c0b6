/*
 * Abstract LinearLayout base for views that each show one feed item. Its view lookups happen once,
 * when inflation finishes, through the subclass's bindViews. After that it keeps the item it
 * currently shows and a reference to its ContainerViewHolder, which is set from outside. Only the
 * attribute-taking constructors exist, so cells are expected to come from layout inflation.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;

/**
 * Base of the views that show one feed item. The view is inflated from the item's layout, looks
 * its children up once in {@link #bindViews()} and is then bound to each item it shows.
 */
public abstract class AbstractFeedCell extends LinearLayout {

    /**
     * Set from outside through setContainerViewHolder and null until then.
     */
    private ContainerViewHolder containerViewHolder;
    private AbstractFeedItem item;

    public AbstractFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated, so subclasses can find their child views here and
        // need not look them up again on every bind.
        bindViews();
    }

    public abstract void bindViews();

    /**
     * Stores the item that getItem returns afterwards.
     */
    public void bindItem(AbstractFeedItem item) {
        this.item = item;
    }

    public AbstractFeedItem getItem() {
        return item;
    }

    public ContainerViewHolder getContainerViewHolder() {
        return containerViewHolder;
    }

    public void setContainerViewHolder(ContainerViewHolder containerViewHolder) {
        this.containerViewHolder = containerViewHolder;
    }
}
