/*
 * Lets a user ask for a password reset by entering a CPF or CNPJ. Tapping the button shows a
 * progress view and runs recuperaSenha on FuturaCeoAsyncTask. That method validates and masks the
 * input, writes the masked value back into the field on the UI thread, and POSTs it as JSON to the
 * reset endpoint. On success the response body is shown with its double quotes removed, and the
 * field is cleared. Any exception, from validation or from the network, hides the response view
 * and appears as a toast.
 */
package br.com.renlavio.ceo.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.BuildConfig;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;

import com.google.android.material.textfield.TextInputEditText;

import futura.android.util.br.Formatadores;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RecuperarSenhaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Returns true only when the system rotation setting reads 1; a missing setting defaults to 0
     * and gives false.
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

        // Both flags are cleared before the theme and layout are applied, so the status and
        // navigation bars are not translucent over this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        FuturaCeoUtils.setTheme(this);

        setContentView(R.layout.activity_recuperar_senha);

        findViewById(R.id.RecuperarSenhaActivity_btnRecuperar).setOnClickListener(this);
    }

    private void setCursorVisible(boolean visible) {
        EditText edCnpjCpf = findViewById(R.id.RecuperarSenhaActivity_edCPF_CNPJ);
        edCnpjCpf.setCursorVisible(visible);
    }

    private void setProgressVisible(boolean visible) {
        final View progress = findViewById(R.id.RecuperarSenhaActivity_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the recover button is handled; clicks from any other view fall through the switch
        // and are ignored.
        switch (v.getId()) {
            case R.id.RecuperarSenhaActivity_btnRecuperar:
                resetaSenhaThread();
                break;
        }
    }

    private void resetaSenhaThread() {
        // The progress view is shown before the task starts; both onPostExecute and onError hide
        // it again when the task ends.
        setProgressVisible(true);
        FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener<String>() {
            @Override
            public String doInBackground() throws Exception {
                return recuperaSenha();
            }

            @Override
            public void onPostExecute(String result) {
                setProgressVisible(false);
                setResponseText(result);
                // Clearing the field after a reply also removes the masked value that
                // recuperaSenha wrote into it.
                setTextCnpjCpf("");
            }

            @Override
            public void onError(Exception error) {
                setProgressVisible(false);
                // An empty string makes setResponseText hide the response view, so a reply from an
                // earlier attempt does not stay on screen next to the error toast.
                setResponseText("");
                Toast.makeText(RecuperarSenhaActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setResponseText(String text) {
        // All double quotes are removed, so a JSON string body such as "abc" shows as abc. If
        // nothing is left, the view is hidden instead of showing an empty line.
        text = text.replace("\"", "");
        if (text.length() > 0) {
            final TextView tvResponse = findViewById(R.id.RecuperarSenhaActivity_tvResponse);
            tvResponse.setText(text);
            findViewById(R.id.RecuperarSenhaActivity_tvResponse).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.RecuperarSenhaActivity_tvResponse).setVisibility(View.GONE);
        }
    }

    private void setTextCnpjCpf(String text) {
        final TextView tvCnpjCpf = findViewById(R.id.RecuperarSenhaActivity_edCPF_CNPJ);
        tvCnpjCpf.setText(text);
    }

    private String validaCpfCnpj(String cnpjCpf) throws Exception {
        //Validando
        if (cnpjCpf.equals("")) {
            // An empty field fails here, before any masking or network call, and the message
            // reaches the user through onError.
            throw new Exception("Por favor, informe o CPF ou CNPJ.");
        }

        try {
            // Any exception from the masking call is replaced by a fixed invalid-number message,
            // so callers see one of two validation messages or the masked value.
            cnpjCpf = Formatadores.getInstance().CNPJ_CPFSetMask(cnpjCpf);
        } catch (Exception excecao) {
            throw new Exception("CPF / CNPJ inválido.");
        }

        return cnpjCpf;
    }

    private String connectionEnviaEmail(String cnpjcpf) throws Exception {
        String result = "";
        // The endpoint is the build-time server base and the reset method name, joined by a slash.
        URL url = new URL(BuildConfig.CEO_SERVER + "/" + BuildConfig.CEO_METHOD_RESETA_SENHA);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        // setDoOutput(true) is what lets HttpURLConnection send a request body with this POST.
        connection.setDoOutput(true);
        connection.setDoInput(true);

        //Implementação do método POST
        JSONObject jsonObject = new JSONObject();
        // The body has a single field carrying the masked CPF or CNPJ.
        jsonObject.put("email_or_cnpj", cnpjcpf);
        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
        dataOutputStream.writeBytes(jsonObject.toString());
        dataOutputStream.flush();
        dataOutputStream.close();

        InputStreamReader inputStreamReader;
        try {
            // HttpURLConnection throws from getInputStream when the server answers with an error
            // status. Reading the error stream instead turns the server's error body into the
            // returned text rather than an exception.
            inputStreamReader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        } catch (Exception excecao) { //Em caso de erro ler através do 'ErrorStream'
            inputStreamReader = new InputStreamReader(connection.getErrorStream(), "UTF-8");
        }

        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder response = new StringBuilder();
        int c;
        // Reads one char at a time until read returns -1 at the end of the stream, so the whole
        // body is kept, line breaks included.
        while ((c = bufferedReader.read()) >= 0) {
            response.append((char) c);
        }
        result = response.toString();
        connection.disconnect();

        return result;
    }

    /**
     * Runs inside doInBackground. Validation exceptions thrown here reach onError and are shown as
     * a toast. The masked value goes into the field on the UI thread.
     */
    private String recuperaSenha() throws Exception {
        final TextInputEditText cpfCnpj = findViewById(R.id.RecuperarSenhaActivity_edCPF_CNPJ);

        // validaCpfCnpj throws on an empty or unmaskable value, so no request is sent in that
        // case.
        final String cpfCnpjValido = validaCpfCnpj(cpfCnpj.getText().toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTextCnpjCpf(cpfCnpjValido);
            }
        });

        return connectionEnviaEmail(cpfCnpjValido);
    }
}
