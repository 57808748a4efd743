package com.sellavex.ultracoinflip.bedrock;

import com.sellavex.ultracoinflip.SellaVex;

/**
 * Factory class that returns the BedrockFormService implementation,
 * always the Floodgate implementation.
 */
public final class BedrockFormServiceFactory {

    /**
     * Static factory only, so it is never instantiated.
     */
    private BedrockFormServiceFactory() {
    }

    /**
     * Creates the BedrockFormService
     *
     * @return The FloodgateFormService
     */
    public static BedrockFormService create(SellaVex plugin) {
        // Always returns the Floodgate implementation; the no-op service is never chosen here.
        return new FloodgateFormService(plugin);
    }
}
