/*
 * Turns validated bills into entity objects of the blank object's type (not yet implemented
 * beyond the signature: returns no objects).
 */
package kd.hr.impt.core.save;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;

public class DataConvertDynamicObject {
    private final ImportStart importStart;
    private final SaveOpDispatcher dispatcher;

    public DataConvertDynamicObject(ImportStart importStart, SaveOpDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    public DynamicObject[] toDynamicObject(List<ImportBillData> billDatas, Map<String, Object> option, DynamicObject blank) {
        // TODO: conversion of bill JSON into DynamicObjects is not done yet.
        return new DynamicObject[0];
    }
}
