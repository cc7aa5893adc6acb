/* Stand-in for the host platform's button control: carries the operation key it triggers. */
package kd.bos.form.control;

public class Button extends Control {
    private String operationKey;

    public Button(String key) {
        super(key);
    }

    public Button(String key, String operationKey) {
        super(key);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
