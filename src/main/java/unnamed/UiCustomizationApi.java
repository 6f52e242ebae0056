/*
 * Setters for the four styled parts of the challenge screens (toolbar, labels, text boxes and
 * buttons); each setter may reject its input with InvalidCustomizationException.
 */
package unnamed;

/** The look of the challenge screens, handed to initialize. */
public interface UiCustomizationApi {
    void setToolbarCustomization(ToolbarCustomization toolbarCustomization) throws InvalidCustomizationException;

    void setLabelCustomization(LabelCustomization labelCustomization) throws InvalidCustomizationException;

    void setTextBoxCustomization(TextBoxCustomization textBoxCustomization) throws InvalidCustomizationException;

    void setButtonCustomization(ButtonCustomization buttonCustomization) throws InvalidCustomizationException;
}
