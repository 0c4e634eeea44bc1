package br.com.renlavio.ceo.lib;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Classe para métodos utilitários não encontrados em libs
 *
 */
public class CeoLibUtils {
    
    /**
     * Retorna uma lista com todos os fields da classe e de suas superclasses
     * @param fields Lista que recebe os fields encontrados
     * @param type Classe a ser inspecionada
     * @return A própria lista recebida, preenchida
     */
    public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        // Subclass fields are added before those of each superclass, so the list runs from the
        // given type up to Object; fields are appended, and entries already present are kept.
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        
        // Stops after Object, whose superclass is null; for an interface or primitive the
        // recursion ends at once.
        if (type.getSuperclass() != null)
            getAllFields(fields, type.getSuperclass());
        
        return fields;
    }

}
