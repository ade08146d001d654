package internal.atlaslite.jcce.validation.interfaces;

import internal.atlaslite.jcce.validation.ValidationMessages;

/**
 * Something whose content can be checked into {@link ValidationMessages}.
 */
public interface Validatable
{
    /**
     * Adds each problem it finds to messages.
     */
    void validate(ValidationMessages messages);
}
