/* Stand-in for the HR library's base-data side-sheet format: names, headers and the number/name values to list on a sheet. */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.List;

public class F7BdWriteFormat {
    private String sheetName;
    private String number;
    private String baseEntityId;
    private String headNumberText;
    private String headNameText;
    private List<String> numberValList = new ArrayList<>();
    private List<String> nameValList = new ArrayList<>();

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    public List<String> getNumberValList() {
        return numberValList;
    }

    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList == null ? new ArrayList<>() : numberValList;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList == null ? new ArrayList<>() : nameValList;
    }
}
