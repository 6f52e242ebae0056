/*
 * Checks how ConfigParameters stores values and how the UI customization classes accept colours.
 * Parameters are keyed by group and then by name. A second add under the same pair replaces the
 * first value. A lookup with an unknown group or name returns null. Removing the last parameter of
 * a group also drops that group from the groups map. A null group, name or value is refused with
 * InvalidInputException and leaves the map empty. The button customization keeps the eight- and
 * six-digit hex colours given here, while the toolbar refuses free text and null without storing
 * either.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import unnamed.InvalidCustomizationException;
import unnamed.InvalidInputException;

/** ConfigParameters and the UI customization colour rules. */
@RunWith(RobolectricTestRunner.class)
public class SdkParametersTest {

    @Test
    public void parametersAreKeptByGroupAndName() {
        ConfigParameters params = new ConfigParameters();
        params.addParam("common", "sdkAppId", "app-1");
        params.addParam("common", "sdkAppId", "app-2");
        assertEquals("app-2", params.getParamValue("common", "sdkAppId"));
        assertNull(params.getParamValue("common", "unknown"));
        assertNull(params.getParamValue("unknown", "sdkAppId"));

        assertEquals("app-2", params.removeParam("common", "sdkAppId"));
        // Removing the single parameter under "common" deletes the group entry as well, so no
        // empty group is left in groups.
        assertFalse(params.groups.containsKey("common"));
    }

    @Test
    public void nullGroupNameOrValueIsRefused() {
        ConfigParameters params = new ConfigParameters();
        assertThrows(InvalidInputException.class, () -> params.addParam(null, "n", "v"));
        assertThrows(InvalidInputException.class, () -> params.addParam("g", null, "v"));
        assertThrows(InvalidInputException.class, () -> params.addParam("g", "n", null));
        assertThrows(InvalidInputException.class, () -> params.getParamValue(null, "n"));
        assertTrue(params.groups.isEmpty());
    }

    @Test
    public void customizationKeepsValidColoursAndRefusesOthers() {
        SdkButtonCustomization button = new SdkButtonCustomization();
        button.setBackgroundColor("#FF112233");
        button.setTextColor("#123456");
        assertEquals("#FF112233", button.getBackgroundColor());
        assertEquals("#123456", button.getTextColor());

        SdkToolbarCustomization toolbar = new SdkToolbarCustomization();
        assertThrows(InvalidCustomizationException.class, () -> toolbar.setBackgroundColor("blue-ish"));
        assertThrows(InvalidCustomizationException.class, () -> toolbar.setBackgroundColor(null));
        // The two refused calls leave the background colour unset, so a failed set does not store
        // the rejected value.
        assertNull(toolbar.getBackgroundColor());
    }
}
