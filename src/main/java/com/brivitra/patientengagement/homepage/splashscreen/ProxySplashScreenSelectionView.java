/*
 * Lays out the people of a UserContext as rows of tappable portrait cells and reports the first
 * tap to a SelectionListener. setData stores the context and listener and calls relayout, which
 * binds the child views lazily, refreshes the header labels and rebuilds every row. A
 * global-layout listener calls relayout again whenever the measured width changes, so the rows
 * follow rotation or resizing. After one person is chosen, scrolling is blocked, the cells and
 * labels fade out and later taps are ignored.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;
import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that shows the people of a UserContext (given via setData) in a list so that the user can
 * select a single person. The selection is reported to a SelectionListener.
 */
public class ProxySplashScreenSelectionView extends FrameLayout {

    protected TextView patientLabel, patientSublabel;

    /**
     * Holds the last nonzero measured width in pixels. It stays 0 until the first layout pass, and
     * relayout does nothing while it is 0.
     */
    protected int containerWidth;
    /**
     * Holds one entry per person cell currently shown. It is cleared and refilled on every
     * relayout, so fadeOut reaches only live cells.
     */
    protected List<PersonViewHolder> personViewHolders = new ArrayList<>();
    protected UserContext userContext;
    private SelectionListener listener;
    protected FrameLayout rootLayout;
    protected LinearLayout personList;
    private ScrollView scrollView;
    /**
     * Set by the first selection and never reset, which makes every later selection a no-op.
     */
    private IPEPerson selectedPerson;

    public interface SelectionListener {
        void onPersonSelected(IPEPerson person, View patientImageView);
    }

    public ProxySplashScreenSelectionView(Context context, AttributeSet attrs){
        super(context, attrs);
        initView();
    }

