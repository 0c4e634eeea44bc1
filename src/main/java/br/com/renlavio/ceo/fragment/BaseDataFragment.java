/*
 * Fragment base that, on attach, looks for a listener implementing the interface the subclass
 * names. It checks the parent fragment first and the host activity second, and clears the
 * reference on detach. Outside the attached period, or when neither candidate matches, the
 * listener is null.
 */
package br.com.renlavio.ceo.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseDataFragment extends Fragment {

    private Object mListener;

    public abstract void notifyDataSetChanged();

    public abstract Class getListenerInterface();

    public String getTitle() {
        return "";
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = findListener(getListenerInterface());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private <T> T findListener(Class<T> interfaceClass) {
        Fragment parentFragment = getParentFragment();
        FragmentActivity activity = getActivity();
        T listener = null;
        // The parent fragment wins even when the activity also implements the interface.
        if (parentFragment != null && interfaceClass.isAssignableFrom(parentFragment.getClass())) {
            listener = interfaceClass.cast(parentFragment);
        } else if (activity != null && interfaceClass.isAssignableFrom(activity.getClass())) {
            listener = interfaceClass.cast(activity);
        }
        return listener;
    }

    public <T> T getListener() {
        // Unchecked cast: a wrong T fails only when the caller uses or assigns the result.
        return (T) mListener;
    }
}
