/*
 * Gives add-to-order fragments a typed reference to their host activity, set as soon as they
 * attach.
 */
package com.sylelia.feltcards.ui.fragment;

import android.content.Context;

import com.sylelia.feltcards.ui.activity.AddToOrderActivity;

public class BaseAddToOrderFragment extends BaseFragment {
    protected AddToOrderActivity addToOrderActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is any other activity.
        addToOrderActivity = (AddToOrderActivity) context;
    }
}
