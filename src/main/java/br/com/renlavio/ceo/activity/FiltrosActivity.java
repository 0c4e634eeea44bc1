/*
 * Hosts the FiltrosFragment declared in its layout and calls init on it once the layout is set. It
 * hands the fragment the Filtro passed in under FILTRO_PARCELABLE_EXTRA. When the fragment
 * delivers a query through setConsulta, the activity returns that query under
 * CONSULTA_RESULT_EXTRA with RESULT_OK and closes.
 */
package br.com.renlavio.ceo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.filtros.FiltrosFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public class FiltrosActivity extends AppCompatActivity implements FiltrosFragment.FiltrosFragmentListener {
    public static final String CONSULTA_RESULT_EXTRA = "consulta_result";
    public static final String FILTRO_PARCELABLE_EXTRA = "filtro_parcelable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_filtros);
        FiltrosFragment filtrosFragment = ((FiltrosFragment) getSupportFragmentManager().findFragmentById(R.id.filtrosFragment));
        // If the layout holds no such fragment, init is skipped.
        if (filtrosFragment != null) {
            filtrosFragment.init();
        }
    }

    public boolean isProgressVisible() {
        return findViewById(R.id.FiltrosActivity_progress).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean shouldEnableFragment() {
        return true;
    }

    @Override
    public int getFiltrosCount() {
        return 0;
    }

    @Override
    public Filtro getFiltro() {
        // Null when the launching intent carried no Filtro extra.
        return getIntent().getParcelableExtra(FILTRO_PARCELABLE_EXTRA);
    }

    @Override
    public void setConsulta(ConsultaBase consultaResult) {
        Intent intent = new Intent();
        intent.putExtra(CONSULTA_RESULT_EXTRA, consultaResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress view is visible, so back can't close the screen until
        // that view is hidden.
        if (isProgressVisible()) {
            return;
        }
        super.onBackPressed();
    }
}
