package eu.quasarel.esub.builder;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.SystemConfiguration;

/** Provider of the Apache Commons Configuration instance */
@ApplicationScoped
public class BuilderConfigProvider {
	
	/**
	 * The used Configuration instance
	 * Currently only system properties are supported.
	 */
	private Configuration config;

	/**
	 * Initializes the config instance.
	 * Currently only system properties are supported.
	 */
	@PostConstruct
	void init() {
		// SystemConfiguration reads JVM system properties, so every key in BuilderConstants has to
		// be passed as a -D option.
		config = new SystemConfiguration();
	}

	/**
	 * Returns the initialized configuration instance.
	 * @return the {@link #config}
	 */
	@Produces
	public Configuration getConfig() {
		// Returns null if init has not run yet; the container calls init before producing the
		// Configuration.
		return config;
	}
}
