package eu.quasarel.esub.validator.gui.util.proxy;

import eu.quasarel.esub.validator.gui.SettingsIdentifiers;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Evaluates the proxy settings.
 */
public final class ProxyHelper {

	private static final Logger log = LogManager.getLogger(ProxyHelper.class);

	static {
		// lets the default proxy selector ask the operating system
		System.setProperty("java.net.useSystemProxies", "true");
	}

	private ProxyHelper() {
	}

	/**
	 * With auto-detect on, the system's proxy for the test configuration repository is written into
	 * the proxy settings (no proxy: use proxy off, server and port empty).
	 * @return the exception if the proxy could not be evaluated, otherwise null
	 */
	public static Exception validateSettingsState() {
		// With auto-detect off, the user's manual proxy settings are left untouched.
		if (!SettingsIdentifiers.AUTO_DETECT_PROXY.getValueBool()) {
			return null;
		}
		try {
			// Only the proxy for the repository URL is asked for. A malformed URL fails here,
			// before any setting is changed.
			URI target = new URI(SettingsIdentifiers.TESTCONFIG_REPO_URL.getValue());
			InetSocketAddress address = null;
			for (Proxy proxy : ProxySelector.getDefault().select(target)) {
				// The first HTTP proxy with a socket address wins. DIRECT or SOCKS entries alone
				// mean no proxy.
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					address = (InetSocketAddress) proxy.address();
					break;
				}
			}
			SettingsIdentifiers.USE_PROXY.setValueBool(address != null);
			SettingsIdentifiers.PROXY_SERVER.setValue(address != null ? address.getHostString() : "");
			// The port is stored as decimal text, e.g. 3128 gives "3128", which the update parses
			// back.
			SettingsIdentifiers.PROXY_PORT.setValue(address != null ? String.valueOf(address.getPort()) : "");
			log.debug("Detected proxy: {}", address);
			return null;
		} catch (Exception e) {
			log.warn("Could not detect the system proxy", e);
			// The caller gets the exception to show. The settings keep whatever was set before the
			// failure.
			return e;
		}
	}
}
