/*
 * Runtime-visible marker for fields that hold query filters, giving each a string key and an
 * optional flag that defaults to true.
 */
package br.com.renlavio.ceo.lib.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FiltroCampo {

    String key();
    boolean opcional() default true;
}
