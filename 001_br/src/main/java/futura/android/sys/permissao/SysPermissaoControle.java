package futura.android.sys.permissao;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Solicita ao usuario as permissoes em tempo de execucao de que a aplicacao precisa.
 *
 * So as permissoes ainda nao concedidas sao pedidas; o resultado chega ao OnPermissaoFinish sem que
 * a activity precise tratar onRequestPermissionsResult: OnSucesso quando todas estao concedidas,
 * OnErro quando alguma foi negada.
 */
public class SysPermissaoControle {

    private static final String TAG_FRAGMENT = "SysPermissaoControle";
    private static final AtomicInteger mSequencia = new AtomicInteger();

    private boolean mSolicitando = false;

    public interface OnPermissaoFinish {
        void OnSucesso();

        void OnErro();
    }

    public void SolicitarPermissao(Activity pActivity, ArrayList<String> pPermissoes, final OnPermissaoFinish pListener) {
        final ArrayList<String> pendentes = getPendentes(pActivity, pPermissoes);

        if (pendentes.isEmpty()) {
            pListener.OnSucesso();
            return;
        }

        // The activity asks again on each onStart; while the system dialog is open the first
        // request's answer is still to come, so a second request is not opened.
        if (mSolicitando)
            return;

        mSolicitando = true;
        if (pActivity instanceof ComponentActivity)
            solicitarPeloRegistro((ComponentActivity) pActivity, pendentes, pListener);
        else
            solicitarPorFragment(pActivity, pendentes, pListener);
    }

    private void solicitarPeloRegistro(final ComponentActivity pActivity, final ArrayList<String> pPendentes, final OnPermissaoFinish pListener) {
        final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();

        // Registered straight on the registry (not through the lifecycle), so it can be used from
        // onStart or later; it is unregistered as soon as the answer arrives.
        launcher.add(pActivity.getActivityResultRegistry().register(
                TAG_FRAGMENT + "_" + mSequencia.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> pResultado) {
                        launcher.get(0).unregister();

                        boolean concedidas = true;
                        for (String permissao : pPendentes) {
                            if (!Boolean.TRUE.equals(pResultado.get(permissao)) && !isConcedida(pActivity, permissao))
                                concedidas = false;
                        }
                        finalizar(concedidas, pListener);
                    }
                }));

        launcher.get(0).launch(pPendentes.toArray(new String[0]));
    }

    private void solicitarPorFragment(Activity pActivity, ArrayList<String> pPendentes, OnPermissaoFinish pListener) {
        PermissaoFragment fragment = new PermissaoFragment();
        fragment.mControle = this;
        fragment.mPermissoes = pPendentes.toArray(new String[0]);
        fragment.mListener = pListener;

        FragmentManager fm = pActivity.getFragmentManager();
        fm.beginTransaction().add(fragment, TAG_FRAGMENT).commitAllowingStateLoss();
    }

    private void finalizar(boolean pConcedidas, OnPermissaoFinish pListener) {
        mSolicitando = false;
        if (pConcedidas)
            pListener.OnSucesso();
        else
            pListener.OnErro();
    }

    private static ArrayList<String> getPendentes(Activity pActivity, List<String> pPermissoes) {
        ArrayList<String> pendentes = new ArrayList<>();
        if (pPermissoes == null)
            return pendentes;

        for (String permissao : pPermissoes) {
            if (permissao != null && !pendentes.contains(permissao) && !isConcedida(pActivity, permissao))
                pendentes.add(permissao);
        }
        return pendentes;
    }

    private static boolean isConcedida(Activity pActivity, String pPermissao) {
        return ContextCompat.checkSelfPermission(pActivity, pPermissao) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fragment sem interface que faz o pedido quando a activity nao e uma ComponentActivity e
     * recebe a resposta no lugar dela.
     */
    public static class PermissaoFragment extends Fragment {

        private static final int REQUEST_PERMISSOES = 1;

        private SysPermissaoControle mControle;
        private String[] mPermissoes;
        private OnPermissaoFinish mListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Recreated by the system without the request it belonged to: nothing to answer.
            if (mControle == null) {
                remover();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(mPermissoes, REQUEST_PERMISSOES);
            else
                responder(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_PERMISSOES)
                return;

            boolean concedidas = grantResults.length == mPermissoes.length;
            for (int resultado : grantResults) {
                if (resultado != PackageManager.PERMISSION_GRANTED)
                    concedidas = false;
            }
            responder(concedidas);
        }

        private void responder(boolean pConcedidas) {
            remover();
            mControle.finalizar(pConcedidas, mListener);
        }

        private void remover() {
            if (getFragmentManager() != null)
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
