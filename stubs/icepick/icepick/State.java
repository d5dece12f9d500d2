/*
 * Stand-in for Icepick's @State (Icepick is not served by a registry here): marks a field that
 * Icepick.saveInstanceState writes to the Bundle and Icepick.restoreInstanceState reads back.
 */
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
}
