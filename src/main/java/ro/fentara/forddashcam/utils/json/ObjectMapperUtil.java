/*
 * Reflection helpers that move data between objects: mapper copies matching fields from one object
 * into another, and castEntity turns rows of values into instances of a class through one of its
 * constructors. Both log failures through Logs.e instead of throwing them.
 */
package ro.fentara.forddashcam.utils.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ro.fentara.forddashcam.app.Logs;

public class ObjectMapperUtil {
    private ObjectMapperUtil() {
    }

    /**
     * Looks only at fields declared directly on each runtime class, not inherited ones; a field is
     * copied when the target declares one with the same name and exactly the same type. A missing
     * target field throws NoSuchFieldException, which is logged and skipped, so the remaining
     * fields still copy.
     */
    @SuppressWarnings("rawtypes")
    public static <S, T> T mapper(S source, T target) {
        Class sourceClass = source.getClass();
        Class targetClass = target.getClass();
        Field sourceField = null;
        Field targetField = null;
        Field[] sourceFields = sourceClass.getDeclaredFields();
        for (Field field : sourceFields) {
            try {
                sourceField = field;
                targetField = targetClass.getDeclaredField(sourceField.getName());
                if (targetField != null && targetField.getType() == sourceField.getType()) {
                    sourceField.setAccessible(true);
                    targetField.setAccessible(true);
                    targetField.set(target, sourceField.get(source));
                }
            } catch (Exception e) {
                Logs.e("mapper error", e);
            }
        }
        return target;
    }

    @SuppressWarnings("rawtypes")
    public static <T> List<T> castEntity(List<Object[]> list, Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        if (list != null && !list.isEmpty()) {
            Object[] objects = list.get(0);
            // Parameter types come from the runtime classes of the first row, so a row of Integer
            // and String needs a public constructor taking (Integer, String), not int; a null in
            // that row fails the whole call and returns an empty list.
            Class[] cons = new Class[objects.length];
            try {
                for (int j = 0; j < objects.length; j++) {
                    cons[j] = objects[j].getClass();
                }
                // Any row that fails ends the loop, and the rows built before it are returned.
                for (Object[] o : list) {
                    Constructor<T> constructor = clazz.getConstructor(cons);
                    result.add(constructor.newInstance(o));
                }
            } catch (Exception e) {
                Logs.e("mapper error", e);
            }
        }
        return result;
    }
}
