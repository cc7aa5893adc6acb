/*
 * Fires an import event on plug-ins: the event name picks the HRImportPlugin method of that name
 * (case ignored) that takes the given arguments, and it is called on each plug-in in order.
 */
package kd.hr.impt.common.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.core.init.ImportStart;

public class HRImpPluginEngine {

    /**
     * Fires on the plug-ins held in the run's ImportContext, which initContext sets, so an event
     * fired while that list is null or empty reaches no plug-in.
     */
    public static void fireImptPluginEvent(ImportStart importStart, String eventName, AbstractEventArgs args) {
        fireImptPluginEvent(importStart.getImportContext().getPlugins(), eventName, args);
    }

    public static void fireImptPluginEvent(List<HRImportPlugin> plugins, String eventName, AbstractEventArgs args) {
        // Returns before the event name is looked up, so an unknown name raises an error only when
        // there are plug-ins and args.
        if (plugins == null || plugins.isEmpty() || args == null) {
            return;
        }
        Method event = null;
        // getMethods includes the interface's public default methods; a method matches when its
        // name equals eventName ignoring case and its single parameter type accepts args, e.g.
        // "AfterInitContext" with AfterInitContextArgs picks afterInitContext. When several match,
        // the last one found is kept.
        for (Method method : HRImportPlugin.class.getMethods()) {
            if (method.getName().equalsIgnoreCase(eventName) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(args)) {
                event = method;
            }
        }
        if (event == null) {
            throw new KDBizException(new ErrorCode("999", "Unknown import plug-in event: " + eventName));
        }
        // Each plug-in gets the same args object in list order, so a change one plug-in makes is
        // seen by the plug-ins after it.
        for (HRImportPlugin plugin : plugins) {
            try {
                event.invoke(plugin, args);
            } catch (InvocationTargetException e) {
                // The plug-in's own exception is unwrapped: a RuntimeException is rethrown as it
                // is, and any other becomes a KDBizException with its message; either way the
                // remaining plug-ins are not called.
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
            } catch (IllegalAccessException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
