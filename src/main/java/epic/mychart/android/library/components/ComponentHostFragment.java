/*
 * Creates a FrameLayout with the shared container id as its view and, once that view exists,
 * places the wrapped child in it through the child fragment manager. wrapFragment keeps the child
 * both as a live reference and as a class name plus arguments. The first time, the live instance
 * is used; after recreation the field is null and the child is rebuilt from the arguments, unless
 * the child fragment manager has already restored one. Navigation requests from hosted fragments
 * replace children of this fragment, and every type except REPLACEMENT adds to the back stack.
 * Titles go to the activity, loading dims the view and errors become a toast.
 */
package epic.mychart.android.library.components;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;

/**
 * A fragment a host app can place in its own screens that hosts a component fragment and
 * handles its navigation.
 */
public class ComponentHostFragment extends Fragment implements IComponentHost {

    private static final String ARG_CHILD_CLASS = "epic.mychart.android.library.components.ComponentHostFragment#childClass";
    private static final String ARG_CHILD_ARGUMENTS = "epic.mychart.android.library.components.ComponentHostFragment#childArguments";

    /**
     * Set only by wrapFragment and cleared at the end of onViewCreated, so the instance is used at
     * most once.
     */
    private Fragment mInitialChild;

    /**
     * @return a host fragment showing the given fragment
     */
    public static ComponentHostFragment wrapFragment(Fragment child) {
        ComponentHostFragment host = new ComponentHostFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_CHILD_CLASS, child.getClass().getName());
        // The child's bundle is stored as is and may be null. A child rebuilt from these arguments
        // then gets null arguments.
        arguments.putBundle(ARG_CHILD_ARGUMENTS, child.getArguments());
        host.setArguments(arguments);
        host.mInitialChild = child;
        return host;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // Uses the same container id as ComponentActivity, so the navigation code refers to a
        // single id.
        layout.setId(R.id.wp_component_container);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is created again, for example on return from the back stack or after a
        // configuration change, the child manager already holds a child, and returning here keeps
        // it rather than replacing it.
        if (getChildFragmentManager().findFragmentById(R.id.wp_component_container) != null) {
            return;
        }
        Fragment child = mInitialChild;
        if (child == null && getArguments() != null) {
            String className = getArguments().getString(ARG_CHILD_CLASS);
            if (className != null) {
                // Rebuilding requires a public no-argument constructor; the factory throws if the
                // class cannot be instantiated.
                child = getChildFragmentManager().getFragmentFactory().instantiate(requireContext().getClassLoader(), className);
                child.setArguments(getArguments().getBundle(ARG_CHILD_ARGUMENTS));
            }
        }
        if (child != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.wp_component_container, child).commit();
        }
        mInitialChild = null;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Unlike ComponentActivity, ALERT gets no special case here: a DialogFragment is placed in
        // the container like any other fragment.
        navigateWithTransitions(fragment, navigationType, null);
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (sharedElements != null) {
            for (Pair<View, String> element : sharedElements) {
                transaction.addSharedElement(element.first, element.second);
            }
        }
        transaction.replace(R.id.wp_component_container, fragment);
        if (navigationType != NavigationType.REPLACEMENT) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void setTitle(int resourceId) {
        if (getActivity() != null) {
            getActivity().setTitle(resourceId);
        }
    }

    @Override
    public void setComponentTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        View view = getView();
        if (view != null) {
            // Loading is shown only by dimming the view to half opacity. No dialog appears and
            // touches still reach the view.
            view.setAlpha(isLoading ? 0.5f : 1f);
        }
    }

    @Override
    public void showMessage(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex) {
        // Every service error becomes the same generic toast and is reported as handled. getString
        // needs the fragment to be attached to a context.
        showMessage(getString(R.string.wp_generic_alert_servererror));
        return true;
    }

    @Override
    public boolean handleError(WebServiceFailedException ex) {
        return handleServiceError(ex);
    }
}
