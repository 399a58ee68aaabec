package com.sylelia.feltcards.ui.fragment;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sylelia.feltcards.ui.activity.BaseActivity;

/**
 * Base for the app's fragments, which are always hosted by a BaseActivity.
 */
public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public int getColorRes(int color) {
        return ContextCompat.getColor(requireContext(), color);
    }

    /**
     * Closes the hosting screen.
     */
    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
