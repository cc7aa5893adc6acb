/* Stand-in for the host platform's internationalisation service: the enabled languages come from a settable list (default zh_CN only). */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class InteServiceImpl implements IInteService {
    private static List<EnabledLang> enabledLangs = Collections.singletonList(new EnabledLang("zh_CN", "简体中文"));

    public static void setEnabledLangs(List<EnabledLang> langs) {
        enabledLangs = new ArrayList<>(langs);
    }

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        return new ArrayList<>(enabledLangs);
    }
}
