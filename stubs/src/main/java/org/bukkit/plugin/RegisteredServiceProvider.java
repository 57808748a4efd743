// Stand-in for the Bukkit API's RegisteredServiceProvider.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;

    /**
     * Unlike Bukkit's, this takes and keeps no owning plugin.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
    }

    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
    public ServicePriority getPriority() { return priority; }
}
