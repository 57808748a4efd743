// Stand-in for Cumulus's FormImage: where a button image comes from.
package org.geysermc.cumulus.util;

public interface FormImage {
    enum Type { URL, PATH }
}
