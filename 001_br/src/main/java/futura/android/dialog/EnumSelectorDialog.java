package futura.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import futura.android.br.R;
import futura.android.geral.EnumLocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogo de escolha entre as constantes de um enum, com os textos traduzidos de
 * EnumLocalizationManager, em escolha unica ou multipla.
 */
public class EnumSelectorDialog {

    private final Context mContext;
    private final String mTitulo;
    private final String mTextoVazio;
    private final Enum<?>[] mConstantes;

    private boolean mOpcional = false;

    public EnumSelectorDialog(Context pContext, String pTitulo, String pTextoVazio, Class<? extends Enum<?>> pEnumClass) {
        mContext = pContext;
        mTitulo = pTitulo;
        mTextoVazio = pTextoVazio != null ? pTextoVazio : "";
        mConstantes = pEnumClass.getEnumConstants();
    }

    /**
     * Opcional: a escolha pode ficar vazia (nenhum item marcado, ou o item do texto vazio na
     * escolha unica).
     */
    public void setOpcional(boolean pOpcional) {
        mOpcional = pOpcional;
    }

    public void openMultiChoiceSelection(List<? extends Enum<?>> pSelecionados, final OnMultiChoiceSelectionListener pListener) {
        CharSequence[] itens = new CharSequence[mConstantes.length];
        final boolean[] marcados = new boolean[mConstantes.length];
        for (int i = 0; i < mConstantes.length; i++) {
            itens[i] = EnumLocalizationManager.getDescricao(mConstantes[i]);
            marcados[i] = pSelecionados != null && pSelecionados.contains(mConstantes[i]);
        }

        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitulo)
                .setCancelable(false)
                .setMultiChoiceItems(itens, marcados, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich, boolean pIsChecked) {
                        marcados[pWhich] = pIsChecked;
                    }
                })
                .setPositiveButton(R.string.Ok, null)
                .setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pListener.onCancel();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface pDialog) {
                // OK is handled here instead of by the builder, so an empty choice that is not
                // allowed keeps the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        List<Enum<?>> selecionados = new ArrayList<>();
                        for (int i = 0; i < mConstantes.length; i++) {
                            if (marcados[i])
                                selecionados.add(mConstantes[i]);
                        }

                        if (!mOpcional && selecionados.isEmpty()) {
                            Toast.makeText(mContext, "Selecione pelo menos uma opção.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        dialog.dismiss();
                        pListener.onItemsSelected(selecionados);
                    }
                });
            }
        });
        dialog.show();
    }

    public void openSingleChoiceSelection(Enum<?> pSelecionado, final OnSingleChoiceSelectionListener pListener) {
        // When optional the first line is the empty-value text and every constant moves down one.
        final int deslocamento = mOpcional ? 1 : 0;

        CharSequence[] itens = new CharSequence[mConstantes.length + deslocamento];
        if (mOpcional)
            itens[0] = mTextoVazio;
        for (int i = 0; i < mConstantes.length; i++)
            itens[i + deslocamento] = EnumLocalizationManager.getDescricao(mConstantes[i]);

        int marcado = -1;
        if (pSelecionado != null)
            marcado = pSelecionado.ordinal() + deslocamento;
        else if (mOpcional)
            marcado = 0;

        new AlertDialog.Builder(mContext)
                .setTitle(mTitulo)
                .setCancelable(false)
                .setSingleChoiceItems(itens, marcado, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pDialog.dismiss();
                        int posicao = pWhich - deslocamento;
                        pListener.onItemSelected(posicao < 0 ? null : mConstantes[posicao]);
                    }
                })
                .setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pListener.onCancel();
                    }
                })
                .show();
    }

    public interface OnMultiChoiceSelectionListener {
        void onItemsSelected(List<? extends Enum> pItems);

        void onCancel();
    }

    public interface OnSingleChoiceSelectionListener {
        void onItemSelected(Enum pItem);

        void onCancel();
    }
}
