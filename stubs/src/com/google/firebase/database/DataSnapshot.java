/* Stand-in for the Firebase Realtime Database's snapshot of one child (see FirebaseDatabase). */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The stored values mapped onto the class's setters by property name. */
    public <T> T getValue(Class<T> valueType) {
        if (!(value instanceof Map))
            return valueType.cast(value);
        Map<?, ?> map = (Map<?, ?>) value;
        try {
            T object = valueType.newInstance();
            // Only setters are filled; the real mapper also fills public fields and fails with
            // DatabaseException rather than RuntimeException.
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (!name.startsWith("set") || name.length() < 4 || method.getParameterTypes().length != 1)
                    continue;
                Object v = map.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                Class<?> type = method.getParameterTypes()[0];
                if (v == null && type.isPrimitive())
                    continue;
                if (v instanceof Number) {
                    Number n = (Number) v;
                    if (type == int.class || type == Integer.class) v = n.intValue();
                    else if (type == long.class || type == Long.class) v = n.longValue();
                    else if (type == double.class || type == Double.class) v = n.doubleValue();
                    else if (type == float.class || type == Float.class) v = n.floatValue();
                }
                method.invoke(object, v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't map the value of " + key + " onto " + valueType.getName(), e);
        }
    }
}
