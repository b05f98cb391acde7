/*
 * Stand-in for the device's system class path, which holds com.sysalix.cne.jar. The JVM takes it
 * as its system class loader (-Djava.system.class.loader), the parent that CNEManager's
 * PathClassLoader asks first. It hands com.sysalix.cne classes to the thread's context class loader,
 * which under Robolectric is the sandbox that holds the registered service's ICNEManager.
 */
package com.sysalix.cne;

public class SystemClassPathLoader extends ClassLoader {

    public SystemClassPathLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (name.startsWith("com.sysalix.cne.") && context != null && context != this) {
            return context.loadClass(name);
        }
        return super.loadClass(name, resolve);
    }
}
