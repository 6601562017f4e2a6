package com.valnevo.license.base.shared.util;

/**
 * This class concentrates methods helpful while working with instances of
 * {@link Class}.
 *
 */
public class ClassUtilities {

    /**
     * Prevent instantiation.
     */
    private ClassUtilities() {
    }

    /**
     * Creates a new instance of the given class, using the class' default (no
     * arguments) constructor.
     *
     * @param clazz    the class to create an instance of
     * @param <T>        the class type
     *
     * @return the created instance.
     *
     * @throws NullPointerException    if the class is null.
     * @throws IllegalArgumentException
     *                                  if some error occurs while trying to instantiate the supplied class.
     */
    public static final <T> T createInstance(final Class<T> clazz) {
        if (clazz == null) {
            throw new NullPointerException("Unspecified class.");
        }

        try {
            return clazz.newInstance();
        } catch (final InstantiationException ex) {
            //ignore, exception is thrown anyway.
        } catch (final IllegalAccessException ex) {
            //ignore, exception is thrown anyway.
        }

        throw new IllegalArgumentException("Cannot instantiate class name '" + clazz.getName() + "'.");
    }

    /**
     * Creates a new instance of the class with the given name, using the
     * class' default (no arguments) constructor.
     *
     * @param className
     *                   the class name.
     * @param superClass
     *                   the super class/interface of the class with the given class name.
     * @param <T>        the superclass type
     *
     * @return the created instance.
     *
     * @throws IllegalArgumentException
     *                                  if the given class does not exist, was not on the classpath or does not
     *                                  implement the super class/interface
     */
    public static final <T> T createInstance(final String className, final Class<T> superClass) {
        if ((className == null) || (className.trim().length() == 0)) {
            throw new IllegalArgumentException("Class name should not be blank.");
        }
        if (superClass == null) {
            throw new IllegalArgumentException("Super class (or interface) not specified.");
        }

        final Class<T> clazz = forName(className);

        if (!superClass.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Given class '" + className + "' does not implement/extend '" + superClass.getName() + "'.");
        }

        return createInstance(clazz);
    }

    /**
     * Loads the class with the given name, checking the right class loader.
     * Please use this method over {@link Class#forName(String)}.
     *
     * @param className    the class name.
     * @param <T> the class type
     *
     * @return the Class representative.
     *
     * @throws IllegalArgumentException
     *                                  if the given class does not exist, was not on the classpath
     */
    public static final <T> Class<T> forName(final String className) {
        return forName(className, getDefaultClassLoader());
    }

    /**
     * Loads the class with the given name, using the given class loader.
     * Please use this method over {@link Class#forName(String, boolean, ClassLoader)}.
     *
     * @param className    the class name.
     * @param classLoader
     *                 the class loader.
     * @param <T> the class type
     *
     * @return the Class representative.
     *
     * @throws IllegalArgumentException
     *                                  if the given class does not exist, was not on the classpath
     */
    public static final <T> Class<T> forName(final String className, final ClassLoader classLoader) {
        try {
            return (Class<T>) Class.forName(className, true, classLoader);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("Class name '" + className + "' could not be found.");
        }
    }

    private static ClassLoader getDefaultClassLoader() {
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            return contextClassLoader;
        }
        return ClassUtilities.class.getClassLoader();
    }
}
