// Small replacement for MPAndroidChart, written for this project from its callers
// (br.com.renlavio.ceo.chart.*): only the classes and members they use, plus what those need.
package com.github.mikephil.charting.components;

/**
 * The chart description. The callers only switch it off and give it no text, so nothing is drawn
 * for it.
 */
public class Description extends ComponentBase {
}
