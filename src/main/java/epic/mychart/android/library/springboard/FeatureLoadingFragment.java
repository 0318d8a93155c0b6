/*
 * Requests the custom feature list, keeps only the visible features, waits for their icons to
 * load, and then hands the list to the hosting activity through onFeaturesReady. The host must
 * implement FeatureLoadingListener, which onAttach enforces. The requested and loaded flags, along
 * with the list saved in onSaveInstanceState, stop onCreate from issuing a second request. When
 * features are already loaded, onCreate delivers them again instead.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.FeatureIconLoader;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used to handle the request and response of features from the server.
 * Once the features are loaded, the activity that owns this fragment will be provided with the
 * opportunity to handle the set call via onFeaturesReady.
 */
public class FeatureLoadingFragment extends MyChartFragment implements
        CustomFeatureService.CustomFeatureListener, FeatureIconLoader.IconLoadCallback {
    private FeatureLoadingListener listener;
    private FeatureIconLoader helper = new FeatureIconLoader(this);
    private ArrayList<CustomFeature> features = new ArrayList<>(0);
    private boolean loaded = false;
    private boolean requested = false;

    private void displayFeatures(@NonNull ArrayList<CustomFeature> features) {
        helper.loadIcons(getContext(), features);
    }

    public static FeatureLoadingFragment newInstance() {
        FeatureLoadingFragment fragment = new FeatureLoadingFragment();
        // A retained instance keeps its fields, including the requested flag and the feature list,
        // across configuration changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * While the icon loader reports it is not complete, nothing is delivered here, and delivery
     * waits for the loader's onComplete callback.
     */
    private void deliverFeaturesIfReady(){
        if (helper.isComplete()) {
            loaded = true;
            listener.onFeaturesReady(features);
        }
    }

    private void restoreState(@Nullable Bundle savedInstanceState) {
        // An empty bundle is treated like no bundle, so the in-memory list and loaded flag stay as
        // they are.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            features.clear();
            List<CustomFeature> list = savedInstanceState.getParcelableArrayList(FEATURES_KEY);
            features.addAll(list);
            loaded = savedInstanceState.getBoolean(DID_LOAD_FEATURES_KEY);
        }
    }

    @Override
    public void onComplete() {
        loaded = true;
        listener.onFeaturesReady(features);
    }

    @Override
    public void onFeaturesFailed(ServiceError error) {
        Toast.makeText(getContext(), R.string.wp_main_customfeatureserror, Toast.LENGTH_LONG).show();
        listener.onFeaturesReady(features);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ArrayList<? extends FeatureTile> getFeatures() {
        return features;
    }

    public void setLoaded(boolean t) {
        loaded = t;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FeatureLoadingListener) {
            this.listener = (FeatureLoadingListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + FeatureLoadingListener.class.getName());
        }
    }

    public interface FeatureLoadingListener {
        void onFeaturesReady(@NonNull List<? extends FeatureTile> items);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SessionUtil.isSessionActive()) {
            return;
        }

        restoreState(savedInstanceState);

        // Avoid executing more than one request.
        if (!requested && !loaded) {
            CustomFeatureService.fetchCustomFeatures(this);
            requested = true;
        } else if(loaded){
            // Features are already loaded; deliver them again.
            onFeaturesLoaded(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * restoreState reads these same keys; renaming one side only would lose the saved list or
     * flag.
     */
    private static final String FEATURES_KEY = ".springboard.WPFeatureLoadingFragment#_features";
    private static final String DID_LOAD_FEATURES_KEY = ".springboard.WPFeatureLoadingFragment#_didLoadCustomFeatures";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(FEATURES_KEY, features);
        outState.putBoolean(DID_LOAD_FEATURES_KEY, loaded);
    }

    /**
     * Reports cancellation to the icon loader once the hosting activity is finishing.
     */
    @Override
    public boolean isCancelled() {
        return getActivity().isFinishing();
    }

    /**
     * A non-null list replaces the features with the visible ones and starts loading their icons.
     * The list is then delivered here if loading is already complete, or later through onComplete.
     */
    @Override
    public void onFeaturesLoaded(@Nullable ItemList<CustomFeature> list) {
        //A null list keeps the features that are already loaded
        if (list != null) {
            features.clear();
            features.addAll(CustomFeature.filterVisible(list.getItems()));
            displayFeatures(features);
        }
        deliverFeaturesIfReady();
    }
}
