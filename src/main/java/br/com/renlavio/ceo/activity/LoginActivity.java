/*
 * Signs the user in either from typed credentials or from a saved account. Both paths end in
 * login(String,String), which calls ControleAcesso and, on success, saves the credentials through
 * LoginSaved, opens MainActivity and starts the serial-number controller. onCreate picks the
 * starting card from the number of saved accounts on the application singleton and from the
 * "loggout_command" extra. The two cards share one container: inflateLogin and inflateAccounts add
 * their layout only on first use and afterwards just toggle visibility. isLoginDireto records
 * which card is showing so that Back and changeCardView can swap them. The inner adapter lists the
 * saved accounts plus one extra row for adding another account.
 */
package br.com.renlavio.ceo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.FuturaCeoApplication;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.geral.LoginSaved;

import futura.android.util.br.FuncoesUteis;

import melbeTec.geral.DadosCliente;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView mRecyclerView;
    /**
     * True while the saved-accounts card is showing and false for the typed-login card;
     * setCursorVisible skips the text fields when it is true, and onBackPressed and changeCardView
     * branch on it.
     */
    private boolean isLoginDireto;
    private boolean isAutoRotationEnabled(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
    private boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        FuturaCeoUtils.setTheme(this);
        setContentView(R.layout.activity_login);



        // A missing intent or a missing extra both count as false, so saved accounts are used
        // unless the extra is explicitly true.
        boolean IgnorarSalvos=getIntent() != null ? getIntent().getBooleanExtra("loggout_command", false) : false;
        // A single saved account logs in directly unless coming from a logout
        if (FuturaCeoApplication.getInstance().getAccounts().size() == 1&&!IgnorarSalvos) {
            // The login card is inflated before logging in so that the edit fields and progress
            // view exist when login toggles them.
            isLoginDireto = false;
            inflateLogin();
            login(FuturaCeoApplication.getInstance().getAccounts().get(0).getLogin(), FuturaCeoApplication.getInstance().getAccounts().get(0).getSenha());
        } else if(FuturaCeoApplication.getInstance().getAccounts().size() > 0) {
            isLoginDireto= true;
            inflateAccounts();
        }else {
            // No saved accounts: only the empty login form is shown.
            isLoginDireto=false;
            inflateLogin();
        }
        // The warning is only a toast; it does not stop the card already shown or a direct login
        // already started above.
        if (DadosCliente.isInadimplente()) {
            Toast.makeText(LoginActivity.this, "Cliente inadimplente. O acesso está bloqueado.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Hides the login card if it exists, then shows the accounts card, inflating it into the
     * container only the first time. A new adapter is attached on every call, so the list reflects
     * the current saved accounts.
     */
    private void inflateAccounts(){

        if (findViewById(R.id.LoginActivity_cvDados) != null) {
            findViewById(R.id.LoginActivity_cvDados).setVisibility(View.GONE);
        }

        if (findViewById(R.id.LoginActivity_cvDadosAccounts) != null) {
            findViewById(R.id.LoginActivity_cvDadosAccounts).setVisibility(View.VISIBLE);

        } else {
            final ViewGroup container = findViewById(R.id.container);
            container.addView(getLayoutInflater().inflate(R.layout.login_container_accounts, null));
            findViewById(R.id.LoginActivity_cvDadosAccounts).setVisibility(View.VISIBLE);
        }


        mRecyclerView = (RecyclerView) findViewById(R.id.LoginActivity_rvAccounts);
        final AccountsAdapter pAccountsAdapter = new AccountsAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(pAccountsAdapter);

    }

    /**
     * On later calls this only toggles visibility and returns early, so the input filters and
     * listeners below are attached just once, when the layout is first inflated.
     */
    private void inflateLogin() {
        if (findViewById(R.id.LoginActivity_cvDadosAccounts) != null) {
            findViewById(R.id.LoginActivity_cvDadosAccounts).setVisibility(View.GONE);
        }

        if (findViewById(R.id.LoginActivity_cvDados) != null) {
            findViewById(R.id.LoginActivity_cvDados).setVisibility(View.VISIBLE);
            return;
        }

        final ViewGroup container = findViewById(R.id.container);
        container.addView(getLayoutInflater().inflate(R.layout.login_container, null));
        findViewById(R.id.LoginActivity_cvDados).setVisibility(View.VISIBLE);


        final EditText edUsuario = findViewById(R.id.LoginActivity_edUsuario);
        final EditText edSenha = findViewById(R.id.LoginActivity_edSenha);
        // AllCaps on both fields means typed credentials reach login() already upper-cased.
        edUsuario.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        edSenha.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        edSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_NULL is reported for the Enter key, so both Enter and the keyboard's Done
                // action submit the form.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    login();
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.LoginActivity_btnLogin).setOnClickListener(this);
        findViewById(R.id.LoginActivity_tvEsqueciSenha).setOnClickListener(this);
    }

    /**
     * Shared by the typed form, the saved-account rows and the single-account start path. It hides
     * the cursors and shows progress, and the error callback undoes both. An exception thrown
     * while starting the call is handled the same way, with its message shown in a toast.
     */
    private void login(final String pAcc,final String pPass) {
        try {
            setCursorVisible(false);
            setProgressVisible(true);

            ControleAcesso.getInstance().login(pAcc, pPass, new ControleAcesso.OnLoginListener() {
                @Override
                public void onSucesso() {
                    try {

                        // Stores the credentials together with the "usuario_ci" preference (""
                        // when it is absent) so the account appears in the list next time; the
                        // refresh only has an effect once the accounts list has an adapter.
                        LoginSaved.addLogin(pAcc, pPass, FuturaCeoUtils.getSharedPreferences().getString("usuario_ci", ""));
                        notifyDataSetChanged();

                            // If opening MainActivity or starting the serial-number controller
                            // throws, the catch below restores the cursors and progress and shows
                            // the message instead of finishing.
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            FuturaCeoApplication.getInstance().initNroSerieController();
                            finish();
                    } catch (Exception pEx) {
                        setCursorVisible(true);
                        setProgressVisible(false);
                        Toast.makeText(LoginActivity.this, pEx.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Exception pEx) {
                    setCursorVisible(true);
                    setProgressVisible(false);
                    Toast.makeText(LoginActivity.this, pEx.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception pEx) {
            setCursorVisible(true);
            setProgressVisible(false);
            Toast.makeText(this, pEx.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reads both fields with surrounding spaces trimmed. An empty user or password throws a
     * message that the catch shows as a toast, so login(String,String) is reached only with two
     * non-empty values.
     */
    private void login() {
        try {
            final EditText edUsuario = findViewById(R.id.LoginActivity_edUsuario);
            final EditText edSenha = findViewById(R.id.LoginActivity_edSenha);
            String pAcc=edUsuario.getText().toString().trim();
            String pPass=edSenha.getText().toString().trim();

            if (TextUtils.isEmpty(pAcc)) {
                throw new Exception("Informe o usuário.");
            }

            if (TextUtils.isEmpty(pPass)) {
                throw new Exception("Informe a senha.");
            }

            login(pAcc,pPass);

        } catch (Exception pEx) {
            setCursorVisible(true);
            setProgressVisible(false);
            Toast.makeText(this, pEx.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Skipped while the accounts card is showing, because the edit fields exist only after
     * inflateLogin has run.
     */
    private void setCursorVisible(final boolean visible) {
        if(isLoginDireto){
            return;
        }
        final EditText edUsuario = findViewById(R.id.LoginActivity_edUsuario);
        final EditText edSenha = findViewById(R.id.LoginActivity_edSenha);
        edUsuario.setCursorVisible(visible);
        edSenha.setCursorVisible(visible);
    }

    private void setProgressVisible(final boolean visible) {
        findViewById(R.id.LoginActivity_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {

        // From the login card, Back switches to the accounts list; from the list, it finishes and
        // reopens the first-time screen. With no saved accounts, that list holds only the
        // add-account row.
        if(!isLoginDireto){
            changeCardView();
        }else{
            finish();
            startActivity(new Intent(this,FirstTimeUserActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LoginActivity_btnLogin:
                login();
                break;

            case R.id.LoginActivity_tvEsqueciSenha:
                recuperaSenha();
                break;
        }
    }

    private void recuperaSenha() {
        startActivity(new Intent(this, RecuperarSenhaActivity.class));
    }
    /**
     * The null checks make this do nothing until the accounts list has been shown at least once.
     */
    public void notifyDataSetChanged() {
        if (null != mRecyclerView && null != mRecyclerView.getAdapter()) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Flips isLoginDireto and shows the matching card; both Back and the add-account row call it.
     */
    private void changeCardView(){
        if(isLoginDireto){
            isLoginDireto = false;
            inflateLogin();
        }else{
            isLoginDireto= true;
            inflateAccounts();
        }
    }


    /**
     * Reads the application's account list on every call instead of keeping a copy, so the count
     * and rows follow that list after notifyDataSetChanged.
     */
    public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.ViewHolder> {


        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLinear;

            public ViewHolder(LinearLayout v) {
                super(v);
                mLinear = v;
            }
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot leaves adding the row to the RecyclerView itself.
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.accounts_item, parent, false);


            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,final int pI) {
            // The last row is the "use another account" entry
            if(pI == FuturaCeoApplication.getInstance().getAccounts().size()){
                // For example, with 2 saved accounts, positions 0 and 1 are accounts and position
                // 2 is this row; the LoginInfo is built here only to supply its label.
                LoginSaved.LoginInfo iLoginSaved=LoginSaved.LoginInfo.create("Usar outra conta", "", LoginSaved.LoginInfo.InfoType.NEW_ACCOUNT,"");
                ((ImageView)holder.mLinear.findViewById(R.id.Accounts_Image)).setImageResource(R.drawable.ic_account_add);
                holder.mLinear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeCardView();
                    }
                });
                ((TextView) holder.mLinear.findViewById(R.id.Accounts_Login)).setText((iLoginSaved.getLogin()));
                // This row is not a stored account, so it has nothing to delete.
                holder.mLinear.findViewById(R.id.Accounts_Deletar).setVisibility(View.GONE);

            }else {
                ((TextView) holder.mLinear.findViewById(R.id.Accounts_Login)).setText((FuturaCeoApplication.getInstance().getAccounts().get(pI).getLogin()));
                // Rows are recycled, so the delete button's visibility and both click listeners
                // must be set again on every bind, in both branches.
                holder.mLinear.findViewById(R.id.Accounts_Deletar).setVisibility(View.VISIBLE);

                holder.mLinear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured at bind time is used to read the list when the row
                        // is clicked.
                        login(FuturaCeoApplication.getInstance().getAccounts().get(pI).getLogin(), FuturaCeoApplication.getInstance().getAccounts().get(pI).getSenha());
                    }
                });
                holder.mLinear.findViewById(R.id.Accounts_Deletar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FuncoesUteis.Confirmacao("Confirmação", "Deseja realmente esquecer desta conta?", LoginActivity.this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface pDialog, int pWhich) {
                                        try {
                                            // After a deletion the whole list is rebound, so the
                                            // remaining rows get fresh positions and listeners.
                                            LoginSaved.deleteLogin(FuturaCeoApplication.getInstance().getAccounts().get(pI).getLogin(),FuturaCeoApplication.getInstance().getAccounts().get(pI).getSenha());
                                            notifyDataSetChanged();
                                            } catch (Exception pEx) {
                                            Toast.makeText(LoginActivity.this, pEx.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    // Choosing the negative option leaves the account untouched.
                                    @Override
                                    public void onClick(DialogInterface pDialog, int pWhich) {
                                    }
                                });
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One more than the number of accounts, to make room for the add-account row; with
            // zero accounts the list still shows that single row.
            return FuturaCeoApplication.getInstance().getAccounts().size()+1;
        }
    }



}
