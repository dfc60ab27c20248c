/*
 * Servlet context listener that registers itself for its ServletContext, so other code can find it
 * with getListener and add Stoppable objects. When the context is destroyed, it calls stop on each
 * of them.
 */
package pw.norbenix.sharedutils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StoppableContextListener implements ServletContextListener {
	
	private static Map<ServletContext, StoppableContextListener> map = Collections.synchronizedMap(new HashMap<>());
	public static StoppableContextListener getListener(ServletContext context) {
		return map.get(context);
	}
	
	private final Collection<Stoppable> stoppables = Collections.synchronizedSet(new HashSet<>());
	
	public void addStoppable(Stoppable stoppable) {
		stoppables.add(stoppable);
	}
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		map.put(sce.getServletContext(), this);
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Iterating a synchronized set requires holding its lock, which also makes addStoppable
		// calls wait until every stop has run. Each stoppable is removed after stop, so a second
		// destroy finds the set empty.
		synchronized (stoppables) {
			Iterator<Stoppable> itr = stoppables.iterator();
			while (itr.hasNext()) {
				Stoppable stoppable = itr.next();
				stoppable.stop();
				itr.remove();
			}
		}
	}
	
}
