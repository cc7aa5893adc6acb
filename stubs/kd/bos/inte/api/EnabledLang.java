/* Stand-in for the host platform's enabled-language record: language number (e.g. zh_CN) and display name. */
package kd.bos.inte.api;

public class EnabledLang {
    public String number;
    public String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
