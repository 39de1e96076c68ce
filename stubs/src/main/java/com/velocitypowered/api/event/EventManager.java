// Stand-in for Velocity's EventManager, not the real API: fires an event to the @Subscribe methods
// in PostOrder, running a handler's EventTask before the next handler. As a proxy does, it takes no
// handler that returns anything but void or an EventTask, and it refuses to register a plug-in's main
// instance again, as the proxy registers that itself.
package com.velocitypowered.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private record Handler(Object listener, Method method, PostOrder order) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object plugin, Object listener) {
        if (plugin == listener && handlers.stream().anyMatch(h -> h.listener() == listener)) {
            throw new IllegalArgumentException("A plug-in's main instance is registered by the proxy");
        }
        for (Method m : listener.getClass().getMethods()) {
            Subscribe s = m.getAnnotation(Subscribe.class);
            if (s == null || m.getParameterCount() != 1) continue;
            if (m.getReturnType() != void.class && m.getReturnType() != EventTask.class) {
                System.err.println("Invalid listener method " + m + ": it must return void or EventTask");
                continue;
            }
            handlers.add(new Handler(listener, m, s.order()));
        }
        handlers.sort(Comparator.comparing(Handler::order));
    }

    public <E> E fire(E event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                if (h.method().invoke(h.listener(), event) instanceof EventTask t) t.runAndWait();
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