    public ProxySplashScreenSelectionView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Inflated without a parent and then added with explicit MATCH_PARENT params, so the
        // layout file's own root params are not applied.
        rootLayout = (FrameLayout)(LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_view, null));
        this.addView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The listener stays registered for the life of the view. It triggers relayout only when
        // the width is positive and differs from the stored one, so ordinary layout passes do not
        // rebuild the rows.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newWidth = getMeasuredWidth();
                if (newWidth > 0) {
                    if (newWidth != containerWidth) {
                        containerWidth = newWidth;
                        relayout();
                    }
                }
            }
        });
    }

    protected void addPersonView(View patientView, IPEPerson person) {
        PersonViewHolder viewHolder = new PersonViewHolder(patientView);
        personViewHolders.add(viewHolder);
        viewHolder.setPerson(person);
        // Appends a button suffix to the label text for accessibility. This relies on setPerson
        // above having filled the label first.
        viewHolder.personImage.setContentDescription(viewHolder.personLabel.getText() + getContext().getString(R.string.wp_core_button_content_description));
    }

    protected void bindViews() {
        // Looks these views up among this view's descendants, which include the inflated
        // rootLayout. relayout calls this lazily on its first run that has a user context.
        patientLabel = (TextView)findViewById(R.id.wp_select_patient_label);
        patientSublabel = (TextView)findViewById(R.id.wp_select_patient_sublabel);
        personList = (LinearLayout)findViewById(R.id.wp_person_list);
        scrollView = (ScrollView)findViewById(R.id.wp_scroll_view);
    }

    protected void onPersonSelected(final IPEPerson person, final View patientImageView) {
        //once a person has been selected, further selections are ignored
        if (selectedPerson != null){
            return;
        }else{
            selectedPerson = person;
        }

        // Consuming every touch that reaches the scroll view stops the list from scrolling during
        // and after the fade-out; nothing removes this listener.
        scrollView.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        for(PersonViewHolder viewHolder : personViewHolders){
            viewHolder.fadeOut();
        }

        // Both labels fade over 250 ms, the same length as the cell fades. AlphaAnimation does not
        // keep its end state, so each end callback sets the label INVISIBLE to keep it hidden
        // while it still holds its space.
        AlphaAnimation patientLabelAnimation = new AlphaAnimation(1,0);
        patientLabelAnimation.setDuration(250);
        patientLabelAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                patientLabel.setVisibility(View.INVISIBLE);
            }
        });
        patientLabel.startAnimation(patientLabelAnimation);

        AlphaAnimation patientSubLabelAnimation = new AlphaAnimation(1,0);
        patientSubLabelAnimation.setDuration(250);
        patientSubLabelAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                patientSublabel.setVisibility(View.INVISIBLE);
            }
        });
        patientSublabel.startAnimation(patientSubLabelAnimation);

        // The listener is told at once, without waiting for the fades. It receives the tapped cell
        // view, which comes from the click handler in relayout.
        if(listener != null){
            listener.onPersonSelected(person, patientImageView);
        }
    }

    protected void updateLabels() {
        patientLabel.setText(R.string.wp_home_choose_someone_to_begin);
        // The title color comes from the organization theme of the user context. The sub-label's
        // wording comes from the organization of a separate context created through the
        // ContextProvider singleton.
        patientLabel.setTextColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(),IPETheme.BrandedColor.TINT_COLOR));
        IPEOrganization org = ContextProvider.getInstance().createOrganizationContext().getOrganization();
        String patientString = org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SWITCH_PATIENTS);

        //If there is no patient, we fall back to the account string.
        IPEUser user = userContext.getUser();
        String proxyString = getContext().getString(R.string.wp_home_header_switch_accounts);
        // When the user has no patient, the organization's custom wording is replaced by the
        // generic switch-accounts string before it is formatted into the sub-header.
        if(user.getPatient() == null){
            patientString = proxyString;
        }

        String subheaderString = getContext().getString(R.string.wp_home_select_patient_subheader, patientString);
        patientSublabel.setText(subheaderString);
    }

    /**
     * Wraps one inflated person cell and holds its image and label, so they can be filled and
     * faded without repeated lookups.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        protected PersonImageView personImage;
        protected TextView personLabel;

        public PersonViewHolder(View itemView) {
            super(itemView);
            personImage = (PersonImageView)(itemView.findViewById(R.id.wp_person_image));
            personLabel = (TextView)(itemView.findViewById(R.id.wp_person_label));
        }

        public void setPerson(IPEPerson person){
            personImage.setPerson(person, HomePageLayoutUtil.getPatientImageWidth(personImage.getContext()));
            personLabel.setText(person.getNickname(personLabel.getContext(), true));
            personLabel.setTextColor(person.getTextColor(personLabel.getContext()));
        }

        /**
         * Fades the whole cell to transparent over 250 ms, then marks it INVISIBLE so it stays
         * hidden and keeps its space in the row.
         */
        public void fadeOut(){
            AlphaAnimation labelAnimation = new AlphaAnimation(1,0);
            labelAnimation.setDuration(250);
            labelAnimation.setAnimationListener(new Animation.AnimationListener(){
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    itemView.setVisibility(View.INVISIBLE);
                }
            });
            itemView.startAnimation(labelAnimation);
        }

        public View getPersonImage(){
            return personImage;
        }

        public void hideLabel(){
            personLabel.setVisibility(View.GONE);
        }
    }

    /**
     * If the view has not been measured yet, relayout returns early after storing nothing new. The
     * global-layout listener then finishes the work once a width exists, so the order of setData
     * and the first layout does not matter.
     */
    public void setData(UserContext userContext, SelectionListener listener){
        this.userContext = userContext;
        this.listener = listener;
        relayout();
    }

    /**
     * Needs the labels bound, which happens only in relayout after setData; if called earlier,
     * patientLabel is still null. The cast requires the label's parent to be a LinearLayout.
     */
    public void setLabelTopMargin(int topMargin){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)patientLabel.getLayoutParams();
        layoutParams.topMargin = topMargin;
        patientLabel.setLayoutParams(layoutParams);
    }

    public View getLastTitleLabel(){
        return patientSublabel;
    }

    protected void relayout(){
        // The order of the guards matters. Without a user context there is nothing to show. Views
        // are bound before the width check, so methods that touch the labels work before the first
        // measurement.
        if (userContext == null){
            return;
        }

        if (patientLabel == null){
            bindViews();
        }

        if (containerWidth == 0) {
            return;
        }

        updateLabels();

        int imageWidth = HomePageLayoutUtil.getCollapsedHeaderHeight(getContext());
        int targetSpacing = 3 * HomePageLayoutUtil.getDefaultMarginPx(getContext());
        // Integer division already rounds down, so this is the number of whole image widths that
        // fit, capped at the number of people.
        int maxPatients = (int)Math.min(Math.floor(containerWidth / imageWidth), userContext.getPersonList().size());
        // Example: a width of 1080, an imageWidth of 200 and a 16 px default margin give a
        // targetSpacing of 48, and with six people maxPatients is 5. availableSpace is 80, and 80
        // minus 4 gaps of 48 is -112, which is below 96, so one person is dropped. That leaves
        // maxPatients 4, availableSpace 280 and leftPadding (280 - 144) / 2 = 68, so cells start
        // at 68, 316, 564 and 812.
        int availableSpace = containerWidth - maxPatients * imageWidth;
        // Drop one person per row if the side margins would be smaller than the spacing between people
        if((availableSpace - targetSpacing * (maxPatients - 1)) < 2 * targetSpacing){
            maxPatients--;
            availableSpace = containerWidth - maxPatients * imageWidth;
        }

        // center the row
        int leftPadding = (availableSpace - (maxPatients - 1) * targetSpacing) / 2;
        int patientsInThisRow = 0;

        // Old cells and rows are discarded first, so a width change rebuilds the rows instead of
        // appending to them.
        personViewHolders.clear();
        personList.removeAllViews();
        RelativeLayout currentRow = new RelativeLayout(getContext());
        currentRow.setClipChildren(false);
        LinearLayoutCompat.LayoutParams rowParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        personList.addView(currentRow, rowParams);
        for (int i = 0; i < userContext.getPersonList().size(); i++) {
            final IPEPerson person = userContext.getPersonList().get(i);
            View patientView = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_item_view, null, false);
            addPersonView(patientView, person);
            RelativeLayout.LayoutParams patientParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            patientView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPersonSelected(person, v);
                }
            });
            // Each cell's start margin is leftPadding plus its column index times the image width
            // plus spacing. Every row uses the same offsets, so a short last row lines up with the
            // columns above instead of being centered on its own.
            patientParams.setMarginStart(leftPadding + (imageWidth * patientsInThisRow) + (targetSpacing * patientsInThisRow));
            currentRow.addView(patientView, patientParams);
            patientsInThisRow++;
            if (patientsInThisRow == maxPatients) {
                // A new row, spaced by the default margin, is added only when people remain, so
                // the list never ends with an empty row.
                if (i < userContext.getPersonList().size() - 1) {
                    currentRow = new RelativeLayout(getContext());
                    currentRow.setClipChildren(false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = HomePageLayoutUtil.getDefaultMarginPx(getContext());
                    personList.addView(currentRow, layoutParams);
                }
                patientsInThisRow = 0;
            }
        }
    }
}
