/*
 * Converts and checks imported field values. formatValidate converts the string stored under a
 * property's name in a JSONObject to the Java type for that property class, and the phone and
 * email helpers check formats. getControlsFromContains walks a form's control tree to collect
 * telephone, email, date-range and time-range field keys. Failures are added to lists supplied by
 * the caller rather than thrown.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.i18n.api.telephone.TelephoneService;
import kd.bos.service.ServiceFactory;
import kd.hr.hies.common.util.HIESUtil;

public class ValidatorUtils {
    private static final Pattern emailPattern = Pattern
            .compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
    private static final Pattern emailPatternCN = Pattern
            .compile("^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+\\.[a-zA-Z0-9_-]+$");

    /**
     * Pairs a property-type test with a converter that overwrites the JSON value in place. The map
     * keeps insertion order, so formatValidate tries the tests in the order below.
     */
    private static final Map<Function<IDataEntityProperty,Boolean>,BiConsumer<String,JSONObject>> instanceofMap=Maps.newLinkedHashMapWithExpectedSize(16);
    static {
        // Accepts only strings HIESUtil recognizes as true or false words; anything else throws so
        // formatValidate records the value.
        instanceofMap.put(prop->prop instanceof BooleanProp,(key, jsonObject) ->{
            String ob = jsonObject.getString(key);
            if (HIESUtil.getBoolMap(String.valueOf(ob))) {
                jsonObject.put(key, true);
            }else if(HIESUtil.getBooleanOfFalse(String.valueOf(ob))){
                jsonObject.put(key, false);
            }else {
                throw new RuntimeException();
            }
        });
        // Unparseable numbers throw NumberFormatException, which is a RuntimeException and is
        // therefore collected.
        instanceofMap.put(prop->prop instanceof LongProp,(key, jsonObject) ->jsonObject.put(key, Long.valueOf(jsonObject.getString(key))));
        instanceofMap.put(prop->prop instanceof BigIntProp,(key, jsonObject) ->jsonObject.put(key, Long.valueOf(jsonObject.getString(key))));
        instanceofMap.put(prop->prop instanceof IntegerProp,(key, jsonObject) ->jsonObject.put(key, Integer.valueOf(jsonObject.getString(key))));
        instanceofMap.put(prop->prop instanceof DecimalProp,(key, jsonObject) ->jsonObject.put(key, new BigDecimal(jsonObject.getString(key))));
        // Expects an ISO date such as yyyy-MM-dd and stores midnight of that day in the server's
        // default time zone as a Timestamp.
        instanceofMap.put(prop->prop instanceof DateProp,(key, jsonObject) ->jsonObject.put(key,new Timestamp(Date.from(LocalDate.parse(jsonObject.getString(key)).atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime())));
        instanceofMap.put(prop->prop instanceof TimeProp,(key, jsonObject) ->jsonObject.put(key, LocalTime.parse(jsonObject.getString(key))));
        // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss with optional fractional seconds;
        // other text throws IllegalArgumentException.
        instanceofMap.put(prop->prop instanceof DateTimeProp,(key, jsonObject) ->jsonObject.put(key, Timestamp.valueOf(jsonObject.getString(key))));
    }

    public static void formatValidate(JSONObject data, List<String> errCollect, IDataEntityProperty property){
        // A missing or null value is not checked.
        if(data.get(property.getName()) == null){
            return;
        }
        for(Map.Entry<Function<IDataEntityProperty,Boolean>,BiConsumer<String,JSONObject>> entry:instanceofMap.entrySet()){
            if (!entry.getKey().apply(property)) {
                continue;
            }
            try {
                // The value is replaced only after parsing succeeds, so a failed value stays as
                // the original string.
                entry.getValue().accept(property.getName(),data);
            } catch (RuntimeException runtimeException) {
                errCollect.add(data.getString(property.getName()));
            }
            // Only the first matching converter runs; properties that match no test are left
            // unchanged.
            break;
        }
    }
    public static void checkEmailFormat(String emailNumber, List<String> errEmailCollect) {
        // Fails only when the address matches neither pattern; the first takes dots and plus
        // signs in the local part and any number of dots in the domain.
        if (!emailPattern.matcher(emailNumber).matches() && !emailPatternCN.matcher(emailNumber).matches()) {
            errEmailCollect.add(emailNumber);
        }
    }
    public static void checkTelFormat(String telephone, List<String> errTelephoneCollect, Map<String,String> countryToAreaCode){
        String areaCode = null;
        String telephoneStr = null;
        // For "x-y", "x" is the key into countryToAreaCode and "y" is the number; any part
        // after a second hyphen is ignored. "123-" splits into one part and takes the else branch.
        if (telephone.contains("-") && telephone.split("-").length>1){
            String[] telephoneArray = telephone.split("-");
            areaCode=countryToAreaCode.get(telephoneArray[0]);
            telephoneStr = telephoneArray[1];
        }else{
            // Without a prefix, the country of the current request's locale picks the area code.
            areaCode=countryToAreaCode.get(RequestContext.get().getLang().getLocale().getCountry());
            telephoneStr = telephone;
        }
        TelephoneService service = ServiceFactory.getService(TelephoneService.class);
        Map<String,String> result = service.verifyTelephoneNumberFormat(telephoneStr,new String[]{areaCode});
        // Any "code" other than "true" is a failure. The entry is the quoted input followed by the
        // service message with the ideographic full stop removed.
        if (!Boolean.parseBoolean(result.get("code"))){
            errTelephoneCollect.add("\"" + telephone + "\"" + result.get("message").replace("\u3002", ""));
        }
    }

    /**
     * Recurses into containers so nested fields are found. A range control maps its start field
     * key to its end field key, and a repeated start key overwrites the earlier entry.
     */
    public static void getControlsFromContains(List<Control> contains, List<String> allTelephoneControls, List<String> allEmailControls, Map<String,String> allDateRangeControls, Map<String,String> allTimeRangeControls) {
        contains.forEach(control -> {
            if (control instanceof TelephoneEdit){
                allTelephoneControls.add(control.getKey());
            }else if (control instanceof EmailEdit){
                allEmailControls.add(control.getKey());
            }else if (control instanceof DateRangeEdit){
                allDateRangeControls.put(((DateRangeEdit) control).getStartDateFieldKey(), ((DateRangeEdit) control).getEndDateFieldKey());
            }else if (control instanceof TimeRangeEdit){
                allTimeRangeControls.put(((TimeRangeEdit) control).getStartDateFieldKey(),((TimeRangeEdit) control).getEndDateFieldKey());
            }else if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls);
            }
        });

    }
}
