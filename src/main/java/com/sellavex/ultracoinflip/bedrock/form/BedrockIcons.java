package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;

/**
 * Attaches button images to Bedrock forms from gui.yml or the default icon pack.
 */
public final class BedrockIcons {

    /** Remote base serving the default icon pack. */
    private static final String DEFAULT_BASE =
            "https://icons.example/coinflip/icons/";

    private BedrockIcons() {} // static-only

    /** Add a button, attaching an image only when present (resolve() may return null). */
    public static void button(SimpleForm.Builder builder, SellaVex plugin, String label, String guiPath,
                              String defaultFile) {
        String icon = resolve(plugin, guiPath, defaultFile);
        // Without an icon the button is added with its label only.
        if (icon == null) {
            builder.button(label);
        } else {
            builder.button(label, typeOf(icon), icon);
        }
    }

    /**
     * Resolve the image for one button.
     * <ol>
     *   <li>{@code <guiPath>.bedrock-image} in gui.yml -- any URL (full {@code https://...} =
     *       remote) or local path (e.g. {@code textures/ui/icon.png}), used exactly as
     *       configured; a blank value means no image.</li>
     *   <li>Default: the default icon pack.</li>
     * </ol>
     */
    public static String resolve(SellaVex plugin, String guiPath, String defaultFile) {
        try {
            if (guiPath != null) {
                String configured = plugin.getGUIConfig().getString(guiPath + ".bedrock-image", null);
                // A configured key, even a blank one, overrides the default pack; blank disables
                // the image instead of falling back.
                if (configured != null) {
                    String trimmed = configured.trim();
                    return trimmed.isEmpty() ? null : trimmed; // any URL or local path forwarded as-is
                }
            }
            if (defaultFile == null || defaultFile.isEmpty()) return null;
            // e.g. "close.png" becomes DEFAULT_BASE followed by "close.png".
            return DEFAULT_BASE + defaultFile;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** URL if it's http(s), PATH otherwise (local pack asset). */
    public static FormImage.Type typeOf(String icon) {
        // icon must be non-null; button() only calls this after its null check.
        return (icon.startsWith("http://") || icon.startsWith("https://"))
                ? FormImage.Type.URL : FormImage.Type.PATH;
    }
}
