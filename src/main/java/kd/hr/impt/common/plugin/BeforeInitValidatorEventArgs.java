/*
 * Collects custom validators before validators are initialised. setValidator appends a handler
 * under a ValidatorEnum key in a LinkedMultiValueMap, and the getters return one key's handlers or
 * the whole live map. The import log is taken from the context at construction and can be
 * replaced.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.annotation.SdkPublic;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 初始化校验器前事件参数
 *
 */
@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = -1015477740935081291L;

    private ImportLog importLog;
    private MultiValueMap<ValidatorEnum, AbstractValidateHandler> abstractValidateHandler;

    public BeforeInitValidatorEventArgs(ImportContext context) {
        super(context);
        // A null context throws here, because getImportLog is called on it.
        this.importLog = context.getImportLog();
        this.abstractValidateHandler = new LinkedMultiValueMap<>();
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }


    /**
     * 设置用户自定义校验器
     */
    public void setValidator(ValidatorEnum validatorEnum, AbstractValidateHandler validateHandler) {
        // Appends rather than replaces: two calls with the same key keep both handlers in
        // insertion order.
        abstractValidateHandler.add(validatorEnum, validateHandler);
    }

    public List<AbstractValidateHandler> getAbstractValidateHandler(ValidatorEnum validatorEnum) {
        // Returns null, not an empty list, for a key with no handlers.
        return abstractValidateHandler.get(validatorEnum);
    }

    public MultiValueMap<ValidatorEnum, AbstractValidateHandler> getAbstractValidateHandler() {
        return abstractValidateHandler;
    }
}
