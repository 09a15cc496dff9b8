// Stand-in for the host platform: maps a controller method to a POST path of the open API.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiPostMapping {

    String value() default "";

    String desc() default "";
}
