/*
 * Connects one configured currency ID to an economy plugin that is found only at runtime, reaching
 * its API entirely through reflection so none of its types are named in this code. The first call
 * to isAvailable, which getBalance, hasBalance, withdraw and deposit each make before anything
 * else, runs initialize once. That step finds the plugin, takes its API object from the Bukkit
 * services manager, checks that the currency exists, and resolves getBalance, deposit and withdraw
 * methods that take the currency either as its String ID or as a currency object. Every later call
 * shares the resolved Method objects and the cached currency object, and initialization problems
 * are logged and leave the handler reporting itself unavailable.
 */
package com.sellavex.ultracoinflip.currency;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.util.DebugManager;

import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Handler untuk ekonomi dengan multi-currency dari plugin ExcellentEconomy
 */
@RequiredArgsConstructor
public class ExcellentEconomyCurrencyHandler implements CurrencyHandler {

    /**
     * Supplies the logger and debug manager used for all warnings and info messages.
     */
    private final SellaVex plugin;
    /**
     * Passed straight to the API when a resolved method takes a String, and otherwise used once to
     * look up the currency object.
     */
    private final String currencyId; // ID mata uang
    private final String unit;
    private final String displayName;
    
    /**
     * Stays null when the plugin, its service provider or its provider instance is missing, and
     * isAvailable then returns false.
     */
    private Object apiInstance;
    /**
     * Volatile so the unsynchronized check in initialize sees the fields written under the lock.
     * Each return and each caught exception in initialize sets it, so the lookup is attempted only
     * once per handler instance, even after a failure.
     */
    private volatile boolean initialized = false;
    
    // Reflection methods yang ditemukan atau diinisialisasi
    private Method getBalanceMethod;
    /**
     * Like getBalanceMethod, each resolved method takes the Player first and the currency second,
     * and deposit and withdraw also take a double amount.
     */
    private Method depositMethod;
    private Method withdrawMethod;
    /**
     * Read only during initialize, as the optional existence check.
     */
    private Method hasCurrencyMethod;
    /**
     * Filled only when at least one resolved method takes a currency object rather than a String.
     * If that lookup throws, it stays null.
     */
    private Object cachedCurrencyObj;
    private Method cachedGetCurrencyMethod;

