package br.com.renlavio.ceo.lib.basedados.firebird;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FirebirdUtil {

    private static final Locale LOCALE = new Locale("pt","BR");

    /**
     * Método para compor um filtro no formato IBSQL
     * @param busca Busca a ser acrescida ao filtro
     * @param filtros Filtros já existentes
     * @return Filtro
     */
    public static String SetFiltro(String busca, String filtros) {
        return SetFiltro(busca, filtros, false);
    }

    /**
     * Método para compor um filtro no formato IBSQL
     * @param busca Busca a ser acrescida ao filtro
     * @param filtros Filtros já existentes
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltro(String busca, String filtros, Boolean ou) {
        // A null, empty or blank existing filter starts a fresh one, so the first term is never
        // prefixed by "and" or "or".
        if (filtros == null || filtros.trim().length() == 0)
            filtros = "(" + busca + ")";
        else
            filtros = ou ? filtros + " or (" + busca + ")" : filtros + " and (" + busca + ")";         
        return filtros;
    }

    /**
     * Método para compor um filtro String no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param valor Termo da pesquisa
     * @param tipo Indica o modo de pesquisa ao campo
     * @return Filtro
     */
    public static String SetFiltroString(String campo, String filtros, String valor, FiltroStringTipo tipo) {
        return SetFiltroString(campo, filtros, valor, tipo, false);
    }
    
    /**
     * Método para compor um filtro String no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param valor Termo da pesquisa
     * @param tipo Indica o modo de pesquisa ao campo
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroString(String campo, String filtros, String valor, FiltroStringTipo tipo, Boolean ou) {
        String filtro = "";
        // Doubling single quotes keeps the value inside the quoted literal: O'Hara becomes
        // 'O''Hara'. Wildcards % and _ in the value are not escaped and still act as patterns in
        // the like cases.
        valor = escapeLiteral(valor);
        // A null tipo throws NullPointerException here; a null valor is appended as the text null
        // inside the quotes.
        switch (tipo) {
            case IGUAL:
                filtro = campo + " = '" + valor + "'";
                break;
            case COMECANDO:
                // COMECANDO with "AB" gives "campo like 'AB%'"; TERMINANDO and CONTENDO move the %
                // to the start or to both ends.
                filtro = campo + " like '"  + valor + "%'";
                break;
            case TERMINANDO:
                filtro = campo + " like '%" + valor + "'";
                break;
            case CONTENDO:
                filtro = campo + " like '%" + valor + "%'";
                break;
            case DIFERENTE:
                filtro = campo + " <> '" + valor + "'";
                break;
        }
        return SetFiltro(filtro, filtros, ou);
    }
    
    /**
     * Método para compor um filtro Enum no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param referencia Referência de enum
     * @param tipo Indica o modo de pesquisa ao campo
     * @return Filtro
     */
    public static String SetFiltroEnum(String campo, String filtros, Enum referencia, FiltroIntegerTipo tipo) {
        // The enum is filtered by its ordinal, so reordering or inserting constants changes which
        // stored value matches.
        return SetFiltroInteger(campo, filtros, referencia.ordinal(), tipo, false);
    }
    
    /**
     * Método para compor um filtro Integer no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param valor Termo da pesquisa
     * @param tipo Indica o modo de pesquisa ao campo
     * @return Filtro
     */
    public static String SetFiltroInteger(String campo, String filtros, Integer valor, FiltroIntegerTipo tipo) {
        return SetFiltroInteger(campo, filtros, valor, tipo, false);
    }
    
    /**
     * Método para compor um filtro Integer no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param valor Termo da pesquisa
     * @param tipo Indica o modo de pesquisa ao campo
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroInteger(String campo, String filtros, Integer valor, FiltroIntegerTipo tipo, Boolean ou) {
        String filtro = "";
        // The number is appended without quotes; a null valor yields "campo = null", which matches
        // no row in SQL.
        switch (tipo) {
            case IGUAL:
                filtro = campo + " = " + valor;
                break;
            case MENOR:
                filtro = campo + " < " + valor;
                break;
            case MAIOR:
                filtro = campo + " > " + valor;
                break;
            case DIFERENTE:
                filtro = campo + " <> " + valor;
                break;
        }
        return SetFiltro(filtro, filtros, ou);
    }

    /**
     * Método para compor um filtro de Data no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param valor Termo da pesquisa
     * @param tipo Indica o modo de pesquisa ao campo
     * @return Filtro
     */
    public static String SetFiltroData(String campo, String filtros, Date valor, FiltroDataTipo tipo) {
        return SetFiltroData(campo, filtros, valor, tipo, false);
    }

    /**
     * Método para compor um filtro de Data no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param valor Termo da pesquisa
     * @param tipo Indica o modo de pesquisa ao campo
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroData(String campo, String filtros, Date valor, FiltroDataTipo tipo, Boolean ou) {
        String filtro = "";
        // The pattern is built on each call because SimpleDateFormat is not thread safe. The
        // date is written year first with dashes, so it becomes something like 2024-05-09.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", LOCALE);
        switch (tipo) {
            case IGUAL:
                filtro = campo + " = '" + f.format(valor) + "'";
                break;
            case MENOR:
                filtro = campo + " < '" + f.format(valor) + "'";
                break;
            case MAIOR:
                filtro = campo + " > '" + f.format(valor) + "'";
                break;
            case MAIOR_OU_IGUAL:
                filtro = campo + " >= '" + f.format(valor) + "'";
                break;
            case MENOR_OU_IGUAL:
                filtro = campo + " <= '" + f.format(valor) + "'";
                break;
        }
        return SetFiltro(filtro, filtros, ou);
    }

    /**
     * Método para compor um filtro de Data no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param dataInicio Data Inicio
     * @param dataFim Data Fim
     * @return Filtro
     */
    public static String SetFiltroData(String campo, String filtros, Date dataInicio, Date dataFim) {
        return SetFiltroData(campo, filtros, dataInicio, dataFim, false);
    }

    /**
     * Método para compor um filtro de Data no formato IBSQL
     * @param campo Campo a ser pesquisado
     * @param filtros Filtros já existentes
     * @param dataInicio Data Inicio
     * @param dataFim Data Fim
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroData(String campo, String filtros, Date dataInicio, Date dataFim, Boolean ou) {
        // Unlike the single-date overload, this one formats month first with dashes, for example
        // 05-09-2024; both bounds are inclusive under between.
        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy", LOCALE);

        String filtro = campo + " between '" + f.format(dataInicio) + "' and '" + f.format(dataFim) + "'";
        return SetFiltro(filtro, filtros, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroIntegerIn(String campo, String filtros, Integer[] valores, Boolean ou) {
        return SetFiltroIntegerIn(campo, filtros, valores, false, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @return Filtro
     */
    public static String SetFiltroIntegerIn(String campo, String filtros, Integer[] valores) {
        return SetFiltroIntegerIn(campo, filtros, valores, false, false);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroIntegerNotIn(String campo, String filtros, Integer[] valores, Boolean ou) {
        return SetFiltroIntegerIn(campo, filtros, valores, true, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @return Filtro
     */
    public static String SetFiltroIntegerNotIn(String campo, String filtros, Integer[] valores) {
        return SetFiltroIntegerIn(campo, filtros, valores, true, false);
    }

    private static String SetFiltroIntegerIn(String campo, String filtros, Integer[] valores, boolean notIn, Boolean ou) {
        // A null or empty list returns the existing filter unchanged rather than emitting "in ()",
        // which is invalid SQL.
        if (valores == null || valores.length == 0)
            return filtros;

        String in = campo + (notIn ? " not in " : " in ") + "(";
        // Values are joined with ", ", so {1, 2, 3} gives "campo in (1, 2, 3)"; a null element is
        // written as null.
        for (int i = 0; i < valores.length; i++) {
            if (i > 0)
                in += ", ";
            in += valores[i];
        }
        in += ")";

        return SetFiltro(in, filtros, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroIntegerIn(String campo, String filtros, ArrayList<Integer> valores, Boolean ou) {
        return SetFiltroIntegerIn(campo, filtros, valores, false, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @return Filtro
     */
    public static String SetFiltroIntegerIn(String campo, String filtros, ArrayList<Integer> valores) {
        return SetFiltroIntegerIn(campo, filtros, valores, false, false);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroIntegerNotIn(String campo, String filtros, ArrayList<Integer> valores, Boolean ou) {
        return SetFiltroIntegerIn(campo, filtros, valores, true, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @return Filtro
     */
    public static String SetFiltroIntegerNotIn(String campo, String filtros, ArrayList<Integer> valores) {
        return SetFiltroIntegerIn(campo, filtros, valores, true, false);
    }

    private static String SetFiltroIntegerIn(String campo, String filtros, ArrayList<Integer> valores, boolean notIn, Boolean ou) {
        // Copies the list into an Integer[] so the array overload applies the same empty-list and
        // joining rules.
        Integer[] v = valores == null ? null : Arrays.copyOf(valores.toArray(), valores.toArray().length, Integer[].class);
        return SetFiltroIntegerIn(campo, filtros, v, notIn, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroEnumIn(String campo, String filtros, ArrayList<? extends Enum> valores, Boolean ou) {
        return SetFiltroEnumIn(campo, filtros, valores, false, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @return Filtro
     */
    public static String SetFiltroEnumIn(String campo, String filtros, ArrayList<? extends Enum> valores) {
        return SetFiltroEnumIn(campo, filtros, valores, false, false);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @param ou Determina que o filtro será concatenado com OR
     * @return Filtro
     */
    public static String SetFiltroEnumNotIn(String campo, String filtros, ArrayList<? extends Enum> valores, Boolean ou) {
        return SetFiltroEnumIn(campo, filtros, valores, true, ou);
    }

    /**
     * Método para adicionar um filtro do tipo in(1, 2, ...), ou not in(1,2, ...)
     * @param campo Campo da tabela onde será pesquisado o valor
     * @param filtros Filtros já existentes
     * @param valores Valores para comparar com o campo na tabela
     * @return Filtro
     */
    public static String SetFiltroEnumNotIn(String campo, String filtros, ArrayList<? extends Enum> valores) {
        return SetFiltroEnumIn(campo, filtros, valores, true, false);
    }

    /**
     * Unlike the Integer version this overload is public; it also skips null or empty lists and
     * writes each element's ordinal, so [A, C] with ordinals 0 and 2 gives "campo in (0, 2)".
     */
    public static String SetFiltroEnumIn(String campo, String filtros, ArrayList<? extends Enum> valores, boolean notIn, Boolean ou) {
        if (valores == null || valores.size() == 0)
            return filtros;

        String in = campo + (notIn ? " not in " : " in ") + "(";
        for (int i = 0; i < valores.size(); i++) {
            if (i > 0)
                in += ", ";

            in += valores.get(i).ordinal();
        }
        in += ")";

        return SetFiltro(in, filtros, ou);
    }

    private static String escapeLiteral(String valor) {
        // A null value stays null so the caller's concatenation decides how it appears.
        return valor == null ? null : valor.replace("'", "''");
    }

    public enum FiltroStringTipo {
        IGUAL, COMECANDO, TERMINANDO, CONTENDO, DIFERENTE
    }

    public enum FiltroIntegerTipo {
        IGUAL, MAIOR, MENOR, DIFERENTE
    }

    public enum FiltroDataTipo {
        IGUAL, MAIOR, MENOR, MAIOR_OU_IGUAL, MENOR_OU_IGUAL
    }

}
