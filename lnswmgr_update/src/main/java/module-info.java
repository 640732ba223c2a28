/**
 * Declares the update module's dependencies and exports, opening two internal packages only to
 * named sibling modules.
 */
module com.calnolio.lnswmgr_update {
    // api requirements
    requires transitive org.jetbrains.annotations;
    // Transitive, so modules that read this one also read these APIs without requiring them.
    requires transitive com.calnolio.base;
    requires transitive com.calnolio.file;
    requires transitive com.calnolio.program;
    requires transitive SingleInstance;

    // (basically) only internal utils
    requires org.apache.logging.log4j;
    // Plain requires, readable only inside this module.
    requires org.apache.logging.log4j.core;
    requires com.calnolio.http;

    // These packages are open to every module.
    exports com.calnolio.lnswmgr_update;
    exports com.calnolio.lnswmgr_update.cleanup;
    exports com.calnolio.lnswmgr_update.progress;
    exports com.calnolio.lnswmgr_update.util;

    // internal api, only exported to the consuming modules
    exports com.calnolio.lnswmgr_update.proxy to com.calnolio.lnswmgr_core;
    // Qualified export, accessible only from the modules listed.
    exports com.calnolio.lnswmgr_update.executor to com.calnolio.lnswmgr_core, com.calnolio.lnswmgr_admin, com.calnolio.lnswmgr_kickstart, com.calnolio.lnswmgr_ui;
}
