/*
 * Import plug-in: one method per event that the import and template code fires through
 * HRImpPluginEngine; a plug-in overrides the events it handles.
 */
package kd.hr.impt.common.plugin;

/**
 * Every event has an empty default, so a plug-in overrides only what it handles. HRImpPluginEngine
 * finds these methods by name and parameter type, so renaming a method or changing its parameter
 * breaks the event names the import code passes, such as "afterParseBillData".
 */
public interface HRImportPlugin {

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    /**
     * Fired at the end of context setup; a submitOP or disableRepeatDataValidator set on the args
     * replaces the run's option.
     */
    default void afterInitContext(AfterInitContextArgs args) {
    }

    /**
     * Fired once per parsed bill, before it is counted and queued; the bill that moves on is
     * whatever the args return from getData.
     */
    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void afterDataTempStore(AfterDataTempStoreArgs args) {
    }

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void afterCallOperation(AfterCallOperationEventArgs args) {
    }

    /**
     * Fired last in start(), after the task record is stored, with its id and the run's counts.
     */
    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}
