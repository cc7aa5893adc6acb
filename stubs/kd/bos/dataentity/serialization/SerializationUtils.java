/* Stand-in for the host platform's serialization utilities: JSON to and from objects (via fastjson). */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
