package br.com.renlavio.ceo.geral;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Helpers that recolour a view's background without discarding its shape.
 */
public class ViewUtils {

    /**
     * Pinta o fundo da view com a cor do recurso pColorRes (R.color.*). Um fundo em forma (shape)
     * mantem a forma e so troca a cor; sem fundo, ou com outro tipo, o fundo vira a cor.
     */
    public static void setViewBackgroundColor(View pView, int pColorRes) {
        if (pView == null)
            return;

        // pColorRes must be a colour resource id. Any other value fails in getColor.
        int color = ContextCompat.getColor(pView.getContext(), pColorRes);
        Drawable background = pView.getBackground();

        // mutate() so that rows sharing the same drawable keep their own colour.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background.mutate()).getPaint().setColor(color);
            // Changing the paint alone does not trigger a redraw, so the drawable is invalidated
            // by hand.
            background.invalidateSelf();
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            // This replaces any other background type, an image for example, with a plain colour.
            pView.setBackgroundColor(color);
        }
    }
}
