/*
 * checkEmailFormat adds each address it rejects to the given list and leaves valid ones out. Plus
 * tags and nested subdomains pass; a missing at sign or a domain without a dot fails, and failures
 * keep their call order.
 */
package kd.hr.impt.core.validate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorUtilsTest {

    @Test
    void ordinaryEmailAddressesPassAndMalformedOnesAreCollected() {
        List<String> errors = new ArrayList<>();
        for (String email : new String[]{"john.smith@example.com", "john+news@example.com", "a@mail.dept.example.co.uk",
                "no-at-sign.example.com", "a@nodot"}) {
            ValidatorUtils.checkEmailFormat(email, errors);
        }
        assertEquals(Arrays.asList("no-at-sign.example.com", "a@nodot"), errors);
    }
}
