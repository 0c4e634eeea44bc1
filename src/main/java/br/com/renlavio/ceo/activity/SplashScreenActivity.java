/*
 * Shows the splash layout for two seconds and then routes the user. When a user is cached and
 * exactly one account is registered, it logs that user in through ControleAcesso and opens
 * MainActivity; otherwise it opens FirstTimeUserActivity. Both routes finish this activity. A
 * failed login instead leaves it on screen, with the progress hidden and the error shown as a
 * toast.
 */
package br.com.renlavio.ceo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.FuturaCeoApplication;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the runnable in init decides which screen to open.
     */
    private static final int SPLASH_DURATION = 2000;

    private boolean isAutoRotationEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FuturaCeoUtils.setTheme(this);

        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the splash
        // layout can fill the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_splash_screen);

        init();
    }

    private void init() {
        // The Handler is created on the main thread in onCreate, so the runnable runs on the UI
        // thread after SPLASH_DURATION milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both conditions must hold: a cached user with two registered accounts still goes
                // to FirstTimeUserActivity.
                if (ControleAcesso.getInstance().hasUsuarioEmCache() && FuturaCeoApplication.getInstance().getAccounts().size() == 1) {
                    startMainActivity();
                } else {
                    startLoginActivity();
                }
            }
        }, SPLASH_DURATION);
    }

    private void startMainActivity() {
        setProgressVisible(true);
        final ControleAcesso controleAcesso = ControleAcesso.getInstance();
        controleAcesso.login(controleAcesso.getUsuarioEmCache(), new ControleAcesso.OnLoginListener() {
            @Override
            public void onSucesso() {
                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                // finish removes the splash from the back stack, so pressing Back in MainActivity
                // does not return here.
                finish();
            }

            @Override
            public void onError(Exception excecao) {
                // Nothing navigates on failure, so the user stays on the splash screen.
                setProgressVisible(false);
                Toast.makeText(SplashScreenActivity.this, excecao.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startLoginActivity() {
        startActivity(new Intent(this, FirstTimeUserActivity.class));
        finish();
    }

    private void setProgressVisible(boolean visible) {
        final View progress = findViewById(R.id.SplashScreenActivity_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
