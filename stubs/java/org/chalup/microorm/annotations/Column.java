// Stand-in for MicroOrm's @Column annotation (org.chalup.microorm, not served by Maven Central).
package org.chalup.microorm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to a database column. A readonly field is only read from cursors, never written to
 * ContentValues.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();

    boolean readonly() default false;
}
