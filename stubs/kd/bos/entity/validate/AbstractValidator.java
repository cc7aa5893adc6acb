/* Stand-in for the host platform's operation validator base: holds the objects under validation and collects the error messages added for them. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Subclasses implement validate; each added message becomes an error info coded with the
 * subclass's simple name and carrying the entity's pk, entity index and row index.
 */
public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getBillPkId());
        info.setMessage(message);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        info.setRowIndex(dataEntity.getRowIndex());
        validateResult.addErrorInfo(info);
    }
}
