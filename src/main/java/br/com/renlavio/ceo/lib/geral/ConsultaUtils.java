/*
 * Static helpers for reading query results and preparing query input. They pull dates, floats,
 * enum ordinals and totals out of ConsultaResult rows, build BETWEEN filters and readable labels
 * for date ranges, and compute today-relative PeriodoData ranges with Joda-Time. They also clone
 * ConsultaBase objects field by field through Java serialization. The class holds no mutable
 * state: its only shared value is the pt-BR locale used by every date pattern, and each call
 * creates its own formatters. Dates read from rows are expected year first, while filter dates are
 * written month first.
 */
package br.com.renlavio.ceo.lib.geral;

import br.com.renlavio.ceo.lib.CeoLibUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ConsultaUtils {

    /**
     * Brazilian Portuguese locale used for all parsing and formatting here, so month abbreviations
     * in getPeriodoStr come out in Portuguese.
     */
    private static final Locale LOCALE = new Locale("pt", "BR");

    /**
     * Parse de uma data contida em um registro. Essa função trabalha com alto grau de acoplamento a consulta, por conta do formato das datas que vem das consultas.
     */
    public static Date parseDate(ConsultaResult.Registro reg, String campo) {
        try {
            // The field must hold a String. A new SimpleDateFormat per call means no instance is
            // shared between threads, and text whose start does not match yyyy-MM-dd raises a
            // ParseException and so returns null.
            return new SimpleDateFormat("yyyy-MM-dd", LOCALE).parse((String) reg.get(campo));
        }
        catch (ParseException e) {
            return null;
        }
    }

    public static String dateToStr(Date data) {
        // Month comes before day here, unlike parseDate's input: day 5 of month 3 is written as
        // 03-05 followed by the four-digit year.
        return new SimpleDateFormat("MM-dd-yyyy", LOCALE).format(data);
    }

    public static String getFiltroPeriodo(String campo, PeriodoData periodo) {
        return getFiltroPeriodo(campo, periodo, false);
    }


    public static String getFiltroPeriodo(String campo, PeriodoData periodo, boolean usarAspasSimples) {
        // Passing true doubles each quote, the SQL way to write a quote inside a string literal,
        // so the filter can be embedded in text that is itself quoted.
        String aspas = usarAspasSimples ? "''" : "'";
        String ini = aspas + ConsultaUtils.dateToStr(periodo.getDataIni()) + aspas;
        String fim = aspas + ConsultaUtils.dateToStr(periodo.getDataFim()) + aspas;
        // Produces campo BETWEEN 'start' AND 'end' with both bounds from dateToStr. BETWEEN
        // includes both ends, and campo is inserted as given, unquoted.
        return campo + " BETWEEN " + ini + " AND " + fim;
    }

    /**
     * Parse de um float contido em um registro.
     */
    public static float parseFloat(ConsultaResult.Registro reg, String campo) {
        // The field value's toString must be numeric text; a null value or non-numeric text throws
        // instead of giving a default.
        return Float.parseFloat(reg.get(campo).toString());
    }

    public static ConsultaResult.Registros getRegistros(ConsultaResult resultado) {
        return getRegistros(resultado, 0);
    }

    public static ConsultaResult.Registros getRegistros(ConsultaResult resultado, int index) {
        // A null result, or a result without data, yields null rather than an empty collection, so
        // callers must check. The index is passed straight to get with no range check.
        if (resultado == null || resultado.getDados() == null) {
            return null;
        }
        return resultado.getDados().get(index);
    }

    public static <T extends Enum<T>> T getEnum(ConsultaResult.Registro reg, String campo, Class<T> enumClass, T defaultValue) {
        // Missing, empty and out-of-range values all fall back to defaultValue.
        T t = getEnum(reg, campo, enumClass);
        if (t != null) {
            return t;
        }
        return defaultValue;
    }

    /**
     * Retorna o enum correspondente ao campo do registro. O valor do registro deve ser o ordinal do enum localizado na posição indicada dentro do enum.
     */
    public static <T extends Enum<T>> T getEnum(ConsultaResult.Registro reg, String campo, Class<T> enumClass) {
        T[] values = enumClass.getEnumConstants();
        // The value is read as text so both numeric objects and numeric strings work. Null becomes
        // empty text and then -1, which fails the range check below.
        String valorStr = reg.get(campo) != null ? reg.get(campo).toString() : "";
        int i = Strings.isNullOrEmpty(valorStr) ? -1 : Integer.valueOf(valorStr);
        // With an enum of three constants, a value of 2 returns the third constant and 3 or more
        // returns null. Non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (i >= 0 && i < values.length) {
            return values[i];
        }

        return null;
    }


    /**
     * Retorna o total do campo usado pela consulta em questão.
     */
    public static float getTotal(ConsultaResult.Registros regs, String campo) {
        // Summing in BigDecimal keeps the running total free of float rounding. Each float is
        // converted exactly, so a value such as 0.1f enters with its full binary expansion, and
        // only the final sum is rounded back to float.
        BigDecimal total = new BigDecimal(0);
        for (ConsultaResult.Registro reg : regs) {
            total = total.add(new BigDecimal(parseFloat(reg, campo)));
        }
        return total.floatValue();
    }

    public static boolean isAllFieldsValid(ConsultaResult.Registro reg, String... campos) {
        // Every listed field must be present, non-null and non-empty as text; calling with no
        // field names returns true.
        for (String campo : campos) {
            if (!reg.containsKey(campo)) {
                return false;
            }
            Object o = reg.get(campo);
            if (o == null || Strings.isNullOrEmpty(o.toString())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isRegistrosEmpty(ConsultaResult.Registros regs) {
        // Returns true when regs is null or holds no rows.
        return regs == null || regs.size() == 0;
    }

    /**
     * Clona os campos da consulta origem para uma nova instância da classe destino.
     */
    public static <T extends ConsultaBase> T cloneConsulta(ConsultaBase origem, Class<T> destinoClazz) throws Exception {
        // destinoClazz needs an accessible no-argument constructor; the fresh instance is filled
        // and cast back to T.
        return (T) cloneConsulta(origem, destinoClazz.newInstance());
    }

    public static ConsultaBase cloneConsulta(ConsultaBase origem, ConsultaBase destino) throws Exception {
        // destino is modified in place and also returned, so callers may pass an existing object.
        copyFields(origem, destino);
        return destino;
    }

    private static <S, T> void copyFields(final S source, final T target) throws Exception {
        // Field lists come from CeoLibUtils.getAllFields for the runtime class of each object, so
        // fields of subclasses beyond the declared type take part.
        List<Field> fromFields = CeoLibUtils.getAllFields(new ArrayList<Field>(), source.getClass());
        List<Field> toFields = CeoLibUtils.getAllFields(new ArrayList<Field>(), target.getClass());

        for (Field from : fromFields) {
            for (Field to : toFields) {
                // A field is copied only when name and exact type match on both sides, it is not
                // static and it is not declared by Object. The nested loops visit every matching
                // pair.
                if (from.getName().equals(to.getName()) && from.getType().equals(to.getType())
                        && !Modifier.isStatic(from.getModifiers())
                        && !from.getDeclaringClass().equals(Object.class)) {
                    from.setAccessible(true);
                    to.setAccessible(true);
                    // Null values and values that are not Serializable fail the instanceof check,
                    // so the target keeps whatever that field already held. Copied values are deep
                    // copies, so origin and clone share no mutable objects through them.
                    if (from.get(source) instanceof Serializable) {
                        to.set(target, copy((Serializable) from.get(source)));
                    }
                }
            }
        }
    }

    private static Serializable copy(Serializable object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            // Writing the whole object graph to memory and reading it back yields a deep copy.
            // Every object reachable from the value must be serializable, and any failure is
            // rethrown as an unchecked RuntimeException.
            oos.writeObject(object);

            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bin);

            return (Serializable) ois.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getPeriodoStr(Date ini, Date fim) {
        LocalDate localDateIni = new LocalDate(ini);
        LocalDate localDateFim = new LocalDate(fim);

        // The flags cascade: a different year also marks month and day as different, so the if
        // chain below picks the widest difference first.
        boolean diferenteAno = localDateIni.getYear() != localDateFim.getYear();
        boolean diferenteMes = diferenteAno || localDateIni.getMonthOfYear() != localDateFim.getMonthOfYear();
        boolean diferenteDia = diferenteMes || localDateIni.getDayOfMonth() != localDateFim.getDayOfMonth();

        String anoIni = String.valueOf(localDateIni.getYear());
        String mesIni = DateTimeFormat.forPattern("MMM").withLocale(LOCALE).print(localDateIni).toLowerCase();
        String diaIni = DateTimeFormat.forPattern("dd").withLocale(LOCALE).print(localDateIni);
        String anoFim = String.valueOf(localDateFim.getYear());
        String mesFim = DateTimeFormat.forPattern("MMM").withLocale(LOCALE).print(localDateFim).toLowerCase();
        String diaFim = DateTimeFormat.forPattern("dd").withLocale(LOCALE).print(localDateFim);

        // Labels shrink as the dates share more. Days 5 and 20 of one month give 05 - 20 followed
        // by the lower-case month and the year, while identical dates give a single day-month-year
        // label. The year shown in shared cases is the end year.
        if (diferenteAno) {
            return diaIni + " " + mesIni + ", " + anoIni + " - " + diaFim + " " + mesFim + ", " + anoFim;
        } else if (diferenteMes) {
            return diaIni + " " + mesIni + " - " + diaFim + " " + mesFim + ", " + anoFim;
        } else if (diferenteDia) {
            return diaIni + " - " + diaFim + " " + mesFim + ", " + anoFim;
        } else {
            return diaIni + " " + mesIni + ", " + anoFim;
        }
    }

    public static PeriodoData getDataFromPeriodoConsulta(TiposComum.PeriodoConsultaPonto periodo) {
        // Both bounds are the same day, today for HOJE and yesterday for ONTEM, taken from the
        // default clock and time zone; other constants throw.
        LocalDate atual = new LocalDate(), atualJoda;
        switch (periodo) {
            case HOJE: {
                atualJoda = atual;
                break;
            }
            case ONTEM: {
                atualJoda = atual.minusDays(1);
                atual = atual.minusDays(1);
                break;
            }
            default: {
                throw new RuntimeException("Período não implementado.");
            }
        }

        return new PeriodoData(atualJoda.toDate(), atual.toDate());
    }

    public static PeriodoData getDataFromPeriodoConsulta(TiposComum.PeriodoConsulta periodo, boolean comparativo) {
        // atual ends up as the start date and atualJoda as the end date of the range returned at
        // the bottom.
        LocalDate atual = new LocalDate(), atualJoda;

        // Comparative ranges reach back several units so the current unit can be compared with
        // earlier ones. Each ends at the close of the current unit, except DIA, which ends today.
        if (comparativo) {
            switch (periodo) {
                case DIA: {
                    atualJoda = atual;
                    // DIA spans from the same day one month earlier through today.
                    atual = atual.minusMonths(1);
                    break;
                }
                case SEMANA: {
                    // withDayOfWeek(1) is the ISO Monday, so the day before is a Sunday. Starting
                    // from the Sunday ten weeks back, adding eleven weeks minus a day ends on a
                    // Saturday, giving eleven Sunday-to-Saturday weeks.
                    atual = atual.minusWeeks(10).withDayOfWeek(1).minusDays(1);
                    atualJoda = atual.plusWeeks(11).minusDays(1);
                    break;
                }
                case MES: {
                    // From the first day of the month twelve months back, adding thirteen months
                    // minus a day reaches the last day of the current month, so thirteen whole
                    // months are covered.
                    atual = atual.minusMonths(12).withDayOfMonth(1);
                    atualJoda = atual.plusMonths(13).minusDays(1);
                    break;
                }

                case ANO: {
                    // Runs from the first day of the year five years back through the last day of
                    // the current year: six whole years.
                    atual = atual.minusYears(5).withDayOfYear(1);
                    atualJoda = atual.plusYears(6).minusDays(1);
                    break;
                }

                default: {
                    throw new RuntimeException("Período não implementado.");
                }
            }
        } else {
            switch (periodo) {
                case DIA: {
                    atualJoda = atual;
                    break;
                }
                case SEMANA: {
                    // A single Sunday-to-Saturday week built from the current ISO week, as in the
                    // comparative case but one week long.
                    atual = atual.withDayOfWeek(1).minusDays(1);
                    atualJoda = atual.plusWeeks(1).minusDays(1);
                    break;
                }
                case MES: {
                    atual = atual.withDayOfMonth(1);
                    // Adding one month and then subtracting a day lands on the month's last day
                    // whatever its length, from 28 to 31.
                    atualJoda = atual.plusMonths(1).minusDays(1);
                    break;
                }

                case ANO: {
                    // Covers the whole current year, from its first day to its last.
                    atual = atual.withDayOfYear(1);
                    atualJoda = atual.plusYears(1).minusDays(1);
                    break;
                }

                default: {
                    throw new RuntimeException("Período não implementado.");
                }
            }
        }

        return new PeriodoData(atual.toDate(), atualJoda.toDate());
    }
}
