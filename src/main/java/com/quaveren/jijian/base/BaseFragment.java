package com.quaveren.jijian.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's panels. A subclass names its layout in initRootView(); the base inflates it
 * into mRootView, then calls initArguments, initView and initListener in that order.
 * onLazyLoad runs once, the first time the fragment is resumed (shown).
 * listener is the parent fragment when the fragment is nested, otherwise the host activity.
 */
public abstract class BaseFragment<T> extends RootViewFragment {

    protected Activity mActivity;
    protected T listener;
    private boolean loaded;

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        listener = (T) (getParentFragment() != null ? getParentFragment() : context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(initRootView(), container, false);
        initArguments(getArguments());
        initView();
        initListener();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            onLazyLoad();
        }
    }

    protected abstract int initRootView();

    protected abstract void initArguments(Bundle arguments);

    protected abstract void initView();

    protected abstract void initListener();

    protected void onLazyLoad() {
    }
}

/**
 * Holds the generic findViewById outside the generic BaseFragment: most subclasses extend the raw
 * BaseFragment, and a raw type erases its own generic methods but not those of its superclasses.
 */
abstract class RootViewFragment extends Fragment {

    protected View mRootView;

    protected <V extends View> V findViewById(int id) {
        return mRootView.findViewById(id);
    }
}
