// Stand-in for the host's GenerateCFInvoke: marks a class whose invoke map is generated.
package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface GenerateCFInvoke {

    boolean includeInherited() default false;

    String sourceRoots() default "";
}