    /**
     * Lazily resolves the API and its methods using double-checked locking, so concurrent first
     * callers run the reflective lookup only once.
     */
    private void initialize() {
        if (initialized) return;
        
        synchronized (this) {
            // Checked again under the lock because another thread may have finished initializing
            // while this one waited.
            if (initialized) return;
            
            try {
                // A missing plugin is not an error here, so the handler just stays unavailable
                // without logging.
                Plugin excellentEconomyPlugin = Bukkit.getServer().getPluginManager().getPlugin("ExcellentEconomy");
                if (excellentEconomyPlugin == null) {
                    initialized = true;
                    return;
                }
                
                // Get API instance via service provider
                Class<?> apiClass = null;
                ClassNotFoundException lastNotFound = null;
                
                String[] apiClassNames = {
                    "su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI",
                    "su.nightexpress.coinsengine.api.ExcellentEconomyAPI"
                };
                
                // Tries the candidate class names in order and keeps the first that loads. The
                // exception from the last failed attempt is kept for the rethrow below.
                for (String name : apiClassNames) {
                    try {
                        apiClass = Class.forName(name);
                        break;
                    } catch (ClassNotFoundException e) {
                        lastNotFound = e;
                    }
                }
                
                if (apiClass == null) {
                    // The outer catch logs this, so a missing API class ends initialization the
                    // same way as any other failure.
                    throw lastNotFound != null ? lastNotFound : new ClassNotFoundException("ExcellentEconomyAPI");
                }
                
                RegisteredServiceProvider<?> provider = 
                    Bukkit.getServer().getServicesManager().getRegistration(apiClass);
                
                if (provider == null) {
                    plugin.getLogger().warning("ExcellentEconomy API service provider not found! The plugin may not be fully loaded yet.");
                    initialized = true;
                    return;
                }
                
                apiInstance = provider.getProvider();
                
                if (apiInstance == null) {
                    plugin.getLogger().warning("ExcellentEconomy API instance is null!");
                    initialized = true;
                    return;
                }
                
                // Check if currency exists (optional check)
                try {
                    hasCurrencyMethod = apiInstance.getClass().getMethod("hasCurrency", String.class);
                    // The unboxed result drives the check, so a false answer makes the handler
                    // unavailable without any method search.
                    Boolean hasCurrency = (Boolean) hasCurrencyMethod.invoke(apiInstance, currencyId);
                    if (!hasCurrency) {
                        plugin.getLogger().warning("ExcellentEconomy currency with ID '" + currencyId + "' not found!");
                        initialized = true;
                        return;
                    }
                } catch (NoSuchMethodException e) {
                    // hasCurrency might not exist in API, getCurrency should work
                    try {
                        // Used as the existence check when hasCurrency is absent, where a null
                        // result means the ID is unknown.
                        Method getCurrencyMethod = apiInstance.getClass().getMethod("getCurrency", String.class);
                        Object currency = getCurrencyMethod.invoke(apiInstance, currencyId);
                        if (currency == null) {
                            plugin.getLogger().warning("ExcellentEconomy currency with ID '" + currencyId + "' not found!");
                            initialized = true;
                            return;
                        }
                    } catch (NoSuchMethodException e2) {
                        // When neither check method exists, initialization continues and lets the
                        // method search decide.
                        plugin.getLogger().warning("Could not verify ExcellentEconomy currency '" + currencyId + "' exists: " + e2.getMessage());
                    }
                }
                
                // Find API methods using reflection
                Method[] allMethods = apiInstance.getClass().getMethods();
                
                // Try to find getBalance(Player, String) - if signature uses String instead of Currency
                for (Method method : allMethods) {
                    // First pass, over String-keyed signatures. The null guards keep the first
                    // match in getMethods order, which Java does not specify.
                    if (getBalanceMethod == null && method.getName().equals("getBalance") && 
                        method.getParameterCount() == 2 && 
                        method.getParameterTypes()[0] == Player.class && 
                        method.getParameterTypes()[1] == String.class) {
                        getBalanceMethod = method;
                    }
                    if (depositMethod == null && method.getName().equals("deposit") && 
                        method.getParameterCount() == 3 && 
                        method.getParameterTypes()[0] == Player.class && 
                        method.getParameterTypes()[1] == String.class &&
                        method.getParameterTypes()[2] == double.class) {
                        depositMethod = method;
                    }
                    if (withdrawMethod == null && method.getName().equals("withdraw") && 
                        method.getParameterCount() == 3 && 
                        method.getParameterTypes()[0] == Player.class && 
                        method.getParameterTypes()[1] == String.class &&
                        method.getParameterTypes()[2] == double.class) {
                        withdrawMethod = method;
                    }
                }
                
                // If String-based methods not found, try Currency-based methods
                if (getBalanceMethod == null || depositMethod == null || withdrawMethod == null) {
                    // Get Currency object
                    Object currencyObj = null;
                    // A throw here is swallowed and leaves currencyObj null, which skips the
                    // second pass so the missing methods are reported below.
                    try {
                        Method getCurrencyMethod = apiInstance.getClass().getMethod("getCurrency", String.class);
                        currencyObj = getCurrencyMethod.invoke(apiInstance, currencyId);
                    } catch (Exception e) {
                        // Ignore, will try other methods
                    }
                    
                    if (currencyObj != null) {
                        Class<?> currencyClass = currencyObj.getClass();
                        
                        // Second pass, filling only the slots still null. isAssignableFrom accepts
                        // a parameter declared as a supertype or interface of the runtime currency
                        // class. If getBalance(Player, String) matched in the first pass but
                        // deposit did not, deposit can resolve here to an object-typed signature,
                        // so the three methods may mix both forms.
                        for (Method method : allMethods) {
                            if (getBalanceMethod == null && method.getName().equals("getBalance") && 
                                method.getParameterCount() == 2 && 
                                method.getParameterTypes()[0] == Player.class &&
                                method.getParameterTypes()[1].isAssignableFrom(currencyClass)) {
                                getBalanceMethod = method;
                            }
                            if (depositMethod == null && method.getName().equals("deposit") && 
                                method.getParameterCount() == 3 && 
                                method.getParameterTypes()[0] == Player.class &&
                                method.getParameterTypes()[1].isAssignableFrom(currencyClass) &&
                                method.getParameterTypes()[2] == double.class) {
                                depositMethod = method;
                            }
                            if (withdrawMethod == null && method.getName().equals("withdraw") && 
                                method.getParameterCount() == 3 && 
                                method.getParameterTypes()[0] == Player.class &&
                                method.getParameterTypes()[1].isAssignableFrom(currencyClass) &&
                                method.getParameterTypes()[2] == double.class) {
                                withdrawMethod = method;
                            }
                        }
                    }
                }
                
                // The names are built into the message, so a missing deposit alone gives "deposit,
                // " in the text. Methods already found stay set, but isAvailable requires all
                // three.
                if (getBalanceMethod == null || depositMethod == null || withdrawMethod == null) {
                    StringBuilder missing = new StringBuilder();
                    if (getBalanceMethod == null) missing.append("getBalance, ");
                    if (depositMethod == null) missing.append("deposit, ");
                    if (withdrawMethod == null) missing.append("withdraw, ");
                    
                    throw new NoSuchMethodException("Could not find ExcellentEconomy API methods: " + missing.toString() + 
                        "Expected cached methods: getBalance(Player, String), deposit(Player, String, double), " +
                        "withdraw(Player, String, double). Please check ExcellentEconomy API documentation.");
                }
                
                // Pre-cache Currency object if getBalance, deposit or withdraw needs it
                if (getBalanceMethod.getParameterTypes()[1] != String.class
                    || depositMethod.getParameterTypes()[1] != String.class
                    || withdrawMethod.getParameterTypes()[1] != String.class) {
                    // Fetched once here so the three calls below need no lookup on each call.
                    try {
                        cachedGetCurrencyMethod = apiInstance.getClass().getMethod("getCurrency", String.class);
                        cachedCurrencyObj = cachedGetCurrencyMethod.invoke(apiInstance, currencyId);
                    } catch (Exception e) {
                        // Ignore, will handle in methods
                    }
                }
                
                // Extra confirmation only when a debug manager exists and its CURRENCY category is
                // enabled.
                if (plugin.getDebugManager() != null && 
                    plugin.getDebugManager().isCategoryEnabled(DebugManager.Category.CURRENCY)) {
                    plugin.getLogger().info("ExcellentEconomy API methods found for currency '" + currencyId + "'");
                }
                initialized = true;
                plugin.getLogger().info("ExcellentEconomy currency '" + currencyId + "' initialized successfully!");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize ExcellentEconomy currency '" + currencyId + "': " + e.getMessage());
                plugin.getLogger().warning("Cause: " + (e.getCause() != null ? e.getCause().toString() : "unknown"));
                initialized = true;
            }
        }
    }

