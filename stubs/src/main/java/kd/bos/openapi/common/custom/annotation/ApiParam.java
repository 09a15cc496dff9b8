// Stand-in for the host platform: describes a parameter or model field of the open API.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiParam {

    String value() default "";

    boolean required() default false;

    String example() default "";
}
