/*
 * Base for fragments that show a query (consulta) loaded through a controller that the subclass
 * supplies. getConsulta looks for the query in the controller, then in the fragment arguments, and
 * otherwise asks the controller for a new one. loadConsulta stores the query, shows progress and
 * starts the controller's load. Titles and subtitles are taken up the parent chain and written
 * into the toolbar TextViews inside this fragment's view. The options menu is enabled only on
 * phones, and once it is built the listener is told about it.
 */
package br.com.renlavio.ceo.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public abstract class BaseConsultaFragment extends BaseFragment {

    public static final String BUNDLE_NAME_CONSULTA = "consulta";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu needs both R.bool.isTablet false and the subclass's consent, so tablets never
        // get it.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet) && shouldCreateOptionsMenu());
        updateTitle();
    }

    public abstract BaseConsultaController getConsultaController();

    public ConsultaBase getConsulta() {
        ConsultaBase consulta = getConsultaController().getConsulta();
        if (consulta != null) {
            return consulta;
        }
        // Arguments may be absent, or may lack the key; either case yields null and falls through
        // to initConsulta.
        consulta = (ConsultaBase) (getArguments() != null ? getArguments().getSerializable(BUNDLE_NAME_CONSULTA) : null);
        if (consulta != null) {
            return consulta;
        }
        // The controller creates the fresh query; this method does not store it.
        return getConsultaController().initConsulta();
    }

    public void setConsulta(ConsultaBase consulta) {
        getConsultaController().setConsulta(consulta);
    }

    public void loadConsulta(ConsultaBase consulta) {
        setConsulta(consulta);
        setProgressVisible(true);
        getConsultaController().setConsulta(consulta);
        getConsultaController().loadConsulta();
    }

    public void setTitle(String title, String subTitle) {
        // Nothing to update before the view exists or after it is destroyed.
        if (getView() == null)
            return;
        boolean hasSubTitle = !TextUtils.isEmpty(subTitle);
        TextView tvTitulo = getView().findViewById(R.id.ToolbarTitle_tvTitulo);
        TextView tvSubtitulo = getView().findViewById(R.id.ToolbarTitle_tvSubtitulo);
        // The title is always prefixed with three spaces.
        tvTitulo.setText("   " + title);
        tvSubtitulo.setText(subTitle);
        // With a subtitle the title sits bottom-centred at 16; without one it is vertically
        // centred at the start edge at 20, and the subtitle is hidden.
        tvTitulo.setGravity(hasSubTitle ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL | Gravity.START);
        tvTitulo.setTextSize(hasSubTitle ? 16 : 20);
        tvSubtitulo.setVisibility(hasSubTitle ? View.VISIBLE : View.GONE);
    }

    public void updateTitle() {
        setTitle(getTitle(), getSubTitle());
    }

    @Override
    public String getTitle() {
        // Recursive: in a chain A to B to C, C returns A's title.
        if (getParent() != null) {
            return getParent().getTitle();
        }
        return super.getTitle();
    };

    public String getSubTitle() {
        // Only a BaseConsultaFragment parent can supply a subtitle, so a parent of any other type
        // ends the chain with an empty string.
        if (getParent() != null && getParent() instanceof BaseConsultaFragment) {
            return ((BaseConsultaFragment) getParent()).getSubTitle();
        }
        return "";
    };

    public abstract boolean shouldCreateFiltrosMenu();

    public boolean shouldCreateOptionsMenu() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Requires a listener set through setListener, because getListener is dereferenced without
        // a check.
        getListener().onMenuCreated(this, menu);
    }
}
