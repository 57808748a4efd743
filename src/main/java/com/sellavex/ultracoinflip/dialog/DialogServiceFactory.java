/*
 * Always returns a new PaperDialogService for the plugin; the class cannot be instantiated.
 */
package com.sellavex.ultracoinflip.dialog;

import com.sellavex.ultracoinflip.SellaVex;

public final class DialogServiceFactory {

    private DialogServiceFactory() {
    }

    public static DialogService create(SellaVex plugin) {
        return new PaperDialogService(plugin);
    }
}
