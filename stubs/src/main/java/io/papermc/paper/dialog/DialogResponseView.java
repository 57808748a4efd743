// Stand-in for Paper's DialogResponseView: the input values sent with a dialog click.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    Float getFloat(String key);
}
