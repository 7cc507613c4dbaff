/*
 * Calls a method by name through reflection on an object given at construction. The constructor
 * records the target and its runtime class and starts with empty parameter-type and argument
 * lists. invoke searches that class and then each superclass for a declared method with those
 * types and calls it with the arguments.
 */
package jp.obnotia.vamp.player.ad;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to invoke targetObject method.
 */
public class MethodInvoker {

    private final Object target;
    private final String methodName;
    private List<Class<?>> paramTypes;
    private List<Object> args;
    private Class<?> targetClass;
    private boolean isStatic = false;
    private boolean accessible = false;

    public Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] types = new Class<?>[paramTypes.size()];
        types = paramTypes.toArray(types);

        Class<?> clazz = targetClass;
        // getDeclaredMethod also finds private methods but not inherited ones, which is why each
        // superclass is tried in turn; a null target leaves targetClass null and the method is not
        // found.
        while (clazz != null) {
            try {
                Method method = clazz.getDeclaredMethod(methodName, types);
                if (accessible) {
                    method.setAccessible(true);
                }
                Object[] params = args.toArray();
                return method.invoke((isStatic ? null : target), params);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }

        // No class in the hierarchy declares the method
        throw new NoSuchMethodException();
    }

    public MethodInvoker(final Object target, final String methodName) {
        this.target = target;
        this.methodName = methodName;
        paramTypes = new ArrayList<Class<?>>();
        args = new ArrayList<Object>();
        targetClass = (target == null) ? null : target.getClass();
    }
}
