package futura.android.util.br;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Formatadores {

    private static Formatadores mInstance;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized Formatadores getInstance() {
        if (mInstance == null)
            mInstance = new Formatadores();
        return mInstance;
    }

    private Formatadores() {
    }

    /**
     * Valor com duas casas e separador de milhar, sem o simbolo da moeda: 1234.5 -> "1.234,50".
     */
    public String formataMoeda(double pValor) {
        // A new formatter on each call, so callers never share DecimalFormat state, which is not
        // thread-safe. The pt-BR symbols give "." for thousands and "," for decimals.
        DecimalFormat formato = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(FuncoesUteis.getLocale()));
        return formato.format(pValor);
    }

    /**
     * "dd/MM/yyyy"; vazio para null.
     */
    public String formataData(Date pData) {
        if (pData == null)
            return "";
        // A new SimpleDateFormat on each call for the same reason: it is not thread-safe.
        return new SimpleDateFormat("dd/MM/yyyy", FuncoesUteis.getLocale()).format(pData);
    }

    /**
     * "HH:mm"; vazio para null.
     */
    public String formataHoraMinuto(Date pData) {
        if (pData == null)
            return "";
        return new SimpleDateFormat("HH:mm", FuncoesUteis.getLocale()).format(pData);
    }

    /**
     * Valida o CPF (11 digitos) ou CNPJ (14 digitos), com ou sem mascara, e devolve o numero com a
     * mascara: "000.000.000-00" ou "00.000.000/0000-00". Lanca excecao quando o numero e invalido.
     */
    public String CNPJ_CPFSetMask(String pCnpjCpf) throws Exception {
        // Only ASCII digits are kept, so "111.444.777-35" and "11144477735" are read the same way.
        // Null becomes empty and reaches the generic error.
        String digitos = pCnpjCpf == null ? "" : pCnpjCpf.replaceAll("[^0-9]", "");

        if (digitos.length() == 11) {
            if (!isCPFValido(digitos))
                throw new Exception("CPF inválido.");
            return digitos.substring(0, 3) + "." + digitos.substring(3, 6) + "." + digitos.substring(6, 9) + "-" + digitos.substring(9, 11);
        }

        if (digitos.length() == 14) {
            if (!isCNPJValido(digitos))
                throw new Exception("CNPJ inválido.");
            return digitos.substring(0, 2) + "." + digitos.substring(2, 5) + "." + digitos.substring(5, 8) + "/" + digitos.substring(8, 12) + "-" + digitos.substring(12, 14);
        }

        // Any other digit count, empty included, is rejected here.
        throw new Exception("CPF / CNPJ inválido.");
    }

    private static boolean isCPFValido(String pCpf) {
        // Numbers made of one repeated digit pass the check-digit sum but are not valid CPFs.
        if (isDigitoRepetido(pCpf))
            return false;

        // Example: 111444777 gives first check digit 3, and 1114447773 gives second check digit 5,
        // so 111.444.777-35 is accepted.
        int dv1 = calcularDigitoCPF(pCpf, 9);
        // The second digit is summed over ten digits, the first check digit included, with weights
        // 11 down to 2.
        int dv2 = calcularDigitoCPF(pCpf, 10);
        return dv1 == digito(pCpf, 9) && dv2 == digito(pCpf, 10);
    }

    /**
     * Digito verificador sobre os pTamanho primeiros digitos, com pesos pTamanho + 1 ate 2.
     */
    private static int calcularDigitoCPF(String pCpf, int pTamanho) {
        int soma = 0;
        for (int i = 0; i < pTamanho; i++)
            soma += digito(pCpf, i) * (pTamanho + 1 - i);

        // (soma * 10) % 11 equals 11 - soma % 11 reduced modulo 11. A result of 10 becomes 0.
        int resto = (soma * 10) % 11;
        return resto == 10 ? 0 : resto;
    }

    private static boolean isCNPJValido(String pCnpj) {
        if (isDigitoRepetido(pCnpj))
            return false;

        // Example: 112223330001 gives 8, and 1122233300018 gives 1, so 11.222.333/0001-81 is
        // accepted.
        int dv1 = calcularDigitoCNPJ(pCnpj, 12);
        int dv2 = calcularDigitoCNPJ(pCnpj, 13);
        return dv1 == digito(pCnpj, 12) && dv2 == digito(pCnpj, 13);
    }

    /**
     * Digito verificador sobre os pTamanho primeiros digitos, com pesos de 2 a 9 da direita para a
     * esquerda, recomecando em 2 depois do 9.
     */
    private static int calcularDigitoCNPJ(String pCnpj, int pTamanho) {
        int soma = 0;
        int peso = 2;
        for (int i = pTamanho - 1; i >= 0; i--) {
            soma += digito(pCnpj, i) * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }

        int resto = soma % 11;
        // Remainders 0 and 1 both give 0. Any other remainder r gives 11 - r.
        return resto < 2 ? 0 : 11 - resto;
    }

    /**
     * Returns true for strings of length 0 or 1. Callers only pass 11 or 14 digits.
     */
    private static boolean isDigitoRepetido(String pNumero) {
        for (int i = 1; i < pNumero.length(); i++) {
            if (pNumero.charAt(i) != pNumero.charAt(0))
                return false;
        }
        return true;
    }

    private static int digito(String pNumero, int pPosicao) {
        // Expects an ASCII digit at the position; the callers pass only strings filtered to 0-9.
        return pNumero.charAt(pPosicao) - '0';
    }
}
