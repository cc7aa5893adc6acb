/* Stand-in for the host platform's telephone service: a number is valid when it is 5 to 15 digits (an optional leading + and inner spaces allowed). */
package kd.bos.i18n.api.telephone;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TelephoneService {
    private static final Pattern PHONE = Pattern.compile("\\+?\\d{5,15}");

    public Map<String, String> verifyTelephoneNumberFormat(String telephone, String[] areaCodes) {
        boolean ok = telephone != null && PHONE.matcher(telephone.replace(" ", "")).matches();
        Map<String, String> result = new HashMap<>(2);
        result.put("code", String.valueOf(ok));
        result.put("message", ok ? "" : "电话号码格式不正确。");
        return result;
    }
}
