/*
 * Where a custom validate handler runs within its validation step: before, with or after the
 * built-in handler, instead of it (REPLACE), or not at all (IGNORE).
 */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, DEFAULT, AFTER, REPLACE, IGNORE
}