    @Override
    public boolean isAvailable() {
        initialize();
        // All four must be present, so a partly resolved API never reaches the invoke calls.
        return apiInstance != null && getBalanceMethod != null && 
               depositMethod != null && withdrawMethod != null;
    }

    @Override
    public double getBalance(Player player) {
        if (!isAvailable()) return 0.0;
        
        try {
            Object result;
            // Picks the argument form on each call from the declared second parameter type of the
            // resolved method.
            if (getBalanceMethod.getParameterTypes()[1] == String.class) {
                result = getBalanceMethod.invoke(apiInstance, player, currencyId);
            } else {
                // Use Currency object
                result = getBalanceMethod.invoke(apiInstance, player, cachedCurrencyObj);
            }
            
            // Any numeric result is widened: a long 150 becomes 150.0. A null or non-numeric
            // result counts as a zero balance.
            if (result instanceof Double) {
                return (Double) result;
            } else if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            return 0.0;
        } catch (Exception e) {
            // The error is logged and the call reports a zero balance, so callers cannot tell it
            // apart from an empty account.
            plugin.getLogger().warning("Failed to get ExcellentEconomy balance for " + player.getName() + " (currency: " + currencyId + "): " + e.getMessage());
            return 0.0;
        }
    }

    @Override
    public boolean hasBalance(Player player, double amount) {
        if (!isAvailable()) return false;
        // A balance of 99.5 against an amount of 100 gives false. Because getBalance returns 0.0
        // on errors, a failed lookup fails any positive amount.
        return getBalance(player) >= amount;
    }

    @Override
    public boolean withdraw(Player player, double amount) {
        if (!isAvailable()) return false;
        
        try {
            Object result;
            // Chooses the same String-or-object argument form as getBalance does.
            if (withdrawMethod.getParameterTypes()[1] == String.class) {
                result = withdrawMethod.invoke(apiInstance, player, currencyId, amount);
            } else {
                result = withdrawMethod.invoke(apiInstance, player, cachedCurrencyObj, amount);
            }
            
            // Most methods return boolean, but some might return void
            if (result instanceof Boolean) {
                // The API's boolean verdict is returned unchanged. Any other result, including
                // null from a void method, counts as success below.
                return (Boolean) result;
            }
            // If void, assume success if no exception
            return true;
        } catch (Exception e) {
            // Any reflective or API exception is logged and reported as a failed withdrawal.
            plugin.getLogger().warning("Failed to withdraw ExcellentEconomy balance from " + player.getName() + " (currency: " + currencyId + "): " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean deposit(Player player, double amount) {
        if (!isAvailable()) return false;
        
        try {
            Object result;
            // Chooses the same String-or-object argument form as getBalance does.
            if (depositMethod.getParameterTypes()[1] == String.class) {
                result = depositMethod.invoke(apiInstance, player, currencyId, amount);
            } else {
                result = depositMethod.invoke(apiInstance, player, cachedCurrencyObj, amount);
            }
            
            // Most methods return boolean, but some might return void
            if (result instanceof Boolean) {
                // As in withdraw, a Boolean result is returned as is and a non-Boolean result
                // counts as success.
                return (Boolean) result;
            }
            // If void, assume success if no exception
            return true;
        } catch (Exception e) {
            // Any reflective or API exception is logged and reported as a failed deposit.
            plugin.getLogger().warning("Failed to deposit ExcellentEconomy balance to " + player.getName() + " (currency: " + currencyId + "): " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get currency ID for this handler
     */
    public String getCurrencyId() {
        return currencyId;
    }
}
