// Stand-in for Cumulus's SimpleFormResponse: the index of the clicked button.
package org.geysermc.cumulus.response;

public record SimpleFormResponse(int clickedButtonId) {
}
