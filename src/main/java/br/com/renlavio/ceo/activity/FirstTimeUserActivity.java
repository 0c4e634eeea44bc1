/*
 * Shows a welcome screen with a web page loaded into a transparent WebView and a login button that
 * opens LoginActivity and closes this screen. Each time the activity starts, it asks
 * SysPermissaoControle for the required permissions. On success it sets the static
 * PermicoesObrigatorias flag and starts the serial-number controller on the application singleton.
 * On refusal it shows an error message whose OK button closes the screen.
 */
package br.com.renlavio.ceo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.FuturaCeoApplication;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;

import futura.android.mensage.br.MensagemView;
import futura.android.sys.permissao.SysPermissaoControle;

import java.util.ArrayList;

public class FirstTimeUserActivity extends AppCompatActivity {
    private static final String URL = "http://portal.example/app/";
    /**
     * Shared across the whole process; it becomes true once a permission request succeeds and
     * nothing here sets it back to false.
     */
    public static Boolean PermicoesObrigatorias =false;

    private boolean isAutoRotationEnabled(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
    private boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    /**
     * One permission controller per activity instance, reused by every check that onStart
     * triggers.
     */
    private SysPermissaoControle SysPermicao= new SysPermissaoControle();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FuturaCeoUtils.setTheme(this);
        setContentView(R.layout.activity_first_time_user);

        WebView webView = findViewById(R.id.FirstTimeUserActivity_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A fully transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(0x00000000);
        webView.loadUrl(URL);

        findViewById(R.id.FirstTimeUserActivity_btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstTimeUserActivity.this, LoginActivity.class));
                // Finishing here keeps this screen off the back stack once the login screen is
                // open.
                finish();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Running the check in onStart rather than onCreate repeats it each time the activity
        // becomes visible again, not only when it is first created.
        VerificaPermicoesObrigatorias();
    }


    public void VerificaPermicoesObrigatorias(){
        // The list is handed to the controller even when it stays empty on API 33 and above.
        ArrayList<String> permicoes=new ArrayList<>();
        // Storage permissions are only requested below API 33
        if (Build.VERSION.SDK_INT < 33) {
            permicoes.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permicoes.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        SysPermicao.SolicitarPermissao(FirstTimeUserActivity.this, permicoes, new SysPermissaoControle.OnPermissaoFinish() {
            @Override
            public void OnSucesso() {
                PermicoesObrigatorias=true;
                FuturaCeoApplication.getInstance().initNroSerieController();
            }
            @Override
            public void OnErro() {
                MensagemView.show(FirstTimeUserActivity.this,getString(R.string.ErroPermissoes), MensagemView.MensageTipo.ERRO, new MensagemView.OnMensageClickOK() {
                    @Override
                    public void OnClickOK() {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this screen stays
        // alive.
        moveTaskToBack(true);
    }

}
