package br.com.renlavio.ceo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.activity.FiltrosActivity;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;


import static org.robolectric.Shadows.shadowOf;

/** Helpers of the Contas, Checkout and Ponto report tests. */
final class Relatorios {

    private Relatorios() {
    }

    /** Clicks a view and waits until the loads it started are over. */
    static void clicar(MainActivity main, View view) {
        // Every click is followed by a wait, so the next step sees the loaded screen.
        view.performClick();
        ocioso(main);
    }

    static void ocioso(MainActivity main) {
        // The activity's progress view stays visible while a load runs.
        Telas.esperar(() -> main.findViewById(R.id.MainActivity_progress).getVisibility() != View.VISIBLE);
    }

    /** Waits until the text view shows something and returns it. */
    static String texto(View raiz, int id) {
        // An empty text never satisfies the wait, so a field that is meant to stay blank cannot be
        // read with this.
        Telas.esperar(() -> raiz.findViewById(id) != null && ((TextView) raiz.findViewById(id)).length() > 0);
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    static String texto(Activity activity, int id) {
        return texto(activity.getWindow().getDecorView(), id);
    }

    /** Waits until the list (found under raiz) shows rows and returns it. */
    static RecyclerView lista(View raiz, int id) {
        Telas.esperar(() -> {
            RecyclerView rv = raiz.findViewById(id);
            // Also waits for laid-out children; an adapter with items but no rows drawn yet is not
            // ready.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0;
        });
        return raiz.findViewById(id);
    }

    static RecyclerView lista(Activity activity, int id) {
        return lista(activity.getWindow().getDecorView(), id);
    }

    /** The row at a position, scrolled into view. */
    static View linha(RecyclerView rv, int posicao) {
        // The holder for a position exists only once the row is laid out, hence the wait after
        // scrolling.
        rv.scrollToPosition(posicao);
        Telas.esperar(() -> rv.findViewHolderForAdapterPosition(posicao) != null);
        return rv.findViewHolderForAdapterPosition(posicao).itemView;
    }

    /** The colour a view draws at its centre. */
    static int cor(View view) {
        // The bitmap is the view's own size; a view with zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        // The centre pixel, e.g. (6, 20) for a 12 x 40 view, stays clear of any rounded corners or
        // borders.
        return b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Scrolls the scroll view that holds the given view down to it. */
    static void rolarAte(View view) {
        View pai = (View) view.getParent();
        int y = view.getTop();
        // The view must sit inside a NestedScrollView; the loop climbs until it finds one.
        while (!(pai instanceof NestedScrollView)) {
            // Adds each ancestor's top, e.g. a view at 40 inside a layout at 300 gives y = 340.
            y += pai.getTop();
            pai = (View) pai.getParent();
        }
        ((NestedScrollView) pai).scrollTo(0, y - pai.getTop());
    }

    /** Opens the report's filter screen and comes back from it with the given query, as FiltrosActivity does. */
    static void filtrar(MainActivity main, FiltroFragmentHandler.Listener fragment, ConsultaBase consulta) {
        // The filter is the menu item's action view, so it is clicked directly.
        fragment.getMenu().findItem(R.id.menu_filtro).getActionView().performClick();
        Intent filtro = shadowOf(main).getNextStartedActivity();
        // Skips any other activities started on the way; without a FiltrosActivity start, the
        // queue runs out and the next read fails.
        while (!filtro.getComponent().getClassName().equals(FiltrosActivity.class.getName())) {
            filtro = shadowOf(main).getNextStartedActivity();
        }
        // The query goes back under "consulta_result" with RESULT_OK.
        shadowOf(main).receiveResult(filtro, Activity.RESULT_OK, new Intent().putExtra("consulta_result", consulta));
        ocioso(main);
    }

    static <T> T fragmento(MainActivity main) {
        // Unchecked cast: the caller's variable sets the type, and a mismatch fails at that
        // assignment.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
