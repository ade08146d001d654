package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.validation.interfaces.Validatable;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

/**
 * Something that can be validated and named in validation messages.
 */
public interface HasValidation extends Validatable
{
    /**
     * @return the label of this object in a validation context path
     */
    String getValidationName();

    /**
     * @param items the collection to add to; a new one is created when null
     * @return the collection holding the schema rules of this object
     */
    Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items);

    /**
     * ValidationMessages uses getValidationName as the label of a pushed context unless a display
     * name is given. A null name gives an unnamed level.
     */
    @Override
    void validate(ValidationMessages messages);
}
