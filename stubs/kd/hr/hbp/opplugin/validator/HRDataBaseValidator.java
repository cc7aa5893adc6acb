/* Stand-in for the HR library's base of operation validators: a plain AbstractValidator. */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class HRDataBaseValidator extends AbstractValidator {
}
