// Stand-in for the host platform: marks a class as an open-API controller (name and description).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiController {

    String value() default "";

    String desc() default "";
}
