/*
 * Base for screens arranged as a chain of parent and child fragments. Each fragment installs its
 * own toolbar as the activity's support action bar and hooks it to the activity's navigation
 * drawer. Navigation and progress go through a BaseFragmentListener, and setFragment and
 * setProgressVisible forward to it only while the activity is running and implements that
 * interface. setParent links both directions: back returns to the parent, getCurrentFragment walks
 * down the child links, and menu items are handed up to the parent.
 */
package br.com.renlavio.ceo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.filtro.model.Filtro;

import com.google.android.material.navigation.NavigationView;

public abstract class BaseFragment extends Fragment {

    public static final String BUNDLE_NAME_TITLE = "title";

    /**
     * Passed to the listener with each fragment switch: setFragment(fragment) uses PARENT_TO_CHILD
     * and onBackPressed uses CHILD_TO_PARENT.
     */
    public enum FragmentTransition {
        DEFAULT,
        PARENT_TO_CHILD,
        CHILD_TO_PARENT
    }

    public interface BaseFragmentListener {
        void onFragmentSelected(BaseFragment fragment, FragmentTransition fragmentTransition);
        void onSetProgressVisible(boolean visible);
        void onAbrirFiltros(BaseConsultaFragment consultaFragment, Filtro filtro);
        void onUpdateFiltros(BaseConsultaFragment consultaFragment, Filtro filtro);
        void onMenuCreated(BaseConsultaFragment consultaFragment, Menu menu);
        Activity onGetActivity();
    }

    private BaseFragmentListener mListener;
    private BaseFragment mParent;
    private BaseFragment mChild;
    private Toolbar mToolbar;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child link is reset whenever the activity is created; a child relinks itself only
        // through setParent.
        mChild = null;
        // The fragment layout must contain R.id.toolbar, and getView must be non-null here.
        mToolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);

        // The drawer comes from the activity's content view, not the fragment's, so the activity
        // layout must contain R.id.drawer_layout.
        DrawerLayout drawer = getActivity().findViewById(android.R.id.content).findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                (Activity)getActivity(), drawer, mToolbar, R.string.abrir_menu, R.string.fechar_menu);
        NavigationView navigationView = getView().findViewById(R.id.nav_view);
        drawer.addDrawerListener(toggle);
        // Brings the toolbar's drawer indicator in line with the drawer's current open or closed
        // state.
        toggle.syncState();
    }

    public String getTitle() {
        // Returns null when arguments exist but hold no title.
        return getArguments() != null ? getArguments().getString(BUNDLE_NAME_TITLE) : "";
    };

    public void setFragment(final BaseFragment fragment) {
        setFragment(fragment, FragmentTransition.PARENT_TO_CHILD);
    }
    public BaseConsultaFragment getRootConsultaFragment() {
        // Every fragment from this one up to the root must be a BaseConsultaFragment, or the cast
        // throws ClassCastException.
        BaseConsultaFragment rootFragment = (BaseConsultaFragment) this;
        while (rootFragment.getParent() != null)
            rootFragment = (BaseConsultaFragment) rootFragment.getParent();
        return rootFragment;
    }

    public boolean isActivityValid() {
        // Both conditions are needed: the listener calls below assume a live host implementing
        // BaseFragmentListener.
        return getActivity() != null
                && getActivity() instanceof BaseFragmentListener
                && !getActivity().isFinishing();
    }

    public void setFragment(final BaseFragment fragment, final FragmentTransition fragmentTransition) {
        if (!isActivityValid())
            return;
        if (mListener != null) {
            mListener.onFragmentSelected(fragment, fragmentTransition);
        }
    }

    public void setProgressVisible(final boolean visible) {
        if (!isActivityValid())
            return;
        if (mListener != null)
            mListener.onSetProgressVisible(visible);
    }

    public BaseFragment getParent() {
        return mParent;
    }

    public void setParent(BaseFragment parent) {
        // The parent must be non-null; recording this as its child lets getCurrentFragment reach
        // the newest child.
        mParent = parent;
        mParent.setChild(this);
    }

    private void setChild(BaseFragment child) {
        mChild = child;
    }

    public BaseFragment getChild() {
        return mChild;
    }

    public BaseFragmentListener getListener() {
        return mListener;
    }

    public void setListener(BaseFragmentListener listener) {
        mListener = listener;
    }

    public boolean onBackPressed() {
        if (mParent != null) {
            // Back is consumed only when there is a parent to return to; false lets the caller
            // handle it.
            setFragment(mParent, FragmentTransition.CHILD_TO_PARENT);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mParent != null) {
            // Items always go up to the root fragment, so a child's own handling never runs while
            // it has a parent.
            return mParent.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onUpdateToolbar(Toolbar toolbar, ActionBar actionBar) {
    }

    public BaseFragment getCurrentFragment() {
        // For a chain A to B to C, A.getCurrentFragment() returns C.
        if (mChild != null) {
            return mChild.getCurrentFragment();
        }
        return this;
    }
}
