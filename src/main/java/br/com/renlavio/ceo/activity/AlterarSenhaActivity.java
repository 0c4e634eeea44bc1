/*
 * Screen for changing the logged-in user's password. A tap on the button shows the progress view
 * and runs the work in the background: it reads the three fields, validates them and POSTs them as
 * JSON to the server's password endpoint. The reply has its quotes stripped. If it contains
 * SUCESSO in any case, ControleAcesso logs in again with the new password, and on success the
 * reply is shown and the screen closes. Any other reply or error hides the progress view and shows
 * a toast.
 */
package br.com.renlavio.ceo.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.BuildConfig;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.model.Usuario;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AlterarSenhaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True only when the system auto-rotate setting reads 1; if the setting is absent it defaults
     * to 0 and so reads as false.
     */
    private boolean isAutoRotationEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        FuturaCeoUtils.setTheme(this);
        setContentView(R.layout.activity_alterar_senha);
        ((EditText) findViewById(R.id.AlterarSenhaActivity_edSenhaAtual)).setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        ((EditText) findViewById(R.id.AlterarSenhaActivity_edSenhaNova)).setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        ((EditText) findViewById(R.id.AlterarSenhaActivity_edSenhaConfirmacao)).setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // The AllCaps filters set just above upper-case every typed letter, so the passwords sent
        // to the server and the one used for the re-login are all in upper case.
        findViewById(R.id.AlterarSenhaActivity_btnAlterar).setOnClickListener(this);
    }

    private void setProgressVisible(boolean pVisible) {
        findViewById(R.id.AlterarSenhaActivity_progress).setVisibility(pVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly; the success path in login also closes the screen through this method.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.AlterarSenhaActivity_btnAlterar) {
            alteraSenhaThread();
        }
    }

    /**
     * Logs in again with the stored user's name and the new password read back from its field, so
     * the session credentials match the changed password; pResult is the server message shown on
     * success. With no current user, neither callback runs and the progress view stays visible.
     */
    private void login(final String pResult) {
        Usuario usuario = ControleAcesso.getInstance().getUsuario();
        final String novaSenha = ((TextView) findViewById(R.id.AlterarSenhaActivity_edSenhaNova)).getText().toString();
        if (usuario != null) {
            ControleAcesso.getInstance().login(usuario.getNome(), novaSenha, new ControleAcesso.OnLoginListener() {
                @Override
                public void onSucesso() {
                    setProgressVisible(false);
                    Toast.makeText(AlterarSenhaActivity.this, pResult, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }

                @Override
                public void onError(Exception pException) {
                    setProgressVisible(false);
                    Toast.makeText(AlterarSenhaActivity.this, pException.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void alteraSenhaThread() {
        setProgressVisible(true);
        // Reading the fields, validating them and sending the request all happen inside
        // doInBackground; the message of a validation exception is what onError shows.
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener<String>() {
            @Override
            public String doInBackground() throws Exception {
                return alteraSenha();
            }

            @Override
            public void onPostExecute(String pResult) {
                // Double quotes are removed before the check. For example, "\"Senha alterada com
                // sucesso\"" becomes Senha alterada com sucesso, whose upper-case form contains
                // SUCESSO, so the re-login runs. Any other text is shown as an error toast.
                String resultado = pResult.replace("\"", "");
                if (resultado.toUpperCase().contains("SUCESSO")) {
                    login(resultado);
                } else {
                    setProgressVisible(false);
                    Toast.makeText(AlterarSenhaActivity.this, resultado, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Exception pException) {
                setProgressVisible(false);
                Toast.makeText(AlterarSenhaActivity.this, pException.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The checks run in order, and the first one that fails throws with a user-facing message.
     * Only an exactly empty string counts as missing, so a space passes. Example: current ABC, new
     * X, confirmation Y fails only the last check.
     */
    private void validaSenhas(String pSenhaAtual, String pNovaSenha, String pConfSenha) throws Exception {
        if (pSenhaAtual.equals("")) {
            throw new Exception("Informe a senha atual.");
        } else if (pNovaSenha.equals("")) {
            throw new Exception("Informe a nova senha.");
        } else if (pConfSenha.equals("")) {
            throw new Exception("Informe a confirmação da nova senha.");
        } else if (!pNovaSenha.equals(pConfSenha)) {
            throw new Exception("Nova senha diferente da confirmação.");
        }
    }

    private String connectionEnviaEmail(String pSenhaAtual, String pNovaSenha) throws Exception {
        // POSTs to CEO_SERVER/redefinirsenha. The X-AUTH-TOKEN header carries the current user's
        // name and password joined by a colon, and it is left off when there is no user.
        HttpURLConnection cn = (HttpURLConnection) new URL(BuildConfig.CEO_SERVER + "/" + BuildConfig.CEO_METHOD_REDEFINIR_SENHA).openConnection();

        Usuario usuario = ControleAcesso.getInstance().getUsuario();
        if (usuario != null) {
            cn.setRequestProperty("X-AUTH-TOKEN", usuario.getNome() + ":" + usuario.getSenha());
        }
        cn.setRequestMethod("POST");
        cn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        cn.setRequestProperty("Accept", "application/json");
        cn.setDoOutput(true);
        cn.setDoInput(true);

        // Body example: {"senha_atual":"ABC","senha_nova":"XYZ"}, written as UTF-8 bytes.
        JSONObject jo = new JSONObject();
        jo.put("senha_atual", pSenhaAtual);
        jo.put("senha_nova", pNovaSenha);

        DataOutputStream wr = new DataOutputStream(cn.getOutputStream());
        wr.write(jo.toString().getBytes("UTF-8"));
        wr.flush();
        wr.close();

        BufferedReader consulta;
        // HttpURLConnection throws from getInputStream on an error status, so the error stream is
        // read instead. The server's error text then comes back as an ordinary result, not as an
        // exception.
        try {
            consulta = new BufferedReader(new InputStreamReader(cn.getInputStream(), "UTF-8"));
        } catch (Exception ex) {
            consulta = new BufferedReader(new InputStreamReader(cn.getErrorStream(), "UTF-8"));
        }
        StringBuilder response = new StringBuilder();
        int i;
        // read() returns one UTF-16 char at a time and -1 at the end of the stream.
        while ((i = consulta.read()) >= 0) {
            response.append((char) i);
        }

        String resultado = response.toString();
        cn.disconnect();

        return resultado;
    }

    private String alteraSenha() throws Exception {
        String senhaAtual = ((TextView) findViewById(R.id.AlterarSenhaActivity_edSenhaAtual)).getText().toString();
        String novaSenha = ((TextView) findViewById(R.id.AlterarSenhaActivity_edSenhaNova)).getText().toString();
        String confSenha = ((TextView) findViewById(R.id.AlterarSenhaActivity_edSenhaConfirmacao)).getText().toString();

        // Validation comes first, so invalid input never opens a connection.
        validaSenhas(senhaAtual, novaSenha, confSenha);

        return connectionEnviaEmail(senhaAtual, novaSenha);
    }
}
