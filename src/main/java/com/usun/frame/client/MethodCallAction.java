/*
 * Runs a method of a target object when the action fires. The method is found by its stored name
 * on the target's class or any superclass. A method with one parameter that can take this action
 * is preferred, and it is called with this action; otherwise a method with no parameters is
 * called. Exceptions thrown by the invoked method pass through unwrapped when unchecked; checked
 * ones are wrapped in IllegalStateException.
 */
package com.usun.frame.client;

import com.solrinix.swing.ZCAction;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An action that calls a method of a target object: methodName(ZCAction) with this action, or
 * methodName() when the target has no such one-argument method.
 */
public class MethodCallAction extends ZCAction {
    private static final long serialVersionUID = 1L;
    private final Object target;
    private final String methodName;

    public MethodCallAction(String name, Object target, String methodName) {
        super(name);
        this.target = target;
        this.methodName = methodName;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // When the target has both forms, only the one-argument form is called.
            Method m = find(target.getClass(), true);
            if (m != null) {
                m.invoke(target, this);
            } else {
                m = find(target.getClass(), false);
                if (m == null)
                    throw new IllegalStateException(target.getClass().getName() + " has no method " + methodName);
                m.invoke(target);
            }
        } catch (InvocationTargetException ex) {
            // Unwrapping lets callers see the method's own exception rather than the reflection
            // wrapper.
            Throwable t = ex.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new IllegalStateException(t);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Method find(Class<?> c, boolean withAction) {
        // Subclass methods are found before superclass ones, so an override wins.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(methodName))
                    continue;
                Class<?>[] p = m.getParameterTypes();
                // isAssignableFrom accepts a parameter declared as MethodCallAction, ZCAction or
                // any supertype such as Object.
                if (withAction ? p.length == 1 && p[0].isAssignableFrom(MethodCallAction.class) : p.length == 0) {
                    // getDeclaredMethods also returns private and protected methods, which cannot
                    // be invoked without this.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }
}
