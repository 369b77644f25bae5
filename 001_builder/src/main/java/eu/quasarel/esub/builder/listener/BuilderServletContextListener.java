/*
 * Logs one info message when the servlet container initializes the web application context and
 * another when it destroys it.
 */
package eu.quasarel.esub.builder.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.jboss.logging.Logger;

/**
 * The annotation lets the servlet container find and register this listener with no deployment
 * descriptor entry.
 */
@WebListener
public class BuilderServletContextListener implements ServletContextListener {

  private static final Logger LOGGER = Logger.getLogger(BuilderServletContextListener.class);

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    LOGGER.info("Initialized eSubmission Builder servlet context");
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    LOGGER.info("Destroyed eSubmission Builder servlet context");
  }
}
