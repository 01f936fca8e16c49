/*
 * Method annotation kept at runtime so reflection can read its single string value.
 */
package com.zenlerex.library.bluetooth.rxbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD) // 注解使用在方法上
@Retention(RetentionPolicy.RUNTIME) // 注解所表示的生命周期
public @interface RxSubscribeEnum {
    /**
     * Left unset, the value is an empty string.
     */
    public String value() default "";
}
