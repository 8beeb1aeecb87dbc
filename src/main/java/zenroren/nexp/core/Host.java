package zenroren.nexp.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The statically imported classes and host API packages that expressions run against.
 */
public final class Host {
    private final List<Class<?>> imports = new ArrayList<>();
    private final List<String> apiPrefixes = new ArrayList<>();
    private final Map<String, Double> constants = new HashMap<>();

    /** @param apiPackages host packages (with or without a trailing dot) whose classes are bindable */
    public Host(String... apiPackages) {
        // A trailing dot is added so that prefix matching stops at a package boundary: "a.b" must
        // not match the class a.bc.X.
        for (String p : apiPackages) apiPrefixes.add(p.endsWith(".") ? p : p + ".");
    }

    /** Public static methods of the class become functions; public static double fields become constants. */
    public void importStatic(Class<?> c) {
        imports.add(c);
        // getFields returns public fields only, inherited ones included. A later import with the
        // same field name replaces the earlier constant.
        for (Field field : c.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == double.class) {
                try {
                    // Read once at import time, so later changes to the field are not seen.
                    constants.put(field.getName(), field.getDouble(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    boolean isApiClass(Class<?> c) {
        String name = c.getName();
        for (String prefix : apiPrefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    boolean isImported(Class<?> c) {
        return imports.contains(c);
    }

    List<Class<?>> imports() {
        return imports;
    }

    Map<String, Double> constants() {
        return constants;
    }
}
