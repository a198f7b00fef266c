/*
 * Names the conversion steps a non-CDB-to-PDB job can run, each enum constant holding a lowercase
 * text label.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

public enum NonCDBEnum {
    DROPGRP("dropgrp"),
    CHANGECOMPATIBLE("changecompatible"),
    DESCRIBE("describe"),
    CHECKPLUGIN("checkplugin"),
    CREATEPDB("createpdb"),
    NONCDBTOPDB("noncdbtopdb");

    private String task;

    NonCDBEnum(String tasks) {
        this.task = tasks;
    }

}
