/*
 * Gives subclasses a Properties view of the injected Configuration: after construction, every
 * configuration key is copied into cfgProperties as a string.
 */
package eu.quasarel.esub.builder.util;

import java.util.Iterator;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.configuration2.Configuration;

public abstract class Configurable
{

    @Inject
    protected Configuration cfg;

    protected Properties cfgProperties;

    @PostConstruct
    public void init()
    {
        init(null);
    }

    /**
     * Properties supplied by the caller are kept, but any key also present in cfg overwrites them.
     * Null starts from an empty set, and a null cfg adds nothing.
     */
    public void init(Properties cfgProperties)
    {
        this.cfgProperties = cfgProperties == null ? new Properties() : cfgProperties;
        mergeCfg(cfg, this.cfgProperties);
    }

    private void mergeCfg(Configuration cfg, Properties cfgProperties)
    {
        if (cfg != null)
        {
            Iterator<String> cfgKeys = cfg.getKeys();
            while (cfgKeys.hasNext())
            {
                String key = cfgKeys.next();

                // Values are stored through toString, so a key whose value is null would throw
                // NullPointerException here.
                cfgProperties.setProperty(key, cfg.getProperty(key).toString());
            }
        }
    }
}
