// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid;

/** Direction of a UiBinder binding: model to view only, or also the view's edits back into the model. */
public enum BindingMode {
    ONE_WAY,
    TWO_WAY
}
