// Stand-in for Icepick (icepick is not served here): finds the generated X$$Icepick class of the target and lets it save or restore the @State fields.
package icepick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class Icepick {
    private static final Injector.Object<java.lang.Object> NONE = new Injector.Object<java.lang.Object>();
    private static final Map<Class<?>, Injector.Object<java.lang.Object>> INJECTORS =
            new LinkedHashMap<Class<?>, Injector.Object<java.lang.Object>>();

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).restore(target, state);
    }

    /**
     * The injector of the nearest class, from the target's own class up, that has a generated
     * X$$Icepick class; a class without one in its line gets an injector that does nothing.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<java.lang.Object> injectorFor(Class<?> cls) {
        Injector.Object<java.lang.Object> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        String name = cls.getName();
        if (cls.getSuperclass() == null || name.startsWith("android.") || name.startsWith("java.")) {
            injector = NONE;
        } else {
            try {
                Class<?> generated = Class.forName(name + "$$Icepick", true, cls.getClassLoader());
                injector = (Injector.Object<java.lang.Object>) generated.newInstance();
            } catch (ClassNotFoundException e) {
                injector = injectorFor(cls.getSuperclass());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create " + name + "$$Icepick", e);
            }
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
