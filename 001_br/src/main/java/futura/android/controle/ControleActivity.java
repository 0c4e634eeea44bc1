package futura.android.controle;

/**
 * Controle dos dados mantidos por activity, informado pela aplicacao em
 * BaseApplication.getControleActivity(); as que nao guardam nada devolvem null.
 */
public class ControleActivity {
}
