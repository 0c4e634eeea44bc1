package br.com.renlavio.ceo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.renlavio.ceo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1660104501;
  public static final String VERSION_NAME = "2026.07.27.1660104501";
  public static final String CEO_SERVER = "http://api.example/webservice";
  public static final String CEO_METHOD = "consulta";
  public static final String CEO_METHOD_REDEFINIR_SENHA = "redefinirsenha";
  public static final String CEO_METHOD_RESETA_SENHA = "resetasenha";
  public static final String SOFTLOCK_PASSWORD = "SOFTLOCK_PASSWORD_PLACEHOLDER";
  public static final String SOFTLOCK_USERNAME = "SOFTLOCK";
}
