package kd.bos.bd.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主数据管控策略业务处理SPI参数
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface BaseDataCtrlBusinessSPIParam {

    /**
     * 处理顺序
     */
    int order() default 16;

    /**
     * 是否为模板
     */
    boolean isTemplate() default false;

    /**
     * 实体标识
     */
    String[] entityIds() default {};

    /**
     * 模板编号
     */
    String[] templateNumbers() default {};
}
