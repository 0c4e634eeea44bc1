/*
 * A filter screen fragment whose controls live in the host activity's layout, while FiltroManager
 * does the loading, clearing and saving of the filter. The host must implement
 * FiltrosFragmentListener: it supplies the Filtro, receives the resulting ConsultaBase, decides
 * whether the controls are enabled and gives the badge count. The host sets the mostra* flags
 * first, then calls init once the fragment is attached; init builds the manager and wires the
 * controls. Activities the manager launches return their results through this fragment's
 * onActivityResult.
 */
package br.com.renlavio.ceo.fragment.filtros;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.filtro.controller.FiltroManager;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public class FiltrosFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code for every activity the manager starts through onStartActivityForResult;
     * onActivityResult forwards only results that carry it.
     */
    private final static int FILTRO_MANAGER_REQUEST_CODE = 1;
    /**
     * Stays null until init runs, yet onClick and onActivityResult call it directly.
     */
    private FiltroManager mFiltroManager; //coracao do fragment, ele eh quem controla o carregamento de dados

    /**
     * These three flags are read only by iniciarComponentes, so they take effect only when set
     * before init. The clear button is made INVISIBLE rather than GONE, which keeps its space in
     * the layout.
     */
    public boolean mostraIconFechar = true;
    public boolean mostraIconLimpar = false;
    public boolean mostraBtnLimpar  = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the controls wired later are looked up on the host activity,
        // not on this view.
        return inflater.inflate(R.layout.fragment_filtros, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void iniciarComponentes() {
        // Every lookup goes through the host activity, so these ids must already be in the
        // activity's view hierarchy when init runs.
        getActivity().findViewById(R.id.FiltrosActivity_ivFechar).setOnClickListener(this);
        getActivity().findViewById(R.id.FiltrosActivity_btnLimpar).setOnClickListener(this);
        getActivity().findViewById(R.id.FiltrosActivity_ivLimpar).setOnClickListener(this);
        getActivity().findViewById(R.id.FiltrosActivity_btnFiltrar).setOnClickListener(this);

        if(mostraIconFechar) getActivity().findViewById(R.id.FiltrosActivity_ivFechar).setVisibility(View.VISIBLE);
        else                 getActivity().findViewById(R.id.FiltrosActivity_ivFechar).setVisibility(View.GONE);
        if(mostraIconLimpar) getActivity().findViewById(R.id.FiltrosActivity_ivLimpar).setVisibility(View.VISIBLE);
        else                 getActivity().findViewById(R.id.FiltrosActivity_ivLimpar).setVisibility(View.GONE);
        if(mostraBtnLimpar)  getActivity().findViewById(R.id.FiltrosActivity_btnLimpar).setVisibility(View.VISIBLE);
        else                 getActivity().findViewById(R.id.FiltrosActivity_btnLimpar).setVisibility(View.INVISIBLE);

        // The cast throws ClassCastException if the host does not implement
        // FiltrosFragmentListener.
        enableComponentes(((FiltrosFragmentListener)getActivity()).shouldEnableFragment());

        // The badge is refreshed only when the isTablet boolean resource is true.
        if(getResources().getBoolean(R.bool.isTablet))
            setFiltrosCountTitle(((FiltrosFragmentListener) getActivity()).getFiltrosCount());
    }

    /**
     * Shows the count as text and hides the badge at zero: 3 shows "3", while 0 hides it.
     */
    private void setFiltrosCountTitle(int count) {
        TextView tvBadge = getActivity().findViewById(R.id.filtros_tvBadge);
        tvBadge.setText(String.valueOf(count));
        tvBadge.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing while detached. Otherwise builds the manager from the host's Filtro, passing
     * whether the host is a MainActivity, and then wires the controls. Calling it again replaces
     * the manager.
     */
    public void init() {
        if (getActivity() == null) {
            return;
        }

        mFiltroManager = new FiltroManager(((FiltrosFragmentListener) getActivity()).getFiltro(), new FiltroManager.Listener() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadFinished() {
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                // Progress is hidden before the toast, so a failed load does not leave the
                // indicator showing; the toast is skipped once the fragment is detached.
                setProgressVisible(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSave(Filtro filtro) {
                setResultAndFinish(filtro.getConsulta());
            }

            @Override
            public Activity onGetActivity() {
                return getActivity();
            }

            @Override
            public ViewGroup onGetContainer() {
                // The manager places its filter views into this container of the host layout.
                return (ViewGroup) getActivity().findViewById(R.id.FiltrosActivity_lyContainer);
            }

            @Override
            public LayoutInflater onGetLayoutInflater() {
                return (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public void onStartActivityForResult(Intent intent) {
                // Started through the fragment, so the result comes back to this fragment's
                // onActivityResult with the same request code.
                startActivityForResult(intent, FILTRO_MANAGER_REQUEST_CODE);
            }

        }, getActivity() instanceof MainActivity);

        iniciarComponentes();
    }

    /**
     * The badge is refreshed after the consulta is handed to the host, so the host reads the
     * count as it stands after saving.
     */
    private void setResultAndFinish(ConsultaBase consulta) {
        ((FiltrosFragmentListener) getActivity()).setConsulta(consulta);

        if(getResources().getBoolean(R.bool.isTablet))
            setFiltrosCountTitle(((FiltrosFragmentListener) getActivity()).getFiltrosCount());
    }

    public void setProgressVisible(boolean visible) {
        if(getActivity() != null)
            getActivity().findViewById(R.id.FiltrosActivity_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Inverted sense: enabling hides the FiltrosActivity_disable view, and disabling shows it.
     */
    public void enableComponentes(boolean b) {
        if(getActivity() != null)
            getActivity().findViewById(R.id.FiltrosActivity_disable).setVisibility(b ? View.GONE : View.VISIBLE);
    }

    public boolean isProgressVisible() {
        return getActivity().findViewById(R.id.FiltrosActivity_progress).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Any exception thrown by the manager is shown as a toast with its message instead of
        // propagating.
        try {
            switch (v.getId()) {
                case R.id.FiltrosActivity_ivFechar:
                    getActivity().finish();
                    break;
                case R.id.FiltrosActivity_btnLimpar:
                    mFiltroManager.limpar();
                    break;
                case R.id.FiltrosActivity_btnFiltrar:
                    mFiltroManager.salvar();
                    break;
                // The icon clears and saves in one tap. The btnLimpar button only clears and
                // leaves saving to btnFiltrar.
                case R.id.FiltrosActivity_ivLimpar:
                    mFiltroManager.limpar();
                    mFiltroManager.salvar();
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown request codes are not forwarded to the manager.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FILTRO_MANAGER_REQUEST_CODE:
                    mFiltroManager.onActivityResult(data);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Contract the host activity must fulfil; every method is reached through a cast of
     * getActivity().
     */
    public interface FiltrosFragmentListener {
        Filtro getFiltro();

        void setConsulta(ConsultaBase consulta);

        boolean shouldEnableFragment();

        int getFiltrosCount();
    }
}
