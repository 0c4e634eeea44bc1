package futura.android.sys.permissao;

import android.app.Activity;
import android.content.pm.PackageManager;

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

    private static final String CHAVE_REGISTRO = "SysPermissaoControle";
    /**
     * The sequence is static, so each request gets its own registry key, even across instances.
     */
    private static final AtomicInteger mSequencia = new AtomicInteger();

    /**
     * This flag is per instance; requests made through different instances are not held back by
     * it.
     */
    private boolean mSolicitando = false;

    public interface OnPermissaoFinish {
        void OnSucesso();

        void OnErro();
    }

    public void SolicitarPermissao(Activity pActivity, ArrayList<String> pPermissoes, final OnPermissaoFinish pListener) {
        final ArrayList<String> pendentes = getPendentes(pActivity, pPermissoes);

        if (pendentes.isEmpty()) {
            // With nothing pending, OnSucesso runs at once and no system dialog opens.
            pListener.OnSucesso();
            return;
        }

        // The activity asks again on each onStart; while the system dialog is open the first
        // request's answer is still to come, so a second request is not opened.
        if (mSolicitando)
            return;

        mSolicitando = true;
        // The activity must be a ComponentActivity; any other activity fails this cast.
        solicitarPeloRegistro((ComponentActivity) pActivity, pendentes, pListener);
    }

    private void solicitarPeloRegistro(final ComponentActivity pActivity, final ArrayList<String> pPendentes, final OnPermissaoFinish pListener) {
        // The list holds the launcher for the callback, since register() has not returned when the
        // callback is built.
        final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();

        // Registered straight on the registry (not through the lifecycle), so it can be used from
        // onStart or later; it is unregistered as soon as the answer arrives.
        launcher.add(pActivity.getActivityResultRegistry().register(
                CHAVE_REGISTRO + "_" + mSequencia.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> pResultado) {
                        launcher.get(0).unregister();

                        boolean concedidas = true;
                        for (String permissao : pPendentes) {
                            // A permission counts as granted if the result says true or the check
                            // now passes. This covers a permission missing from the result map.
                            if (!Boolean.TRUE.equals(pResultado.get(permissao)) && !isConcedida(pActivity, permissao))
                                concedidas = false;
                        }
                        finalizar(concedidas, pListener);
                    }
                }));

        launcher.get(0).launch(pPendentes.toArray(new String[0]));
    }

    private void finalizar(boolean pConcedidas, OnPermissaoFinish pListener) {
        // The flag is cleared before the listener runs, so the listener can start a new request.
        mSolicitando = false;
        if (pConcedidas)
            pListener.OnSucesso();
        else
            pListener.OnErro();
    }

    private static ArrayList<String> getPendentes(Activity pActivity, List<String> pPermissoes) {
        ArrayList<String> pendentes = new ArrayList<>();
        // A null list gives no pending permissions, so OnSucesso is called.
        if (pPermissoes == null)
            return pendentes;

        for (String permissao : pPermissoes) {
            // Null and repeated entries are skipped. For example, [CAMERA, CAMERA, null] yields
            // [CAMERA] while the camera is not granted.
            if (permissao != null && !pendentes.contains(permissao) && !isConcedida(pActivity, permissao))
                pendentes.add(permissao);
        }
        return pendentes;
    }

    private static boolean isConcedida(Activity pActivity, String pPermissao) {
        return ContextCompat.checkSelfPermission(pActivity, pPermissao) == PackageManager.PERMISSION_GRANTED;
    }
}
