/* Stand-in for the host platform's operation service: runs an entity operation's validators, then saves (or deletes) the objects that passed. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.MemoryDataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] objs, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        boolean delete = "delete".equalsIgnoreCase(opKey);
        // Any opKey other than delete acts as a save in this stub, after the entity's validators.
        // The platform instead runs the operation's own plug-ins and service, such as a submit or
        // audit status change.
        if (!delete) {
            for (DynamicObject obj : objs) {
                MemoryDataStore.assignIds(obj);
            }
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(objs[i], i, 0);
        }
        OperationResult result = new OperationResult();
        List<String> validators = type.getOperationValidators(opKey);
        for (String className : validators == null ? new ArrayList<String>() : validators) {
            AbstractValidator validator;
            try {
                validator = (AbstractValidator) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Cannot create validator " + className + ": " + e);
            }
            validator.setEntityKey(entityName);
            validator.setOperateKey(opKey);
            validator.setOption(option);
            validator.setDataEntities(dataEntities);
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validateResult);
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            final int index = i;
            if (result.getValidateResult().getAllErrorInfo().stream().noneMatch(info -> info.getDataEntityIndex() == index)) {
                passed.add(objs[i]);
            }
        }
        List<Object> pks = new ArrayList<>();
        if (delete) {
            passed.forEach(obj -> pks.add(obj.getPkValue()));
            MemoryDataStore.remove(entityName, pks);
        } else {
            SaveServiceHelper.save(passed.toArray(new DynamicObject[0]));
            passed.forEach(obj -> pks.add(obj.getPkValue()));
        }
        result.setSuccessPkIds(pks);
        result.setBillCount(objs.length);
        result.setSuccess(result.getValidateResult().getValidateErrors().isEmpty());
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (OperateErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
                msg.append(msg.length() == 0 ? "" : "\n").append(info.getMessage());
            }
            result.setMessage(msg.toString());
        }
        return result;
    }
}
