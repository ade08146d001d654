package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.validation.ValidationMessages;

/**
 * A callback interface used to validate references between configuration settings.
 */
public interface HasReferenceValidation
{
  /**
   * Validates that configuration settings which reference other configuration settings
   * are valid and that the referenced configuration exists.
   *
   * @param resolver The configuration context to use while resolving references
   * @param result A ValidationMessages instance to receive the result
   */
  public void validate(ReferenceResolver resolver, ValidationMessages result);
}
