// Stand-in for Cumulus's ModalFormResponse: whether the first of the two buttons was clicked.
package org.geysermc.cumulus.response;

public record ModalFormResponse(boolean clickedFirst) {
}
