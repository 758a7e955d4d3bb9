package blanco.plugin.soap;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the blancoSOAP plugin.
 */
public class BlancoSOAPPlugin extends AbstractUIPlugin {
	/**
	 * The shared instance, set while the plugin is started.
	 */
	private static BlancoSOAPPlugin plugin = null;

	/**
	 * Start the plugin and keep it as the shared instance.
	 * 
	 * @param context The bundle context.
	 * @throws Exception Thrown when starting fails.
	 */
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/**
	 * Stop the plugin and drop the shared instance.
	 * 
	 * @param context The bundle context.
	 * @throws Exception Thrown when stopping fails.
	 */
	public void stop(final BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Get the shared instance.
	 * 
	 * @return The started plugin.
	 */
	public static BlancoSOAPPlugin getDefault() {
		return plugin;
	}
}
