/*
 * Stands in for io.rong.imlib.MessageTag of the Rong IM SDK 2.x, which can't be had (not served,
 * native, a cloud service): names a message content type on the wire ("RC:TxtMsg", ...).
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    String value();
}
