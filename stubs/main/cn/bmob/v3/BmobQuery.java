/*
 * Stand-in for the Bmob cloud SDK's query (see BmobObject): finds the stored objects whose fields
 * equal every value asked for.
 */
package cn.bmob.v3;

import cn.bmob.v3.listener.FindListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BmobQuery<T> {
    private final Map<String, Object> equalTo = new HashMap<>();

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findObjects(FindListener<T> listener) {
        List<T> found = new ArrayList<>();
        synchronized (BmobObject.TABLE) {
            // Scans stored objects of every class and casts each match to T unchecked, while the
            // Bmob SDK queries only the queried class's table.
            for (BmobObject object : BmobObject.TABLE) {
                if (matches(object)) {
                    found.add((T) object);
                }
            }
        }
        listener.done(found, null);
    }

    private boolean matches(BmobObject object) {
        for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
            Object value = fieldValue(object, condition.getKey());
            if (value == null || !value.equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
