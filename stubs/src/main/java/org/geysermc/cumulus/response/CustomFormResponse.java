// Stand-in for Cumulus's CustomFormResponse: the answered component values, read in component order.
package org.geysermc.cumulus.response;

import java.util.Iterator;
import java.util.List;

public final class CustomFormResponse {
    private final Iterator<Object> values;

    public CustomFormResponse(List<Object> values) {
        this.values = values.iterator();
    }

    public int asDropdown() {
        return (Integer) values.next();
    }

    public float asSlider() {
        return (Float) values.next();
    }

    public String asInput() {
        return (String) values.next();
    }

    public boolean asToggle() {
        return (Boolean) values.next();
    }
}
