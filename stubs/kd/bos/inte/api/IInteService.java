/* Stand-in for the host platform's internationalisation service interface. */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getMultiLangEnabledLang();
}
