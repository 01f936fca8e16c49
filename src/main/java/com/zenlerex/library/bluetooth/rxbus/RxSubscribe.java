/*
 * Marker annotation for methods, with no values, kept at runtime so reflection can find it.
 */
package com.zenlerex.library.bluetooth.rxbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD) // 注解使用在方法上
@Retention(RetentionPolicy.RUNTIME) // 运行时
public @interface RxSubscribe {
}
