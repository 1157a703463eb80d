package com.melvitro.music;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another phone on this machine: a second copy of the app's classes in their own class loader
 * (the chat back ends keep one session per process), on the same Android host.
 */
final class SecondPhone {
    private final ClassLoader cl;
    /** "user：text" of every message this phone received */
    final List<String> got = new CopyOnWriteArrayList<>();

    SecondPhone() throws Exception {
        URL classes = new File("target/classes").toURI().toURL();
        cl = new URLClassLoader(new URL[]{classes}, SecondPhone.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.melvitro.music.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
    }

    Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : cl.loadClass("com.melvitro.music.util." + cls).getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        throw new NoSuchMethodException(method);
    }

    /** Listens on the back end's listener interface and records the messages it is given. */
    void listen(String cls, String iface) throws Exception {
        final Class<?> type = cl.loadClass("com.melvitro.music.util." + cls + "$" + iface);
        Object l = Proxy.newProxyInstance(cl, new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("onMessage")) {
                Object msg = a[0];
                got.add(msg.getClass().getField("user").get(msg) + "：" + msg.getClass().getField("text").get(msg));
            }
            return null;
        });
        call(cls, "setListener", l);
    }
}
