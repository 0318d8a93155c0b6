/*
 * A full-size menu overlay that lists the non-empty menu groups in a sticky-header RecyclerView
 * and filters them as the user types. The constructor inflates the layout, keeps only usable
 * groups, and themes the title, search icon and cancel button. It then sets up the recycler and
 * its adapter before the search bar, which attaches MenuSearcher as a text watcher with this view
 * as its callback. onResults swaps the adapter between the full group list and search results.
 * Scroll audit events are throttled by a flag that resets one second after scrolling stops.
 * Touches are consumed by the overlay.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class MenuView extends FrameLayout implements MenuSearcher.SearchCallback, View.OnTouchListener
{
    /**
     * Quiet time after the last scroll callback before another scroll can be logged.
     */
    private static int SCROLL_DELAY_MS = 1000;

    private MenuActionListener Listener;
    private IPEPerson person;

    private List<MenuGroup> groups;

    private MenuSearcher searchController = new MenuSearcher();
    private StickyMenuRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private EditText searchBar;
    private ImageView clearSearchButton;
    private TextView titleView;

    private LinearLayout mainContainer;
    private FrameLayout rootView;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so resets run on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * True when the next vertical scroll should produce an audit event.
     */
    private boolean scrollLogEnabled = true;

    public MenuView(Context context, UserContext userContext, IPEPerson ipePerson, MenuGroup[] menuGroups, String title, MenuActionListener menuActionListener)
    {
        super(context);

        person = ipePerson;
        Listener = menuActionListener;
        // onTouch returns true, so touches that no child handles stop at this overlay.
        setOnTouchListener(this);

        this.groups = new ArrayList<>();
        for (MenuGroup group : menuGroups)
        {
            // Skips null groups and groups with null or empty item arrays, so neither the adapter
            // nor the searcher sees empty sections; both get this same list.
            if(group != null && group.getMenuItems() != null && group.getMenuItems().length > 0)
            {
                this.groups.add(group);
            }
        }

        // Inflated with no parent and then added with match-parent params, because the root's XML
        // layout params are dropped when there is no parent.
        rootView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.wp_hmp_menu_view, null);
        addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleView = rootView.findViewById(R.id.wp_menu_title);
        titleView.setText(title);
        titleView.setTextColor(person.getTextColor(getContext()));

        searchBar = rootView.findViewById(R.id.wp_menu_search_bar);
        searchBar.setHint(getResources().getString(R.string.wp_home_menu_search_the_menu));
        Drawable searchIcon = getResources().getDrawable(R.drawable.wp_ic_search);
        // The search icon uses the selected person's color, the title uses the person's text
        // color, and cancel uses the organization's tint.
        UiUtil.applyTint(searchIcon, getSelectedPerson().getColor(getContext()));
        ((ImageView) rootView.findViewById(R.id.wp_search_icon)).setImageDrawable(searchIcon);

        recyclerView = rootView.findViewById(R.id.wp_menu_recycler_view);
        TextView cancelButton = rootView.findViewById(R.id.wp_menu_cancel_button);
        cancelButton.setTextColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        // The adapter must exist before the search bar is wired, since any text change can reach
        // onResults, which uses it.
        setUpRecyclerView();
        setUpSearchBar();

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Listener.onMenuCancel();
            }
        });

        scrollLogEnabled = true;
    }

    private void setUpRecyclerView()
    {
        // Overscroll glow is tinted grey.
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                EdgeEffect edgeEffect = super.createEdgeEffect(view, direction);
                edgeEffect.setColor(getContext().getResources().getColor(R.color.wp_Grey));
                return edgeEffect;
            }
        });

        mainContainer = rootView.findViewById(R.id.wp_main_container);
        // Large screens get a rounded, clipped card; other screens get a white background pushed
        // down by the status bar height.
        if (HomePageLayoutUtil.isLargeScreen())
        {
            mainContainer.setOutlineProvider(new ViewOutlineProvider()
            {
                @Override
                public void getOutline(View view, Outline outline)
                {
                    // The corner radius reuses the general margin dimension.
                    float cornerRadius = getContext().getResources().getDimension(R.dimen.wp_general_margin);

                    // Apply the background shape to the view
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            mainContainer.setClipToOutline(true);
        }
        else {
            mainContainer.setBackgroundColor(getResources().getColor(R.color.wp_White));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mainContainer.getLayoutParams();
            params.setMargins(0, HomePageLayoutUtil.getStatusBarOffset(getContext()), 0, 0);
            mainContainer.setLayoutParams(params);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Each callback cancels the pending reset, so the reset fires SCROLL_DELAY_MS
                // after the last scroll; three seconds of continuous scrolling give one
                // MENU_SCROLLED event.
                handler.removeCallbacksAndMessages(null);

                // RecyclerView also calls onScrolled with 0, 0 after layout changes, so dy != 0
                // keeps those from being logged.
                if(dy != 0 && scrollLogEnabled) {
                    // The event carries the current search text.
                    HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_SCROLLED, searchBar.getText().toString()));
                    scrollLogEnabled = false;
                }

                if(!scrollLogEnabled) {
                    handler.postDelayed(()-> resetScrollLog(), SCROLL_DELAY_MS);
                }
            }

            private void resetScrollLog()
            {
                scrollLogEnabled = true;
            }
        };

        recyclerView.addOnScrollListener(mScrollListener);

        adapter = new StickyMenuRecyclerAdapter(getContext(), Listener, person);
        recyclerView.setAdapter(adapter);
        // The full group list is shown until a search produces results.
        adapter.setMenuGroups(groups);
    }

    private void setUpSearchBar()
    {
        searchController.setMenuGroups(groups);
        searchController.setListener(this);
        // MenuSearcher is itself a TextWatcher; its results return through onResults.
        searchBar.addTextChangedListener(searchController);
        
        searchBar.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // The key action isn't checked, so both the down and the up events of Enter or
                // Search are consumed after hiding the keyboard.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBar.getApplicationWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        clearSearchButton = rootView.findViewById(R.id.wp_menu_clear_search);
        clearSearchButton.setVisibility(GONE);
        // A second watcher that only toggles the clear button, showing it whenever there is any
        // text.
        searchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (searchBar.getText().length() > 0) {
                    clearSearchButton.setVisibility(VISIBLE);
                } else {
                    clearSearchButton.setVisibility(GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        Drawable clearIcon = getResources().getDrawable(R.drawable.action_x);
        // The clear icon is tinted very light grey.
        UiUtil.applyTint(clearIcon, getResources().getColor(R.color.wp_VeryLightGrey));
        clearSearchButton.setImageDrawable(clearIcon);
        clearSearchButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing false leaves the searcher's audit active for this clear.
                clearSearch(false);
            }
        });
    }

    @Override
    public void onResults(List<SearchResult> results)
    {
        // Null means no active search, so the groups are restored; an empty list still goes to
        // showSearchResults, which shows a no-results header.
        if (results == null)
        {
            adapter.setMenuGroups(groups);
        } else {
            adapter.showSearchResults(getContext(), results, searchBar.getText().toString());
        }
    }

    public String getSearch()
    {
        // Null-safe; blank or missing text gives "".
        if (searchBar == null || searchBar.getText() == null || StringUtils.isBlank(searchBar.getText().toString())) {
            return "";
        }
        return searchBar.getText().toString();
    }

    public IPEPerson getSelectedPerson()
    {
        return this.person;
    }

    public void clearSearch(boolean showKeyboard)
    {
        // The flag only decides whether suppressAudit runs before the text change reaches the
        // searcher; this method does not touch the keyboard.
        if (showKeyboard) {
            searchController.suppressAudit();
        }
        // Setting empty text fires both watchers: the searcher, and the one that hides the clear
        // button.
        searchBar.setText("");
    }

    public void refreshAdapter() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    public void announceTitle()
    {
        // A new Handler here needs a Looper on the calling thread, and the focus event is sent 50
        // ms later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 50);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch that reaches the overlay itself.
        return true;
    }
}
